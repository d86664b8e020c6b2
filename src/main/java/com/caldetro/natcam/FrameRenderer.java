/*
 * Turns camera preview frames into rotated RGBA pixels plus a GL texture. A producer draws into
 * surface(), and its SurfaceTexture wakes the render context's thread, which owns every GL call.
 * There the external texture is blitted twice: rotated into frameTextureID, then also flipped into
 * the ImageReader's surface. The swap hands that image to the reader thread, which copies it into
 * pixelBuffer and posts onFrame on callbackHandler. release() must be the last call.
 */
package com.caldetro.natcam;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.caldetro.natrender.GLBlitEncoder;
import com.caldetro.natrender.GLRenderContext;
import com.caldetro.natrender.Unmanaged;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class FrameRenderer {

    /**
     * Runs on callbackHandler's thread; pixels is the same direct buffer on every call, sized
     * readerWidth*readerHeight*4 bytes.
     */
    public static interface Callback {
        void onFrame (ByteBuffer pixels, int textureID, int width, int height, long timestamp);
    }
    
    private final Callback callback;
    private final Handler callbackHandler;
    private final Handler handler;
    private final HandlerThread imageReaderThread;
    private final ImageReader imageReader;
    private final int rotation;
    private final GLRenderContext renderContext;
    private final int externalTextureID, frameTextureID;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    private final ByteBuffer pixelBuffer;
    private GLBlitEncoder blitEncoder;
    /**
     * Rewritten in place on each frame, and only ever touched on the render thread.
     */
    private final float[] previewTransform = new float[16];

    public FrameRenderer (EGLContext sharedContext, int width, int height, int orientation, Callback callback, Handler callbackHandler) {
        // Create
        this.callback = callback;
        this.callbackHandler = callbackHandler;
        this.rotation = rotationForOrientation(orientation);
        // Odd rotations are quarter turns, so the reader's sides are swapped: 1920x1080 with
        // orientation 1 gives rotation 1 and a 1080x1920 reader.
        final int readerWidth = rotation % 2 == 0 ? width : height;
        final int readerHeight = rotation % 2 == 0 ? height : width;
        this.pixelBuffer = ByteBuffer.allocateDirect(readerWidth * readerHeight * 4).order(ByteOrder.nativeOrder());
        this.imageReaderThread = new HandlerThread("NatCam Preview Thread");
        imageReaderThread.start();
        // The reader's surface becomes the render context's output below, so each swapBuffers
        // lands here; at most two images can be held at once.
        this.imageReader = ImageReader.newInstance(readerWidth, readerHeight, PixelFormat.RGBA_8888, 2);
        // Image callbacks run on their own thread, apart from the GL thread.
        imageReader.setOnImageAvailableListener(imageReaderCallback, new Handler(imageReaderThread.getLooper()));
        this.renderContext = new GLRenderContext(sharedContext, imageReader.getSurface(), false);
        renderContext.start();
        this.handler = new Handler(renderContext.getLooper());
        this.externalTextureID = GLBlitEncoder.getExternalTexture();
        this.surfaceTexture = new SurfaceTexture(externalTextureID);
        this.surface = new Surface(surfaceTexture);
        // Frame callbacks run on the render context's looper, so updateTexImage and the blits
        // happen on the GL thread.
        surfaceTexture.setOnFrameAvailableListener(surfaceTextureCallback, handler);
        // The producer keeps the unrotated width x height; only the reader is swapped.
        surfaceTexture.setDefaultBufferSize(width, height);
        this.frameTextureID = GLBlitEncoder.getTexture();
        // Make texture
        handler.post(new Runnable () { public void run () {
            // Runs on the GL thread: it creates the encoder and gives the frame texture
            // readerWidth x readerHeight RGBA storage with no data, so blits can target it.
            blitEncoder = GLBlitEncoder.externalBlitEncoder();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTextureID);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, readerWidth, readerHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        } });
    }

    public void release () {
        // Wait for render context to release
        handler.post(new Runnable () { public void run () {
            // These GL objects belong to the render thread, so their release is queued there ahead
            // of quitSafely.
            GLBlitEncoder.releaseTexture(externalTextureID);
            GLBlitEncoder.releaseTexture(frameTextureID);
            blitEncoder.release();
        } });
        // The listener is cleared first so no new frame callback runs against a context being shut
        // down.
        surfaceTexture.setOnFrameAvailableListener(null);
        surface.release();
        surfaceTexture.release();
        renderContext.quitSafely();
        // Blocks until the render thread ends; an interrupt is ignored and teardown goes on.
        try { renderContext.join(); }
        catch (InterruptedException ex) { }
        // The reader is closed only after that thread ends, because its surface was the render
        // target.
        imageReader.setOnImageAvailableListener(null, null);
        imageReader.close();
        imageReaderThread.quitSafely();
    }

    public Surface surface () {
        return surface;
    }

    /**
     * Maps orientation codes 1, 2 and 4 to rotations 1, 3 and 2, and anything else to 0;
     * PhotoRenderer uses the same mapping.
     */
    public static int rotationForOrientation (int orientation) {
        switch (orientation) {
            case 1: return 1;
            case 2: return 3;
            case 4: return 2;
            default: return 0;
        }
    }
    
    /* ImageReader callback */
    private final ImageReader.OnImageAvailableListener imageReaderCallback = new ImageReader.OnImageAvailableListener() { public void onImageAvailable (ImageReader reader) {
        // Check
        final Image img = reader.acquireLatestImage();
        // acquireLatestImage drops older queued images and returns null when none is waiting, so
        // only the newest frame is copied.
        if (img == null) return;
        final Image.Plane plane = img.getPlanes()[0];
        final ByteBuffer buffer = plane.getBuffer();
        final int width = img.getWidth(), height = img.getHeight();
        // Rows may be padded beyond width*4 bytes, so the stride is passed to copyFrame along with
        // the size.
        final int rowStride = plane.getRowStride();
        final long timestamp = img.getTimestamp();
        Unmanaged.copyFrame(Unmanaged.baseAddress(buffer), width, height, rowStride, Unmanaged.baseAddress(pixelBuffer));
        // Closing right after the copy frees one of the reader's two slots before the callback
        // runs.
        img.close();
        // Callback
        callbackHandler.post(new Runnable () { public void run () {
            callback.onFrame(pixelBuffer, frameTextureID, width, height, timestamp);
        } });
    } };

    /* SurfaceTexture callback */
    private final SurfaceTexture.OnFrameAvailableListener surfaceTextureCallback = new SurfaceTexture.OnFrameAvailableListener() { public void onFrameAvailable (SurfaceTexture tex) {
        // Update
        tex.updateTexImage();
        tex.getTransformMatrix(previewTransform);
        // Rotates about the texture centre by (rotation - 1) * 90 degrees: rotation 0 gives -90, 1
        // none, 2 gives 90 and 3 gives 180.
        Matrix.translateM(previewTransform, 0, 0.5f, 0.5f, 0); // Undo Android orientation
        Matrix.rotateM(previewTransform, 0, (rotation - 1) * 90, 0, 0, 1);
        Matrix.translateM(previewTransform, 0, -.5f, -.5f, 0);
        // Render to framebuffer
        blitEncoder.blit(externalTextureID, frameTextureID, previewTransform);
        // Render to ImageReader surface
        Matrix.translateM(previewTransform, 0, 0.5f, 0.5f, 0);
        // A vertical flip about the centre, added on top of the rotation, for the reader copy
        // only; frameTextureID keeps the unflipped image.
        Matrix.scaleM(previewTransform, 0, 1, -1, 1);
        Matrix.translateM(previewTransform, 0, -0.5f, -0.5f, 0);
        blitEncoder.blit(externalTextureID, previewTransform);
        // Swap
        renderContext.setPresentationTime(tex.getTimestamp());
        // The swap pushes the drawn image into the ImageReader, which fires imageReaderCallback on
        // the reader thread.
        renderContext.swapBuffers();
    } };
}
