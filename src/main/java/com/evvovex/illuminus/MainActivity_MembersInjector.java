/*
 * Dagger members injector that fills MainActivity's four @Inject fields from providers stored at
 * construction. injectMembers asks each provider for an instance in field order and hands it to a
 * static method that assigns one field. Those methods reach the fields directly, which works only
 * because the fields are package-private in the same package.
 */
package com.evvovex.illuminus;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "cast"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<CamManager> camManagerProvider;

  private final Provider<CameraCapture> captureProvider;

  private final Provider<CamRenderer> camRendererProvider;

  private final Provider<Filter> filterProvider;

  // Providers are only stored here; no service is created until injectMembers runs.
  public MainActivity_MembersInjector(Provider<CamManager> camManagerProvider,
      Provider<CameraCapture> captureProvider, Provider<CamRenderer> camRendererProvider,
      Provider<Filter> filterProvider) {
    this.camManagerProvider = camManagerProvider;
    this.captureProvider = captureProvider;
    this.camRendererProvider = camRendererProvider;
    this.filterProvider = filterProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<CamManager> camManagerProvider,
      Provider<CameraCapture> captureProvider, Provider<CamRenderer> camRendererProvider,
      Provider<Filter> filterProvider) {
    return new MainActivity_MembersInjector(camManagerProvider, captureProvider, camRendererProvider, filterProvider);
  }

  // Calls every provider's get() on each injection, so the providers' own scoping decides whether
  // instances are shared.
  @Override
  public void injectMembers(MainActivity instance) {
    injectCamManager(instance, camManagerProvider.get());
    injectCapture(instance, captureProvider.get());
    injectCamRenderer(instance, camRendererProvider.get());
    injectFilter(instance, filterProvider.get());
  }

  public static void injectCamManager(MainActivity instance, CamManager camManager) {
    instance.camManager = camManager;
  }

  public static void injectCapture(MainActivity instance, CameraCapture capture) {
    instance.capture = capture;
  }

  public static void injectCamRenderer(MainActivity instance, CamRenderer camRenderer) {
    instance.camRenderer = camRenderer;
  }

  public static void injectFilter(MainActivity instance, Filter filter) {
    instance.filter = filter;
  }
}
