/*
 * Serves as the Hilt application root and loads the OpenCV native library when the class
 * initializes.
 */
package com.evvovex.illuminus;

import dagger.hilt.android.HiltAndroidApp;

@HiltAndroidApp
public class Illuminus extends Hilt_Illuminus {
    static {
        System.loadLibrary("opencv_java4");
    }
}
