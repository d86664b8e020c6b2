/*
 * Tests CameraDevice against cameras built with StandInCamera: listing, derived capabilities, size
 * and frame-rate choice, preview frames and orientation, teardown of renderer threads, photo
 * capture, each control's effect on the preview request, and Unmanaged.copyFrame. Private state is
 * read through ReflectionHelpers by field name (previewBuilder, previewRenderer, photoRenderer,
 * imageReaderThread, operationsHandler), so renaming those fields breaks these tests. Each test
 * gets a new activity and a new instance, so camera IDs restart at "0". Controls are tested after
 * start, since setters do nothing before a preview runs.
 */
package com.caldetro.natcam;

import static android.hardware.camera2.CameraCharacteristics.*;
import static com.caldetro.natcam.CameraDeviceExample.await;
import static com.caldetro.natcam.CameraDeviceExample.camera;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.util.Range;
import android.util.Size;

import com.caldetro.natrender.Unmanaged;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import standins.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {

    private CameraDevice device;
    /**
     * Next camera ID that device() hands out; each new test instance starts it at 0.
     */
    private int cameras;
    /**
     * Blocks the task that holdOperations posts; opened by tearDown, or by a test that wants held
     * capture callbacks to run.
     */
    private final CountDownLatch operationsHeld = new CountDownLatch(1);
    private int frames, frameWidth, frameHeight, frameOrientation, photoWidth, photoHeight;

    private final CameraDevice.Callback callback = new CameraDevice.Callback() {
        @Override
        public void onFrame (ByteBuffer data, int width, int height, int orientation, long timestamp) {
            frames++;
            frameWidth = width;
            frameHeight = height;
            frameOrientation = orientation;
        }

        @Override
        public void onPhoto (ByteBuffer data, int width, int height) {
            photoWidth = width;
            photoHeight = height;
        }
    };

    @Before
    public void setUp () {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown () {
        // Close the camera before held capture callbacks run, so that they are dropped
        if (device != null && device.isRunning()) device.stopPreview();
        // Opening the latch after stopPreview lets the blocked operations task finish, so no
        // thread stays parked into the next test.
        operationsHeld.countDown();
    }

    // Jobs

    @Test
    public void listsCameras () {
        camera(LENS_FACING_BACK, true).register(UnityPlayer.currentActivity, "0");
        camera(LENS_FACING_FRONT, false).register(UnityPlayer.currentActivity, "1");
        final CameraDevice[] devices = CameraDevice.getDevices();
        assertEquals(2, devices.length);
        assertEquals("0", devices[0].uniqueID());
        assertFalse(devices[0].isFrontFacing());
        assertEquals("1", devices[1].uniqueID());
        assertTrue(devices[1].isFrontFacing());
    }

    @Test
    public void reportsCapabilities () {
        device = device(camera(LENS_FACING_BACK, true));
        assertTrue(device.isFlashSupported());
        assertTrue(device.isTorchSupported());
        assertTrue(device.isExposureLockSupported());
        assertTrue(device.isFocusLockSupported());
        assertTrue(device.isWhiteBalanceLockSupported());
        // A 4 mm focal length on a 6 x 4.5 mm sensor gives 2·atan(3/4) ≈ 73.74 and 2·atan(2.25/4)
        // ≈ 58.72 degrees.
        assertEquals(73.74f, device.horizontalFOV(), 0.01f);
        assertEquals(58.72f, device.verticalFOV(), 0.01f);
        // Compensation steps -12 to 12 times a step of 1/6 give a bias range of -2 to 2.
        assertEquals(-2f, device.minExposureBias(), 1e-5f);
        assertEquals(2f, device.maxExposureBias(), 1e-5f);
        assertEquals(8f, device.maxZoomRatio(), 0f);
    }

    @Test
    public void setsPreviewResolutionToSmallestCoveringSize () {
        device = device(camera(LENS_FACING_BACK, true));
        // Of 1920x1080, 1280x720 and 640x480, the smallest covering 600x400 in both dimensions is
        // 640x480.
        device.setPreviewResolution(600, 400);
        assertEquals(new Size(640, 480), device.getPreviewResolution());
    }

    @Test
    public void setsPhotoResolutionToSmallestCoveringSize () {
        device = device(camera(LENS_FACING_BACK, true));
        // Photo sizes come from the YUV list, 4000x3000 and 1920x1080; both cover 1280x720 and the
        // smaller wins.
        device.setPhotoResolution(1280, 720);
        assertEquals(new Size(1920, 1080), device.getPhotoResolution());
    }

    @Test
    public void setsFramerate () {
        device = device(camera(LENS_FACING_BACK, true));
        device.setFramerate(60);
        assertEquals(60, device.getFramerate());
    }

    @Test
    public void previewDeliversFrames () {
        start(1);
        assertTrue(device.isRunning());
        // Orientation 1 is portrait, so the 640x480 preview arrives with width and height swapped.
        assertEquals(480, frameWidth);
        assertEquals(640, frameHeight);
        assertEquals(1, frameOrientation);
    }

    @Test
    public void stopPreviewReleasesRenderers () throws InterruptedException {
        start(1);
        // Read while the preview is still running, before stopPreview.
        final Thread[] readerThreads = readerThreads();
        device.stopPreview();
        assertFalse(device.isRunning());
        // No thread may keep the name GLRenderContext gives its thread, so renaming it there
        // breaks this check.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            assertNotEquals("NatRender Context Thread", thread.getName());
        for (Thread thread : readerThreads) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void disconnectStopsPreview () throws InterruptedException {
        start(1);
        final Thread[] readerThreads = readerThreads();
        // Robolectric's camera manager reports the open camera as disconnected, which must stop
        // the preview and its reader threads just as stopPreview does.
        shadowOf(cameraManager()).triggerDisconnect();
        await(() -> !device.isRunning());
        assertFalse(device.isRunning());
        for (Thread thread : readerThreads) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void capturesPhoto () {
        start(1);
        device.capturePhoto();
        await(() -> photoWidth > 0);
        // With no photo resolution set the photo is 4000x3000, and portrait swaps it to 3000x4000.
        assertEquals(3000, photoWidth);
        assertEquals(4000, photoHeight);
    }

    @Test
    public void setsExposureBias () {
        start(0);
        device.setExposureBias(1);
        assertEquals(1f, device.getExposureBias(), 1e-5f);
    }

    @Test
    public void setsExposureLock () {
        start(0);
        device.setExposureLock(true);
        assertTrue(device.getExposureLock());
    }

    @Test
    public void setsExposurePoint () {
        start(0);
        device.setExposurePoint(0.5f, 0.5f);
        final MeteringRectangle[] regions = previewBuilder().get(CaptureRequest.CONTROL_AE_REGIONS);
        // Point (0.5, 0.5) on the 4000x3000 active array is (2000, 1500), and the region is a
        // 300-pixel square around it: 1850 to 2150 by 1350 to 1650.
        assertEquals(new Rect(1850, 1350, 2150, 1650), regions[0].getRect());
    }

    @Test
    public void setsFocusLock () {
        start(0);
        device.setFocusLock(true);
        assertTrue(device.getFocusLock());
        device.setFocusLock(false);
        assertFalse(device.getFocusLock());
    }

    @Test
    public void setsFocusPoint () {
        start(0);
        // Holding the operations thread keeps the focus capture from completing, so the trigger
        // and regions are still in the request when read.
        holdOperations();
        device.setFocusPoint(0.25f, 0.75f);
        final MeteringRectangle[] regions = previewBuilder().get(CaptureRequest.CONTROL_AF_REGIONS);
        // (0.25, 0.75) maps to (1000, 2250), giving 850 to 1150 by 2100 to 2400.
        assertEquals(new Rect(850, 2100, 1150, 2400), regions[0].getRect());
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int)previewBuilder().get(CaptureRequest.CONTROL_AF_TRIGGER));
    }

    @Test
    public void setsFlashMode () {
        start(0);
        // Modes 0 to 2 are accepted; flashModeOutOfRangeIsIgnored shows that 3 is not.
        for (int mode = 0; mode <= 2; mode++) {
            device.setFlashMode(mode);
            assertEquals(mode, device.getFlashMode());
        }
    }

    @Test
    public void setsTorchThroughPreview () {
        start(0);
        device.setTorchEnabled(true);
        assertTrue(device.getTorchEnabled());
        // While the preview runs, the torch goes through FLASH_MODE_TORCH in the repeating request
        // rather than the CameraManager.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int)previewBuilder().get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void setsWhiteBalanceLock () {
        start(0);
        device.setWhiteBalanceLock(true);
        assertTrue(device.getWhiteBalanceLock());
    }

    @Test
    public void setsZoomRatio () {
        start(0);
        device.setZoomRatio(2);
        assertEquals(2f, device.getZoomRatio(), 0f);
    }

    // Rules the jobs rest on

    @Test
    public void resolutionFallsBackToFirstListedSize () {
        device = device(camera(LENS_FACING_BACK, true).outputSizes(
            new Size[] { new Size(1280, 720), new Size(1920, 1080), new Size(640, 480) }, new Size[] { new Size(1920, 1080) }));
        // No size covers 5000x5000, so the first listed size wins, 1280x720, even though 1920x1080
        // is larger.
        device.setPreviewResolution(5000, 5000);
        assertEquals(new Size(1280, 720), device.getPreviewResolution());
    }

    @Test
    public void framerateScoreFavoursWiderRangesAndKeepsEarlierOnTie () {
        device = device(camera(LENS_FACING_BACK, true).set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] { new Range<>(25, 25), new Range<>(20, 35) }));
        // For 30 fps, (20, 35) beats (25, 25) and getFramerate reports the chosen range's upper
        // bound, 35; in the second list both ranges are 5 away and the earlier (25, 25) is kept.
        device.setFramerate(30);
        assertEquals(35, device.getFramerate());
        device = device(camera(LENS_FACING_BACK, true).set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] { new Range<>(25, 25), new Range<>(35, 35) }));
        device.setFramerate(30);
        assertEquals(25, device.getFramerate());
    }

    @Test
    public void settersBeforePreviewChangeNothing () {
        device = device(camera(LENS_FACING_BACK, true));
        device.setExposureBias(1);
        device.setExposureLock(true);
        device.setExposurePoint(0.5f, 0.5f);
        device.setFocusLock(false);
        device.setFocusPoint(0.5f, 0.5f);
        device.setFlashMode(1);
        device.setWhiteBalanceLock(true);
        device.setZoomRatio(2);
        assertFalse(device.isRunning());
        // The values read here are the defaults: bias 0, exposure and white balance locks off,
        // focus lock on, flash mode 2 and zoom 1.
        assertEquals(0f, device.getExposureBias(), 0f);
        assertFalse(device.getExposureLock());
        assertTrue(device.getFocusLock());
        assertEquals(2, device.getFlashMode());
        assertFalse(device.getWhiteBalanceLock());
        assertEquals(1f, device.getZoomRatio(), 0f);
    }

    @Test
    public void portraitSwapsFrameSizeAndLandscapeKeepsIt () {
        // Orientation 2 swaps the frame size as 1 does; orientation 4 below keeps 640x480.
        start(2);
        assertEquals(480, frameWidth);
        assertEquals(640, frameHeight);
        device.stopPreview();
        // Cleared so that start waits for a frame from the new session instead of passing on the
        // old count.
        frames = 0;
        start(4);
        assertEquals(640, frameWidth);
        assertEquals(480, frameHeight);
        assertEquals(4, frameOrientation);
    }

    @Test
    public void copyFrameDropsRowPadding () {
        // Two source rows of 12 bytes hold 0 to 23, and width 2 packs 8 bytes per row, so the
        // destination gets 0 to 7 and then 12 to 19, which is i + 4 for its second half.
        final ByteBuffer source = ByteBuffer.allocateDirect(2 * 12);
        for (int i = 0; i < 24; i++) source.put(i, (byte)i);
        final ByteBuffer destination = ByteBuffer.allocateDirect(2 * 8);
        Unmanaged.copyFrame(Unmanaged.baseAddress(source), 2, 2, 12, Unmanaged.baseAddress(destination));
        for (int i = 0; i < 16; i++)
            assertEquals(i < 8 ? i : i + 4, destination.get(i));
    }

    @Test
    public void focusLockUnsupportedWithoutAfModeOff () {
        // Both a missing mode list and one without CONTROL_AF_MODE_OFF make focus lock
        // unsupported.
        assertFalse(device(camera(LENS_FACING_BACK, true).set(CONTROL_AF_AVAILABLE_MODES, null)).isFocusLockSupported());
        assertFalse(device(camera(LENS_FACING_BACK, true).set(CONTROL_AF_AVAILABLE_MODES, new int[] { CONTROL_AF_MODE_AUTO })).isFocusLockSupported());
    }

    @Test
    public void flashModeOutOfRangeIsIgnored () {
        start(0);
        device.setFlashMode(1);
        device.setFlashMode(3);
        assertEquals(1, device.getFlashMode());
    }

    @Test
    public void torchWithoutPreviewUsesCameraManager () {
        device = device(camera(LENS_FACING_BACK, true));
        device.setTorchEnabled(true);
        assertTrue(device.getTorchEnabled());
        // The shadow CameraManager records the torch for ID "0", the first ID device() hands out
        // in this test.
        assertTrue(shadowOf(cameraManager()).getTorchMode("0"));
    }

    @Test
    public void focusPointFromThreadWithoutLooperRestoresAfModeWhenTaggedCaptureCompletes () throws InterruptedException {
        start(0);
        device.setFocusLock(true);
        holdOperations();
        final Throwable[] thrown = new Throwable[1];
        // A plain Thread has no Looper, and the capture's handler check throws when given no
        // handler on such a thread, so this passes only if CameraDevice supplies its own handler.
        final Thread caller = new Thread(() -> {
            try { device.setFocusPoint(0.5f, 0.5f); }
            catch (Throwable ex) { thrown[0] = ex; }
        });
        caller.start();
        caller.join();
        assertNull(thrown[0]);
        // While the focus capture is held, the lock reads false; once the latch opens, completion
        // restores the lock and clears CONTROL_AF_TRIGGER from the request.
        assertFalse(device.getFocusLock());
        operationsHeld.countDown();
        await(device::getFocusLock);
        assertTrue(device.getFocusLock());
        assertNull(previewBuilder().get(CaptureRequest.CONTROL_AF_TRIGGER));
    }

    // Helpers

    private CameraDevice device (StandInCamera camera) {
        // IDs go "0", "1" and so on in call order; null comes back only if no device has the new
        // ID.
        final String id = String.valueOf(cameras++);
        camera.register(UnityPlayer.currentActivity, id);
        for (CameraDevice device : CameraDevice.getDevices())
            if (device.uniqueID().equals(id)) return device;
        return null;
    }

    private void start (int orientation) {
        if (device == null) device = device(camera(LENS_FACING_BACK, true));
        device.setPreviewResolution(640, 480);
        device.startPreview(orientation, callback);
        // Same five-second wait as the example; frames must be 0 beforehand, or the wait ends on
        // an old frame.
        await(() -> device.isRunning() && frames > 0);
    }

    /** The image reader threads of the running preview's renderers. */
    private Thread[] readerThreads () {
        // Reads each renderer's imageReaderThread by field name from the device's previewRenderer
        // and photoRenderer.
        return new Thread[] {
            ReflectionHelpers.getField(ReflectionHelpers.getField(device, "previewRenderer"), "imageReaderThread"),
            ReflectionHelpers.getField(ReflectionHelpers.getField(device, "photoRenderer"), "imageReaderThread")
        };
    }

    /** Keep the operations thread busy until operationsHeld opens, so that capture callbacks wait. */
    private void holdOperations () {
        // The posted task blocks on operationsHeld, and every task queued after it on
        // operationsHandler, capture completions included, waits until the latch opens.
        final Handler operations = ReflectionHelpers.getStaticField(CameraDevice.class, "operationsHandler");
        operations.post(() -> {
            try { operationsHeld.await(); }
            catch (InterruptedException ex) { }
        });
    }

    private CaptureRequest.Builder previewBuilder () {
        return ReflectionHelpers.getField(device, "previewBuilder");
    }

    private static CameraManager cameraManager () {
        return (CameraManager)UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
    }
}
