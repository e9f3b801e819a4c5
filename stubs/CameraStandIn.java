/*
 * Stand-in for a phone's cameras, which Robolectric does not have: it registers a back camera with
 * a flash and a front one, and while a repeating request runs, and once for each capture(), it
 * fills the ImageReaders that the request targets with the picture that it was shown, scaled to
 * each reader's size. Frames come at a camera's pace on a thread of its own, and their
 * YUV_420_888 planes are laid out as a phone's: Y with pixel stride 1, U and V interleaved.
 */
package com.evvovex.illuminus.stubs;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class CameraStandIn {
    /** YUV_420_888 output sizes as a phone lists them. */
    public static final Size[] SIZES = {
            new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(480, 480),
            new Size(352, 288), new Size(320, 240), new Size(176, 144)};
    private static final long FRAME_MS = 33;
    /** A camera takes a moment to start streaming. */
    private static final long START_MS = 100;
    private static final ScheduledExecutorService sensor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CameraSensor");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile Mat picture;
    /** The repeating request that runs now, or null. */
    public static volatile CaptureRequest repeating;

    /**
     * Registers a back camera "0" with a flash, and a front camera "1".
     */
    public static void install(Context context) {
        ShadowCameraManager cameras = Shadow.extract(context.getSystemService(CameraManager.class));
        cameras.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, true, 0.4f, SIZES));
        cameras.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, true, 0.2f, SIZES));
    }

    public static CameraCharacteristics characteristics(int facing, boolean flash, float hyperfocal, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, hyperfocal);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return characteristics;
    }

    /**
     * What the cameras see from now on: a BGR picture, as OpenCV reads one.
     */
    public static void show(Mat bgr) {
        picture = bgr;
    }

    private static void expose(CaptureRequest request) {
        for (Surface surface : request.getTargets()) {
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        // Synchronized, since a request starts on the camera's handler and stops on the caller's.
        private ScheduledFuture<?> stream, shot;

        @Implementation
        protected synchronized int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            stopRepeating();
            repeating = request;
            stream = sensor.scheduleAtFixedRate(() -> expose(request), START_MS, FRAME_MS, TimeUnit.MILLISECONDS);
            return 1;
        }

        @Implementation
        protected synchronized int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            shot = sensor.schedule(() -> expose(request), START_MS, TimeUnit.MILLISECONDS);
            return 1;
        }

        @Implementation
        protected synchronized void stopRepeating() {
            if (stream != null) {
                stream.cancel(false);
                stream = null;
                repeating = null;
            }
        }

        @Implementation
        protected synchronized void abortCaptures() {
            stopRepeating();
            if (shot != null) {
                shot.cancel(false);
            }
        }

        @Implementation
        @Override
        protected void close() {
            abortCaptures();
            super.close();
        }
    }

    /**
     * An image of a reader gets its planes from the picture, scaled to the image's size.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage) {
            int width = image.getWidth();
            int height = image.getHeight();
            Mat seen = picture != null ? picture : Mat.zeros(height, width, CvType.CV_8UC3);
            Mat scaled = new Mat();
            Imgproc.resize(seen, scaled, new org.opencv.core.Size(width, height));
            Imgproc.cvtColor(scaled, scaled, Imgproc.COLOR_BGR2YUV_I420);
            byte[] i420 = new byte[width * height * 3 / 2];
            scaled.get(0, 0, i420);
            scaled.release();
            int ySize = width * height;
            byte[] uv = new byte[ySize / 2];
            for (int i = 0; i < ySize / 4; i++) {
                uv[2 * i] = i420[ySize + i];
                uv[2 * i + 1] = i420[ySize + ySize / 4 + i];
            }
            Class<?> planeClass = ReflectionHelpers.loadClass(image.getClass().getClassLoader(), "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeClass, 3);
            Array.set(planes, 0, plane(planeClass, width, 1, ByteBuffer.wrap(i420, 0, ySize).slice()));
            Array.set(planes, 1, plane(planeClass, width, 2, ByteBuffer.wrap(uv, 0, uv.length - 1).slice()));
            Array.set(planes, 2, plane(planeClass, width, 2, ByteBuffer.wrap(uv, 1, uv.length - 1).slice()));
            return planes;
        }

        private Object plane(Class<?> planeClass, int rowStride, int pixelStride, ByteBuffer buffer) {
            return ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, rowStride),
                    ClassParameter.from(int.class, pixelStride),
                    ClassParameter.from(ByteBuffer.class, buffer));
        }
    }
}
