// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

/** A capturer of one of the device's cameras (see CameraEnumerator). */
public interface CameraVideoCapturer extends VideoCapturer {

    /** Camera events a caller may ask for; the app passes none. */
    interface CameraEventsHandler {
    }
}
