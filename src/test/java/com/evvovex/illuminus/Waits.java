package com.evvovex.illuminus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.evvovex.illuminus.stubs.CameraStandIn;

import java.util.function.BooleanSupplier;

/**
 * Waits on the app's threads while the main looper runs, and touches its views.
 */
final class Waits {

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Whether the camera streams and its repeating request asks for the torch as given.
     */
    static boolean streaming(boolean torch) {
        CaptureRequest request = CameraStandIn.repeating;
        return request != null
                && torch == Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH).equals(request.get(CaptureRequest.FLASH_MODE));
    }

    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }
}
