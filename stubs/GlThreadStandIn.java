/*
 * Stand-in for GLSurfaceView's GL thread, which never gets a surface under Robolectric: it calls
 * the renderer as that thread does, all on one thread of its own. onSurfaceCreated comes first,
 * then onSurfaceChanged with the view's size once the view is laid out, then one onDrawFrame for
 * each requestRender. The GLES calls that the renderer makes stay Robolectric's no-ops, but for
 * glTexImage2D, which keeps the pixels that were uploaded last: the frame on the screen.
 */
package com.evvovex.illuminus.stubs;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class GlThreadStandIn extends ShadowGLSurfaceView {
    /** Frames that renderers have drawn. */
    public static final AtomicInteger drawn = new AtomicInteger();

    @RealObject
    private GLSurfaceView view;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
        Thread glThread = new Thread(runnable, "GLThread");
        glThread.setDaemon(true);
        return glThread;
    });
    private GLSurfaceView.Renderer renderer;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        thread.execute(() -> renderer.onSurfaceCreated(null, null));
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                thread.execute(() -> renderer.onSurfaceChanged(null, right - left, bottom - top));
            }
        });
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        thread.execute(() -> {
            renderer.onDrawFrame(null);
            drawn.incrementAndGet();
        });
    }

    @Implements(GLES20.class)
    public static class Texture extends ShadowGLES20 {
        /** The RGBA pixels of the last frame uploaded. */
        public static volatile byte[] shown;

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
            byte[] copy = new byte[pixels.remaining()];
            ((ByteBuffer) pixels).duplicate().get(copy);
            shown = copy;
        }
    }
}
