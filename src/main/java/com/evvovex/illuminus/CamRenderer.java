package com.evvovex.illuminus;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the newest filtered RGBA frame over the whole view as a GLES 3 texture. Frames arrive on
 * the capture thread through setBuffer; the GL thread uploads and draws them in onDrawFrame.
 */
public class CamRenderer implements GLSurfaceView.Renderer {

    private static final String VERTEX_SHADER = "#version 300 es\n"
            + "layout(location = 0) in vec2 position;\n"
            + "layout(location = 1) in vec2 texCoord;\n"
            + "out vec2 uv;\n"
            + "void main() {\n"
            + "    gl_Position = vec4(position, 0.0, 1.0);\n"
            + "    uv = texCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = "#version 300 es\n"
            + "precision mediump float;\n"
            + "uniform sampler2D frame;\n"
            + "in vec2 uv;\n"
            + "out vec4 color;\n"
            + "void main() {\n"
            + "    color = texture(frame, uv);\n"
            + "}\n";
    /**
     * A triangle strip over the view, x and y then the texture's u and v. The frame is turned 90
     * degrees clockwise, as the snapshot is saved: its left column runs along the view's top.
     */
    private static final float[] QUAD = {
            -1, -1, 1, 1,
            1, -1, 1, 0,
            -1, 1, 0, 1,
            1, 1, 0, 0,
    };

    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private Runnable callBack;
    private MainActivity activity;
    private volatile Size size;
    private volatile byte[] buffer;
    private int program, texture;

    public CamRenderer(Context context) {
    }

    public void setCallBack(Runnable callBack) {
        this.callBack = callBack;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The camera's frame size, which setBuffer's frames have.
     */
    public void useSize(Size size) {
        this.size = size;
    }

    /**
     * Keeps the frame for the GL thread and asks for it to be drawn.
     */
    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
        callBack.run();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES30.glCreateProgram();
        GLES30.glAttachShader(program, compile(GLES30.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES30.glAttachShader(program, compile(GLES30.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES30.glLinkProgram(program);
        // The program and the quad stay bound in this context, so each frame only uploads and draws.
        GLES30.glUseProgram(program);
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 16, quad.position(0));
        GLES30.glEnableVertexAttribArray(0);
        GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, 16, quad.position(2));
        GLES30.glEnableVertexAttribArray(1);
        int[] textures = new int[1];
        GLES30.glGenTextures(1, textures, 0);
        texture = textures[0];
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
    }

    /**
     * The view's size picks the camera, which may wait here for the camera permission.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES30.glViewport(0, 0, width, height);
        activity.resolveViewSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        byte[] frame = buffer;
        Size frameSize = size;
        if (frame == null || frameSize == null) {
            return;
        }
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture);
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, frameSize.getWidth(), frameSize.getHeight(), 0,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, ByteBuffer.wrap(frame));
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int compile(int type, String source) {
        int shader = GLES30.glCreateShader(type);
        GLES30.glShaderSource(shader, source);
        GLES30.glCompileShader(shader);
        return shader;
    }
}
