/*
 * Dagger factory that creates a CameraCapture from a context and a Bus, both fetched from their
 * providers on each get() call.
 */
package com.evvovex.illuminus;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ServicesModule_ContributeCameraCaptureFactory implements Factory<CameraCapture> {
  private final Provider<Context> contextProvider;

  private final Provider<Bus> busProvider;

  public ServicesModule_ContributeCameraCaptureFactory(Provider<Context> contextProvider,
      Provider<Bus> busProvider) {
    this.contextProvider = contextProvider;
    this.busProvider = busProvider;
  }

  @Override
  public CameraCapture get() {
    return contributeCameraCapture(contextProvider.get(), busProvider.get());
  }

  public static ServicesModule_ContributeCameraCaptureFactory create(
      Provider<Context> contextProvider, Provider<Bus> busProvider) {
    return new ServicesModule_ContributeCameraCaptureFactory(contextProvider, busProvider);
  }

  // Static path that delegates to ServicesModule and rejects a null result with
  // NullPointerException, because the provides method is not @Nullable.
  public static CameraCapture contributeCameraCapture(Context context, Bus bus) {
    return Preconditions.checkNotNull(ServicesModule.contributeCameraCapture(context, bus), "Cannot return null from a non-@Nullable @Provides method");
  }
}
