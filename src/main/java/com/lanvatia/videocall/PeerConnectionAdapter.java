package com.lanvatia.videocall;

import android.util.Log;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Logs the events of one peer connection under its tag. The call screens subclass it to send
 * their ICE candidates and to show the remote stream.
 */
public class PeerConnectionAdapter implements PeerConnection.Observer {

    private final String tag;

    public PeerConnectionAdapter(String tag) {
        this.tag = tag;
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.e(tag, "onIceCandidate " + iceCandidate.sdp);
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.e(tag, "onAddStream videoTracks = " + mediaStream.videoTracks.size());
    }
}
