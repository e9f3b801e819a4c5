/*
 * Checks that Filter.transform brightens a small dark RGBA frame in place.
 */
package com.evvovex.illuminus;

import static org.junit.Assert.assertTrue;

import android.util.Size;

import com.evvovex.illuminus.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    @Test
    public void brightensADarkFrameInPlace() {
        byte[] frame = new byte[32 * 24 * 4];
        for (int i = 0; i < frame.length; i++) {
            // Every fourth byte (alpha) is 255, and the colour bytes run from 10 to 32: bytes 0, 1
            // and 2 are 10, 11 and 12.
            frame[i] = (byte) (i % 4 == 3 ? 255 : 10 + i % 23);
        }
        double before = Start.brightness(frame);
        Filter filter = new Filter();
        filter.useSize(new Size(32, 24));

        filter.transform(frame);
        assertTrue(Start.brightness(frame) > 2 * before);
    }
}
