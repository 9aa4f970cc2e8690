// Stand-in for the WebRTC library (io.github.webrtc-sdk:android): the served AAR's native engine cannot
// load on a desktop JVM. Only the members the app calls, with the library's names and signatures.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

/** Lists the cameras the platform's CameraManager reports. */
public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return characteristic(cameraManager, deviceName, CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(this, deviceName);
    }

    /** Camera2 is used unless a camera reports the LEGACY hardware level. */
    public static boolean isSupported(Context context) {
        final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList())
                if (characteristic(manager, id, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                        == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return false;
        } catch (CameraAccessException e) {
            return false;
        }
        return true;
    }

    private static int characteristic(CameraManager manager, String id, CameraCharacteristics.Key<Integer> key) {
        try {
            final Integer value = manager.getCameraCharacteristics(id).get(key);
            return value == null ? -1 : value;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return -1;
        }
    }
}
