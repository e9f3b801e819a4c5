/*
 * Drives CamManager through a MainActivity launched by Start, and through direct calls, with
 * cameras registered on Robolectric's ShadowCameraManager. CameraStandIn.repeating tells whether a
 * repeating request runs. The tests cover a pause and resume, the end of the background thread and
 * its lock, a snapshot once the camera is gone, the choice of camera and size, and the torch
 * before any camera is chosen.
 */
package com.evvovex.illuminus;

import static com.evvovex.illuminus.Waits.streaming;
import static com.evvovex.illuminus.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;

import java.util.concurrent.locks.ReentrantLock;

import com.evvovex.illuminus.stubs.CameraStandIn;
import com.evvovex.illuminus.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;

@RunWith(RobolectricTestRunner.class)
public class CamManagerTest {

    @Test
    public void opensTheBackCameraWithTheTorchWhileTheActivityRuns() throws InterruptedException {
        // Counted before the launch, so the last wait can prove that destroying the activity ends
        // the "Camerapreview" thread this launch started.
        long previewThreads = previewThreads();
        ActivityController<MainActivity> controller = Start.launch(null, Manifest.permission.CAMERA);
        CamManager camManager = controller.get().camManager;
        waitFor(() -> streaming(true));
        assertEquals("0", camManager.cameraDeviceId);
        // The view is 320x470: 352x288 is too wide for it.
        assertEquals(new Size(320, 240), camManager.getSize());

        // These are checked without waiting. So by the time pause returns, the repeating request
        // must be stopped, the status OFF and the device dropped.
        controller.pause();
        assertNull(CameraStandIn.repeating);
        assertEquals(CamManager.Status.OFF, camManager.statusCamera);
        assertNull(camManager.cameraDevice);

        controller.resume();
        waitFor(() -> streaming(true));
        controller.pause().stop().destroy();
        waitFor(() -> previewThreads() == previewThreads);
    }

    private static long previewThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("Camerapreview")).count();
    }

    @Test
    public void aCameraThatIsNotReportedOffStillLetsThePauseEnd() {
        CamManager camManager = new CamManager();
        camManager.startBackgroundThread();
        // Status is forced ON after the thread starts, so stopBackgroundThread cannot count on a
        // camera reported OFF. It must still return with the handler cleared and without this
        // thread holding the lock.
        camManager.statusCamera = CamManager.Status.ON;
        camManager.stopBackgroundThread();
        assertFalse(((ReentrantLock) camManager.lock).isHeldByCurrentThread());
        assertNull(camManager.handler);
    }

    @Test
    public void aSnapshotEndsWhenTheCameraCannotOpen() throws InterruptedException {
        ActivityController<MainActivity> controller = Start.launch(null, Manifest.permission.CAMERA);
        CamManager camManager = controller.get().camManager;
        waitFor(() -> streaming(true));
        ShadowCameraManager cameras = Shadow.extract(controller.get().getSystemService(CameraManager.class));
        // Camera "0" is removed after it streams, so the snapshot cannot open it.
        cameras.removeCamera("0");

        // takeSnapshot runs on its own thread so that a call that blocks shows up as a thread
        // still alive after the five-second join, instead of hanging the test.
        Thread snapshot = new Thread(() -> camManager.takeSnapshot(reader -> { }));
        snapshot.start();
        snapshot.join(5000);
        assertFalse(snapshot.isAlive());
        controller.pause().stop().destroy();
    }

    @Test
    public void selectsTheBackCameraWithAFlashAndTheSmallestHyperfocalDistance() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ShadowCameraManager cameras = Shadow.extract(activity.getSystemService(CameraManager.class));
        // Only "far" and "near" face back and have a flash. "near" has the smaller hyperfocal
        // distance, 0.3 against 0.5, so it must be picked.
        cameras.addCamera("front", CameraStandIn.characteristics(CameraMetadata.LENS_FACING_FRONT, true, 0.1f, CameraStandIn.SIZES));
        cameras.addCamera("noFlash", CameraStandIn.characteristics(CameraMetadata.LENS_FACING_BACK, false, 0.1f, CameraStandIn.SIZES));
        cameras.addCamera("far", CameraStandIn.characteristics(CameraMetadata.LENS_FACING_BACK, true, 0.5f, CameraStandIn.SIZES));
        cameras.addCamera("near", CameraStandIn.characteristics(CameraMetadata.LENS_FACING_BACK, true, 0.3f, CameraStandIn.SIZES));
        CamManager camManager = new CamManager();
        camManager.init(activity, null);

        // Each call chooses afresh from the same SIZES list. A 1920x1080 view expects 640x480
        // rather than the largest listed size.
        camManager.selectDevices(1920, 1080);
        assertEquals("near", camManager.cameraDeviceId);
        assertEquals(new Size(640, 480), camManager.getSize());
        camManager.selectDevices(480, 480);
        assertEquals(new Size(352, 288), camManager.getSize());
        camManager.selectDevices(320, 470);
        assertEquals(new Size(320, 240), camManager.getSize());
    }

    @Test
    public void toggleTorchBeforeACameraIsChosenChangesNothing() {
        CamManager camManager = new CamManager();
        // With no camera chosen, the torch flag must stay true after the toggle.
        camManager.toggleTorch();
        assertTrue(camManager.getTorch());
    }
}
