/*
 * Dependency-free Dagger factory for Filter, shared through a lazily created holder instance; each
 * get() calls the module method and rejects null.
 */
package com.evvovex.illuminus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ServicesModule_FilterFactory implements Factory<Filter> {
  @Override
  public Filter get() {
    return filter();
  }

  public static ServicesModule_FilterFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Filter filter() {
    return Preconditions.checkNotNull(ServicesModule.filter(), "Cannot return null from a non-@Nullable @Provides method");
  }

  private static final class InstanceHolder {
    private static final ServicesModule_FilterFactory INSTANCE = new ServicesModule_FilterFactory();
  }
}
