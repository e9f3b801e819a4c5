package com.evvovex.illuminus;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of the @AndroidEntryPoint view, as Hilt's processor writes it: it injects in its
 * constructor, so CamPreview's fields are set right after super.
 */
public abstract class Hilt_CamPreview extends GLSurfaceView implements GeneratedComponentManager<Object> {
  private ViewComponentManager componentManager;

  Hilt_CamPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    ((CamPreview_GeneratedInjector) generatedComponent()).injectCamPreview(UnsafeCasts.<CamPreview>unsafeCast(this));
  }

  @Override
  public final Object generatedComponent() {
    if (componentManager == null) {
      componentManager = new ViewComponentManager(this, false);
    }
    return componentManager.generatedComponent();
  }
}
