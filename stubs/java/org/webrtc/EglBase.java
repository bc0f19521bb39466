// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host: no OpenGL context is made.
package org.webrtc;

/** The shared drawing context that the renderers, codecs and capture helper are given. */
public class EglBase {
    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        // no OpenGL context was made, so there is nothing to free
    }

    public static class Context {
    }
}
