// Stand-in for the camera hardware, which is not here: it registers cameras with Robolectric's
// CameraManager, with characteristics that the caller gives, and its capture session signals one
// frame to each SurfaceTexture that a request targets, as a camera does when it fills a buffer.
package standins;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/** A camera to register, built from the caller's characteristics. */
public final class StandInCamera {

    /** Pixel format of SurfaceTexture outputs (HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED). */
    private static final int SURFACE_TEXTURE_FORMAT = 0x22;
    /** Pixel format of YUV_420_888 outputs. */
    private static final int YUV_FORMAT = 0x23;

    private final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();

    /** Set one characteristic. */
    public <T> StandInCamera set (CameraCharacteristics.Key<T> key, T value) {
        ((ShadowCameraCharacteristics)Shadow.extract(characteristics)).set(key, value);
        return this;
    }

    /** Set the output sizes for SurfaceTexture and for YUV_420_888, in the order the camera lists them. */
    public StandInCamera outputSizes (Size[] surfaceTextureSizes, Size[] yuvSizes) {
        final Size[] sizes = concat(surfaceTextureSizes, yuvSizes);
        final StreamConfiguration[] configurations = new StreamConfiguration[sizes.length];
        final StreamConfigurationDuration[] frameDurations = new StreamConfigurationDuration[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            final int format = i < surfaceTextureSizes.length ? SURFACE_TEXTURE_FORMAT : YUV_FORMAT;
            configurations[i] = new StreamConfiguration(format, sizes[i].getWidth(), sizes[i].getHeight(), false);
            frameDurations[i] = new StreamConfigurationDuration(format, sizes[i].getWidth(), sizes[i].getHeight(), 33_333_333L);
        }
        final StreamConfiguration[] none = new StreamConfiguration[0];
        final StreamConfigurationDuration[] noDurations = new StreamConfigurationDuration[0];
        return set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
            configurations, frameDurations, noDurations,
            none, noDurations, noDurations,
            none, noDurations, noDurations,
            none, noDurations, noDurations,
            none, noDurations, noDurations,
            null, null, false
        ));
    }

    /** Register the camera under an ID with the context's CameraManager. */
    public void register (Context context, String cameraId) {
        final CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        ((ShadowCameraManager)Shadow.extract(manager)).addCamera(cameraId, characteristics);
    }

    private static Size[] concat (Size[] first, Size[] second) {
        final Size[] sizes = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, sizes, first.length, second.length);
        return sizes;
    }

    /** The capture session of an opened stand-in camera. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {

        @RealObject private CameraCaptureSession session;

        @Implementation
        protected int setRepeatingRequest (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Unlike a real session, which keeps capturing until stopped and reports each result
            // to the callback, this stub signals a single frame per target, ignores the callback
            // and handler, and always returns 1 as the sequence ID.
            fillTargets(request);
            return 1;
        }

        @Implementation
        protected int capture (final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler) {
            fillTargets(request);
            // Report completion on the given handler, else on the calling thread's looper, which
            // the camera's own check requires
            if (callback != null) {
                // A real capture also calls onCaptureStarted before completing; this stub only
                // calls onCaptureCompleted, with a result built empty.
                final TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder().build();
                ReflectionHelpers.<Handler>callStaticMethod(CameraDeviceImpl.class, "checkHandler", ClassParameter.from(Handler.class, handler)).post(new Runnable () { public void run () {
                    // A closed camera delivers no more callbacks
                    if (!ReflectionHelpers.<Boolean>getField(Shadow.extract(session.getDevice()), "closed"))
                        callback.onCaptureCompleted(session, request, result);
                } });
            }
            return 1;
        }

        private static void fillTargets (CaptureRequest request) {
            // Signal a frame to each target texture, as the camera's driver does
            for (Surface target : request.getTargets()) {
                final SurfaceTexture texture = ((ShadowSurface)Shadow.extract(target)).getSurfaceTexture();
                if (texture != null)
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }
    }
}
