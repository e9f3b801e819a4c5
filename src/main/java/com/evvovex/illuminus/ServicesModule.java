/*
 * Hilt module in the application component that builds the camera services, each marked @Singleton
 * so one instance is shared per application component. Bus combines the renderer and the filter,
 * and CameraCapture takes the application context and that bus. Requesting a CameraCapture
 * therefore builds CamRenderer, Filter and Bus first.
 */
package com.evvovex.illuminus;

import android.content.Context;

import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ApplicationComponent;
import dagger.hilt.android.qualifiers.ApplicationContext;

import javax.inject.Singleton;

@InstallIn(ApplicationComponent.class)
@Module
public class ServicesModule {

    @Singleton
    @Provides
    public static Filter filter() {
        return new Filter();
    }

    @Singleton
    @Provides
    public static CamRenderer contributeCamRenderer(@ApplicationContext Context context) {
        return new CamRenderer(context);
    }

    @Singleton
    @Provides
    public static Bus bus(CamRenderer camRenderer, Filter filter) {
        return new Bus(camRenderer, filter);
    }

    @Singleton
    @Provides
    public static CameraCapture contributeCameraCapture(@ApplicationContext Context context, Bus bus) {
        return new CameraCapture(context, bus);
    }

    @Singleton
    @Provides
    public static CamManager contributeCamManager() {
        return new CamManager();
    }
}
