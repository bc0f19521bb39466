// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host: no audio is processed.
package org.webrtc.voiceengine;

/** Process-wide audio switches: whether WebRTC's own echo canceller and noise suppressor are used. */
public final class WebRtcAudioUtils {
    private static boolean useWebRtcBasedAcousticEchoCanceler;
    private static boolean useWebRtcBasedNoiseSuppressor;

    private WebRtcAudioUtils() {
    }

    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        useWebRtcBasedAcousticEchoCanceler = enable;
    }

    public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) {
        useWebRtcBasedNoiseSuppressor = enable;
    }
}
