/*
 * Produces one RGBA buffer per frame for photo capture, with the same thread layout as
 * FrameRenderer but with no shared texture. Frames drawn into surface() wake the render context's
 * thread, which flips and rotates them into the ImageReader's surface. The swap hands the image to
 * the reader thread, which copies it into pixelBuffer and posts onPhoto on callbackHandler. Only
 * the external texture is owned here, and release() must be the last call.
 */
package com.caldetro.natcam;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.EGLContext;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.caldetro.natrender.GLBlitEncoder;
import com.caldetro.natrender.GLRenderContext;
import com.caldetro.natrender.Unmanaged;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class PhotoRenderer {

    /**
     * Runs on callbackHandler's thread; width and height come from the reader image, so they match
     * the swapped reader size, and pixels is the same buffer on every call.
     */
    public static interface Callback {
        void onPhoto (ByteBuffer pixels, int width, int height);
    }

    private final Callback callback;
    private final Handler callbackHandler;
    private final Handler handler;
    private final HandlerThread imageReaderThread;
    private final ImageReader imageReader;
    private final int rotation;
    private final GLRenderContext renderContext;
    private final int externalTextureID;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    private final ByteBuffer pixelBuffer;
    private final float[] photoTransform = new float[16];

    public PhotoRenderer (EGLContext sharedContext, int width, int height, int orientation, Callback callback, Handler callbackHandler) {
        // Create
        this.callback = callback;
        this.callbackHandler = callbackHandler;
        this.rotation = FrameRenderer.rotationForOrientation(orientation);
        // Uses the preview's rotation codes, so an odd rotation swaps the sides: 4000x3000 with
        // orientation 2 gives rotation 3 and a 3000x4000 reader.
        final int readerWidth = rotation % 2 == 0 ? width : height;
        final int readerHeight = rotation % 2 == 0 ? height : width;
        this.pixelBuffer = ByteBuffer.allocateDirect(readerWidth * readerHeight * 4).order(ByteOrder.nativeOrder());
        this.imageReaderThread = new HandlerThread("NatCam Photo Thread");
        imageReaderThread.start();
        // The reader's surface is the render context's output, so each swap arrives here; there
        // are two image slots.
        this.imageReader = ImageReader.newInstance(readerWidth, readerHeight, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(imageReaderCallback, new Handler(imageReaderThread.getLooper()));
        this.renderContext = new GLRenderContext(sharedContext, imageReader.getSurface(), false);
        renderContext.start();
        this.handler = new Handler(renderContext.getLooper());
        this.externalTextureID = GLBlitEncoder.getExternalTexture();
        this.surfaceTexture = new SurfaceTexture(externalTextureID);
        this.surface = new Surface(surfaceTexture);
        // Callbacks run on the render looper, the GL thread; no setup is posted because the
        // encoder is made per frame.
        surfaceTexture.setOnFrameAvailableListener(surfaceTextureCallback, handler);
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    public void release () {
        // Wait for render context to release
        handler.post(new Runnable () { public void run () {
            // The only GL object kept between frames, freed on its own thread ahead of quitSafely.
            GLBlitEncoder.releaseTexture(externalTextureID);
        } });
        surfaceTexture.setOnFrameAvailableListener(null);
        surface.release();
        surfaceTexture.release();
        renderContext.quitSafely();
        // Waits for the render thread to end so the reader outlives the last swap; an interrupt is
        // ignored.
        try { renderContext.join(); }
        catch (InterruptedException ex) { }
        imageReader.setOnImageAvailableListener(null, null);
        imageReader.close();
        imageReaderThread.quitSafely();
    }

    public Surface surface () {
        return surface;
    }
    
    /* ImageReader callback */
    private final ImageReader.OnImageAvailableListener imageReaderCallback = new ImageReader.OnImageAvailableListener() { public void onImageAvailable (ImageReader reader) {
        // Check
        final Image img = reader.acquireLatestImage();
        // Null when no image is waiting; older queued images are dropped in favour of the newest.
        if (img == null) return;
        final Image.Plane plane = img.getPlanes()[0];
        final ByteBuffer buffer = plane.getBuffer();
        final int width = img.getWidth(), height = img.getHeight();
        // Rows may be padded, so copyFrame gets the stride as well as the size.
        final int rowStride = plane.getRowStride();
        Unmanaged.copyFrame(Unmanaged.baseAddress(buffer), width, height, rowStride, Unmanaged.baseAddress(pixelBuffer));
        // Closing before the callback frees a reader slot for the next image.
        img.close();
        // Callback
        callbackHandler.post(new Runnable () { public void run () {
            callback.onPhoto(pixelBuffer, width, height);
        } });
    } };

    /* SurfaceTexture callback */
    private final SurfaceTexture.OnFrameAvailableListener surfaceTextureCallback = new SurfaceTexture.OnFrameAvailableListener() { public void onFrameAvailable (SurfaceTexture tex) {
        // Update
        tex.updateTexImage();
        tex.getTransformMatrix(photoTransform);
        // Created and released within each frame, so no encoder state carries between photos.
        final GLBlitEncoder blitEncoder = GLBlitEncoder.externalBlitEncoder();
        Matrix.translateM(photoTransform, 0, 0.5f, 0.5f, 0); // Undo Android orientation
        // The flip comes before the rotation here, folding both into one transform and a single
        // blit; rotation 1 leaves only the flip.
        Matrix.scaleM(photoTransform, 0, 1, -1, 1); // Flip
        Matrix.rotateM(photoTransform, 0, (rotation - 1) * 90, 0, 0, 1); // Rotate for upright
        Matrix.translateM(photoTransform, 0, -.5f, -.5f, 0);
        // Render to ImageReader surface
        blitEncoder.blit(externalTextureID, photoTransform);
        blitEncoder.release();
        // Swap
        renderContext.setPresentationTime(tex.getTimestamp());
        // The swap delivers the image to the ImageReader, which fires imageReaderCallback.
        renderContext.swapBuffers();
    } };
}
