// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

import android.content.Context;

/** Something that captures frames for a video source. */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    boolean isScreencast();
}
