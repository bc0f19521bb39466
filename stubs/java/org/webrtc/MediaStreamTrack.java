// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

/** Common part of audio and video tracks: the id that session descriptions carry, and disposal. */
public abstract class MediaStreamTrack {
    private final String id;
    private volatile boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    String id() {
        return id;
    }

    public void dispose() {
        disposed = true;
    }

    void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }
}
