// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

/** An audio track, local (from the factory) or remote (read from a session description). */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
