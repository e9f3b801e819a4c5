package com.evvovex.illuminus;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Size;
import android.view.Surface;

/**
 * The preview's target: an ImageReader of YUV_420_888 frames. On a thread of its own, each newest
 * frame is packed as MainActivity packs a snapshot, turned into RGBA (width*height*4 bytes) by
 * RenderScript and handed to the bus.
 */
public class CameraCapture {
    private final Bus bus;
    private final RenderScript rs;
    private final ScriptIntrinsicYuvToRGB convert;
    private final Handler handler;
    private ImageReader reader;
    private Allocation yuvInput, rgbOutput;

    public CameraCapture(Context context, Bus bus) {
        this.bus = bus;
        rs = RenderScript.create(context);
        convert = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
        HandlerThread thread = new HandlerThread("CameraCapture");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * The reader and the allocations are made again only when the size changes, so a restarted
     * preview keeps them.
     */
    public Surface getSurfaceReady(Size size) {
        if (reader == null || reader.getWidth() != size.getWidth() || reader.getHeight() != size.getHeight()) {
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(this::toBus, handler);
            yuvInput = Allocation.createSized(rs, Element.U8(rs), size.getWidth() * size.getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8);
            Type.Builder tb = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(size.getWidth()).setY(size.getHeight());
            rgbOutput = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT);
            convert.setInput(yuvInput);
        }
        return reader.getSurface();
    }

    private void toBus(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        // imageToByteBuffer closes the image.
        yuvInput.copyFromUnchecked(MainActivity.imageToByteBuffer(image).array());
        convert.forEach(rgbOutput);
        byte[] rgba = new byte[rgbOutput.getBytesSize()];
        rgbOutput.copyTo(rgba);
        bus.setBuffer(rgba);
    }
}
