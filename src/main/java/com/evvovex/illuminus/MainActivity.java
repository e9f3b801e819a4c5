/*
 * Runs a single-screen torch and snapshot control. A short tap on the owl image toggles the torch,
 * and holding it until the spot finishes growing takes a photo. Each camera frame is flattened to
 * NV21 bytes in the reader callback. On a background HandlerThread it is then converted to RGBA
 * with RenderScript, rotated and JPEG-encoded with OpenCV, and written under DCIM. Two
 * AtomicBoolean flags also serve as monitors: permission checks set them, while resolveViewSize
 * and the save task block on them, so camera setup and file writing wait for the matching
 * permission.
 */
package com.evvovex.illuminus;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dagger.hilt.android.AndroidEntryPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

@AndroidEntryPoint
public class MainActivity extends Hilt_MainActivity {

    // constants
    public static final String APP = "ILLUMINUS";
    /**
     * Request codes passed to ActivityCompat.requestPermissions and returned in
     * onRequestPermissionsResult; they also choose the permission in checkPermissions and the flag
     * in granted.
     */
    private static final int CAMERA = 101;
    private static final int DCIM = 102;
    /**
     * Milliseconds the owl must be held before the spot finishes scaling to 4x and a snapshot
     * starts.
     */
    public static final int ANIMATION_DURATION = 800;

    // services
    @Inject
    CamManager camManager;
    /**
     * Injected fields stay package-private because MainActivity_MembersInjector assigns them
     * directly.
     */
    @Inject
    CameraCapture capture;
    @Inject
    CamRenderer camRenderer;
    @Inject
    Filter filter;

    // views
    private ImageView imageOwl, imageSpot, snapshotButton;
    private TextView fileName;
    /**
     * Non-null only while a press's grow animation is running; ACTION_UP uses this to tell a tap
     * from a completed hold.
     */
    private ViewPropertyAnimator animator;

    // semaphores
    AtomicBoolean grantedCamera = new AtomicBoolean(false);
    /**
     * Each flag is also the monitor its waiters wait on and granted notifies; the 1 s wait timeout
     * makes waiters re-read the flag even if the notify came before they started waiting.
     */
    AtomicBoolean grantedDcim = new AtomicBoolean(false);

