/*
 * Drives one back-facing camera that has a flash through the camera2 API. It picks the device and
 * a preview size, opens the device on a background handler thread, and then either streams a
 * repeating preview to a surface from CameraCapture or takes one still image into an ImageReader.
 * Five Status flags record which setup steps are done, and camera callbacks and public methods
 * wait on one lock condition until the flags they need are ON. The expected order is init,
 * selectDevices, then resume; pause closes the camera and stops the thread, and toggleTorch and
 * takeSnapshot restart the camera through pause and resume.
 */
package com.evvovex.illuminus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CamManager
{
    /**
     * Writers take this lock before changing statusHandler, statusSize, statusDevice or
     * statusCamera, then signal statusChange so that a waiting thread rechecks its loop condition.
     */
    final Lock lock = new ReentrantLock();
    final Condition statusChange = lock.newCondition();
    /**
     * Static counter appended to thread names, so each new thread, including the one made for each
     * snapshot, gets a distinct name such as CameraBackground3.
     */
    private static int threadCount = 0;
    protected CameraManager manager;
    protected CameraDevice cameraDevice = null;
    protected CameraCaptureSession mCaptureSession;
    protected String cameraDeviceId = null;
    /**
     * Looper handler of handlerThread; device and session callbacks and captures are delivered on
     * it, and it is null while no thread runs.
     */
    protected Handler handler;
    /**
     * ON once the background looper has run its first posted task, OFF after stopBackgroundThread.
     */
    protected Status statusHandler = Status.OFF;
    /**
     * ON after init has stored cameraCapture; nothing here sets it back to OFF.
     */
    protected Status statusCapture = Status.OFF;
    /**
     * statusDevice and statusSize are both set ON together once selectDevices finishes its scan.
     */
    protected Status statusDevice = Status.OFF;
    protected Status statusSize = Status.OFF;
    /**
     * ON after onOpened, once its prerequisites are met; OFF on disconnect or error, or when the
     * device or a session closes.
     */
    protected Status statusCamera = Status.OFF;
    /**
     * Set by takeSnapshot before reopening so that onOpened skips the preview; onOpened clears it.
     */
    private boolean forSnaphot = false;
    private HandlerThread handlerThread = null;
    /**
     * Read each time a request is built: true asks for FLASH_MODE_TORCH with auto exposure, false
     * only sets the overall control mode to auto.
     */
    private boolean torch = true;
    protected CameraCapture cameraCapture;
    /**
     * Chosen by selectDevices and used both for the preview surface and for the snapshot
     * ImageReader; null until a size fits.
     */
    private Size camSize;
    /**
     * Kept so that the next snapshot can close the previous reader before it creates a new one.
     */
    private ImageReader mImageReader;

    protected enum Status
    {
        OFF, ON
    }

    /**
     * Receives device state changes on handler and mirrors them into statusCamera.
     */
    private final CameraDevice.StateCallback mainCamStateCallBack = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice)
        {
            Log.i("ILLUMINUS", "cameraDevice open " + cameraDevice.getId());
            CamManager.this.cameraDevice = cameraDevice;
            lock.lock();
            // Blocks the handler thread until the handler and the size are ready, so the preview
            // started below has a chosen camSize.
            while (statusHandler == Status.OFF || statusSize == Status.OFF)
            {
                try
                {
                    statusChange.await();
                } catch (InterruptedException ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
            statusCamera = Status.ON;
            statusChange.signal();
            lock.unlock();

            // A snapshot opens the device without a preview; takeSnapshot builds its own session
            // once statusCamera is ON.
            if (forSnaphot) {
                forSnaphot = false;
                return;
            }

            startPreviewInfinity();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice)
        {
            Log.i("ILLUMINUS", "cameraDevice disconnected " + cameraDevice.getId());
            // The device is closed and the field cleared, so closeCamera finds nothing left to
            // close, and setting OFF wakes any thread waiting in closeCamera or
            // stopBackgroundThread.
            cameraDevice.close();
            CamManager.this.cameraDevice = null;
            lock.lock();
            statusCamera = Status.OFF;
            statusChange.signal();
            lock.unlock();
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error)
        {
            Log.e("ILLUMINUS", "cameraDevice error " + cameraDevice.getId() + " " + error);
            cameraDevice.close();
            CamManager.this.cameraDevice = null;
            lock.lock();
            statusCamera = Status.OFF;
            statusChange.signal();
            lock.unlock();
        }

        // Fires after cameraDevice.close(), including the close in closeCamera, and that is what
        // ends that method's wait.
        @Override
        public void onClosed(@NonNull CameraDevice camera)
        {
            super.onClosed(camera);
            Log.d("ILLUMINUS", "cameraDevice closed ");
            lock.lock();
            statusCamera = Status.OFF;
            statusChange.signal();
            lock.unlock();
        }
    };

    /**
     * Must run before selectDevices or resume, as both use manager; setting statusCapture releases
     * the waits in startPreviewInfinity and takeSnapshot.
     */
    public void init(Activity activity, CameraCapture cameraCapture)
    {
        this.manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        this.cameraCapture = cameraCapture;
        this.statusCapture = Status.ON;
    }

    /**
     * Starts the thread, then blocks in openCamera until the device is reported open; exceptions
     * are logged, not rethrown.
     */
    public void resume()
    {
        Log.i("ILLUMINUS", "CamManager: resume ");
        try
        {
            startBackgroundThread();
            openCamera();
        } catch (Exception e)
        {
            Log.e("ILLUMINUS", "Camera manager:", e);
        }
    }

    /**
     * The camera is closed while the handler still runs, because its close callbacks are delivered
     * on that thread, and only then is the thread stopped.
     */
    public void pause()
    {
        Log.i("ILLUMINUS", "CamManager: pause");
        closeCamera();
        stopBackgroundThread();
        Log.i("ILLUMINUS", "CamManager: pause OK");
    }

    public void startBackgroundThread()
    {
        Log.d("ILLUMINUS", "CamManager startBackgroundThread ");
        // Returns early if a thread already exists, so a second resume reuses the running thread.
        if(handlerThread != null) return;
        handlerThread = new HandlerThread("CameraBackground" + (++threadCount));
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // The flag is set from inside the looper, so statusHandler being ON shows that the thread
        // is already processing messages.
        handler.post(() ->
        {
            lock.lock();
            statusHandler = Status.ON;
            statusChange.signal();
            lock.unlock();
        });
    }

    public void stopBackgroundThread()
    {
        lock.lock();
        // Waits for the camera to be reported OFF, at most 5 seconds per wait; after that the
        // thread is stopped anyway.
        while (statusCamera != Status.OFF) {
            try
            {
                if(!statusChange.await(5, TimeUnit.SECONDS))
                {
                    break;
                }
            }
            catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
        lock.unlock();
        Log.d("ILLUMINUS", "CamManager stopBackgroundThread ");
        if (handlerThread != null)
        {
            try
            {
                // quit drops pending messages, and join waits for the looper thread to end before
                // the fields are cleared.
                handlerThread.quit();
                handlerThread.join();
            } catch (InterruptedException e)
            {
                Log.e("ILLUMINUS", "error", e);
            } finally
            {
                handlerThread = null;
                handler = null;
            }
        }
        // Marking the handler OFF makes a later openCamera wait for the next
        // startBackgroundThread.
        lock.lock();
        statusHandler = Status.OFF;
        statusChange.signal();
        lock.unlock();
        Log.d("ILLUMINUS", "CamManager stopped ");
    }

    @SuppressLint("MissingPermission")
    protected void openCamera()
    {
        Log.i("ILLUMINUS", "CamManager: openCamera");
        try
        {
            lock.lock();
            // Waits for the looper, so that the open callbacks have a thread to run on.
            while (statusHandler == Status.OFF)
            {
                try
                {
                    statusChange.await();
                } catch (InterruptedException ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
            lock.unlock();

            // Skips a second open when the device is already ON, as when resume runs without a
            // prior pause.
            if (statusCamera == Status.OFF)
            {
                // Opens the id picked by selectDevices; mainCamStateCallBack answers on handler.
                manager.openCamera(cameraDeviceId, mainCamStateCallBack, handler);
            }

            lock.lock();
            // Blocks the caller until onOpened has set statusCamera ON, which in turn waits for
            // statusSize.
            while (statusCamera == Status.OFF)
            {
                try
                {
                    statusChange.await();
                } catch (InterruptedException ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
            lock.unlock();
        } catch (CameraAccessException e)
        {
            Log.e("ILLUMINUS", "error", e);
            e.printStackTrace();
        }
    }

    /**
     * Stops the repeating request and in-flight captures before closing the session and the
     * device, then waits until statusCamera is OFF. Any onClosed callback, for the session or for
     * the device, sets it OFF.
     */
    protected void closeCamera()
    {
        Log.i("ILLUMINUS", "CamManager: closeCamera");
        if (mCaptureSession != null)
        {
            try
            {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
                // Drops any messages still queued on the camera handler before the session is
                // closed.
                handler.removeCallbacksAndMessages(null);
            } catch (Exception e)
            {
                Log.e("ILLUMINUS", "error", e);
            } finally
            {
                // The session is closed even when stopping the requests failed.
                mCaptureSession.close();
            }
        }
        if (cameraDevice != null)
        {
            cameraDevice.close();
            cameraDevice = null;
        }

        lock.lock();
        // If the camera was never opened, statusCamera is already OFF and this returns at once.
        while (statusCamera == Status.ON)
        {
            try
            {
                statusChange.await();
            } catch (InterruptedException ex)
            {
                throw new IllegalStateException(ex);
            }
        }
        lock.unlock();

        Log.i("ILLUMINUS", "CamManager: closeCamera OK");
    }

    /**
     * Keeps the last back-facing camera with a flash whose hyperfocal distance is the smallest
     * seen so far; a camera reporting no distance is always taken and leaves the running minimum
     * unchanged. For each camera it takes, it then picks a size.
     */
    public void selectDevices(int wishWidth, int wishHeight)
    {
        float smallestHyperfocalDistance = Float.MAX_VALUE;
        try
        {
            for (String id : manager.getCameraIdList())
            {
                CameraCharacteristics camCharacteristics = manager.getCameraCharacteristics(id);
                StreamConfigurationMap stMap = camCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (stMap == null) continue;
                Integer facing = camCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraMetadata.LENS_FACING_FRONT)
                {
                    // front-facing camera
                    continue;
                }
                // Only cameras reporting FLASH_INFO_AVAILABLE as true are kept; a null value
                // counts as no flash.
                if (!Boolean.TRUE.equals(camCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)))
                {
                    //have no flash
                    continue;
                }
                Float hyperfocalDistance = camCharacteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);

                // Example: distances 0.5 then 0.3 pick the second camera, and 0.3 then 0.5 keep
                // the first; a later camera with a null distance replaces either.
                if( null == hyperfocalDistance || hyperfocalDistance < smallestHyperfocalDistance ) {
                    if(Objects.nonNull(hyperfocalDistance))
                    {
                        smallestHyperfocalDistance = hyperfocalDistance;
                    }
                    cameraDeviceId = id;
                    //Sort the list so that we can loop by size from the largest to smallest
                    //and keep the first size that fits.
                    List<Size> sizes = new LinkedList<>(Arrays.asList(stMap.getOutputSizes(ImageFormat.YUV_420_888)));
                    // Returns rhs area minus lhs area, so the sizes run from the largest area to
                    // the smallest.
                    Collections.sort(sizes, (lhs, rhs) -> rhs.getWidth() * rhs.getHeight() - lhs.getWidth() * lhs.getHeight());
                    Log.i("ILLUMINUS", "available sizes: " + sizes);
                    for (int i = 0; i < sizes.size(); i++)
                    {
                        Size s = sizes.get(i);
                        // Takes the first size with at most 640*480 = 307200 pixels that is not
                        // square and fits the wish bounds. Example with wish 1920x1080 and sizes
                        // 1280x720, 640x480, 480x480: 1280x720 has 921600 pixels and fails, so
                        // 640x480 is taken.
                        if (s.getWidth() * s.getHeight() <= 640 * 480 && s.getWidth() != s.getHeight() && s.getWidth() <= wishWidth && s.getHeight() <= wishHeight)
                        {
                            camSize = s;
                            break;
                        }
                    }
                }

            }
            // Set after the scan even if no camera matched, releasing waiters in onOpened and
            // startPreviewInfinity; an exception in the scan skips this and leaves both flags OFF.
            lock.lock();
            statusDevice = Status.ON;
            statusSize = Status.ON;
            statusChange.signal();
            lock.unlock();

        } catch (Exception e)
        {
            Log.e("ILLUMINUS", "error", e);
            e.printStackTrace();
        }
    }

    /**
     * Builds a preview request to the surface from cameraCapture and starts it repeating once the
     * session is configured. It is called from onOpened on the handler thread, and the session
     * callbacks run on the same handler.
     */
    public void startPreviewInfinity()
    {
        Log.i("ILLUMINUS", "startPreviewInfinity");
        lock.lock();
        // Needs the device chosen, init done and the handler running before it touches
        // cameraDevice or camSize.
        while (statusDevice == Status.OFF || statusCapture == Status.OFF || statusHandler == Status.OFF)
        {
            try
            {
                statusChange.await();
            } catch (InterruptedException ex)
            {
                throw new IllegalStateException(ex);
            }
        }
        lock.unlock();
        try
        {
            // CameraCapture supplies the target surface sized to camSize.
            Surface surface = cameraCapture.getSurfaceReady(camSize);

            final CaptureRequest.Builder mPreviewRequestBuilder
                    = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            // Torch on gives auto exposure with the flash held on and continuous video focus;
            // torch off only sets the overall control mode to auto.
            if (torch)
            {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            } else
            {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            }

            mPreviewRequestBuilder.addTarget(surface);
            Log.i("ILLUMINUS", "createCaptureSession");
            cameraDevice.createCaptureSession(Arrays.asList(surface),
                    new CameraCaptureSession.StateCallback()
                    {

                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession)
                        {
                            // The camera is already closed
                            if (cameraDevice == null)
                            {
                                Log.i("ILLUMINUS", "The camera is already closed : ");
                                return;
                            }

                            // When the session is ready, we start displaying the preview.
                            mCaptureSession = cameraCaptureSession;
                            try
                            {
                                // Finally, we start displaying the camera preview.
                                CaptureRequest previewRequest = mPreviewRequestBuilder.build();

                                // The request repeats until closeCamera calls stopRepeating; no
                                // per-frame callback is registered.
                                mCaptureSession.setRepeatingRequest(previewRequest,
                                        null, handler);

                            } catch (CameraAccessException e)
                            {
                                Log.e("ILLUMINUS", "error", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(
                                @NonNull CameraCaptureSession cameraCaptureSession)
                        {
                            Log.e("ILLUMINUS", "camera session error config");
                        }

                        @Override
                        public void onClosed(@NonNull CameraCaptureSession session)
                        {
                            Log.i("ILLUMINUS", "camera session closed");
                            super.onClosed(session);
                            // Closing the session also sets statusCamera OFF, so closeCamera's
                            // wait can end through the session as well as through the device.
                            lock.lock();
                            statusCamera = Status.OFF;
                            statusChange.signal();
                            lock.unlock();
                        }
                    }, handler);
        } catch (Exception e)
        {
            Log.e("ILLUMINUS", e.getMessage(), e);
        }
    }

    /**
     * Null until selectDevices finds a fitting size.
     */
    public Size getSize(){
        return camSize;
    }

    /**
     * Does nothing before selectDevices picks an id. Otherwise it flips the flag and restarts the
     * camera through pause and resume, because the flag is read only when a request is built.
     */
    public void toggleTorch()
    {
        Log.e("ILLUMINUS","toggleTorch");

        if(cameraDeviceId == null)
        {
            return;
        }

        torch = !torch;
        pause();
        resume();
    }

    public boolean getTorch()
    {
        return torch;
    }

    /**
     * Closes the running preview, reopens the device without one, then captures one still image of
     * camSize into a new single-image ImageReader whose listener receives it. It blocks while
     * pause and resume wait for callbacks that run on the camera handler thread, so calling it
     * from that thread would block forever.
     */
    public void takeSnapshot(ImageReader.OnImageAvailableListener listener)
    {
        Log.i("ILLUMINUS", "cameraManager: takeSnapshot");
        try
        {
            pause();
            lock.lock();
            // Confirms the camera is OFF before the device is reopened.
            while (statusCamera == Status.ON)
            {
                try
                {
                    statusChange.await();
                } catch (InterruptedException ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
            lock.unlock();
            // Set before resume so that onOpened, running on the new handler thread, skips the
            // preview.
            forSnaphot = true;
            resume();
            if (statusCamera == Status.OFF)
            {
                // The camera did not open: no still capture can be made.
                forSnaphot = false;
                return;
            }

            lock.lock();
            // Waits until the reopened device is ON and init and the handler are ready before the
            // device is used.
            while (statusCamera == Status.OFF || statusCapture == Status.OFF || statusHandler == Status.OFF)
            {
                try
                {
                    statusChange.await();
                } catch (InterruptedException ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
            lock.unlock();

            Log.i("ILLUMINUS", "cameraManager: imagereader " + camSize);
            // The reader of a previous snapshot is closed before it is replaced.
            if (mImageReader != null) mImageReader.close();
            // A maxImages of 1 means the reader holds one YUV_420_888 image at a time, enough for
            // the single capture.
            mImageReader = ImageReader.newInstance(camSize.getWidth(), camSize.getHeight(), ImageFormat.YUV_420_888, 1);
            // The image listener runs on its own new thread, apart from the camera handler, which
            // ends once the image is handled.
            HandlerThread handlerThread = new HandlerThread("CameraBackground" + (++threadCount));
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            // Calls the caller's listener, then ends the local thread once its queued messages are
            // handled.
            mImageReader.setOnImageAvailableListener(reader -> { listener.onImageAvailable(reader); handlerThread.quitSafely(); }, handler);
            Surface surface = mImageReader.getSurface();

            Log.i("ILLUMINUS", "cameraManager: createCapture");
            final CaptureRequest.Builder stillRequestBuilder
                    = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            // Same torch choice as the preview, but focus uses single auto focus instead of
            // continuous video.
            if (torch)
            {
                stillRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                stillRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                stillRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            } else
            {
                stillRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            }

            stillRequestBuilder.addTarget(surface);
            // this.handler names the camera thread field, since the local handler above belongs to
            // the image listener thread.
            cameraDevice.createCaptureSession(Arrays.asList(surface),
                    new CameraCaptureSession.StateCallback()
                    {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession)
                        {
                            Log.i("ILLUMINUS", "camera onConfigured" + cameraCaptureSession);
                            mCaptureSession = cameraCaptureSession;
                            try
                            {
                                // One capture, not a repeating one; CamManager.this.handler again
                                // reaches the field that the local variable shadows.
                                mCaptureSession.capture(stillRequestBuilder.build(), null, CamManager.this.handler);
                            } catch (Exception e)
                            {
                                Log.e("ILLUMINUS", e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(
                                @NonNull CameraCaptureSession cameraCaptureSession)
                        {
                            Log.e("ILLUMINUS", "camera session error config" + cameraCaptureSession);
                        }

                        @Override
                        public void onClosed(@NonNull CameraCaptureSession session)
                        {
                            Log.i("ILLUMINUS", "camera session closed");
                            super.onClosed(session);
                            // As with the preview session, closing this one sets statusCamera OFF,
                            // which the next pause waits for.
                            lock.lock();
                            statusCamera = Status.OFF;
                            statusChange.signal();
                            lock.unlock();
                        }

                        @Override
                        public void onActive(@NonNull CameraCaptureSession session)
                        {
                            super.onActive(session);
                            Log.i("ILLUMINUS", "camera session active");
                        }
                    }, this.handler);


        } catch (CameraAccessException e)
        {
            Log.e("ILLUMINUS", "error", e);
        }
    }
}
