/*
 * Runs CameraDevice under Robolectric as the Unity side would. It sets the activity and registers
 * a back camera with flash as "0" and a front one without as "1". It then prints each device's
 * capabilities, sets resolutions and frame rate, starts a portrait preview, and sets and reads
 * back every control. Finally it takes a photo, stops, and turns the torch on without a preview.
 * Nothing is asserted, and its camera and await helpers are shared with CameraDeviceTest.
 */
package com.caldetro.natcam;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import standins.StandInCamera;

/** Does Unity's part: runs the plug-in on a back and a front stand-in camera and prints what it gives. */
@RunWith(RobolectricTestRunner.class)
public class CameraDeviceExample {

    /**
     * Written by the preview callbacks and polled by the await conditions.
     */
    private int frames;
    private boolean photoTaken;

    @Test
    public void run () {
        // Unity's player sets its activity before the game's scripts call the plug-in
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        camera(LENS_FACING_BACK, true).register(UnityPlayer.currentActivity, "0");
        camera(LENS_FACING_FRONT, false).register(UnityPlayer.currentActivity, "1");
        // List cameras and what each can do
        final CameraDevice[] devices = CameraDevice.getDevices();
        for (CameraDevice device : devices) {
            System.out.println("Camera " + device.uniqueID() + (device.isFrontFacing() ? " front" : " back")
                + ": flash " + device.isFlashSupported() + ", torch " + device.isTorchSupported()
                + ", exposure lock " + device.isExposureLockSupported() + ", focus lock " + device.isFocusLockSupported()
                + ", white balance lock " + device.isWhiteBalanceLockSupported()
                + ", FOV " + device.horizontalFOV() + " x " + device.verticalFOV()
                + ", exposure bias " + device.minExposureBias() + " to " + device.maxExposureBias()
                + ", max zoom " + device.maxZoomRatio());
        }
        // Choose resolutions and frame rate
        final CameraDevice device = devices[0];
        // 640x480 is in the SurfaceTexture list and 1920x1080 in the YUV list exactly, so both
        // requests read back unchanged.
        device.setPreviewResolution(640, 480);
        device.setPhotoResolution(1920, 1080);
        device.setFramerate(30);
        System.out.println("Preview " + device.getPreviewResolution() + ", photo " + device.getPhotoResolution() + ", " + device.getFramerate() + " fps");
        // Start the preview in portrait
        device.startPreview(1, new CameraDevice.Callback() {
            @Override
            public void onFrame (ByteBuffer data, int width, int height, int orientation, long timestamp) {
                frames++;
                System.out.println("Frame " + width + "x" + height + ", orientation " + orientation + ", timestamp " + timestamp);
            }

            @Override
            public void onPhoto (ByteBuffer data, int width, int height) {
                System.out.println("Photo " + width + "x" + height);
                photoTaken = true;
            }
        });
        // Waits up to five seconds for the session to run and deliver a first frame; on timeout
        // the example carries on regardless.
        await(() -> device.isRunning() && frames > 0);
        System.out.println("Running: " + device.isRunning());
        // Set and read back each control
        device.setZoomRatio(2);
        System.out.println("Zoom " + device.getZoomRatio());
        device.setExposureBias(1);
        System.out.println("Exposure bias " + device.getExposureBias());
        device.setExposureLock(true);
        System.out.println("Exposure lock " + device.getExposureLock());
        device.setExposurePoint(0.5f, 0.5f);
        System.out.println("Exposure point set to (0.5, 0.5)");
        device.setFocusLock(true);
        System.out.println("Focus lock " + device.getFocusLock());
        device.setFocusPoint(0.25f, 0.75f);
        // Setting a focus point drops the focus lock until its focus capture completes, so this
        // waits for the lock to read true again.
        await(device::getFocusLock);
        System.out.println("Focus point set to (0.25, 0.75), focus lock restored to " + device.getFocusLock());
        device.setFlashMode(1);
        System.out.println("Flash mode " + device.getFlashMode());
        device.setTorchEnabled(true);
        System.out.println("Torch " + device.getTorchEnabled());
        device.setWhiteBalanceLock(true);
        System.out.println("White balance lock " + device.getWhiteBalanceLock());
        // Take a photo
        device.capturePhoto();
        await(() -> photoTaken);
        // Stop, then use the torch without the preview
        device.stopPreview();
        System.out.println("Running: " + device.isRunning());
        // With the preview stopped, the torch is switched through the CameraManager instead of the
        // preview request.
        device.setTorchEnabled(true);
        System.out.println("Torch without preview " + device.getTorchEnabled());
    }

    /** A stand-in camera with the given facing and flash; the tests use it too. */
    static StandInCamera camera (int facing, boolean flash) {
        // AF_MODE_OFF among the focus modes is what makes focus lock supported, and the 4000x3000
        // active array is the space metering points map into. Preview sizes come from the first
        // list given to outputSizes, photo sizes from the second.
        return new StandInCamera()
            .set(LENS_FACING, facing)
            .set(FLASH_INFO_AVAILABLE, flash)
            .set(CONTROL_AE_LOCK_AVAILABLE, true)
            .set(CONTROL_AWB_LOCK_AVAILABLE, true)
            .set(CONTROL_AF_AVAILABLE_MODES, new int[] { CONTROL_AF_MODE_OFF, CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_PICTURE })
            .set(LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { 4.0f })
            .set(SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.0f, 4.5f))
            .set(CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12))
            .set(CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6))
            .set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8.0f)
            .set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000))
            .set(CONTROL_MAX_REGIONS_AE, 1)
            .set(CONTROL_MAX_REGIONS_AF, 1)
            .set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] { new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60) })
            .outputSizes(
                new Size[] { new Size(1920, 1080), new Size(1280, 720), new Size(640, 480) },
                new Size[] { new Size(4000, 3000), new Size(1920, 1080) });
    }

    /** Run the main looper, where the plug-in calls back, until the condition holds. */
    static void await (BooleanSupplier condition) {
        // Returns quietly once the five-second deadline passes or the thread is interrupted, so
        // callers must check the condition themselves.
        final long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // idle runs every task queued on the main looper on this thread; the short sleep gives
            // the camera and render threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); }
            catch (InterruptedException ex) { return; }
        }
    }
}
