package com.evvovex.illuminus;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of the @HiltAndroidApp class, as Hilt's processor writes it: it builds the
 * application component with this application as its context and injects in onCreate.
 */
public abstract class Hilt_Illuminus extends Application implements GeneratedComponentManager<Object> {
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(
      () -> DaggerIlluminus_HiltComponents_ApplicationC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_Illuminus.this))
          .build());

  @Override
  public final Object generatedComponent() {
    return componentManager.generatedComponent();
  }

  @Override
  public void onCreate() {
    ((Illuminus_GeneratedInjector) generatedComponent()).injectIlluminus(UnsafeCasts.<Illuminus>unsafeCast(this));
    super.onCreate();
  }
}
