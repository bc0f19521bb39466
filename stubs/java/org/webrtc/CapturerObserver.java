// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

/** Where a capturer hands its frames: the video source's side of the capturer. */
public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
