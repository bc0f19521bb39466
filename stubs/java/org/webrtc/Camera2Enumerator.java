// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.Arrays;

/** The cameras that Android's camera service reports (CameraManager); a device name is a camera id. */
public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** True when the camera service lists cameras and none of them is of the LEGACY hardware level. */
    public static boolean isSupported(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            for (String id : ids) {
                Integer level = manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
            // An empty camera list gives false here, whereas real WebRTC's isSupported returns
            // true whenever no listed camera is LEGACY, including when the list is empty.
            return ids.length > 0;
        } catch (CameraAccessException | RuntimeException e) {
            return false;
        }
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
        return lensFacing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return lensFacing(deviceName) == CameraCharacteristics.LENS_FACING_BACK;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // An unlisted device name gives null here, whereas real WebRTC builds a capturer for any
        // name.
        return Arrays.asList(getDeviceNames()).contains(deviceName) ? new CameraCapturer(deviceName) : null;
    }

    private int lensFacing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName)
                    .get(CameraCharacteristics.LENS_FACING);
            return facing == null ? -1 : facing;
        } catch (CameraAccessException | RuntimeException e) {
            return -1;
        }
    }
}
