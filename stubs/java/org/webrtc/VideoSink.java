// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

/** Receives the frames of a video track it was added to. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
