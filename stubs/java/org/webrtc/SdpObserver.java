// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

/** Outcome of createOffer/createAnswer and setLocalDescription/setRemoteDescription. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
