// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host: nothing is decoded.
package org.webrtc;

/** The video decoders the factory is built with. */
public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
