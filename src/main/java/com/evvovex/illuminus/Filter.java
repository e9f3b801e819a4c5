/*
 * Enhances one RGBA frame in place. useSize must run first: it allocates a direct buffer of
 * width*height*4 bytes and wraps it in a Mat. transform copies a frame into that buffer and finds
 * dark and bright bin positions from a 32-bin gray histogram. It then applies two tone curves to
 * RGB and averages them, blurs and sharpens, lifts a dark result, and copies RGBA back into the
 * caller's array. Scratch Mats are fields reused by every call.
 */
package com.evvovex.illuminus;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import static org.opencv.core.Core.add;
import static org.opencv.core.Core.addWeighted;
import static org.opencv.core.Core.divide;
import static org.opencv.core.Core.exp;
import static org.opencv.core.Core.log;
import static org.opencv.core.Core.mean;
import static org.opencv.core.Core.multiply;
import static org.opencv.core.Core.subtract;
import static org.opencv.core.Scalar.all;
import static org.opencv.imgproc.Imgproc.GaussianBlur;
import static org.opencv.imgproc.Imgproc.calcHist;
import static org.opencv.imgproc.Imgproc.cvtColor;
import static org.opencv.imgproc.Imgproc.filter2D;

public class Filter {
    /**
     * The weights sum to 1 (9 minus eight 1s), so flat areas keep their level while edges are
     * amplified.
     */
    public static Mat sharpen = new Mat(3, 3, CvType.CV_32F) {{
        put(0, 0, new float[] {
                -1, -1, -1,
                -1,  9, -1,
                -1, -1, -1
        });
    }};
    /**
     * img shares memory with bb, so bytes put into bb show up in img without a copy.
     */
    private Mat
            img,
            mask,
            hist,
            copy = new Mat(),
            rgb = new Mat(),
            gray = new Mat(),
            copy2 = new Mat(),
            colored1 = new Mat(),
            colored2 = new Mat(),
            sum = new Mat();
    private int width, height;
    private ByteBuffer bb;
    public void transform(byte[] buffer) {
        // Rewinding makes every frame start at offset 0. A buffer longer than the capacity set in
        // useSize makes put throw.
        bb.rewind();
        bb.put(buffer);
        cvtColor(img, rgb, Imgproc.COLOR_RGBA2RGB);
        cvtColor(img, gray, Imgproc.COLOR_RGBA2GRAY);
        // 256>>3 gives 32 bins, each covering 8 gray levels of the range [0,256). The all-255 mask
        // counts every pixel.
        calcHist(Arrays.asList(gray), new MatOfInt(0), mask, hist, new MatOfInt(256 >> 3), new MatOfFloat(0, 256), false);
        float[] counts = new float[256 >> 3];
        hist.get(0, 0, counts);
        double sum = IntStream.range(0, counts.length).mapToDouble(i -> counts[i]).sum();
        // The holders let the lambda below record bin indexes, which plain local ints cannot do.
        AtomicReference<Integer> low = new AtomicReference<>(0);
        AtomicReference<Integer> high = new AtomicReference<>(0);
        // running histogram total; remembers the last bins below the 10% and 90% marks
        IntStream.range(0, counts.length).reduce(0, (s, i) -> {
            // Example: if bin 0 holds 5% and bin 1 holds 7%, the total after bin 1 is 12%, so low
            // stays 0. low also stays 0 when bin 0 alone reaches 10%.
            s += (int) counts[i];
            if (s < sum * 0.1) {
                low.set(i);
            }
            if (s < sum * 0.9) {
                high.set(i);
            }
            return s;
        });
        double minDark = 0.001;
        // Any low of 1 or more gives 1/32+0.001 > 0.02, so the cap applies and dv = ln(0.2) ≈
        // -1.609. Only low = 0 gives ln(0.01) ≈ -4.605.
        double dv = Math.log(Math.min(0.02, minDark + low.get() * (1.0 / (256 >> 3)))) - Math.log(0.1);
        double dvs = dv * 0.5;
        double a1 = Math.log(dvs * dv + 1) / dvs;
        rgb.convertTo(copy, CvType.CV_32FC3);
        divide(copy, new Scalar(255, 255, 255, 0), copy);
        // Taking log, subtracting a1 and then exp multiplies each channel by e^-a1. With dv =
        // -1.609, a1 ≈ -1.032, which scales channels by about 2.81.
        log(copy, copy);
        subtract(copy, all(a1), copy);
        exp(copy, copy);
        copy.copyTo(colored1);
        double minBright = 0.001;
        // The bright fraction is capped at 0.6, which applies once high reaches 19 (19/32+0.001 ≈
        // 0.595 is below the cap, but 20/32 is above it). At the cap, db = ln(0.9/0.4) ≈ 0.811.
        double db = Math.log(0.9) - Math.log(1.0 - Math.min(0.6, minBright + high.get() * (1.0 / (256 >> 3))));
        double dbs = db * 0.5;
        double b = Math.log(dbs * db + 1) / dbs;
        rgb.convertTo(copy, CvType.CV_32FC3);
        divide(copy, new Scalar(255, 255, 255, 0), copy);
        copy.copyTo(copy2);
        log(copy, copy);
        multiply(copy2, all(-1), copy2);
        add(copy2, all(1), copy2);
        log(copy2, copy2);
        subtract(copy, copy2, copy);
        subtract(copy, all(b), copy);
        exp(copy, copy);
        copy2 = copy.clone();
        add(copy2, all(1), copy2);
        divide(copy, copy2, copy);
        copy.copyTo(colored2);
        addWeighted(colored1, 0.5, colored2, 0.5, 0, this.sum);
        // Scales back to 0..255. The fourth scalar entry is ignored on a 3-channel Mat.
        multiply(this.sum, new Scalar(255, 255, 255, 1), this.sum);
        GaussianBlur(this.sum, this.sum, new Size(3, 3), 0);
        filter2D(this.sum, this.sum, -1, sharpen);
        this.sum.convertTo(rgb, CvType.CV_8UC3);
        cvtColor(rgb, gray, Imgproc.COLOR_RGB2GRAY);
        // A gray mean of 63 gives exactly 0.5, so the lift runs only when the mean gray is below
        // 63.
        double meanBrightness = (mean(gray).val[0] + 1) / 128.0;
        if (meanBrightness < 0.5) {
            // This simplifies to -ln(m/(2-m)). For example, m = 0.25 gives -ln(0.143) ≈ 1.946.
            double desiredBrightness = -Math.log(((meanBrightness - 1) + 1) / (1 - (meanBrightness - 1)));
            divide(this.sum, all(128), copy);
            subtract(copy, all(1), copy);
            // copy2 is still the 3-channel float clone, so setTo turns it into a matrix of ones of
            // the right shape.
            copy2.setTo(all(1));
            add(copy2, copy, colored1);
            subtract(copy2, copy, colored2);
            // Maps each value v to x = v/128-1 and computes (1+x)/(1-x). The log/add/exp steps
            // that follow multiply this ratio by e^desired, and (t-1)/(t+1) inverts it. With m =
            // 0.25, a pixel at 32 gives 0.143×7 = 1, so y = 0 and the pixel becomes 128.
            divide(colored1, colored2, copy);
            log(copy, copy);
            add(copy, all(desiredBrightness), copy);
            exp(copy, copy);
            subtract(copy, copy2, colored2);
            add(copy, copy2, colored1);
            divide(colored2, colored1, copy);
            add(copy, all(1), copy);
            multiply(copy, all(128), copy);
            copy.convertTo(rgb, CvType.CV_8UC3);
        }
        // The conversion writes into img, which is bb's memory, and alpha is filled in. get then
        // copies the result into the caller's array.
        cvtColor(rgb, img, Imgproc.COLOR_RGB2RGBA);
        img.get(0, 0, buffer);
    }

    /**
     * Must be called again whenever the frame size changes, because the buffer, the wrapping Mat
     * and the mask are all sized from width and height.
     */
    public void useSize(android.util.Size size) {
        width = size.getWidth();
        height = size.getHeight();
        bb = ByteBuffer.allocateDirect(width * height * 4);
        img = new Mat(height, width, CvType.CV_8UC4, bb);
        hist = new Mat(4, 1, CvType.CV_32SC1);
        mask = new Mat(img.rows(), img.cols(), CvType.CV_8UC1, all(255));
    }
}
