// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host: no capture thread or texture.
package org.webrtc;

/** The capture helper a camera capturer is initialised with. */
public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
        // no capture thread or texture was made, so there is nothing to free
    }
}
