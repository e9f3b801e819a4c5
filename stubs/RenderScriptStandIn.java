/*
 * Stand-in for RenderScript's arithmetic, which Robolectric leaves out: an Allocation keeps the
 * bytes copied into it, and ScriptIntrinsicYuvToRGB really turns the NV21 bytes of its input into
 * RGBA, by handing on to OpenCV.
 */
package com.evvovex.illuminus.stubs;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public class RenderScriptStandIn {

    @Implements(Allocation.class)
    public static class Bytes {
        private byte[] data;

        @Implementation
        protected void copyFromUnchecked(byte[] d) {
            data = d.clone();
        }

        @Implementation
        protected void copyTo(byte[] d) {
            // Copies d.length of the kept bytes and checks no element type, unlike Android's
            // copyTo, which first requires an allocation of 8-bit elements.
            System.arraycopy(data, 0, d, 0, d.length);
        }
    }

    @Implements(ScriptIntrinsicYuvToRGB.class)
    public static class YuvToRgb {
        private Allocation input;

        @Implementation
        protected void setInput(Allocation ain) {
            input = ain;
        }

        @Implementation
        protected void forEach(Allocation aout) {
            Type type = aout.getType();
            Mat nv21 = new Mat(type.getY() * 3 / 2, type.getX(), CvType.CV_8UC1);
            nv21.put(0, 0, ((Bytes) Shadow.extract(input)).data);
            Mat rgba = new Mat();
            Imgproc.cvtColor(nv21, rgba, Imgproc.COLOR_YUV2RGBA_NV21);
            Bytes output = Shadow.extract(aout);
            output.data = new byte[(int) rgba.total() * 4];
            rgba.get(0, 0, output.data);
            nv21.release();
            rgba.release();
        }
    }
}
