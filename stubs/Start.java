/*
 * The app's start on its host, Robolectric, which stands in for the phone: with the stand-ins of
 * robolectric.properties installed, it taps Allow for the camera and storage, launches Illuminus
 * and MainActivity, shows the stand-in camera the picture file given as -Dpicture, lets the app
 * run a moment and prints what the screen shows.
 */
package com.evvovex.illuminus.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvovex.illuminus.MainActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        Mat picture = Imgcodecs.imread(System.getProperty("picture"));
        ActivityController<MainActivity> controller = launch(picture, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        print(controller.get().findViewById(android.R.id.content), "");
        System.out.println("frames drawn: " + GlThreadStandIn.drawn.get());
        System.out.printf("mean brightness of the picture: %.1f, of the screen: %.1f%n",
                Arrays.stream(Core.mean(picture).val, 0, 3).average().getAsDouble(), brightness(GlThreadStandIn.Texture.shown));
        controller.pause().stop().destroy();
    }

    /**
     * Shows the camera the picture, taps Allow for the given permissions and launches the app.
     */
    public static ActivityController<MainActivity> launch(Mat picture, String... allowed) {
        Application illuminus = RuntimeEnvironment.getApplication();
        CameraStandIn.install(illuminus);
        CameraStandIn.show(picture);
        shadowOf(illuminus).grantPermissions(allowed);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The mean of an RGBA frame's colour bytes.
     */
    public static double brightness(byte[] rgba) {
        long sum = 0;
        for (int i = 0; i < rgba.length; i++) {
            sum += i % 4 == 3 ? 0 : rgba[i] & 0xFF;
        }
        return sum / (rgba.length * 0.75);
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        String shown = view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight() + " " + shown + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
