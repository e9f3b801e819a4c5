/*
 * Declares the hook the application component uses to inject the application object.
 */
package com.evvovex.illuminus;

public interface Illuminus_GeneratedInjector {
  void injectIlluminus(Illuminus illuminus);
}
