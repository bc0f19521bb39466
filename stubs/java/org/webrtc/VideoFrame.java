// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

/**
 * A picture on its way from a camera or a remote peer to the sinks. There are no pixels here, only
 * where it comes from: the camera's device name for captured frames, the remote track's id for
 * frames received from a peer.
 */
public class VideoFrame {
    public final String source;

    VideoFrame(String source) {
        this.source = source;
    }
}
