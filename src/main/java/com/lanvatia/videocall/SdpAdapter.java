package com.lanvatia.videocall;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Logs every outcome of creating or setting a session description under its tag. The call
 * screens subclass it and override onCreateSuccess to set and send the new description.
 */
public class SdpAdapter implements SdpObserver {

    private final String tag;

    public SdpAdapter(String tag) {
        this.tag = tag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.e(tag, "onCreateSuccess " + sessionDescription.type.canonicalForm());
    }

    @Override
    public void onSetSuccess() {
        Log.e(tag, "onSetSuccess");
    }

    @Override
    public void onCreateFailure(String error) {
        Log.e(tag, "onCreateFailure " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.e(tag, "onSetFailure " + error);
    }
}
