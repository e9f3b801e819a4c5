/*
 * Assigns the camRenderer and camManager fields of a CamPreview from providers. injectMembers
 * reads each provider once per call and passes the values to the two static setters, which write
 * the fields directly; camManager has package access, so these setters must sit in the same
 * package.
 */
package com.evvovex.illuminus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CamPreview_MembersInjector implements MembersInjector<CamPreview> {
  private final Provider<CamRenderer> camRendererProvider;

  private final Provider<CamManager> camManagerProvider;

  public CamPreview_MembersInjector(Provider<CamRenderer> camRendererProvider,
      Provider<CamManager> camManagerProvider) {
    this.camRendererProvider = camRendererProvider;
    this.camManagerProvider = camManagerProvider;
  }

  public static MembersInjector<CamPreview> create(Provider<CamRenderer> camRendererProvider,
      Provider<CamManager> camManagerProvider) {
    return new CamPreview_MembersInjector(camRendererProvider, camManagerProvider);
  }

  @Override
  public void injectMembers(CamPreview instance) {
    // The renderer is assigned before the manager, and each call replaces any values set earlier.
    injectCamRenderer(instance, camRendererProvider.get());
    injectCamManager(instance, camManagerProvider.get());
  }

  public static void injectCamRenderer(CamPreview instance, CamRenderer camRenderer) {
    instance.camRenderer = camRenderer;
  }

  public static void injectCamManager(CamPreview instance, CamManager camManager) {
    instance.camManager = camManager;
  }
}
