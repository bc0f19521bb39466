/*
 * Runs the video call screen, using WebRTC for media and the SignalingClient singleton for call
 * control. setup builds the media side: an EGL context, a peer connection factory, the camera and
 * microphone tracks gathered into one local stream, and the local and remote renderers. It then
 * starts signaling, whose callbacks in this class drive negotiation. Whichever side sees the other
 * join sends an offer, and the other side answers; ICE candidates are exchanged per socket id,
 * each with its own PeerConnection kept in peerConnectionMap. Mute, pause and end messages from
 * the peer update a status label or tear the call down. clearPeer releases all media, finishCall
 * closes the screen, and onCallEnd rebuilds the media with setup(false) while signaling stays
 * connected.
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

public class VideoCall_Activity extends AppCompatActivity implements SignalingClient.Callback {

    RelativeLayout layMainVideoView;
    ImageView imgSwitchCam,imgPlayPause,imgMute;
    LinearLayout layPlayPause,layCallCut,layMute;
    TextView txtInfo;

    /**
     * remoteViews holds the renderers for incoming streams, and remoteViewsIndex is the next one
     * to fill. setup builds the array with remoteView as its only entry.
     */
    SurfaceViewRenderer localView,remoteView;
    SurfaceViewRenderer[] remoteViews;
    int remoteViewsIndex = 0;

    EglBase eglBase;
    EglBase.Context eglBaseContext;
    PeerConnectionFactory peerConnectionFactory;
    List<PeerConnection.IceServer> iceServers;
    /**
     * Created and started in setup, then stopped and nulled in clearPeer.
     */
    private AppRTCAudioManager audioManager = null;

    VideoTrack videoTrack;
    AudioTrack audioTrack;
    /**
     * One PeerConnection per remote signaling socket id. The map is replaced with an empty one on
     * every setup.
     */
    HashMap<String, PeerConnection> peerConnectionMap;
    /**
     * The local stream is added to every peer connection. Mute and pause remove tracks from it,
     * and unmute and resume add them back.
     */
    MediaStream mediaStream;

    /**
     * Capture chain for the current camera side. setVideoTrack replaces it on every camera switch.
     */
    VideoCapturer videoCaptureMain;
    VideoSource videoSource;
    AudioSource audioSource;
    SurfaceTextureHelper surfaceTextureHelper;


    /**
     * isMute and isPause hold this side's state. isMuteClient and isPauseClient hold the peer's
     * state as reported over signaling, and only drive the status label.
     */
    boolean isMute = false;
    boolean isPause = false;
    boolean isPauseClient = false;
    boolean isMuteClient = false;
    /**
     * Set by any of the three room callbacks. The 20-second check in checkSocket reads it.
     */
    boolean isConnectSocket = false;
    boolean isInternetDialog = false;
    boolean isFrontCamera = true;
    /**
     * One-way latch: once true, finishCall and the restart dialog's cancel do nothing more.
     */
    boolean isFinishCall = false;
    /**
     * Last text given to onTextChange. onTextPauseMute restores it once the peer is neither muted
     * nor paused.
     */
    String lastText = "";

    /**
     * setup passes sROOM to signaling, and every outgoing call message sends sROOM and sUserID, so
     * these fields need values before the activity is created.
     */
    public static String sROOM = "";
    public static String sUserID = "";
    public static String sNAME = "";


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

        // Mute removes the audio track from the local stream and tells the peer with callMute; the
        // peer's onCallMute then shows a label. Unmute re-adds the track and sends callUnMute.
        layMute.setOnClickListener(v -> {
            if (isMute) {
                isMute = false;
                imgMute.setImageResource(R.drawable.unmute_icon);
                mediaStream.addTrack(audioTrack);
                SignalingClient.get().callUnMute(sROOM, sUserID, "");
            } else {
                isMute = true;
                imgMute.setImageResource(R.drawable.mute_icon);
                mediaStream.removeTrack(audioTrack);
                SignalingClient.get().callMute(sROOM, sUserID, "");
            }
        });

        // Pause mirrors mute for the video track. callStart is the message that pairs with
        // callPause.
        layPlayPause.setOnClickListener(v -> {
            if (isPause) {
                isPause = false;
                imgPlayPause.setImageResource(R.drawable.push_icon);
                mediaStream.addTrack(videoTrack);
                SignalingClient.get().callStart(sROOM,sUserID,"");
            } else {
                isPause = true;
                imgPlayPause.setImageResource(R.drawable.play_icon);
                mediaStream.removeTrack(videoTrack);
                SignalingClient.get().callPause(sROOM, sUserID, "");
            }
        });

        // isFrontCamera true selects the front camera; the capturer, source and track are rebuilt
        // for the other side and the local preview sink is attached to the new track, which goes
        // into the stream only while video is not paused.
        imgSwitchCam.setOnClickListener(v -> {
          if (isFrontCamera) {
              isFrontCamera = false;
          }else {
              isFrontCamera = true;
          }
            mediaStream.removeTrack(videoTrack);
            setVideoTrack();
            videoTrack.addSink(localView);
            if (!isPause) {
                mediaStream.addTrack(videoTrack);
            }
        });

        // A user hang-up sends callEndByUser, so the peer's onCallEndByUser closes its screen as
        // well instead of waiting for a rejoin.
        layCallCut.setOnClickListener(v -> {
            try {
                finishCall(true, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        });

        // setup(true) builds the media and starts signaling. checkSocket then arms the 20-second
        // connection check.
        setup(true);

        checkSocket();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("onPause", "onPause");
        // Leaving the foreground ends the call with callEnd, not callEndByUser, so the peer
        // rebuilds and waits for a rejoin. When finishCall already ran, its finish() also leads
        // here, and the latch skips a second teardown.
        if (!isFinishCall) {
            finishCall(false, false);
        }
    }


    /**
     * Empty body, so the back button is ignored. The screen closes only through the end button,
     * onPause, a peer hang-up or the restart dialog.
     */
    @Override
    public void onBackPressed() {
    }

    public void checkSocket() {
        // The Handler binds to the thread that calls checkSocket, which is the main thread from
        // onCreate, so the delayed check runs there.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // isConnectSocket is set by onCreateRoom, onPeerJoined and onSelfJoined; if none
                // has fired within 20000 ms and the call has not ended, the restart dialog is shown.
                if (!isConnectSocket && !isFinishCall) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Internet_Restart_Dialog internet_restart_dialog = new Internet_Restart_Dialog(VideoCall_Activity.this, new Internet_Restart_Dialog.onSelectListener() {

                                @Override
                                public void onCancel() {
                                    // Cancelling closes without sending any end message, since
                                    // signaling never connected; the client still trying to
                                    // connect is destroyed.
                                    if (!isFinishCall) {
                                        isFinishCall = true;
                                        clearPeer();
                                        try {
                                            SignalingClient.get().destroy();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        finish();
                                    }

                                }
                            });
                            internet_restart_dialog.show();
                        }
                    });

                }
                // The check runs once; the runnable is never posted again.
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
     * Sticky immersive flags hide the status and navigation bars for a full-screen call. onResume
     * reapplies them each time the screen returns.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Used for both createOffer and createAnswer. Each call also switches on WebRTC's own echo
     * canceller and noise suppressor through static WebRtcAudioUtils settings. The OfferToReceive
     * pair asks to receive both audio and video, even when this side sends no video.
     */
    public MediaConstraints getMediaConstraints() {
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        constraints.mandatory.add(new MediaConstraints.KeyValuePair("echoCancellation", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));

        constraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        return constraints;
    }

    /**
     * Called with true from onCreate, and with false from onCallEnd after clearPeer; false keeps
     * the existing signaling connection. The flags are reset so that a rebuilt call starts unmuted
     * and unpaused, and filling restarts at the first remote renderer.
     */
    public void setup(boolean isFromStart) {


        remoteViewsIndex = 0;
        isMute = false;
        isPause = false;
        isPauseClient = false;
        isMuteClient = false;


        // A fresh call view is inflated on each run. onCallEnd removes the previous one first, so
        // only one is attached at a time.
        View viewVideoCall = getLayoutInflater().inflate(R.layout.video_call_view, null);
        localView = viewVideoCall.findViewById(R.id.localView);
        remoteView = viewVideoCall.findViewById(R.id.remoteView);
        layMainVideoView.addView(viewVideoCall);
        layMainVideoView.requestLayout();

        audioManager = AppRTCAudioManager.create(getApplicationContext());
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {

            }
        });


        // clearPeer has disposed the old connections, so a new empty map starts the rebuilt call.
        peerConnectionMap = new HashMap<>();
        iceServers = new ArrayList<>();

        // A single ICE server is built from the URL and credentials stored in MySession.
        String ICE_IP = MySession.get(getApplicationContext(), "ICE_IP");
        String ICE_Username = MySession.get(getApplicationContext(), "ICE_Username");
        String ICE_Password = MySession.get(getApplicationContext(), "ICE_Password");

        PeerConnection.IceServer iceServer;
        iceServer = PeerConnection.IceServer.builder(
                ICE_IP)
                .setUsername(ICE_Username)
                .setPassword(ICE_Password)
                .createIceServer();
        iceServers.add(iceServer);

        // The same EGL context must be shared by the codec factories, the capture texture helper
        // and both renderers.
        eglBase = EglBase.create();
        eglBaseContext = eglBase.getEglBaseContext();

        // The switch button shows only when both a front and a back camera yield a capturer.
        if (isSupportBothCamera()) {
            imgSwitchCam.setVisibility(View.VISIBLE);
        } else {
            imgSwitchCam.setVisibility(View.GONE);
        }

        // The factory must be initialized before PeerConnectionFactory.builder is used below.
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(this)
                        .createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // The two true flags enable the Intel VP8 encoder and the H264 High profile in WebRTC's
        // default encoder factory.
        DefaultVideoEncoderFactory defaultVideoEncoderFactory =
                new DefaultVideoEncoderFactory(
                        eglBaseContext,
                        true,
                        true);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(
                eglBaseContext);
        peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoEncoderFactory(defaultVideoEncoderFactory)
                .setVideoDecoderFactory(defaultVideoDecoderFactory)
                .createPeerConnectionFactory();

        // Camera frames arrive on this helper's "CaptureThread". It is reused across camera
        // switches and disposed only in clearPeer.
        surfaceTextureHelper =
                SurfaceTextureHelper.create("CaptureThread", eglBaseContext);

        // The remote renderer stays at the normal surface layer, while the local preview below is
        // set on top as a media overlay, so the preview draws above the remote video.
        remoteView.setDrawingCacheEnabled(true);
        remoteView.setZOrderOnTop(false);
        remoteView.setZOrderMediaOverlay(false);
        remoteView.setMirror(true);
        remoteView.setKeepScreenOn(true);

        remoteViews = new SurfaceViewRenderer[]{remoteView};
        for (SurfaceViewRenderer surfaceViewRenderer : remoteViews) {
            surfaceViewRenderer.init(eglBaseContext, null);
        }


        // Each renderer must be initialised with the shared context before any track sink is
        // attached to it.
        localView.init(eglBaseContext, null);
        localView.setDrawingCacheEnabled(true);
        localView.setZOrderOnTop(true);
        localView.setZOrderMediaOverlay(true);
        localView.setMirror(true);
        localView.setKeepScreenOn(true);
        mediaStream = peerConnectionFactory.createLocalMediaStream("mediaStream");


        // With no camera on the current side, videoTrack stays null and the stream carries audio
        // only.
        setVideoTrack();
        if (videoTrack != null) {
            videoTrack.addSink(localView);
            mediaStream.addTrack(videoTrack);
        }

        // Track ids are "101" for audio and "100" for video, and they stay the same across
        // rebuilds.
        audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
        audioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);
        mediaStream.addTrack(audioTrack);


        // Without a video track, signaling never starts, so isConnectSocket stays false and the
        // restart dialog appears after 20 seconds.
        if (videoTrack == null) {
            onTextChange("Error on video capture");
        } else {
            if (isFromStart) {
                // Registers this activity as the signaling callback, with the room and the server
                // IP stored in MySession.
                SignalingClient.get().init(this, sROOM, MySession.get(getApplicationContext(), "IP"));
            }
        }

    }

    /**
     * Walks the device list and marks each side once, the first time one of its devices yields a
     * capturer. It stops as soon as both sides are found.
     */
    private boolean isSupportBothCamera() {
        boolean front = false, back = false;
        CameraEnumerator enumerator;
        if (Camera2Enumerator.isSupported(getApplicationContext())) {
            enumerator = new Camera2Enumerator(getApplicationContext());
        } else {
            enumerator = new Camera1Enumerator();
        }
        final String[] deviceNames = enumerator.getDeviceNames();
        VideoCapturer videoCapturer = null;

        for (String deviceName : deviceNames) {
            Log.e("deviceName", "deviceName = " + deviceName);
            if (enumerator.isFrontFacing(deviceName)&&!front) {
                Log.e("deviceName", "deviceName FrontFacing= " + deviceName);
                videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    front = true;
                }
            }

            if (enumerator.isBackFacing(deviceName)&&!back) {
                Log.e("deviceName", "deviceName BackFacing= " + deviceName);
                videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    back = true;
                }
            }

            // Example: with devices front, back and a second back, the loop breaks on the second
            // device and the third is never checked.
            if (back&&front) {
                break;
            }
        }
        return back && front;
    }

    /**
     * isFrontCamera true returns the first front-facing device that yields a capturer, false the
     * first back-facing one; returns null when none does.
     */
    private VideoCapturer createCameraCapture(Context context, boolean isFrontCamera) {
        CameraEnumerator enumerator;
        // Camera2 is used when the device supports it; otherwise the older Camera1 API is used.
        if (Camera2Enumerator.isSupported(context)) {
            enumerator = new Camera2Enumerator(context);
        } else {
            enumerator = new Camera1Enumerator();
        }
        final String[] deviceNames = enumerator.getDeviceNames();
        VideoCapturer videoCapturer = null;

        for (String deviceName : deviceNames) {
            if (isFrontCamera){
                if (enumerator.isFrontFacing(deviceName)) {
                    //Create a front-facing capturer
                    videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }else {
                if (enumerator.isBackFacing(deviceName)) {
                    //create rear Capturer
                    videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Stops and disposes the capturer, then disposes the source and the track, each in its own try
     * block so that one failure does not skip the rest. The fields still point at the disposed
     * objects; setVideoTrack overwrites them right after.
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
     * The old capturer, source and track are released first so only one capturer holds the camera
     * at a time. Without a camera facing the selected side the track is left null.
     */
    public void setVideoTrack() {
        clearVideoTrack();
        videoCaptureMain = createCameraCapture(this.getApplicationContext(), isFrontCamera);
        if (videoCaptureMain == null) {
            videoTrack = null;
            return;
        }
        // For a camera capturer this normally stays false. It is passed on to createVideoSource.
        boolean isScreencast = false;
        try {
            isScreencast = videoCaptureMain.isScreencast();
        } catch (Exception e) {
            e.printStackTrace();
        }

        videoSource =
                peerConnectionFactory.createVideoSource(isScreencast);
        // initialize connects the capturer to the texture helper and the source's observer, and
        // must run before startCapture.
        videoCaptureMain.initialize(
                surfaceTextureHelper,
                getApplicationContext(),
                videoSource.getCapturerObserver());
        // Requests 480 by 640 frames at 20 frames per second.
        videoCaptureMain.startCapture(480, 640, 20);
        videoTrack = peerConnectionFactory.createVideoTrack("100",
                videoSource);
    }

    /**
     * Releases everything setup built: capture, source, local stream, renderers, audio manager,
     * tracks, peer connections, audio source, texture helper, factory and EGL. Each group sits in
     * its own try block so later groups still run after a failure. Signaling is left alone, so
     * onCallEnd can rebuild over the same connection.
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
                // The tracks are taken out of the stream before the stream is disposed. The tracks
                // themselves are disposed further down.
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
            // Nulling the array also stops onAddStream from attaching a late remote track to a
            // released renderer.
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

        try {
            // Peer connections are disposed before the factory that made them. The map itself is
            // not cleared; the next setup replaces it.
            if (peerConnectionMap != null) {
                for (String key : peerConnectionMap.keySet()) {
                    PeerConnection peerConnection = peerConnectionMap.get(key);
                    if (peerConnection != null) {
                        peerConnection.dispose();
                    }
                }
            }
            if (audioSource != null) {
                audioSource.dispose();
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
            }
            // The factory goes last among the WebRTC objects, after everything it created.
            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The EGL context is released only after both renderers that drew with it.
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
     * isByUser true sends callEndByUser, false sends callEnd; isFromSocket true means the peer
     * already ended the call, so nothing is sent back. The message goes out before teardown, and
     * the signaling client is destroyed only after it.
     */
    public void finishCall(boolean isByUser, boolean isFromSocket) {
        // The latch is set before anything else. The onPause that follows finish() therefore
        // returns at once, and so does any later socket message.
        if (!isFinishCall) {
            isFinishCall = true;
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
     * This side created the room and now waits for the peer, whose arrival comes through
     * onPeerJoined.
     */
    @Override
    public void onCreateRoom() {
        isConnectSocket = true;
        onTextChange("Waiting for join " + sNAME);
        Log.e("Socket", "onCreateRoom");
    }

    /**
     * The peer joined after this side, so this side makes the offer, through joined.
     */
    @Override
    public void onPeerJoined(String socketId) {
        isConnectSocket = true;
        Log.e("Socket", "onPeerJoined");
        onTextChange("");
        joined(socketId);
    }

    /**
     * This side joined an existing room, so it waits for the peer's offer in onOfferReceived.
     */
    @Override
    public void onSelfJoined() {
        isConnectSocket = true;
        Log.e("Socket", "onSelfJoined");
        onTextChange("");
    }

    /**
     * Only logs. Ending is handled by onCallEnd and onCallEndByUser.
     */
    @Override
    public void onPeerLeave(String socketId) {
        Log.e("Socket", "onPeerLeave");

    }

    /**
     * Answerer path. The remote offer is set first, since an answer can only be created against
     * it. The answer is then set as the local description and sent back to the offer's "from"
     * socket id. getOrCreatePeerConnection builds the connection here when the sender is new.
     */
    @Override
    public void onOfferReceived(JSONObject data) {
        Log.e("Socket", "onOfferReceived");
        final String socketId = data.optString("from");
        PeerConnection peerConnection = getOrCreatePeerConnection(socketId);
        peerConnection.setRemoteDescription(new SdpAdapter("setRemoteSdp:" + socketId),
                new SessionDescription(SessionDescription.Type.OFFER, data.optString("sdp")));
        peerConnection.createAnswer(new SdpAdapter("localAnswerSdp") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                // The lookup by socket id finds the connection that getOrCreatePeerConnection
                // stored before createAnswer was called.
                peerConnectionMap.get(socketId).setLocalDescription(new SdpAdapter("setLocalSdp:" + socketId),
                        sessionDescription);
                SignalingClient.get().sendSessionDescription(sessionDescription, socketId);
            }
        }, getMediaConstraints());
    }

    /**
     * Offerer path: the answer completes the negotiation that joined started.
     */
    @Override
    public void onAnswerReceived(JSONObject data) {
        Log.e("Socket", "onAnswerReceived");
        String socketId = data.optString("from");
        getOrCreatePeerConnection(socketId).setRemoteDescription(
                new SdpAdapter("setRemoteSdp:" + socketId),
                new SessionDescription(SessionDescription.Type.ANSWER
                        , data.optString("sdp")));


    }

    @Override
    public void onIceCandidateReceived(JSONObject data) {
        Log.e("Socket", "onIceCandidateReceived");
        // The fields map to IceCandidate's sdpMid, sdpMLineIndex and sdp. A missing "label"
        // becomes 0 through optInt.
        getOrCreatePeerConnection(data.optString("from"))
                .addIceCandidate(new IceCandidate(data.optString("id"), data.optInt("label"),
                        data.optString("candidate")));
    }

    @Override
    public void onCallMute(JSONObject data) {
        Log.e("Socket", "onCallMute");
        // A missing "from" makes getString throw; the catch leaves from empty, and the check below
        // then ignores the message. A "from" equal to sUserID is this side's own message and is
        // also ignored.
        String from = "";
        try {
            from = data.getString("from");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!from.equals("") && !from.equals(sUserID)) {
            isMuteClient = true;
            onTextPauseMute();
        }
    }

    /**
     * Same "from" filtering as onCallMute; clears the peer's mute flag.
     */
    @Override
    public void onCallUnMute(JSONObject data) {
        Log.e("Socket", "onCallUnMute");
        String from = "";
        try {
            from = data.getString("from");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!from.equals("") && !from.equals(sUserID)) {
            isMuteClient = false;
            onTextPauseMute();
        }
    }

    /**
     * Same "from" filtering; sets the peer's paused flag.
     */
    @Override
    public void onCallPause(JSONObject data) {
        Log.e("Socket", "onCallPause");
        String from = "";
        try {
            from = data.getString("from");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!from.equals("") && !from.equals(sUserID)) {
            isPauseClient = true;
            onTextPauseMute();
        }
    }

    /**
     * Same "from" filtering; clears the peer's paused flag when the peer resumes video.
     */
    @Override
    public void onCallStart(JSONObject data) {
        Log.e("Socket", "onCallStart");
        String from = "";
        try {
            from = data.getString("from");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!from.equals("") && !from.equals(sUserID)) {
            isPauseClient = false;
            onTextPauseMute();
        }
    }

    /**
     * The peer left without a deliberate hang-up, as its onPause sends callEnd. Media is torn down
     * and rebuilt while signaling stays connected, so this side waits in the same room for a
     * rejoin.
     */
    @Override
    public void onCallEnd(JSONObject data) {
        Log.e("Socket", "onCallEnd");
        String from = "";
        try {
            from = data.getString("from");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!from.equals("") && !from.equals(sUserID)) {
            // Posted to the UI thread and stored as lastText, so the rejoin message also comes
            // back after the peer's mute or pause labels clear.
            onTextChange(sNAME + " Leave call.\nWaiting for rejoin.");
            // clearPeer runs on the callback's thread, while the view swap and rebuild are posted
            // to the UI thread.
            clearPeer();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layMainVideoView.removeAllViews();
                    layMainVideoView.requestLayout();

                    // false keeps the current SignalingClient instead of initialising it again.
                    setup(false);
                }
            });
        }
    }

    /**
     * A deliberate hang-up by the peer closes this side too, with isFromSocket true so no end message
     * is echoed.
     */
    @Override
    public void onCallEndByUser(JSONObject data) {
        Log.e("Socket", "onCallEndByUser");
        if (!isFinishCall) {
            String from = "";
            try {
                from = data.getString("from");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!from.equals("") && !from.equals(sUserID)) {
                finishCall(true, true);
            }

        }
    }

    /**
     * Only logs.
     */
    @Override
    public void onCallAccept(JSONObject data) {
        Log.e("Socket", "onCallAccept");
    }

    /**
     * Offerer path: creates the offer, sets it as the local description and sends it to socketId.
     * The reply arrives in onAnswerReceived.
     */
    public void joined(String socketId) {
        Log.e("Socket", "joined");
        PeerConnection peerConnection = getOrCreatePeerConnection(socketId);
        peerConnection.createOffer(new SdpAdapter("createOfferSdp:" + socketId) {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                peerConnection.setLocalDescription(new SdpAdapter("setLocalSdp:" + socketId),
                        sessionDescription);
                SignalingClient.get().sendSessionDescription(sessionDescription, socketId);
            }
        }, getMediaConstraints());
    }

    /**
     * Every signaling path goes through here. An existing connection for the socket id is
     * returned; otherwise a new one is built with the ICE servers, given the local stream and
     * stored. synchronized stops two callbacks for the same id from both creating one.
     */
    private synchronized PeerConnection getOrCreatePeerConnection(final String socketId) {
        Log.e("Socket", "getOrCreatePeerConnection");

        try {
            if (peerConnectionMap != null && !peerConnectionMap.isEmpty() && peerConnectionMap.get(
                    socketId) != null) {
                PeerConnection connection = peerConnectionMap.get(socketId);
                if (connection != null) {
                    return connection;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(iceServers);
        // Allows all candidate types and bundles media over one RTCP-muxed transport with ECDSA
        // certificates. Continual gathering keeps producing candidates, which onIceCandidate sends
        // as they appear.
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig,
                new PeerConnectionAdapter("PC:" + socketId) {
                    @Override
                    public void onIceCandidate(IceCandidate iceCandidate) {
                        super.onIceCandidate(iceCandidate);
                        Log.e("Socket", "Send IceCandidate");
                        // Each local candidate goes only to the socket id this connection belongs
                        // to.
                        SignalingClient.get().sendIceCandidate(iceCandidate, socketId);
                    }

                    @Override
                    public void onAddStream(MediaStream mediaStream) {
                        super.onAddStream(mediaStream);
                        Log.e("Socket", "onAddStream");
                        // The first video track of each incoming stream goes to the next free
                        // remote renderer, or to the last one once all are taken; none while
                        // clearPeer has released them.
                        if (remoteViews != null) {
                            mediaStream.videoTracks.get(0).addSink(remoteViews[Math.min(remoteViewsIndex++, remoteViews.length - 1)]);
                        }
                    }
                });
        // The local stream is attached before any offer or answer is created, so negotiation
        // includes this side's tracks.
        peerConnection.addStream(mediaStream);
        peerConnectionMap.put(socketId, peerConnection);

        return peerConnection;
    }

    /**
     * The label is picked by priority: both flags, then mute, then pause, then lastText. Example:
     * the peer mutes and pauses, giving "Pause Video or Mute Audio."; it unmutes, giving "Pause
     * Video"; it resumes, and lastText returns, hidden if empty.
     */
    public void onTextPauseMute() {
        runOnUiThread(() -> {
            if (isMuteClient&&isPauseClient) {
                txtInfo.setText(sNAME + " Pause Video or Mute Audio.");
                txtInfo.setVisibility(View.VISIBLE);
            }  else if (isMuteClient) {
                txtInfo.setText(sNAME + " Mute Audio.");
                txtInfo.setVisibility(View.VISIBLE);
            } else if (isPauseClient) {
                txtInfo.setText(sNAME + " Pause Video");
                txtInfo.setVisibility(View.VISIBLE);
            }
            else {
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
     * Sets the status label on the UI thread and remembers the text as lastText. An empty string
     * hides the label.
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
