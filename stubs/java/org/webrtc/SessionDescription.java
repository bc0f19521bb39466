// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

import java.util.Locale;

/** An offer or answer and its text (see PeerConnection for the stand-in's text format). */
public class SessionDescription {
    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public enum Type {
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }
    }
}
