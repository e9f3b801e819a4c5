/*
 * Checks that a frame set on a Bus built from the activity's renderer and filter reaches the
 * renderer's texture exactly once. The camera is paused first, so no camera frames compete with
 * it.
 */
package com.evvovex.illuminus;

import static com.evvovex.illuminus.Waits.streaming;
import static com.evvovex.illuminus.Waits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;

import com.evvovex.illuminus.stubs.GlThreadStandIn;
import com.evvovex.illuminus.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CamRendererTest {

    @Test
    public void aFrameOnTheBusIsDrawnOnce() throws InterruptedException {
        ActivityController<MainActivity> controller = Start.launch(null, Manifest.permission.CAMERA);
        MainActivity activity = controller.get();
        waitFor(() -> streaming(true));
        // With the camera closed, only the frame below is drawn.
        controller.pause();
        // Polls until the draw count holds still across 200 ms, so draws still pending from the
        // camera are done before the count is taken.
        int drawn;
        do {
            drawn = GlThreadStandIn.drawn.get();
            Thread.sleep(200);
        } while (drawn != GlThreadStandIn.drawn.get());
        // 320x240 RGBA, the size the camera picks for this activity's view.
        byte[] frame = new byte[320 * 240 * 4];

        new Bus(activity.camRenderer, activity.filter).setBuffer(frame);
        // A copy is needed because drawn is reassigned in the loop, so the lambda cannot use it.
        int before = drawn;
        waitFor(() -> GlThreadStandIn.drawn.get() == before + 1);
        // The extra wait gives a second draw time to appear before the count is required to be
        // exactly one more.
        Thread.sleep(200);
        assertEquals(before + 1, GlThreadStandIn.drawn.get());
        assertArrayEquals(frame, GlThreadStandIn.Texture.shown);
        controller.stop().destroy();
    }
}
