// Stand-in for the GPU, which is not here: EGL window surfaces post a buffer to their Surface on
// eglSwapBuffers, and ImageReader images have one RGBA plane with padded rows, as hardware gives
// them. Nothing is drawn: the pixels stay zero.
package standins;

import android.media.Image;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/**
 * Robolectric shadows that replace EGL14 and ImageReader image methods while tests run.
 */
public final class StandInGpu {

    /** EGL, whose window surfaces post to their Surface when swapped. */
    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {

        // Robolectric gives every EGLSurface the same handle, so the window is kept for the thread
        // that made it, which is the thread that draws into it.
        private static final ThreadLocal<Surface> window = new ThreadLocal<>();

        @Implementation
        protected static EGLSurface eglCreateWindowSurface (EGLDisplay display, EGLConfig config, Object surface, int[] attributes, int offset) {
            window.set((Surface)surface);
            return ShadowEGL14.eglCreateWindowSurface(display, config, surface, attributes, offset);
        }

        /**
         * Ignores display and surface and always returns true, unlike EGL, which swaps the given
         * surface and can fail; it posts to this thread's last window.
         */
        @Implementation
        protected static boolean eglSwapBuffers (EGLDisplay display, EGLSurface surface) {
            final Surface target = window.get();
            target.unlockCanvasAndPost(target.lockCanvas(null));
            return true;
        }
    }

    /** An ImageReader image with one RGBA plane whose rows are padded. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class PaddedImage extends ShadowImageReader.ShadowSurfaceImage {

        private static final int ROW_PADDING = 64;

        @Implementation
        protected Image.Plane[] getPlanes () {
            final int rowStride = getWidth() * 4 + ROW_PADDING;
            final ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * getHeight());
            return new Image.Plane[] { new Image.Plane() {
                @Override public int getRowStride () { return rowStride; }
                @Override public int getPixelStride () { return 4; }
                @Override public ByteBuffer getBuffer () { return buffer; }
            } };
        }
    }
}
