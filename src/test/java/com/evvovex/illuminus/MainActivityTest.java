/*
 * Launches MainActivity through Start with a picture for the camera and a set of permissions, then
 * drives it with touches on the owl image. It checks the views, the torch in the repeating
 * request, the JPEG saved in DCIM and the permission flow. Waits.waitFor idles the main looper
 * while it polls, so UI-thread work runs only inside such waits or explicit idles.
 */
package com.evvovex.illuminus;

import static com.evvovex.illuminus.Waits.streaming;
import static com.evvovex.illuminus.Waits.touch;
import static com.evvovex.illuminus.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovex.illuminus.stubs.Start;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    /**
     * Every test must assign controller, since this teardown uses it.
     */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void startShowsTheOwlAndSharesTheServices() throws InterruptedException {
        controller = Start.launch(null, Manifest.permission.CAMERA);
        MainActivity activity = controller.get();
        CamPreview preview = activity.findViewById(R.id.camPreview);
        waitFor(() -> streaming(true));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageOwl).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageSpot).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.snapshotButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fileName).getVisibility());
        // Hilt_CamPreview injects the preview in its constructor. These checks require it to get
        // the activity's own CamManager and CamRenderer, not new ones.
        assertSame(activity.camManager, preview.camManager);
        assertSame(activity.camRenderer, preview.camRenderer);
    }

    @Test
    public void shortPressTogglesTheTorch() throws InterruptedException {
        controller = Start.launch(null, Manifest.permission.CAMERA);
        ImageView owl = controller.get().findViewById(R.id.imageOwl);
        waitFor(() -> streaming(true));

        // A down followed at once by an up turns the torch off. A repeating request must then run
        // without FLASH_MODE_TORCH.
        touch(owl, MotionEvent.ACTION_DOWN);
        touch(owl, MotionEvent.ACTION_UP);
        waitFor(() -> streaming(false));
        // The owl's drawable follows the torch: ic_button_foreground when off,
        // ic_button_torch_foreground when on.
        assertEquals(R.mipmap.ic_button_foreground, shadowOf(owl.getDrawable()).getCreatedFromResId());

        touch(owl, MotionEvent.ACTION_DOWN);
        touch(owl, MotionEvent.ACTION_UP);
        waitFor(() -> streaming(true));
        assertEquals(R.mipmap.ic_button_torch_foreground, shadowOf(owl.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void longPressSavesTheSnapshotTurned() throws InterruptedException {
        // Left half red, right half blue; turned clockwise, red is on top.
        Mat picture = new Mat(240, 320, CvType.CV_8UC3, new Scalar(200, 0, 0));
        // Scalar(200, 0, 0) is blue in OpenCV's BGR order; the left 160 columns become red.
        picture.submat(new Rect(0, 0, 160, 240)).setTo(new Scalar(0, 0, 200));
        controller = Start.launch(picture, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = controller.get();
        TextView fileName = activity.findViewById(R.id.fileName);
        waitFor(() -> streaming(true));

        touch(activity.findViewById(R.id.imageOwl), MotionEvent.ACTION_DOWN);
        // Moves the main looper's clock on by ANIMATION_DURATION while the owl is held down, so
        // work it delayed by that long can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.ANIMATION_DURATION));
        waitFor(() -> fileName.getVisibility() == View.VISIBLE);
        touch(activity.findViewById(R.id.imageOwl), MotionEvent.ACTION_UP);

        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertEquals(1, saved.length);
        // The name is "Illuminus-" with the date and a six-digit time of day, and the text view
        // shows it under "DCIM/".
        assertTrue(saved[0].getName().matches("Illuminus-\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.jpg"));
        assertEquals("DCIM/" + saved[0].getName(), fileName.getText().toString());
        Mat jpeg = Imgcodecs.imread(saved[0].getPath());
        // 240 columns by 320 rows: the 320x240 frame turned a quarter turn.
        assertEquals(240, jpeg.cols());
        assertEquals(320, jpeg.rows());
        // imread gives BGR, so row 40 must be red (channel 2 high, channel 0 low) and row 280
        // blue: the left half went to the top.
        assertTrue(jpeg.get(40, 120)[2] > 150 && jpeg.get(40, 120)[0] < 50);
        assertTrue(jpeg.get(280, 120)[0] > 150 && jpeg.get(280, 120)[2] < 50);

        // 1.5 s after the save, no repeating request with the torch runs yet.
        Thread.sleep(1500);
        assertFalse(streaming(true));
        Thread.sleep(1000);
        // The name is hidden on the UI thread, which runs only when the test idles it.
        assertEquals(View.VISIBLE, fileName.getVisibility());
        // Idling lets the hide run, and the torch stream comes back.
        waitFor(() -> fileName.getVisibility() == View.INVISIBLE && streaming(true));
    }

    @Test
    public void aSnapshotThatCannotBeWrittenShowsNoFileName() throws Exception {
        controller = Start.launch(null, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = controller.get();
        // Folders stand where the snapshots of the next minute would be written.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // One directory for each second of the next minute, each of which must not exist yet.
        // Whichever second the save lands on, its file path is already taken.
        for (int second = 0; second < 60; second++) {
            String name = LocalDateTime.now().plusSeconds(second).format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss"));
            assertTrue(new File(dcim, "Illuminus-" + name + ".jpg").mkdir());
        }
        ImageView spot = activity.findViewById(R.id.imageSpot);
        waitFor(() -> streaming(true));

        touch(activity.findViewById(R.id.imageOwl), MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.ANIMATION_DURATION));
        // No file name will appear, so the wait is on the spot's horizontal scale returning to 1.
        waitFor(() -> spot.getScaleX() == 1);
        touch(activity.findViewById(R.id.imageOwl), MotionEvent.ACTION_UP);

        // A failed write leaves both the file name and the snapshot button hidden, and streaming
        // must still resume.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fileName).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.snapshotButton).getVisibility());
        waitFor(() -> streaming(true));
    }

    @Test
    public void cameraOpensOnlyOnceTheCameraIsAllowed() throws InterruptedException {
        // No permission is passed, so the activity asks for one and the camera must stay closed.
        controller = Start.launch(null);
        MainActivity activity = controller.get();
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] camera = {Manifest.permission.CAMERA};
        Thread.sleep(500);
        assertNull(activity.camManager.cameraDevice);

        // The result is delivered by calling the handler directly with the request code the
        // activity used. A denial must leave the camera closed for at least 1.5 s.
        activity.onRequestPermissionsResult(request, camera, new int[]{PackageManager.PERMISSION_DENIED});
        Thread.sleep(1500);
        assertNull(activity.camManager.cameraDevice);

        // Only a grant opens the device and starts the torch stream.
        activity.onRequestPermissionsResult(request, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> streaming(true));
        assertNotNull(activity.camManager.cameraDevice);
    }
}
