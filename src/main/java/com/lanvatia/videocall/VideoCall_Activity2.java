/*
 * Runs a WebRTC video call in one signaling room, with one local camera-and-microphone stream
 * shared by every peer connection, each kept under the remote socket id. setup builds the factory,
 * renderers, ICE server list, local tracks and stream, and with initSocket true starts
 * SignalingClient, whose Callback methods then drive the exchange: a peer joining makes this side
 * send an offer, an incoming offer gets an answer, and ICE candidates flow both ways through
 * getOrCreatePeerConnection. The mute and pause buttons take tracks out of the local stream and
 * tell the room, while the peer's mute and pause events only change the status line. A peer's
 * plain call end makes this side tear down with clearPeer and rebuild with setup(false), keeping
 * the signaling connection. Hang-up, onPause and a peer's end-by-user go through finishCall,
 * which, like the timeout dialog's cancel, sets isFinishCall so the final teardown runs at most
 * once.
 */
package com.lanvatia.videocall;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.homeopathic.Internet_Restart_Dialog;
import com.lanvatia.homeopathic.R;
import com.lanvatia.utils.MySession;
import com.lanvatia.videocall.audio.AppRTCAudioManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class VideoCall_Activity2 extends AppCompatActivity implements SignalingClient.Callback {

    ImageView imgMute, imgPlayPause, imgSwitchCam;
    LinearLayout layMute, layPlayPause, layCallCut;
    TextView txtInfo;
    RelativeLayout layMainVideoView;

    /**
     * This class only reads these. setup passes sROOM to SignalingClient.init, sUserID is both
     * sent with every event and used to ignore events that carry it back, and sNAME labels the
     * status text.
     */
    public static String sROOM = "", sUserID = "", sNAME = "";


    PeerConnectionFactory peerConnectionFactory;
    SurfaceTextureHelper surfaceTextureHelper;
    /**
     * One PeerConnection per remote socket id, filled by getOrCreatePeerConnection. clearPeer
     * disposes the entries and each setup replaces the map with an empty one.
     */
    HashMap<String, PeerConnection> peerConnectionMap;
    List<PeerConnection.IceServer> iceServers;
    /**
     * Next slot of remoteViews for an incoming stream; setup puts it back to 0.
     */
    int remoteViewsIndex = 0;

    /**
     * setup never resets this, so a rebuild after the peer leaves keeps the last chosen camera.
     */
    boolean isFrontCamera = true;

    VideoCapturer videoCaptureMain;
    VideoSource videoSource;
    AudioSource audioSource;
    VideoTrack videoTrack;
    AudioTrack audioTrack;
    /**
     * The one local stream added to every peer connection. Mute and pause work by removing its
     * tracks and adding them back, not by disabling them.
     */
    MediaStream mediaStream;

    SurfaceViewRenderer localView;
    SurfaceViewRenderer remoteView;
    /**
     * Holds only remoteView. clearPeer sets it to null, and onAddStream then skips rendering.
     */
    SurfaceViewRenderer[] remoteViews;
    EglBase eglBase;
    EglBase.Context eglBaseContext;

    private AppRTCAudioManager audioManager = null;
    /**
     * isMute and isPause are the local button states; isMuteClient and isPauseClient mirror the
     * peer's events for the status line. isConnectSocket is set by the first room callback and
     * read once by the checkSocket timer.
     */
    boolean isMute = false, isPause = false, isPauseClient = false, isMuteClient = false, isConnectSocket = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_call_activity);

        layMainVideoView = findViewById(R.id.layMainVideoView);
        imgSwitchCam = findViewById(R.id.imgSwitchCam);
        layPlayPause = findViewById(R.id.layPlayPause);
        layCallCut = findViewById(R.id.layCallCut);
        layMute = findViewById(R.id.layMute);
        imgPlayPause = findViewById(R.id.imgPlayPause);
        imgMute = findViewById(R.id.imgMute);
        txtInfo = findViewById(R.id.txtInfo);

        // Mute removes the audio track from mediaStream and unmute adds it back. Either way the
        // room is told, and the matching handlers here, onCallMute and onCallUnMute, ignore events
        // whose from equals sUserID.
        layMute.setOnClickListener(view -> {
            if (isMute) {
                isMute = false;
                imgMute.setImageResource(R.drawable.unmute_icon);
                mediaStream.addTrack(audioTrack);
                SignalingClient.get().callUnMute(sROOM, sUserID,"");
            } else {
                isMute = true;
                imgMute.setImageResource(R.drawable.mute_icon);
                mediaStream.removeTrack(audioTrack);
                SignalingClient.get().callMute(sROOM, sUserID,"");
            }
        });
        // Same scheme for video. push_icon is shown while video is live and play_icon while it is
        // paused.
        layPlayPause.setOnClickListener(view -> {
            if (isPause) {
                isPause = false;
                imgPlayPause.setImageResource(R.drawable.push_icon);
                mediaStream.addTrack(videoTrack);
                SignalingClient.get().callStart(sROOM, sUserID,"");
            } else {
                isPause = true;
                imgPlayPause.setImageResource(R.drawable.play_icon);
                mediaStream.removeTrack(videoTrack);
                SignalingClient.get().callPause(sROOM, sUserID,"");
            }
        });
        // isFrontCamera is passed as the front-camera flag, so true means front and false means
        // back.
        imgSwitchCam.setOnClickListener(view -> {
            if (isFrontCamera) {
                isFrontCamera = false;
            } else {
                isFrontCamera = true;
            }
            // The old track is taken out of the stream before setVideoTrack disposes it. The new
            // track then needs the local sink attached again, and the stream entry unless video
            // is paused.
            mediaStream.removeTrack(videoTrack);
            setVideoTrack();
            videoTrack.addSink(localView);
            if (!isPause) {
                mediaStream.addTrack(videoTrack);
            }
        });
        // A hang-up sends callEndByUser, the event that makes onCallEndByUser on the receiving
        // side finish the call rather than wait for a rejoin.
        layCallCut.setOnClickListener(view -> {
            try {
                finishCall(true, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // setup(true) starts signaling only when a camera track was made. Without one no room
        // event ever sets isConnectSocket, so the checkSocket timer will offer the dialog.
        setup(true);
        checkSocket();
    }

    /**
     * Last text given to onTextChange, restored by onTextPauseMute once neither peer flag is set.
     */
    String lastText = "";
    boolean isInternetDialog = false;

    @Override
    public void onPause() {
        super.onPause();
        Log.e("onPause", "onPause");
       // Any pause, including the app going to the background, ends the call with callEnd, not
       // callEndByUser. In this class's onCallEnd that makes the other side rebuild and wait for a
       // rejoin instead of closing.
       if (!isFinishCall)
       {
           finishCall(false,false);
       }
    }

    /**
     * After 20000 ms, if no room event has set isConnectSocket and the call has not ended, a dialog
     * is offered. Cancelling it ends the call locally without sending any end message to the
     * server, and destroys the signaling client still trying to connect.
     */
    public void checkSocket() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check runs once, 20 seconds after onCreate. A room event that arrives after
                // the dialog is shown does not close it.
                if (!isConnectSocket && !isFinishCall) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            new Internet_Restart_Dialog(VideoCall_Activity2.this, new Internet_Restart_Dialog.onSelectListener() {
                                @Override
                                public void onCancel() {
                                    // Checked again because the call may have ended by another
                                    // path between the dialog appearing and the tap.
                                    if (!isFinishCall)
                                    {
                                        isFinishCall=true;
                                        clearPeer();
                                        try {
                                            SignalingClient.get().destroy();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        finish();
                                    }
                                }
                            }).show();
                        }
                    });
                }
                handler.removeCallbacks(this);
            }
        }, 20000);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi();
    }

    /**
     * Sticky immersive full screen, reapplied on each onResume: status and navigation bars are
     * hidden, layout is sized as if they were absent, and a swipe only shows them briefly.
     */
    private void hideSystemUi() {
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Used for both createOffer and createAnswer. Each call also turns on two process-wide
     * WebRtcAudioUtils flags for the WebRTC echo canceller and noise suppressor.
     */
    public MediaConstraints getMediaConstraints() {
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("echoCancellation", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return mediaConstraints;
    }

    /**
     * Builds every per-call media object from scratch. onCreate calls it with true; onCallEnd
     * calls it with false after clearPeer and after removing the old views, so the existing
     * signaling connection is reused.
     */
    public void setup(boolean initSocket) {
        // The flags return to unmuted and unpaused because the new stream below starts with both
        // tracks in it.
        remoteViewsIndex = 0;
        isMute = false;
        isPause = false;
        isPauseClient = false;
        isMuteClient = false;

        // A fresh video_call_view is inflated each time, since clearPeer releases and nulls the
        // renderers of the previous one.
        View layView = getLayoutInflater().inflate(R.layout.video_call_view, null);

        localView = layView.findViewById(R.id.localView);
        remoteView = layView.findViewById(R.id.remoteView);

        layMainVideoView.addView(layView);
        layMainVideoView.requestLayout();

        // Audio manager for the call; device changes are ignored.
        audioManager = AppRTCAudioManager.create(getApplicationContext());
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(
                    AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
            }
        });

        peerConnectionMap = new HashMap<>();
        iceServers = new ArrayList<>();

        // A single ICE server is built from three session values, with the first used as its URL.
        String stun_ip = MySession.get(getApplicationContext(), "ICE_IP");
        String stun_username = MySession.get(getApplicationContext(), "ICE_Username");
        String stun_password = MySession.get(getApplicationContext(), "ICE_Password");

        PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(stun_ip).setUsername(stun_username).setPassword(stun_password).createIceServer();

        iceServers.add(iceServer);
        eglBase = EglBase.create();
        eglBaseContext = eglBase.getEglBaseContext();

        // The switch button appears only when both a front and a back camera yield a capturer.
        if (isSupportBothCamera()) {
            imgSwitchCam.setVisibility(View.VISIBLE);
        } else {
            imgSwitchCam.setVisibility(View.GONE);
        }

        PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        // The two true arguments enable the Intel VP8 encoder and H.264 High Profile. Both codec
        // factories share the EGL context with the renderers.
        DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(eglBaseContext, true, true);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(eglBaseContext);

        peerConnectionFactory = PeerConnectionFactory.builder().setOptions(options)
                .setVideoEncoderFactory(defaultVideoEncoderFactory)
                .setVideoDecoderFactory(defaultVideoDecoderFactory)
                .createPeerConnectionFactory();

        // Must exist before setVideoTrack, which hands it to the capturer's initialize call.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext);

        // The remote renderer stays underneath while the local one below is placed on top with the
        // media-overlay flag, so the local preview draws over the remote video.
        remoteView.setDrawingCacheEnabled(true);
        remoteView.setZOrderOnTop(false);
        remoteView.setZOrderMediaOverlay(false);
        remoteView.setMirror(true);
        remoteView.setKeepScreenOn(true);

        remoteViews = new SurfaceViewRenderer[]{remoteView};
        for (SurfaceViewRenderer renderer : remoteViews) {
            renderer.init(eglBaseContext, null);
        }

        localView.init(eglBaseContext, null);
        localView.setDrawingCacheEnabled(true);
        localView.setZOrderOnTop(true);
        localView.setZOrderMediaOverlay(true);
        localView.setMirror(true);
        localView.setKeepScreenOn(true);

        // Created before setVideoTrack, which the switch-camera handler expects to reuse together
        // with this stream.
        mediaStream = peerConnectionFactory.createLocalMediaStream("mediaStream");

        setVideoTrack();
        // videoTrack is null when no camera faces the chosen way; the call then carries audio only
        // and signaling is not started.
        if (videoTrack != null) {
            videoTrack.addSink(localView);
            mediaStream.addTrack(videoTrack);
        }

        // The audio track gets empty constraints; echo cancellation is requested only through the
        // offer and answer constraints.
        audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
        audioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);
        mediaStream.addTrack(audioTrack);

        if (videoTrack != null) {
            if (initSocket)
                SignalingClient.get().init(this, sROOM, MySession.get(getApplicationContext(), "IP"));
        } else {
            onTextChange("Error on video capture");
        }
    }

    /**
     * Uses the same Camera2-or-Camera1 choice as createCameraCapture, so the answer matches what
     * capture will find. A side counts only when createCapturer returns non-null. For example,
     * names [front, back] with both capturers created give true and end the loop at the second
     * name; a device with only a front camera gives false.
     */
    private boolean isSupportBothCamera() {
        CameraEnumerator enumerator;
        if (Camera2Enumerator.isSupported(getApplicationContext())) {
            enumerator = new Camera2Enumerator(getApplicationContext());
        } else {
            enumerator = new Camera1Enumerator();
        }

        boolean isFrontCam = false;
        boolean isBackCam = false;
        final String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            Log.e("deviceName", "deviceName = " + deviceName);
            if (enumerator.isFrontFacing(deviceName) && !isFrontCam) {
                Log.e("deviceName", "deviceName FrontFacing= " + deviceName);
                final VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    isFrontCam = true;
                }
            }
            if (enumerator.isBackFacing(deviceName) && !isBackCam) {
                Log.e("deviceName", "deviceName BackFacing= " + deviceName);
                final VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    isBackCam = true;
                }
            }
            if (isBackCam && isFrontCam) {
                break;
            }
        }
        return isBackCam && isFrontCam;
    }

    /**
     * Returns the capturer of the first device facing the requested way that can be created, or
     * null if there is none, which setVideoTrack turns into a null track.
     */
    private VideoCapturer createCameraCapture(Context context, final boolean isCallFrontCamera) {
        CameraEnumerator enumerator;
        if (Camera2Enumerator.isSupported(context)) {
            enumerator = new Camera2Enumerator(context);
        } else {
            enumerator = new Camera1Enumerator();
        }

        final String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (isCallFrontCamera ? enumerator.isFrontFacing(deviceName) : enumerator.isBackFacing(deviceName)) {
                final CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Stops capture before disposing the capturer, then disposes the source and track. Each step
     * has its own try so a failure cannot skip the later ones. The fields are not cleared here;
     * setVideoTrack reassigns them.
     */
    public void clearVideoTrack() {

        try {
            if (videoCaptureMain != null) {
                try {
                    videoCaptureMain.stopCapture();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    videoCaptureMain.dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (videoSource != null) {
                videoSource.dispose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (videoTrack != null) {
                videoTrack.dispose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the camera pipeline. Whatever capturer, source and track came before are disposed
     * first. Capture starts at 480x640 and 20 fps. The video track id is "100" and the audio track
     * id is "101". Without a camera facing the chosen way the track is left null.
     */
    public void setVideoTrack() {
        clearVideoTrack();

        videoCaptureMain = createCameraCapture(getApplicationContext(), isFrontCamera);
        if (videoCaptureMain == null) {
            videoTrack = null;
            return;
        }

        // Stays false when the capturer throws on the query.
        boolean isScreencast = false;

        try {
            isScreencast = videoCaptureMain.isScreencast();
        } catch (Exception e) {
            e.printStackTrace();
        }

        videoSource = peerConnectionFactory.createVideoSource(isScreencast);
        // The capturer must be initialized before startCapture. Frames are delivered on the
        // helper's thread into the source's observer.
        videoCaptureMain.initialize(surfaceTextureHelper, getApplicationContext(), videoSource.getCapturerObserver());
        videoCaptureMain.startCapture(480, 640, 20);
        videoTrack = peerConnectionFactory.createVideoTrack("100", videoSource);
    }

    /**
     * Releases everything setup created, in groups that each have their own try, so one failure
     * does not stop the rest. finishCall, the timeout dialog's cancel and onCallEnd all call it.
     * The factory is disposed after the objects made from it, and the EGL base after the renderers
     * that draw with its context.
     */
    public void clearPeer() {
        try {
            if (videoCaptureMain != null) {
                try {
                    videoCaptureMain.stopCapture();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    videoCaptureMain.dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (videoSource != null) {
                videoSource.dispose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mediaStream != null) {
                // The tracks are removed first because MediaStream.dispose also disposes any
                // tracks still in it, and they are disposed explicitly further down.
                mediaStream.removeTrack(audioTrack);
                mediaStream.removeTrack(videoTrack);
                mediaStream.dispose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (localView != null) {
                localView.release();
            }
            if (remoteViews != null) {
                for (SurfaceViewRenderer renderer : remoteViews) {
                    renderer.pauseVideo();
                    renderer.release();
                }
            }
            // With this null, onAddStream stops attaching sinks to the released renderers.
            remoteViews = null;
            if (audioManager != null) {
                audioManager.stop();
                audioManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            videoTrack.dispose();
            audioTrack.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The connections are disposed but left in the map; the next setup replaces the map.
        try {
            if (peerConnectionMap != null) {
                for (String key : peerConnectionMap.keySet()) {
                    PeerConnection peer = peerConnectionMap.get(key);
                    if (peer != null) {
                        peer.dispose();
                    }
                }
            }
            if (audioSource != null) {
                audioSource.dispose();
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
            }
            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (remoteView != null) {
                remoteView.pauseVideo();
                remoteView.release();
                remoteView = null;
            }
            if (localView != null) {
                localView.pauseVideo();
                localView.release();
                localView = null;
            }
            if (eglBase != null) {
                eglBase.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Set by finishCall and by the timeout dialog's cancel, and never reset, so the rebuild in
     * onCallEnd keeps it false while a finished call stays finished.
     */
    boolean isFinishCall=false;
    /**
     * isFromSocket true means the peer already announced the end, so nothing is sent. Otherwise
     * isByUser chooses between the two end events. Hang-up passes (true, false) and sends
     * callEndByUser, onPause passes (false, false) and sends callEnd, and onCallEndByUser passes
     * (true, true) and sends nothing.
     */
    public void finishCall(boolean isByUser, boolean isFromSocket) {
        if (!isFinishCall) {
            isFinishCall=true;
            if (!isFromSocket) {
                if (isByUser) {
                    SignalingClient.get().callEndByUser(sROOM, sUserID, "");
                } else {
                    SignalingClient.get().callEnd(sROOM, sUserID, "");
                }
            }
            clearPeer();
            try {
                SignalingClient.get().destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    /**
     * Back is swallowed, so the call ends only through the hang-up button, onPause, a peer event
     * or the timeout dialog.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onCreateRoom() {
        isConnectSocket = true;
        onTextChange("Waiting for join " + sNAME);
        Log.e("Socket", "onCreateRoom");
    }

    @Override
    public void onPeerJoined(String socketID) {
        isConnectSocket = true;
        Log.e("Socket", "onPeerJoined");
        onTextChange("");
        joined(socketID);
    }

    @Override
    public void onSelfJoined() {
        isConnectSocket = true;
        Log.e("Socket", "onSelfJoined");
        onTextChange("");
    }

    @Override
    public void onPeerLeave(String msg) {
        Log.e("Socket", "onPeerLeave");
    }

    @Override
    public void onOfferReceived(final JSONObject data) {
        Log.e("Socket", "onOfferReceived");
        String socketId = data.optString("from");
        Log.e("Socket", "socketId = " + socketId);

        PeerConnection peer = getOrCreatePeerConnection(socketId);
        peer.setRemoteDescription(new SdpAdapter("setRemoteSdp:" + socketId), new SessionDescription(SessionDescription.Type.OFFER, data.optString("sdp")));
        peer.createAnswer(new SdpAdapter("localAnswerSdp") {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                super.onCreateSuccess(sdp);
                peerConnectionMap.get(socketId).setLocalDescription(new SdpAdapter("setLocalSdp:" + socketId), sdp);
                SignalingClient.get().sendSessionDescription(sdp, socketId);
            }
        }, getMediaConstraints());
    }

    @Override
    public void onAnswerReceived(JSONObject data) {
        Log.e("Socket", "onAnswerReceived");
        String socketId = data.optString("from");
        Log.e("Socket", "socketId = " + socketId);
        PeerConnection peer = getOrCreatePeerConnection(socketId);
        peer.setRemoteDescription(new SdpAdapter("setRemoteSdp:" + socketId), new SessionDescription(SessionDescription.Type.ANSWER, data.optString("sdp")));
    }

    @Override
    public void onIceCandidateReceived(JSONObject data) {
        Log.e("Socket", "onIceCandidateReceived");
        String socketId = data.optString("from");
        Log.e("Socket", "socketId = " + socketId);
        PeerConnection peer = getOrCreatePeerConnection(socketId);
        // Fields map to sdpMid from id, sdpMLineIndex from label and the candidate line from
        // candidate; optInt gives 0 when label is missing. A candidate from an unknown socket id
        // creates a new connection.
        peer.addIceCandidate(new IceCandidate(data.optString("id"), data.optInt("label"), data.optString("candidate")));
    }

    @Override
    public void onCallMute(JSONObject data) {
        Log.e("Socket", "onCallMute");
        String from_user_id = "";
        try {
            from_user_id = data.getString("from");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing from field leaves the id empty and the event is ignored, as are echoes of this
        // user's own events. The same filter guards the next four handlers.
        if (!from_user_id.equals("") && !from_user_id.equals(sUserID)) {
            isMuteClient = true;
            onTextPauseMute();
        }
    }

    @Override
    public void onCallUnMute(JSONObject data) {
        Log.e("Socket", "onCallUnMute");
        String from_user_id = "";
        try {
            from_user_id = data.getString("from");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!from_user_id.equals("") && !from_user_id.equals(sUserID)) {
            isMuteClient = false;
            onTextPauseMute();
        }
    }

    @Override
    public void onCallPause(JSONObject data) {
        Log.e("Socket", "onCallPause");
        String from_user_id = "";
        try {
            from_user_id = data.getString("from");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!from_user_id.equals("") && !from_user_id.equals(sUserID)) {
            isPauseClient = true;
            onTextPauseMute();
        }
    }

    @Override
    public void onCallStart(JSONObject data) {
        Log.e("Socket", "onCallStart");
        String from_user_id = "";
        try {
            from_user_id = data.getString("from");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!from_user_id.equals("") && !from_user_id.equals(sUserID)) {
            isPauseClient = false;
            onTextPauseMute();
        }
    }

    @Override
    public void onCallEnd(JSONObject data) {
        Log.e("Socket", "onCallEnd");
        String from_user_id = "";
        try {
            from_user_id = data.getString("from");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The peer left without ending the call for good, so local media is torn down and rebuilt
        // with setup(false). The signaling connection stays, and the peer's next join produces a
        // fresh offer through onPeerJoined.
        if (!from_user_id.equals("") && !from_user_id.equals(sUserID)) {
            onTextChange(sNAME + " Leave call.\nWaiting for rejoin.");
            clearPeer();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layMainVideoView.removeAllViews();
                    layMainVideoView.requestLayout();
                    setup(false);
                }
            });
        }
    }

    @Override
    public void onCallEndByUser(JSONObject data) {
        Log.e("Socket", "onCallEndByUser");
        // Ignored after the call has ended; otherwise this side closes without sending an end
        // event back.
        if (!isFinishCall) {
            String from_user_id = "";
            try {
                from_user_id = data.getString("from");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!from_user_id.equals("") && !from_user_id.equals(sUserID)) {
                finishCall(true, true);
            }
        }
    }

    @Override
    public void onCallAccept(JSONObject data) {
        Log.e("Socket", "onCallAccept");
    }

    /**
     * The local stream is already on the connection before the offer is made. On success the offer
     * becomes the local description and is sent to socketId.
     */
    public void joined(final String socketId) {
        Log.e("Socket", "joined");
        Log.e("Socket", "socketId = " + socketId);
        PeerConnection peer = getOrCreatePeerConnection(socketId);
        peer.createOffer(new SdpAdapter("createOfferSdp:" + socketId) {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                peer.setLocalDescription(new SdpAdapter("setLocalSdp:" + socketId), sessionDescription);
                SignalingClient.get().sendSessionDescription(sessionDescription, socketId);
            }
        }, getMediaConstraints());
    }

    /**
     * Synchronized on the activity, so two callbacks for the same socket id cannot both create a
     * connection. An existing entry is reused.
     */
    private synchronized PeerConnection getOrCreatePeerConnection(final String socketId) {
        Log.e("Socket", "getOrCreatePeerConnection");
        try {
            if (peerConnectionMap != null && !peerConnectionMap.isEmpty() && peerConnectionMap.get(socketId) != null) {
                PeerConnection peer = peerConnectionMap.get(socketId);
                if (peer != null) {
                    return peer;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Allows every candidate type, bundles all media onto one transport, requires RTCP
        // multiplexing, uses an ECDSA certificate, and keeps gathering candidates, so
        // onIceCandidate may keep firing after the exchange.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;

        PeerConnection peer = peerConnectionFactory.createPeerConnection(rtcConfig, new PeerConnectionAdapter("PC:" + socketId) {
            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);
                Log.e("Socket", "Send IceCandidate");
                // Each local candidate goes to the one socket this connection belongs to.
                SignalingClient.get().sendIceCandidate(iceCandidate, socketId);
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                super.onAddStream(mediaStream);
                Log.e("Socket", "onAddStream");
                // Each new remote stream takes the next slot in remoteViews, or the last one once
                // all are taken, and none while clearPeer has released them; only its first video
                // track is rendered.
                if (remoteViews != null) {
                    mediaStream.videoTracks.get(0).addSink(remoteViews[Math.min(remoteViewsIndex++, remoteViews.length - 1)]);
                }
            }
        });

        // The shared local stream is attached before the connection is stored, so any later offer
        // or answer includes it.
        peer.addStream(mediaStream);
        peerConnectionMap.put(socketId, peer);
        return peer;
    }

    /**
     * Shows the peer state, highest priority first: both flags, mute alone, pause alone, and
     * otherwise lastText. For example, after mute then unmute with lastText empty, the line is
     * hidden again.
     */
    public void onTextPauseMute() {

        runOnUiThread(() -> {
            if (isMuteClient && isPauseClient) {
                txtInfo.setText(sNAME + " Pause Video or Mute Audio.");
                txtInfo.setVisibility(View.VISIBLE);
            } else if (isMuteClient) {
                txtInfo.setText(sNAME + " Mute Audio.");
                txtInfo.setVisibility(View.VISIBLE);
            } else if (isPauseClient) {
                txtInfo.setText(sNAME + " Pause Video");
                txtInfo.setVisibility(View.VISIBLE);
            } else {

                txtInfo.setText(lastText);
                if (lastText.equals("")) {
                    txtInfo.setVisibility(View.GONE);
                } else {
                    txtInfo.setVisibility(View.VISIBLE);
                }
            }

        });

    }

    /**
     * Runs on the UI thread so callbacks from signaling can call it. It records the text so
     * onTextPauseMute can fall back to it, and hides the line for an empty string.
     */
    public void onTextChange(String text) {

        runOnUiThread(() -> {
            txtInfo.setText(text);
            lastText = text;
            if (text.equals("")) {
                txtInfo.setVisibility(View.GONE);
            } else {
                txtInfo.setVisibility(View.VISIBLE);
            }

        });
    }


}
