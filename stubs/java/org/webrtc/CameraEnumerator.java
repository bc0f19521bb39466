// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

/** Lists the device's cameras and makes capturers for them. */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
