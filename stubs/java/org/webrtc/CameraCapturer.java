// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host: no camera is opened.
package org.webrtc;

import android.content.Context;

/**
 * The capturer of one camera that the enumerator listed. Starting it hands the source a frame
 * from that camera (named by its device name).
 */
class CameraCapturer implements CameraVideoCapturer {
    private final String deviceName;
    private CapturerObserver capturerObserver;

    CameraCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (capturerObserver == null) {
            throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
        }
        capturerObserver.onFrameCaptured(new VideoFrame(deviceName));
    }

    @Override
    public void stopCapture() throws InterruptedException {
        // the one frame was handed over at start; nothing more flows
    }

    @Override
    public void dispose() {
        capturerObserver = null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
