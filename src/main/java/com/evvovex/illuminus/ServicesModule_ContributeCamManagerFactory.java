/*
 * Dagger factory for CamManager with no dependencies, so one stateless factory instance is shared.
 */
package com.evvovex.illuminus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ServicesModule_ContributeCamManagerFactory implements Factory<CamManager> {
  @Override
  public CamManager get() {
    return contributeCamManager();
  }

  public static ServicesModule_ContributeCamManagerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CamManager contributeCamManager() {
    return Preconditions.checkNotNull(ServicesModule.contributeCamManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  // The holder class creates that instance lazily, on the first create() call.
  private static final class InstanceHolder {
    private static final ServicesModule_ContributeCamManagerFactory INSTANCE = new ServicesModule_ContributeCamManagerFactory();
  }
}
