/*
 * Dagger factory that builds a CamRenderer from the context provider's current value on each get()
 * call, failing with NullPointerException if the module returns null.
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
public final class ServicesModule_ContributeCamRendererFactory implements Factory<CamRenderer> {
  // Supplies the context passed to the module method.
  private final Provider<Context> contextProvider;

  public ServicesModule_ContributeCamRendererFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CamRenderer get() {
    return contributeCamRenderer(contextProvider.get());
  }

  public static ServicesModule_ContributeCamRendererFactory create(
      Provider<Context> contextProvider) {
    return new ServicesModule_ContributeCamRendererFactory(contextProvider);
  }

  public static CamRenderer contributeCamRenderer(Context context) {
    return Preconditions.checkNotNull(ServicesModule.contributeCamRenderer(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
