/*
 * Dagger factory that builds a Bus from the current CamRenderer and Filter providers each time
 * get() is called.
 */
package com.evvovex.illuminus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ServicesModule_BusFactory implements Factory<Bus> {
  private final Provider<CamRenderer> camRendererProvider;

  private final Provider<Filter> filterProvider;

  public ServicesModule_BusFactory(Provider<CamRenderer> camRendererProvider,
      Provider<Filter> filterProvider) {
    this.camRendererProvider = camRendererProvider;
    this.filterProvider = filterProvider;
  }

  @Override
  public Bus get() {
    return bus(camRendererProvider.get(), filterProvider.get());
  }

  public static ServicesModule_BusFactory create(Provider<CamRenderer> camRendererProvider,
      Provider<Filter> filterProvider) {
    return new ServicesModule_BusFactory(camRendererProvider, filterProvider);
  }

  // Delegates to the module and throws NullPointerException with the given message if it returns
  // null, since the provides method is not marked @Nullable.
  public static Bus bus(CamRenderer camRenderer, Filter filter) {
    return Preconditions.checkNotNull(ServicesModule.bus(camRenderer, filter), "Cannot return null from a non-@Nullable @Provides method");
  }
}
