/*
 * Shows the camera a dark picture and checks that the frame reaching the screen is 320x240 RGBA
 * and more than twice as bright as the picture.
 */
package com.evvovex.illuminus;

import static com.evvovex.illuminus.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.evvovex.illuminus.stubs.GlThreadStandIn;
import com.evvovex.illuminus.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {

    @Test
    public void aDarkPictureReachesTheScreenBrighter() throws InterruptedException {
        // Texture.shown is static, so a frame left by an earlier test is cleared before waiting
        // for a new one.
        GlThreadStandIn.Texture.shown = null;
        Mat picture = Imgcodecs.imread("stubs/dark.jpg");
        ActivityController<MainActivity> controller = Start.launch(picture, Manifest.permission.CAMERA);
        waitFor(() -> GlThreadStandIn.Texture.shown != null);
        controller.pause().stop().destroy();

        byte[] shown = GlThreadStandIn.Texture.shown;
        assertEquals(320 * 240 * 4, shown.length);
        // Core.mean of a BGR Mat gives one value per channel; val[1] is the green mean.
        assertTrue(Start.brightness(shown) > 2 * Core.mean(picture).val[1]);
    }
}
