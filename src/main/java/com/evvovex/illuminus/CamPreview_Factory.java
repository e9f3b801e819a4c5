/*
 * Builds a CamPreview for the dependency graph. get constructs it from a context and an attribute
 * set, then assigns its camRenderer and camManager fields through CamPreview_MembersInjector. Each
 * get call asks every provider once and returns a new instance. create only wraps the providers.
 */
package com.evvovex.illuminus;

import android.content.Context;
import android.util.AttributeSet;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CamPreview_Factory implements Factory<CamPreview> {
  private final Provider<Context> contextProvider;

  private final Provider<AttributeSet> attProvider;

  private final Provider<CamRenderer> camRendererProvider;

  private final Provider<CamManager> camManagerProvider;

  public CamPreview_Factory(Provider<Context> contextProvider, Provider<AttributeSet> attProvider,
      Provider<CamRenderer> camRendererProvider, Provider<CamManager> camManagerProvider) {
    this.contextProvider = contextProvider;
    this.attProvider = attProvider;
    this.camRendererProvider = camRendererProvider;
    this.camManagerProvider = camManagerProvider;
  }

  @Override
  public CamPreview get() {
    CamPreview instance = newInstance(contextProvider.get(), attProvider.get());
    CamPreview_MembersInjector.injectCamRenderer(instance, camRendererProvider.get());
    CamPreview_MembersInjector.injectCamManager(instance, camManagerProvider.get());
    return instance;
  }

  public static CamPreview_Factory create(Provider<Context> contextProvider,
      Provider<AttributeSet> attProvider, Provider<CamRenderer> camRendererProvider,
      Provider<CamManager> camManagerProvider) {
    return new CamPreview_Factory(contextProvider, attProvider, camRendererProvider, camManagerProvider);
  }

  /**
   * Calls the constructor only, so callers must set the two fields themselves.
   */
  public static CamPreview newInstance(Context context, AttributeSet att) {
    return new CamPreview(context, att);
  }
}
