/*
 * Declares one method through which an existing CamPreview gets its dependencies injected.
 */
package com.evvovex.illuminus;

public interface CamPreview_GeneratedInjector {
  void injectCamPreview(CamPreview camPreview);
}