    // async processing
    protected Handler handler;
    /**
     * The handler runs posted conversions one at a time on the Illuminus thread; rs is shared by
     * every conversion and destroyed on that thread in onDestroy.
     */
    protected RenderScript rs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        imageOwl = findViewById(R.id.imageOwl);
        imageSpot = findViewById(R.id.imageSpot);
        // SRC_IN keeps only the icon's alpha shape, painting it solid yellow.
        imageSpot.setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_IN);
        snapshotButton = findViewById(R.id.snapshotButton);
        // The snapshot button and the file label stay hidden until a save succeeds.
        snapshotButton.setVisibility(View.INVISIBLE);
        fileName = findViewById(R.id.fileName);
        fileName.setVisibility(View.INVISIBLE);
        imageOwl.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The colour matrix multiplies red, green and blue by 1.5 to brighten the owl
                    // while it is pressed; alpha passes through unchanged.
                    imageOwl.setColorFilter(new ColorMatrixColorFilter(new float[]{1.5f, 0, 0, 0, 0, 0, 1.5f, 0, 0, 0, 0, 0, 1.5f, 0, 1, 0, 0, 0, 1, 0}));
                    // Starts the hold: the spot scales to 4x over ANIMATION_DURATION, and only if
                    // the animation completes does onAnimationEnd take the snapshot.
                    animator = imageSpot.animate().scaleX(4).scaleY(4).setDuration(MainActivity.ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Cleared before snapshot so that the following ACTION_UP sees no
                            // running animation and does not toggle the torch.
                            animator = null;
                            snapshot();
                        }
                    });
                    break;
                case MotionEvent.ACTION_UP:
                    // A non-null animator means the finger lifted before the hold finished, so the
                    // press counts as a tap; after a completed hold the save task resets the UI
                    // instead.
                    if (animator != null) {
                        // The listener is removed first because cancel still reports
                        // onAnimationEnd, which would otherwise start a snapshot.
                        animator.setListener(null);
                        animator.cancel();
                        imageSpot.setScaleX(1);
                        imageSpot.setScaleY(1);
                        camManager.toggleTorch();
                        imageOwl.clearColorFilter();
                        // The icon follows the torch state as read back after the toggle.
                        if (camManager.getTorch()) {
                            imageOwl.setImageResource(R.mipmap.ic_button_torch_foreground);
                        } else {
                            imageOwl.setImageResource(R.mipmap.ic_button_foreground);
                        }
                    }
                    break;
            }
            // Consuming ACTION_DOWN is what makes the view receive the later ACTION_UP.
            return true;
        });

        /* Start a background thread to do some processing */
        HandlerThread thread = new HandlerThread("Illuminus");
        thread.start();
        handler = new Handler(thread.getLooper());

        /* RenderScript for image format conversion */
        rs = RenderScript.create(this);
    }

    private void snapshot() {
        Log.i(MainActivity.APP, "snapshot");
        // The capture arrives through the callback as an ImageReader and is handled by reccordPix.
        camManager.takeSnapshot(reader -> reccordPix(reader));
    }

    private void reccordPix(ImageReader reader) {
        Log.i(MainActivity.APP, "reccordPix");
        // Only the newest frame is taken; acquireLatestImage drops older queued frames.
        final Image image = reader.acquireLatestImage();

        // save the image size
        final int width = image.getWidth();
        // The dimensions are read here because imageToByteBuffer closes the image.
        final int height = image.getHeight();

        // convert YUV byte planes to a byte buffer
        final ByteBuffer bb = imageToByteBuffer(image);

        // get the underlying bytes
        final byte[] yuvBytes = new byte[bb.capacity()];
        // The buffer was filled through its backing array, so its position is still 0 and this
        // copies the whole NV21 buffer; 640x480 gives 640*480*12/8 = 460800 bytes.
        bb.get(yuvBytes);

        // process conversion in background
        handler.post(() -> {
            // YUV input allocation
            ScriptIntrinsicYuvToRGB convert = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
            // The input is sized at 12 bits per pixel to match the NV21 bytes, and the RGBA output
            // holds 4 bytes per pixel, which is 1228800 bytes for 640x480.
            Allocation yuvInput = Allocation.createSized(rs, Element.U8(rs), width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8);
            Type.Builder tb = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
            Allocation rgbOutput = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT);

            // YUV to RGBA conversion
            convert.setInput(yuvInput);
            // The unchecked copy skips element-type checks, so the raw byte array can load into
            // the U8 allocation.
            yuvInput.copyFromUnchecked(yuvBytes);
            convert.forEach(rgbOutput);
            byte[] rgbaBytes = new byte[rgbOutput.getBytesSize()];
            rgbOutput.copyTo(rgbaBytes);
            // The allocations and the script are created and destroyed for each snapshot, so no
            // native buffers outlive a conversion.
            yuvInput.destroy();
            rgbOutput.destroy();
            convert.destroy();

            // encode the byte array as a JPEG image
            Mat mat = new Mat(height, width, CvType.CV_8UC4);
            mat.put(0, 0, rgbaBytes);
            // Rotation swaps the dimensions, so a frame of 480 rows by 640 columns becomes 640
            // rows by 480 columns.
            Core.rotate(mat, mat, Core.ROTATE_90_CLOCKWISE);
            // OpenCV's JPEG encoder takes BGR order, so alpha is dropped and red and blue are
            // swapped.
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2BGR);
            MatOfByte mob = new MatOfByte();
            Imgcodecs.imencode(".jpg", mat, mob);
            byte[] jpegBytes = mob.toArray();

            // check permission
            checkPermissions(MainActivity.DCIM);
            // Blocks this background thread, and any conversion queued behind it, until storage
            // permission is granted.
            while (!grantedDcim.get()) {
                try {
                    synchronized (grantedDcim) { grantedDcim.wait(1000L); }
                } catch (Exception e) {
                }
            }

            // The name has one-second resolution, so two saves in the same second share a name and
            // the second overwrites the first.
            File file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM), buildFileName());

            // write
            AtomicBoolean saved = new AtomicBoolean(false);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(jpegBytes);
                saved.set(true);

            } catch (Exception ex) {
                Log.e(MainActivity.APP, "error", ex);
            } finally {
                // Released in finally so that the Mat's native memory is freed whether or not the
                // write failed.
                mat.release();
                // UI thread: the button and the name show only once the file is written.
                runOnUiThread(() -> {
                    snapshotButton.setVisibility(saved.get() ? View.VISIBLE : View.INVISIBLE);
                    // The label shows only the part of the path that starts at DCIM.
                    fileName.setText(file.getAbsolutePath().substring(file.getAbsolutePath().indexOf("DCIM")));
                    Log.i(MainActivity.APP, file.getAbsolutePath());
                    fileName.setVisibility(saved.get() ? View.VISIBLE : View.INVISIBLE);
                    imageSpot.setScaleX(1);
                    imageSpot.setScaleY(1);
                    imageOwl.clearColorFilter();
                });
                // After 2000 ms the label and button are hidden on the UI thread, and the camera is
                // paused and resumed to restart capture; then the timer's thread ends.
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> {
                            snapshotButton.setVisibility(View.INVISIBLE);
                            fileName.setVisibility(View.INVISIBLE);
                        });
                        camManager.pause();
                        camManager.resume();
                        timer.cancel();
                    }
                };
                timer.schedule(task, 2000L);
            }
        });
    }

    /**
     * Be operational
     */
    @Override
    protected void onResume() {
        camRenderer.setActivity(this);
        super.onResume();
        Log.i(MainActivity.APP, "resume");
        // Sets grantedCamera at once if camera permission is already granted, or requests it; this
        // is what releases the wait in resolveViewSize.
        checkPermissions(MainActivity.CAMERA);
        ((CamPreview) findViewById(R.id.camPreview)).onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((CamPreview) findViewById(R.id.camPreview)).onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Conversions already posted finish first, then RenderScript and the thread end.
        handler.post(() -> rs.destroy());
        handler.getLooper().quitSafely();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(APP, "received " + requestCode + " " + Arrays.toString(permissions));
        // Only the first result is read because each request asks for a single permission; a
        // denial leaves the flag false, so waiters keep waiting.
        if (requestCode == MainActivity.CAMERA || requestCode == MainActivity.DCIM) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                granted(requestCode);
            }
        }
    }

    /**
     * Sets the flag for the request code and wakes one thread waiting on it; notify has to run
     * while holding that object's monitor. It runs on whichever thread called it, the UI thread
     * for callbacks, and codes other than CAMERA and DCIM throw IllegalArgumentException.
     */
    private void granted(int requestCode) {
        Log.i(MainActivity.APP, "granted");
        switch (requestCode) {
            case MainActivity.CAMERA:
                grantedCamera.set(true);
                try {
                    synchronized (grantedCamera) { grantedCamera.notify(); }
                } catch (Exception e) {
                }
                break;
            case MainActivity.DCIM:
                grantedDcim.set(true);
                try {
                    synchronized (grantedDcim) { grantedDcim.notify(); }
                } catch (Exception e) {
                }
                break;
            default:
                throw new IllegalArgumentException(Integer.toString(requestCode));
        }
    }

    /**
     * Maps a request code to its permission, then either marks it granted at once or asks the
     * user, whose answer arrives later through onRequestPermissionsResult; unknown codes throw
     * IllegalArgumentException before any check.
     */
    public void checkPermissions(int request) {
        String permission = null;
        switch (request) {
            case MainActivity.CAMERA:
                permission = Manifest.permission.CAMERA;
                break;
            case MainActivity.DCIM:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            default:
                throw new IllegalArgumentException(Integer.toString(request));
        }
        if (ContextCompat.checkSelfPermission(this,
                permission)
                == PackageManager.PERMISSION_GRANTED) {
            Log.i(MainActivity.APP, "permission already granted");
            granted(request);
        } else {

            // Should we show an explanation?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(
                    permission)) {
                // No explanation is shown; the permission is requested again.
                Log.i(MainActivity.APP, "shouldShowRequestPermissionRationale");
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        request);
            } else {
                // No explanation needed, we can request the permission.
                Log.i(MainActivity.APP, "ask camera permission");
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        request);
            }
        }
    }

    /**
     * Resolve camera to screen size
     *
     * @param width  screen width
     * @param height screen height
     */
    public void resolveViewSize(int width, int height) {
        Log.i(APP, "resolveViewSize");
        // Waits until camera permission is granted, because CamManager is initialised only after
        // that.
        while (!grantedCamera.get()) {
            try {
                synchronized (grantedCamera) { grantedCamera.wait(1000L); }
            } catch (Exception e) {
            }
        }
        // Order matters: the device is chosen for the view size, the camera is restarted through
        // pause and resume, and only then is the chosen size read and passed to the renderer and
        // the filter.
        camManager.init(this, capture);
        camManager.selectDevices(width, height);
        camManager.pause();
        camManager.resume();
        Size size = camManager.getSize();
        camRenderer.useSize(size);
        filter.useSize(size);
    }

    /**
     * Builds a name from the local date and time to the second, in the form
     * Illuminus-yyyy-MM-dd_HHmmss.jpg.
     */
    private String buildFileName() {
        return "Illuminus-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss"))
                + ".jpg";
    }

    /**
     * Utility function used to read the YUV420 format of the image data coming from the camera.
     * Provides a byte buffer containing the YUV data.
     */
    static ByteBuffer imageToByteBuffer(final Image image) {
        Log.i(MainActivity.APP, "imageToByteBuffer");
        // Only the crop rectangle is copied, so the output can be smaller than the full image.
        final Rect crop = image.getCropRect();
        final int width = crop.width();
        final int height = crop.height();

        final Image.Plane[] planes = image.getPlanes();
        // Scratch row for strided reads, sized to the luma plane's row stride.
        final byte[] rowData = new byte[planes[0].getRowStride()];
        // Twelve bits per pixel covers full-size Y plus quarter-size U and V, so 640x480 needs
        // 460800 bytes.
        final int bufferSize = width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8;
        final ByteBuffer output = ByteBuffer.allocate(bufferSize);

        int channelOffset = 0;
        int outputStride = 0;

        // The output is laid out as NV21: Y from offset 0, then V from plane 2 at even offsets
        // from width*height and U from plane 1 at the odd ones; for 640x480, V lands at 307200,
        // 307202 and so on, and U at 307201, 307203 and so on.
        for (int planeIndex = 0; planeIndex < 3; planeIndex++) {
            if (planeIndex == 0) {
                channelOffset = 0;
                outputStride = 1;
            } else if (planeIndex == 1) {
                channelOffset = width * height + 1;
                outputStride = 2;
            } else if (planeIndex == 2) {
                channelOffset = width * height;
                outputStride = 2;
            }

            final ByteBuffer buffer = planes[planeIndex].getBuffer();
            final int rowStride = planes[planeIndex].getRowStride();
            final int pixelStride = planes[planeIndex].getPixelStride();

            // Chroma planes are half width and half height, so their sizes and crop origin are
            // shifted right by one.
            final int shift = (planeIndex == 0) ? 0 : 1;
            final int widthShifted = width >> shift;
            final int heightShifted = height >> shift;

            // Starts reading at the crop's top-left sample, with the corner halved for chroma.
            buffer.position(rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift));

            for (int row = 0; row < heightShifted; row++) {
                final int length;

                // Only packed luma can be bulk-copied straight into place.
                if (pixelStride == 1 && outputStride == 1) {
                    length = widthShifted;
                    buffer.get(output.array(), channelOffset, length);
                    channelOffset += length;
                } else {
                    // Reads only up to the last sample needed, so 320 samples at pixel stride 2
                    // span 639 bytes, and a final row shorter than rowStride is not over-read.
                    length = (widthShifted - 1) * pixelStride + 1;
                    buffer.get(rowData, 0, length);

                    for (int col = 0; col < widthShifted; col++) {
                        output.array()[channelOffset] = rowData[col * pixelStride];
                        channelOffset += outputStride;
                    }
                }

                // The skip to the next row is left out after the last row, where the buffer may
                // end before a full stride.
                if (row < heightShifted - 1) {
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }

        // The image is closed here, so callers must not use it after this returns.
        image.close();
        return output;
    }
}
