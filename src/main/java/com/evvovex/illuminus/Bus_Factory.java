/*
 * Supplies Bus instances to the dependency graph. get builds a new Bus on each call from fresh
 * provider values, create only stores the providers, and newInstance calls the Bus constructor
 * directly.
 */
package com.evvovex.illuminus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Bus_Factory implements Factory<Bus> {
  private final Provider<CamRenderer> camRendererProvider;

  private final Provider<Filter> filterProvider;

  public Bus_Factory(Provider<CamRenderer> camRendererProvider,
      Provider<Filter> filterProvider) {
    this.camRendererProvider = camRendererProvider;
    this.filterProvider = filterProvider;
  }

  @Override
  public Bus get() {
    // Nothing is cached, so two get calls give two separate Bus objects.
    return newInstance(camRendererProvider.get(), filterProvider.get());
  }

  public static Bus_Factory create(Provider<CamRenderer> camRendererProvider,
      Provider<Filter> filterProvider) {
    return new Bus_Factory(camRendererProvider, filterProvider);
  }

  public static Bus newInstance(CamRenderer camRenderer, Filter filter) {
    return new Bus(camRenderer, filter);
  }
}
