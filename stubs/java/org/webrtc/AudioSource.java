// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host: no microphone is opened.
package org.webrtc;

/** A microphone source made by the factory; nothing is recorded here. */
public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
        // no microphone was opened, so there is nothing to close
    }
}
