/*
 * A view that renders through CamRenderer and uses its own lifecycle to drive CamManager: resuming
 * restarts the camera and pausing closes it. The renderer's callback requests a redraw, and in
 * render-when-dirty mode frames are drawn only on those requests.
 */
package com.evvovex.illuminus;

import android.content.Context;
import android.os.HandlerThread;
import android.util.AttributeSet;

import javax.inject.Inject;

public class CamPreview extends Hilt_CamPreview {

    @Inject
    CamManager camManager;
    @Inject
    public CamRenderer camRenderer;
    private HandlerThread mThreadPreview;

    @Inject
    public CamPreview(Context context, AttributeSet att) {
        super(context,att);
        mThreadPreview = new HandlerThread("Camerapreview");
        mThreadPreview.start();
        setEGLContextClientVersion(3);

        camRenderer.setCallBack(() -> this.requestRender());
        setRenderer(camRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Calling pause before resume closes any camera left open, so resume opens a fresh one.
        camManager.pause();
        camManager.resume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        camManager.pause();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mThreadPreview.quit();
    }

}
