// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host: nothing is encoded.
package org.webrtc;

/** The video encoders the factory is built with. */
public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
    }
}
