package com.caldetro.natcam;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** A representation of a unique camera device on the device. */
@SuppressWarnings("MissingPermission")
public final class CameraDevice {

    /** Callback for receiving frame and photo captures from a {@link CameraDevice}. */
    public interface Callback {

        /**
         * Called when the camera device has captured a preview frame.
         * @param data Buffer containing the frame.
         * @param width Frame width.
         * @param height Frame height.
         * @param orientation Relative orientation of the frame.
         * @param timestamp Timestamp of the frame.
         */
        void onFrame(ByteBuffer data, int width, int height, int orientation, long timestamp);

        /**
         * Called when the camera device has captured a photo.
         * @param data Buffer containing the photo.
         * @param width Photo width.
         * @param height Photo height.
         */
        void onPhoto(ByteBuffer data, int width, int height);
    }

    /** Handler on which captured frames and photos are delivered. */
    public static Handler delegateHandler;

    /** Native camera access handle. */
    private static final CameraManager cameraManager = (CameraManager)(UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE));
    /** Operations thread used to run native camera calls. */
    private static final HandlerThread operationsThread = new HandlerThread("NatCam Operations Thread");
    /** Handler used for operations on the native camera. */
    private static final Handler operationsHandler;
    static {operationsThread.start(); operationsHandler = new Handler(operationsThread.getLooper());}

    /**
     * Get the available devices on the device.
     * @return List of devices available on the device.
     */
    public static CameraDevice[] getDevices () {
        // Initialize the handler
        if (delegateHandler == null) delegateHandler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        // Build devices
        try {
            // Characteristics are fetched once per ID and kept for the object's lifetime.
            final String[] ids = cameraManager.getCameraIdList();
            final CameraDevice[] devices = new CameraDevice[ids.length];
            for (int i = 0; i < ids.length; i++)
                devices[i] = new CameraDevice(ids[i], cameraManager.getCameraCharacteristics(ids[i]));
            return devices;
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Failed to inspect device for cameras", ex);
            // On an access failure an empty array is returned rather than null.
            return new CameraDevice[0];
        }
    }

    /** Unique camera identifier. This is used to differentiate multiple camera devices. */
    public String uniqueID () {
        return cameraId;
    }

    /** Check whether the camera is front facing. */
    public boolean isFrontFacing () {
        return characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
    }

    /** Check whether the camera has a flash unit. */
    public boolean isFlashSupported () {
        return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    /** Check whether the camera has a torch mode. */
    public boolean isTorchSupported () {
        return isFlashSupported();
    }

    /** Check whether the camera supports locking exposure. */
    public boolean isExposureLockSupported () {
        // The AE lock key exists only from API 23. The version check short-circuits before the
        // lookup.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
    }

    /** Check whether the camera supports locking focus. */
    public boolean isFocusLockSupported () {
        // Focus lock is done as AF mode OFF, so it is supported exactly when OFF is listed. A null
        // list counts as unsupported.
        final int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (afModes != null)
            for (int afMode : afModes)
                if (afMode == CameraMetadata.CONTROL_AF_MODE_OFF) return true;
        return false;
    }

    /** Check whether the camera supports locking white balance. */
    public boolean isWhiteBalanceLockSupported () {
        // The AWB lock key exists only from API 23. The version check short-circuits before the
        // lookup.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && characteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE);
    }

    /** Get the horizontal FOV angle. */
    public float horizontalFOV () {
        // The first listed focal length is used. FOV = 2·atan(sensor width / (2·focal length)).
        // Example: 6.0 mm width and 4.0 mm focal length give about 73.7 degrees.
        final float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        return (float)Math.toDegrees(2 * Math.atan(characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getWidth() / (focalLength * 2.0)));
    }

    /** Get the vertical FOV angle. */
    public float verticalFOV () {
        final float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        return (float)Math.toDegrees(2 * Math.atan(characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getHeight() / (focalLength * 2.0)));
    }

    /** Get the minimum exposure bias. */
    public float minExposureBias () {
        final Range<Integer> bias = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        final Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // The range is in compensation steps. Multiplying by the step size gives EV. Example: -12
        // with a step of 1/6 gives -2.0.
        return (float)(bias.getLower() * step.doubleValue());
    }

    /** Get the maximum exposure bias. */
    public float maxExposureBias () {
        final Range<Integer> bias = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        final Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        return (float)(bias.getUpper() * step.doubleValue());
    }

    /** Get the maximum digital zoom ratio. */
    public float maxZoomRatio () {
        return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }

    /** Get the preview resolution being emitted by the camera. */
    public Size getPreviewResolution () {
        return previewSize;
    }

    /** Set the prefrered preview resolution to be emitted by the camera. */
    public void setPreviewResolution (int width, int height) {
        previewSize = closestResolution(configurationMap.getOutputSizes(SurfaceTexture.class), width, height);
        Log.v("Unity", "NatCam: Changed camera " + cameraId + " preview resolution to " + previewSize.toString());
    }

    /** Get the effective photo resolution. */
    public Size getPhotoResolution () {
        return photoSize;
    }

    /** Set the preferred photo resolution. */
    public void setPhotoResolution (int width, int height) {
        photoSize = closestResolution(configurationMap.getOutputSizes(ImageFormat.YUV_420_888), width, height);
        Log.v("Unity", "NatCam: Changed camera " + cameraId + " photo resolution to " + photoSize.toString());
    }

    /** Get the camera frame rate. */
    public int getFramerate () {
        // Only the upper bound is reported, which is the value setFramerate matches against.
        return framerate.getUpper();
    }

    /** Set the camera framerate. */
    public void setFramerate (int framerate) {
        final Range<Integer>[] availFramerates = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // Find closest match
        this.framerate = availFramerates[0];
        // Score is the distance of the range's upper bound from the request, minus the range's
        // width, so wider ranges win at equal distance. Example: for 30, [15,30] scores 0-15 = -15
        // and [30,30] scores 0. [15,30] is kept.
        int score = Math.abs(framerate - this.framerate.getUpper()) - (this.framerate.getUpper() - this.framerate.getLower());
        for (int i = 1; i < availFramerates.length; i++) {
            Range<Integer> fps = availFramerates[i];
            int fpsScore = Math.abs(framerate - fps.getUpper()) - (fps.getUpper() - fps.getLower());
            // Only a strictly lower score replaces the candidate, so ties keep the earlier range.
            if (fpsScore < score) {
                this.framerate = availFramerates[i];
                score = fpsScore;
            }
        }
        Log.d("Unity", "NatCam: Changed camera " + cameraId + " framerate to " + this.framerate.toString());
    }

    /** Get the camera exposure bias. */
    public float getExposureBias () {
        // Check preview builder
        if (previewBuilder == null) return 0;
        // Get compensation
        Integer compensation = previewBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        if (compensation == null) return 0;
        // Get compensation step
        return compensation * characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
    }

    /** Set the camera exposure bias. */
    public void setExposureBias (int ev) {
        // Check
        if (previewBuilder == null) return;
        // Update
        float evStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        // ev is in EV units. Dividing by the step size gives a step count, truncated toward zero.
        // Example: ev 1 with a step of 1/2 gives 2 steps.
        previewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)(ev / evStep));
        // Submit request
        try {
            // setRepeatingRequest replaces the running request. Each setter rebuilds from
            // previewBuilder, so all settings made so far are kept.
            captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " exposure bias", ex);
        }
    }

    /** Get whether the camera is exposure locked. */
    public boolean getExposureLock () {
        // Check
        if (previewBuilder == null) return false;
        // Get
        Boolean aeLock = previewBuilder.get(CaptureRequest.CONTROL_AE_LOCK);
        return aeLock != null && aeLock;
    }

    /** Lock or unlock exposure. */
    public void setExposureLock (boolean value) {
        // Check
        if (previewBuilder == null) return;
        // Update
        previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, value);
        // Submit capture request
        try {
            captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " exposure lock", ex);
        }
    }

    /** Set the exposure point. */
    public void setExposurePoint (float x, float y) {
        // Check
        if (previewBuilder == null) return;
        // Get the active array rect
        Rect activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Map the point
        x = x * activeArray.width();
        y = y * activeArray.height();
        // x and y are fractions of the active array. The region is 300x300 array pixels with its
        // top-left 150 pixels up and left of the point, clamped at 0. Example: array 4000x3000 and
        // point (0.5, 0.5) give a region at (1850, 1350).
        MeteringRectangle aeRegion = new MeteringRectangle((int)Math.max(x - 150, 0), (int)Math.max(y - 150, 0), 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1);
        // Check max regions
        Integer maxAeRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        // AE regions are set only when the device reports at least one metering region.
        if (maxAeRegions > 0) previewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] {aeRegion});
        // Set control and AF modes
        previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        // Submit capture request
        try {
            // This is a single capture, so the repeating preview keeps its request. The builder
            // changes reach it at the next setRepeatingRequest.
            captureSession.capture(previewBuilder.build(), null, null);
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Failed to issue camera " + cameraId + " focus event", ex);
        }
    }

    /** Get the camera flash mode. */
    public int getFlashMode () {
        // Check
        if (photoBuilder == null) return 2;
        // Get
        Integer aeMode = photoBuilder.get(CaptureRequest.CONTROL_AE_MODE);
        if (aeMode != null)
            switch (aeMode) {
                // Flash is expressed through AE mode: ON maps to 0 (off) and ALWAYS_FLASH to 1.
                // Anything else, and no builder, maps to 2 (auto). These codes match setFlashMode.
                case CaptureRequest.CONTROL_AE_MODE_ON:                 return 0;
                case CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH:    return 1;
            }
        return 2;
    }

    /** Set the camera flash mode. */
    public void setFlashMode (int mode) {
        // Check
        if (photoBuilder == null) return;
        // Update
        switch (mode) {
            // Codes outside 0 to 2 leave the photo builder unchanged. Flash applies only to photo
            // requests.
            case 0:
                photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);                // Off
                break;
            case 1:
                photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);   // On
                break;
            case 2:
                photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);     // Auto
                break;
        }
    }

    /** Check whether the camera is focus locked. */
    public boolean getFocusLock () {
        // Check
        if (previewBuilder == null) return true;
        // Get
        Integer afMode = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
        // Focus counts as locked when AF mode is OFF. With no preview running it reports locked.
        return afMode != null && afMode == CaptureRequest.CONTROL_AF_MODE_OFF;
    }

    /** Lock or unlock focus. */
    public void setFocusLock (boolean value) {
        // Check
        if (previewBuilder == null) return;
        // Update
        int afMode = value ? CaptureRequest.CONTROL_AF_MODE_OFF : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
        // Submit capture request
        try {
            captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " focus lock", ex);
        }
    }

    /** Set the focus point. */
    public void setFocusPoint (float x, float y) {
        // Check
        if (previewBuilder == null) return;
        // Get the active array rect
        Rect activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Map the point
        x = x * activeArray.width();
        y = y * activeArray.height();
        MeteringRectangle afRegion = new MeteringRectangle((int)Math.max(x - 150, 0), (int)Math.max(y - 150, 0), 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1);
        // Build capture request
        final Integer currentFocusMode = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
        final CameraCaptureSession.CaptureCallback afDelegate = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                // Only the capture tagged NATCAM_FOCUS restores the preview. The cancel capture
                // issued earlier in this method shares this callback but is built with the tag
                // cleared.
                if ("NATCAM_FOCUS".equals(request.getTag())) {
                    // Remove focus assist
                    previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                    // Reset focus mode
                    if (currentFocusMode != null) previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, currentFocusMode);
                    // Restart preview
                    try {captureSession.setRepeatingRequest(previewBuilder.build(), null, null);}
                    catch (CameraAccessException ex) {Log.e("Unity", "NatCam Error: Failed to restart camera " + cameraId + " preview after focus event", ex);}
                }
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                super.onCaptureFailed(session, request, failure);
                Log.e("Unity", "NatCam Error: Failed to focus camera " + cameraId + " with error: " + failure);
            }
        };
        // Stop current capture
        try {captureSession.stopRepeating();}
        catch (CameraAccessException ex) {Log.e("Unity", "NatCam Error: Failed to stop camera " + cameraId + " preview for focus event", ex); return;}
        // Reset capture mode
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        previewBuilder.setTag(null);
        try {captureSession.capture(previewBuilder.build(), afDelegate, operationsHandler);}
        catch (CameraAccessException ex) {Log.e("Unity", "NatCam Error: Failed to reset camera " + cameraId + " control mode for focus event", ex); return;}
        // Check max regions
        Integer maxAfRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        if (maxAfRegions > 0) previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] {afRegion});
        // Set AF mode
        previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        // AUTO mode with AF_TRIGGER_START runs one focus scan over the region set above.
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
        // The tag stays on previewBuilder, so every later build of it carries NATCAM_FOCUS too.
        previewBuilder.setTag("NATCAM_FOCUS");
        // Submit capture request
        try {captureSession.capture(previewBuilder.build(), afDelegate, operationsHandler);}
        catch (CameraAccessException ex) {Log.e("Unity", "NatCam Error: Failed to issue camera " + cameraId + " focus event", ex);}
    }

    /** Get the torch mode status. */
    public boolean getTorchEnabled () {
        return torchEnabled;
    }

    /** Enable or disable the torch mode. */
    public void setTorchEnabled (boolean value) {
        // Check
        if (previewBuilder != null) {
            // While running, torch goes through the preview request's flash mode. Otherwise it
            // uses CameraManager.setTorchMode, which exists only from API 23. torchEnabled changes
            // only when the call succeeds.
            int flashMode = value ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;
            previewBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
            // Submit capture request
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                torchEnabled = value;
            } catch (CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " focus lock", ex);
            }
        }
        // Set using torch mode
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cameraManager.setTorchMode(cameraId, value);
                torchEnabled = value;
            } catch (CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " torch mode", ex);
            }
        }
    }

    /** Check whether the camera is white balance locked. */
    public boolean getWhiteBalanceLock () {
        // Check
        if (previewBuilder == null) return false;
        // Get
        Boolean awbLock = previewBuilder.get(CaptureRequest.CONTROL_AWB_LOCK);
        return awbLock != null && awbLock;
    }

    /** Lock or unlock white balance. */
    public void setWhiteBalanceLock (boolean value) {
        // Check
        if (previewBuilder == null) return;
        // Update
        previewBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, value);
        // Submit capture request
        try {
            captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " white balance lock", ex);
        }
    }

    /** Get the effective zoom ratio. */
    public float getZoomRatio () {
        // Check
        if (previewBuilder == null) return 1.0f;
        // Calculate
        Rect activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Rect cropRegion = previewBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        if (cropRegion == null) return 1.0f;
        else return (float)activeArray.width() / cropRegion.width();
    }

    /** Set the zoom ratio. */
    public void setZoomRatio (float value) {
        // Check
        if (previewBuilder == null) return;
        // Get
        Rect activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // The crop is centred and shrunk by the ratio. Example: a 4000x3000 array at zoom 2 gives
        // a 2000x1500 crop at (1000, 750).
        float width = activeArray.width() / value;
        float height = activeArray.height() / value;
        float x = (activeArray.width() - width) / 2f;
        float y = (activeArray.height() - height) / 2f;
        // Set
        Rect cropRegion = new Rect((int)x, (int)y, (int)(x + width), (int)(y + height));
        previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        // The crop also goes to photo requests so stills match the preview. Only the preview
        // request is resubmitted; photos use it at the next capture.
        photoBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        // Submit capture request
        try {
            captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Failed to set camera " + cameraId + " zoom", ex);
        }
    }

    /** Check whether the camera device is currently running. */
    public boolean isRunning () {
        // Running means previewRenderer is assigned, which happens only once the first repeating
        // request has succeeded.
        return previewRenderer != null;
    }

    /** Start the camera preview. */
    public void startPreview (int orientation, final Callback delegate) {
        // Create frame renderer
        final EGLContext context = EGL14.eglGetCurrentContext();
        final FrameRenderer previewRenderer = new FrameRenderer(
            context,
            previewSize.getWidth(), previewSize.getHeight(),
            orientation,
            new FrameRenderer.Callback() {
                @Override
                public void onFrame(ByteBuffer data, int textureID, int width, int height, long timestamp) {
                    delegate.onFrame(data, width, height, orientation, timestamp);
                }
            },
            delegateHandler
        );
        // Create photo renderer
        final PhotoRenderer photoRenderer = new PhotoRenderer(
            context,
            photoSize.getWidth(), photoSize.getHeight(),
            orientation,
            new PhotoRenderer.Callback() {
                @Override
                public void onPhoto(ByteBuffer data, int width, int height) {
                    delegate.onPhoto(data, width, height);
                }
            },
            delegateHandler
        );
        // Open the camera
        try {
            // Device and session callbacks run on operationsHandler, the thread started in the
            // static block.
            cameraManager.openCamera(cameraId, new android.hardware.camera2.CameraDevice.StateCallback() {
                @Override
                public void onOpened(android.hardware.camera2.CameraDevice camera) {
                    // Create builders
                    final CaptureRequest.Builder previewBuilder, photoBuilder;
                    try {
                        previewBuilder = camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
                        photoBuilder = camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_STILL_CAPTURE);
                    } catch (CameraAccessException ex) {
                        Log.e("Unity", "NatCam Error: Camera " + cameraId + " failed to build preview session", ex);
                        onDisconnected(camera);
                        return;
                    }
                    // Both renderer surfaces must also appear in the session's output list below.
                    // A request may only target surfaces the session was configured with.
                    previewBuilder.addTarget(previewRenderer.surface());
                    photoBuilder.addTarget(photoRenderer.surface());
                    // Create a capture session
                    try {
                        camera.createCaptureSession(
                                Arrays.asList(previewRenderer.surface(), photoRenderer.surface()),
                                new CameraCaptureSession.StateCallback() {
                                    @Override
                                    public void onConfigured(CameraCaptureSession session) {
                                        // Set capture mode and framerate
                                        previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                                        // The framerate range is read only here, when the session
                                        // is configured. A later setFramerate takes effect at the
                                        // next startPreview.
                                        previewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, framerate);
                                        // Start repeating the request
                                        try {
                                            session.setRepeatingRequest(previewBuilder.build(), null, null);
                                            // Fields are assigned only after the first repeating
                                            // request succeeds. Until then previewBuilder stays
                                            // null, so the setters return early and isRunning
                                            // reports false. This runs on the operations thread.
                                            captureSession = session;
                                            CameraDevice.this.previewBuilder = previewBuilder;
                                            CameraDevice.this.photoBuilder = photoBuilder;
                                            CameraDevice.this.previewRenderer = previewRenderer;
                                            CameraDevice.this.photoRenderer = photoRenderer;
                                            Log.v("Unity", "NatCam: Camera " + cameraId + " started preview");
                                        } catch (CameraAccessException ex) {
                                            Log.e("Unity", "NatCam Error: Camera " + cameraId + " failed to start preview", ex);
                                            onDisconnected(camera);
                                        }
                                    }

                                    @Override
                                    public void onConfigureFailed(CameraCaptureSession session) {
                                        Log.e("Unity", "NatCam Error: Failed to configure capture session to start preview");
                                        onDisconnected(camera);
                                    }
                                },
                                operationsHandler
                        );
                    } catch (CameraAccessException ex) {
                        Log.e("Unity", "NatCam Error: Failed to create capture session to start preview", ex);
                        onDisconnected(camera);
                    }
                }

                @Override
                public void onDisconnected(android.hardware.camera2.CameraDevice camera) {
                    // The device is closed on disconnect, and the renderers and session fields
                    // are released as in stopPreview. The failure paths above end here too.
                    camera.close();
                    previewRenderer.release();
                    photoRenderer.release();
                    captureSession = null;
                    CameraDevice.this.previewBuilder = null;
                    CameraDevice.this.photoBuilder = null;
                    CameraDevice.this.previewRenderer = null;
                    CameraDevice.this.photoRenderer = null;
                }

                @Override
                public void onError(android.hardware.camera2.CameraDevice camera, int error) {
                    onDisconnected(camera);
                    Log.e("Unity", "NatCam Error: Active camera encountered error:" + error);
                }
            }, operationsHandler);
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Failed to acquire camera " + cameraId, ex);
        } catch (SecurityException ex) {
            Log.e("Unity", "NatCam Error: Failed to acquire camera " + cameraId + " due to permissions error", ex);
        }
    }

    /** Stop the camera preview. */
    public void stopPreview () {
        try {
            // The repeating request is stopped before the device is closed. Renderers are released
            // and fields cleared even if this throws, so isRunning turns false afterwards.
            captureSession.stopRepeating();
            captureSession.getDevice().close();
            Log.v("Unity", "NatCam: Camera " + cameraId + " stopped preview");
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Camera " + cameraId + " failed to stop preview", ex);
        }
        // Release objects
        previewRenderer.release();
        photoRenderer.release();
        captureSession = null;
        previewBuilder = null;
        photoBuilder = null;
        previewRenderer = null;
        photoRenderer = null;
    }

    /** Capture a photo. */
    public void capturePhoto () {
        // Submit photo capture request
        try {
            // The scene mode stays set on photoBuilder for later captures. This single capture
            // targets only the photo renderer's surface.
            photoBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_STEADYPHOTO);
            captureSession.capture(photoBuilder.build(), null, null);
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Camera " + cameraId + " failed to capture photo", ex);
        }
    }

    /** Unique camera identifier. */
    private final String cameraId;
    /** The camera characteristics object. */
    private final CameraCharacteristics characteristics;
    /** The camera configuration map. */
    private final StreamConfigurationMap configurationMap;
    /** The preview render size. */
    private Size previewSize;
    /** The camera framerate range. */
    private Range<Integer> framerate;
    /** The photo capture size. */
    private Size photoSize;
    /** The capture session. */
    private CameraCaptureSession captureSession;
    /** The preview request builder. */
    private CaptureRequest.Builder previewBuilder;
    /** The photo request builder. */
    private CaptureRequest.Builder photoBuilder;
    /** The frame renderer. */
    private FrameRenderer previewRenderer;
    /** The photo renderer. */
    private PhotoRenderer photoRenderer;
    /** The torch enabled status. */
    private boolean torchEnabled;

    /** Initialize the camera objects. */
    private CameraDevice (String cameraId, CameraCharacteristics characteristics) {
        this.cameraId = cameraId;
        this.characteristics = characteristics;
        configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Defaults are a 1280x720 preview and a 30 fps target.
        setPreviewResolution(1280, 720);
        // If no YUV_420_888 size reaches 9999 in both dimensions, the photo size is the first one
        // the map lists.
        setPhotoResolution(9999, 9999);
        setFramerate(30);
    }

    /** Find the resolution closest to the target provided. */
    private static Size closestResolution (Size[] resolutions, final int targetWidth, final int targetHeight) {
        // A size qualifies only if it is at least the target in both width and height. Among those
        // the smallest area wins.
        final List<Size> bigEnough = new ArrayList<>();
        for (Size resolution : resolutions)
            if (resolution.getWidth() >= targetWidth && resolution.getHeight() >= targetHeight)
                bigEnough.add(resolution);
        // If no size covers the target, the first size the map lists is returned, not the largest.
        if (bigEnough.size() == 0) return resolutions[0];
        return Collections.min(bigEnough, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                // Sizes are ordered by pixel area. Products are widened to long so large sizes
                // cannot overflow int, and signum turns the difference back into an int. Example:
                // 1920x1080 (2,073,600) against 1280x720 (921,600) gives 1.
                return Long.signum((long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight());
            }
        });
    }
}
