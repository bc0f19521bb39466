// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

import android.hardware.Camera;

import java.util.Arrays;

/**
 * The cameras that Android's old camera API reports (android.hardware.Camera); a camera's device
 * name is its index.
 */
@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {

    public Camera1Enumerator() {
    }

    /** No frames are drawn here, so capturing to a texture or not makes no difference. */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(i);
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return Arrays.asList(getDeviceNames()).contains(deviceName) ? new CameraCapturer(deviceName) : null;
    }

    private int facing(String deviceName) {
        if (!Arrays.asList(getDeviceNames()).contains(deviceName)) {
            return -1;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName), info);
        return info.facing;
    }
}
