/*
 * A HandlerThread that builds its own EGL display, context and window surface once its looper is
 * ready, keeps them current on itself, and destroys them after the looper quits. GL work posted to
 * its looper draws into the given Surface and can use textures from sharedContext. The frame is
 * then stamped with setPresentationTime and shown with swapBuffers. Both read fields set in
 * onLooperPrepared, so the thread must be started first.
 */
package com.caldetro.natrender;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.HandlerThread;
import android.view.Surface;

/** A thread with an OpenGL ES 2 context current on it, drawing into a surface. */
public final class GLRenderContext extends HandlerThread {

    private final EGLContext sharedContext;
    private final Surface surface;
    private final boolean recordable;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface eglSurface;

    /**
     * Create a render context.
     * @param sharedContext Context whose textures this context shares.
     * @param surface Surface to draw into.
     * @param recordable Whether the surface feeds a video encoder.
     */
    public GLRenderContext (EGLContext sharedContext, Surface surface, boolean recordable) {
        super("NatRender Context Thread");
        this.sharedContext = sharedContext;
        this.surface = surface;
        this.recordable = recordable;
    }

    /**
     * Set the presentation time of the next frame presented.
     * @param nanoseconds Presentation time in nanoseconds.
     */
    public void setPresentationTime (long nanoseconds) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nanoseconds);
    }

    /** Present the drawn frame to the surface. */
    public void swapBuffers () {
        EGL14.eglSwapBuffers(display, eglSurface);
    }

    /**
     * Runs on this thread before the first message, so every posted task finds the context
     * current.
     */
    @Override
    protected void onLooperPrepared () {
        // Create display
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        final int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        // Choose an RGBA8888 ES 2 config
        final int[] configAttributes = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            recordable ? EGLExt.EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
            EGL14.EGL_NONE
        };
        // When not recordable, the pair above becomes EGL_NONE followed by 1, and EGL_NONE ends
        // the list there, so that 1 is never read.
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] configCount = new int[1];
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0);
        // Create context and surface
        final int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        // Passing sharedContext lets this context sample textures, such as an external camera
        // texture, that were created on the other context.
        context = EGL14.eglCreateContext(display, configs[0], sharedContext, contextAttributes, 0);
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[] { EGL14.EGL_NONE }, 0);
        // Make current
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
    }

    @Override
    public void run () {
        // super.run loops until quit; the teardown after it runs on this same thread, where the
        // context is still current.
        super.run();
        // Release
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, eglSurface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);
    }
}
