/*
 * Runs a one-to-one WebRTC video call screen that either places a call (ISCALL "1") or rings for
 * an incoming one, driven by events from the SignalingClient singleton. onCreate reads the call
 * extras, starts ringing, connects signaling and, for the caller, sends a push request and arms a
 * 60-second no-answer timeout. The accept event from signaling sets isCallAccepts, stops the ring
 * and builds the camera, audio, renderers and factory in acceptCall. Offer, answer and ICE events
 * are then handled only once accepted, through one peer connection per remote socket id.
 * finishCall tears everything down once, guarded by isFinishCall.
 */
package com.lanvatia.videocall;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.homeopathic.Home;
import com.lanvatia.homeopathic.LocaleHelper;
import com.lanvatia.homeopathic.R;
import com.lanvatia.utils.GetDataFromUrl;
import com.lanvatia.utils.MyAsync;
import com.lanvatia.utils.MyIntent;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.URLString;
import com.lanvatia.videocall.audio.AppRTCAudioManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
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

/**
 * Registers itself as the SignalingClient callback in onCreate; every signaling event below
 * arrives through that interface.
 */
public class VideoCall extends AppCompatActivity implements SignalingClient.Callback {
    /**
     * Post-incremented on each remote stream so successive streams go to successive remote
     * renderers, clamped to the last one.
     */
    int remoteViewsIndex = 0;
    PeerConnectionFactory peerConnectionFactory;
    List<PeerConnection.IceServer> iceServers;
    EglBase eglBase;
    EglBase.Context eglBaseContext;
    SurfaceTextureHelper surfaceTextureHelper;
    VideoCapturer videoCapturer;
    VideoSource videoSource;
    MediaStream mediaStream;
    SurfaceViewRenderer[] remoteViews;
    SurfaceViewRenderer localView;
    VideoTrack videoTrack;
    AudioTrack audioTrack;
    /**
     * Keyed by remote socket id; created in acceptCall, so it is null until the call is accepted
     * and any lookup must wait for that.
     */
    HashMap<String, PeerConnection> peerConnectionMap;
    CallAsync callAsync;
    private AppRTCAudioManager audioManager = null;
    Ringtone ringtone;
    Vibrator vibrator;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by LocaleHelper.onAttach becomes the base for every resource
        // lookup, so it must be set before any layout or string is loaded.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    String TAG = "VideoCall";
    /**
     * Local mute and video-pause state, toggled only by the two control buttons and mirrored to
     * the peer through signaling.
     */
    boolean isMute = false;
    boolean isPause = false;

    LinearLayout layControl, layPlayPause, layCallCut, layMute;
    RelativeLayout layCallView, layCallAccept, layCallDeclined;
    ImageView imgPlayPause, imgMute;
    TextView txt, txt2;
    /**
     * Filled from the launch intent extras; sISCALL "1" marks the calling side, any other value
     * the receiving side.
     */
    String sISCALL = "", sROOM = "", sNAME = "", sUserID = "", sCID = "";
    /**
     * isCallAccepts gates all WebRTC handling; the two client flags hold the remote side's mute
     * and pause state for setText.
     */
    boolean isCallAccepts = false, isPauseClient = false, isMuteClient = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the call screen show over the lock screen, wake the display and keep it on while
        // the call lasts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_call);
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // From Android M the light status bar, hidden navigation and sticky immersive flags are
        // ORed onto the existing visibility flags rather than replacing them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = this.getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        layControl = (LinearLayout) findViewById(R.id.layControl);
        layPlayPause = (LinearLayout) findViewById(R.id.layPlayPause);
        layCallCut = (LinearLayout) findViewById(R.id.layCallCut);
        layMute = (LinearLayout) findViewById(R.id.layMute);
        imgPlayPause = (ImageView) findViewById(R.id.imgPlayPause);
        imgMute = (ImageView) findViewById(R.id.imgMute);
        layCallView = (RelativeLayout) findViewById(R.id.layCallView);
        layCallAccept = (RelativeLayout) findViewById(R.id.layCallAccept);
        layCallDeclined = (RelativeLayout) findViewById(R.id.layCallDeclined);
        txt = (TextView) findViewById(R.id.txt);
        txt2 = (TextView) findViewById(R.id.txt2);

        callAsync = new CallAsync();

        // Only an intent carrying exactly these three flags, and no others, counts as a call
        // launch; any other launch goes to Home and closes this screen.
        if (getIntent().getFlags() == (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Prefixing with "" turns a missing extra into the text "null", so the later
                // equals("1") checks never meet a null; the other extras can still be null.
                sISCALL = "" + extras.getString("ISCALL");
                sROOM = extras.getString("ROOM");
                sNAME = extras.getString("NAME");
                sUserID = extras.getString("ID");
                sCID = extras.getString("CID");
            }
            isCall = true;
        } else {
            isCall = false;
        }
        if (isCall) {
            // Caller sees "Calling To" with no accept button; receiver sees the accept button and
            // waits for its press.
            if (sISCALL.equals("1")) {
                txt.setText("Calling To " + sNAME);
                layCallAccept.setVisibility(View.GONE);
            } else {
                txt.setText("Call Receiving From " + sNAME);
                layCallAccept.setVisibility(View.VISIBLE);
            }
            layMute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing to mute before acceptCall has built the stream.
                    if (mediaStream == null) {
                        return;
                    }
                    // Muting removes the audio track from the local stream and tells the peer;
                    // unmuting adds the same track back, so audioTrack must stay alive until
                    // finishCall.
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
                }
            });
            layPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaStream == null) {
                        return;
                    }
                    // Same pattern for video: the video track is removed or re-added and the peer
                    // is told through callPause or callStart.
                    if (isPause) {
                        isPause = false;
                        imgPlayPause.setImageResource(R.drawable.push_icon);
                        mediaStream.addTrack(videoTrack);
                        SignalingClient.get().callStart(sROOM, sUserID, "");
                    } else {
                        isPause = true;
                        imgPlayPause.setImageResource(R.drawable.play_icon);
                        mediaStream.removeTrack(videoTrack);
                        SignalingClient.get().callPause(sROOM, sUserID, "");
                    }
                }
            });
            // Hang-up and decline both send callEnd first, then finishCall(true), which therefore
            // sends nothing more and finishes the activity.
            layCallCut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        SignalingClient.get().callEnd(sROOM, sUserID, "");
                        finishCall(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            layCallDeclined.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        SignalingClient.get().callEnd(sROOM, sUserID, "");
                        finishCall(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Accepting only sends callAccept; the media setup runs when the matching accept event
            // comes back through onCallAccept, which applies to both sides.
            layCallAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SignalingClient.get().callAccept(sROOM, sUserID, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Ringing starts before signaling is connected, so the sound or vibration begins at
            // once.
            callRing();

            // Connects to the room using the server address stored in MySession under "IP", with
            // this activity as the callback.
            SignalingClient.get().init(this, sROOM, MySession.get(getApplicationContext(), "IP"));

            // Only the caller sends the push notification and arms the timeout; 60000 ms is one
            // minute without an accept event.
            if (sISCALL.equals("1")) {
                callAsync();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        VideoCall.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // isCallAccepts is set only in onCallAccept, so this check
                                // reflects whether the accept event was received; a call
                                // already finished sends nothing into a later call.
                                if (!isCallAccepts && !isFinishCall) {
                                    try {
                                        SignalingClient.get().callEnd(sROOM, sUserID, "");
                                        finishCall(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }, 60000);
            }
        } else {
            // Non-call launch: opens Home, closes this activity and suppresses the transition
            // animation.
            MyIntent.Goto(VideoCall.this, Home.class);
            finish();
            this.overridePendingTransition(0, 0);
        }
        Log.e("Call", "OnCreate");
        Log.e("Call", "OnCreate-" + sISCALL);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Shared by both ring branches below Android P; once cancelled it cannot take new tasks, so
     * callRing is meant to run once per activity.
     */
    Timer mTimer = new Timer();

    /**
     * The caller hears ring.mp3 from the app's hidden image path; the receiver gets vibration plus
     * the system default ringtone.
     */
    public void callRing() {
        Log.e("Ring", "0");
        if (sISCALL.equals("1")) {
            Log.e("Ring", "1");
            try {
                Uri uri = Uri.fromFile(new File(URLString.getImageHidePath(getApplicationContext()) + "/ring.mp3"));
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                // From Android P the ringtone loops on its own; earlier versions play it once and
                // rely on the timer below to restart it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                    ringtone.play();
                } else {
                    ringtone.play();
                    // Every 1000 ms after a 1000 ms delay, the task restarts the ringtone if it
                    // has stopped, and cancels its own timer once isCallAccepts is true.
                    mTimer.scheduleAtFixedRate(new TimerTask() {
                        public void run() {
                            if (!isCallAccepts) {
                                if (ringtone != null && !ringtone.isPlaying()) {
                                    ringtone.play();
                                }
                            } else {
                                if (mTimer != null) {
                                    mTimer.cancel();
                                }
                            }
                        }
                    }, 1000, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Ring", "2");
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Waits 0 ms, vibrates 100 ms, pauses 700 ms, vibrates 300 ms; the repeat index 0
            // loops the whole pattern until cancel.
            long[] pattern = {0, 100, 700, 300};
            vibrator.vibrate(pattern, 0);
            try {
                Uri uri_ = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri_);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                    ringtone.play();
                } else {
                    ringtone.play();
                    mTimer.scheduleAtFixedRate(new TimerTask() {
                        public void run() {
                            if (!isCallAccepts) {
                                if (ringtone != null && !ringtone.isPlaying()) {
                                    ringtone.play();
                                }
                            } else {
                                if (mTimer != null) {
                                    mTimer.cancel();
                                }
                            }
                        }
                    }, 1000, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the restart timer first so it cannot replay a ringtone that is being stopped, then
     * stops whichever outputs the current sISCALL branch started.
     */
    public void callRingStop() {
        Log.e("RingStop", "0");
        try {
            if (mTimer != null) {
                mTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Depends on sISCALL, which finishCall clears to ""; a later call here takes the receiver
        // branch, which also stops the ringtone and cancels vibration if present.
        if (sISCALL.equals("1")) {
            Log.e("RingStop", "1");
            try {
                if (ringtone != null) {
                    if (ringtone.isPlaying()) {
                        ringtone.stop();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("RingStop", "2");
            try {
                if (vibrator != null) {
                    vibrator.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (ringtone != null) {
                    if (ringtone.isPlaying()) {
                        ringtone.stop();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds all local media once the call is accepted: audio routing, the factory sharing one EGL
     * context, the front camera, the local and remote renderers and the local stream that every
     * peer connection sends.
     */
    public void acceptCall() {
        audioManager = AppRTCAudioManager.create(getApplicationContext());
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            // This method will be called each time the number of available audio
            // devices has changed.
            @Override
            public void onAudioDeviceChanged(
                    AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);
            }
        });
        peerConnectionMap = new HashMap<>();
        iceServers = new ArrayList<>();
        // A single public STUN server is the only ICE server; no TURN server is configured.
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        eglBase = EglBase.create();
        // One EGL context is shared by the codec factories, the capture helper and both renderers,
        // so it is released last in finishCall.
        eglBaseContext = eglBase.getEglBaseContext();
        // create PeerConnectionFactory
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions());
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // Encoder and decoder factories use the shared EGL context so hardware codecs can work on
        // the same textures the renderers draw.
        DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(eglBaseContext, true, true);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(eglBaseContext);
        peerConnectionFactory = PeerConnectionFactory.builder().setOptions(options).setVideoEncoderFactory(defaultVideoEncoderFactory).setVideoDecoderFactory(defaultVideoDecoderFactory).createPeerConnectionFactory();
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext);
        //create VideoCapturer
        videoCapturer = createCameraCapturer(true);
        AudioSource audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
        // A camera capturer is not a screencast, so the source is normally created for camera
        // input; with no capturer it is false as well.
        videoSource = peerConnectionFactory.createVideoSource(videoCapturer != null && videoCapturer.isScreencast());
        // The capturer must be initialised with the texture helper and the source's observer
        // before startCapture. Without a front camera the call goes on with no local picture.
        if (videoCapturer != null) {
            videoCapturer.initialize(surfaceTextureHelper, getApplicationContext(), videoSource.getCapturerObserver());
            // Requests 480 wide by 640 high at 30 frames per second.
            videoCapturer.startCapture(480, 640, 30);
        }
        localView = findViewById(R.id.localView);
        localView.setZOrderMediaOverlay(true);
        // Drawn on top of the full-screen remote renderer as an overlay.
        localView.init(eglBaseContext, null);

        videoTrack = peerConnectionFactory.createVideoTrack("100", videoSource);
        audioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);
        videoTrack.addSink(localView);
        remoteViews = new SurfaceViewRenderer[]{
                findViewById(R.id.remoteView)
        };
        for (SurfaceViewRenderer surfaceViewRenderer : remoteViews) {
            surfaceViewRenderer.init(eglBaseContext, null);
        }
        // Both tracks are put in one local stream; getOrCreatePeerConnection adds this same stream
        // to every connection it makes.
        mediaStream = peerConnectionFactory.createLocalMediaStream("mediaStream");
        mediaStream.addTrack(videoTrack);
        mediaStream.addTrack(audioTrack);

        // Caller only: after 1000 ms it offers to the socket id last recorded by onPeerJoined;
        // with none recorded, mSocketId is still "".
        if (sISCALL.equals("1")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    VideoCall.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            joined(mSocketId);
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * Cancels any earlier request task still running before starting a fresh one, since a task
     * instance can run only once.
     */
    public void callAsync() {
        if (!callAsync.isCancelled()) {
            callAsync.cancel(true);
        }
        callAsync = new CallAsync();
        MyAsync.callAsync(callAsync);
    }

    /**
     * Last socket id reported by onPeerJoined, kept so the caller can offer to it after accepting.
     */
    String mSocketId = "";

    /**
     * Sends the call notification for the room to the contact id in sCID in the background; the
     * response is not read.
     */
    private class CallAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String encodedMessage = "";
            try {
                // If UTF-8 encoding fails, the message stays "" and the request is still sent.
                encodedMessage = URLEncoder.encode(sROOM, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = "https://clinic-notify.example//frmDailyNotification.aspx?msg=" + encodedMessage + "&uid=" + sCID + "&type=1";
            Log.e("Send URL", "-" + url);
            GetDataFromUrl.GetData(url);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Set in onCreate from the launch flags; false sends the user to Home.
     */
    boolean isCall = false;

    @Override
    public void onCallEndByUser(JSONObject data) {

    }

    @Override
    public void onCreateRoom() {

    }

    /**
     * A peer joining before accept is only recorded; joined(mSocketId) from acceptCall makes the
     * offer later on the caller side.
     */
    @Override
    public void onPeerJoined(String socketId) {
        Log.e("Socket", "onPeerJoined");
        mSocketId = socketId;
        if (isCallAccepts) {
            PeerConnection peerConnection = getOrCreatePeerConnection(socketId);
            // The offer becomes the local description and is then sent to that socket through
            // signaling.
            peerConnection.createOffer(new SdpAdapter("createOfferSdp:" + socketId) {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    super.onCreateSuccess(sessionDescription);
                    peerConnection.setLocalDescription(new SdpAdapter("setLocalSdp:" + socketId), sessionDescription);
                    SignalingClient.get().sendSessionDescription(sessionDescription, socketId);
                }
            }, new MediaConstraints());
        }
    }

    /**
     * Same offer flow as onPeerJoined, called from acceptCall once the local stream exists.
     */
    public void joined(String socketId) {
        if (isCallAccepts) {
            PeerConnection peerConnection = getOrCreatePeerConnection(socketId);
            peerConnection.createOffer(new SdpAdapter("createOfferSdp:" + socketId) {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    super.onCreateSuccess(sessionDescription);
                    peerConnection.setLocalDescription(new SdpAdapter("setLocalSdp:" + socketId), sessionDescription);
                    SignalingClient.get().sendSessionDescription(sessionDescription, socketId);
                }
            }, new MediaConstraints());
        }
    }

    @Override
    public void onSelfJoined() {
        Log.e("Socket", "onSelfJoined");
    }

    @Override
    public void onPeerLeave(String msg) {
        Log.e("Socket", "onPeerLeave" + msg);
    }

    @Override
    public void onOfferReceived(final JSONObject data) {
        Log.e("Socket", "onOfferReceived");
        if (isCallAccepts) {
            // Runs on the UI thread; the remote offer is set before the answer is created, since
            // an answer needs a remote offer.
            runOnUiThread(() -> {
                final String socketId = data.optString("from");
                PeerConnection peerConnection = getOrCreatePeerConnection(socketId);

                peerConnection.setRemoteDescription(new SdpAdapter("setRemoteSdp:" + socketId), new SessionDescription(SessionDescription.Type.OFFER, data.optString("sdp")));
                peerConnection.createAnswer(new SdpAdapter("localAnswerSdp") {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        super.onCreateSuccess(sessionDescription);
                        // Looks the connection up again by socket id in the map; it was stored by
                        // getOrCreatePeerConnection above.
                        peerConnectionMap.get(socketId).setLocalDescription(new SdpAdapter("setLocalSdp:" + socketId), sessionDescription);
                        SignalingClient.get().sendSessionDescription(sessionDescription, socketId);
                    }
                }, new MediaConstraints());
            });
        }
    }

    @Override
    public void onAnswerReceived(JSONObject data) {
        Log.e("Socket", "onAnswerReceived");
        if (isCallAccepts) {
            String socketId = data.optString("from");
            PeerConnection peerConnection = getOrCreatePeerConnection(socketId);
            // Completes the caller's exchange; ignored when the call is not yet accepted.
            peerConnection.setRemoteDescription(new SdpAdapter("setRemoteSdp:" + socketId), new SessionDescription(SessionDescription.Type.ANSWER, data.optString("sdp")));
        }
    }

    @Override
    public void onIceCandidateReceived(JSONObject data) {
        Log.e("Socket", "onIceCandidateReceived");
        Log.e("Socket", "onIceCandidateReceived: " + data.toString());
        if (isCallAccepts) {
            // Maps "id" to sdpMid, "label" to sdpMLineIndex and "candidate" to the SDP line; a
            // candidate for an unknown socket creates a new connection.
            getOrCreatePeerConnection(data.optString("from")).addIceCandidate(new IceCandidate(data.optString("id"), data.optInt("label"), data.optString("candidate")));
        }
    }

    @Override
    public void onCallMute(JSONObject data) {
        // A missing "from" leaves "" and the event is dropped; events from our own sUserID are
        // dropped too, so only the remote side's state is shown.
        String from = "";
        try {
            from = data.getString("from");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!from.equals("")) {
            if (!from.equals(sUserID)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isMuteClient = true;
                        setText();
                    }
                });
            }
        }
    }

    @Override
    public void onCallUnMute(JSONObject data) {
        String from = "";
        try {
            from = data.getString("from");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!from.equals("")) {
            if (!from.equals(sUserID)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isMuteClient = false;
                        setText();
                    }
                });
            }
        }
    }

    @Override
    public void onCallPause(JSONObject data) {
        String from = "";
        try {
            from = data.getString("from");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!from.equals("")) {
            if (!from.equals(sUserID)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isPauseClient = true;
                        setText();
                    }
                });
            }
        }
    }

    @Override
    public void onCallStart(JSONObject data) {
        String from = "";
        try {
            from = data.getString("from");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!from.equals("")) {
            if (!from.equals(sUserID)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isPauseClient = false;
                        setText();
                    }
                });
            }
        }
    }

    /**
     * The peer ended the call, so finishCall(true) closes the screen without sending callEnd back.
     */
    @Override
    public void onCallEnd(JSONObject data) {
        try {
            finishCall(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies to both sides; must run on the UI thread because it hides views and acceptCall
     * touches renderers.
     */
    @Override
    public void onCallAccept(JSONObject data) {
        VideoCall.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layCallView.setVisibility(View.GONE);
                // Set before acceptCall so the offer and ICE handlers it leads to are no longer
                // ignored.
                isCallAccepts = true;
                callRingStop();
                acceptCall();
            }
        });
    }

    /**
     * Both flags set shows a combined message; neither set hides the line. For example, remote
     * mute then remote pause gives the combined text.
     */
    public void setText() {
        if (isMuteClient && isPauseClient) {
            txt2.setVisibility(View.VISIBLE);
            txt2.setText(sNAME + " Pause Video or Mute Audio.");
        } else if (isMuteClient) {
            txt2.setVisibility(View.VISIBLE);
            txt2.setText(sNAME + " Mute Audio.");
        } else if (isPauseClient) {
            txt2.setVisibility(View.VISIBLE);
            txt2.setText(sNAME + " Pause Video");
        } else {
            txt2.setVisibility(View.GONE);
            txt2.setText("");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stops any pending notification request when the screen goes away.
            if (!callAsync.isCancelled()) {
                callAsync.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // False makes finishCall send callEnd if no earlier path finished the call; after a
            // hang-up, isFinishCall is already true and nothing more is sent.
            finishCall(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first camera with the requested facing whose capturer is created; returns null
     * when none matches, for example on a device with only a back camera.
     */
    private VideoCapturer createCameraCapturer(boolean isFront) {
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        final String[] deviceNames = enumerator.getDeviceNames();

        for (String deviceName : deviceNames) {
            if (isFront ? enumerator.isFrontFacing(deviceName) : enumerator.isBackFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }


        return null;
    }

    /**
     * This method is called when the audio manager reports audio device change,
     * e.g. from wired headset to speakerphone.
     */
    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        // Only logs the selection; no routing is changed from here.
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    /**
     * Returns the cached connection for a socket id or creates one, adds the local stream and
     * caches it; synchronized because signaling callbacks can call it off the UI thread.
     */
    private synchronized PeerConnection getOrCreatePeerConnection(String socketId) {
        Log.e("Socket", "getOrCreatePeerConnection");

        PeerConnection peerConnection = peerConnectionMap.get(socketId);
        if (peerConnection != null) {
            return peerConnection;
        }
        peerConnection = peerConnectionFactory.createPeerConnection(iceServers, new PeerConnectionAdapter("PC:" + socketId) {
            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);
                Log.e("Socket", "Send IceCandidate");
                // Each local ICE candidate is sent to the same remote socket the connection was
                // made for.
                SignalingClient.get().sendIceCandidate(iceCandidate, socketId);
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                super.onAddStream(mediaStream);
                // Uses the first video track of the remote stream, on the next remote renderer or the
                // last one once all are taken. This callback is not on the UI thread, so the sink is
                // attached through runOnUiThread.
                VideoTrack remoteVideoTrack = mediaStream.videoTracks.get(0);
                // With one remote renderer, remoteViews.length - 1 is 0, so the first stream
                // (index 0) and any later one (index 1 clamped to 0) all draw on that view.
                runOnUiThread(() -> remoteVideoTrack.addSink(remoteViews[Math.min(remoteViewsIndex++, remoteViews.length - 1)]));
            }
        });


        // Logs the state of the freshly created connection only; later state changes are not
        // logged here.
        if (peerConnection.connectionState() == PeerConnection.PeerConnectionState.CONNECTED) {
            Log.e("PeerConnection", "CONNECTED");
        } else if (peerConnection.connectionState() == PeerConnection.PeerConnectionState.CONNECTING) {
            Log.e("PeerConnection", "CONNECTING");
        } else if (peerConnection.connectionState() == PeerConnection.PeerConnectionState.FAILED) {
            Log.e("PeerConnection", "FAILED");
        } else if (peerConnection.connectionState() == PeerConnection.PeerConnectionState.NEW) {
            Log.e("PeerConnection", "NEW");
        } else if (peerConnection.connectionState() == PeerConnection.PeerConnectionState.CLOSED) {
            Log.e("PeerConnection", "CLOSED");
        }

        // The stream is added before caching, so every connection handed out already carries local
        // audio and video.
        peerConnection.addStream(mediaStream);
        peerConnectionMap.put(socketId, peerConnection);
        return peerConnection;
    }

    /**
     * Makes the teardown in finishCall run at most once, whichever of hang-up, remote end, timeout
     * or onDestroy comes first.
     */
    boolean isFinishCall = false;

    /**
     * The ring is always stopped, even on repeat calls; only the first call releases resources.
     * isSendEndCall true means nothing is sent here and the activity is finished; false sends
     * callEnd and leaves closing to the caller.
     */
    public void finishCall(boolean isSendEndCall) {
        callRingStop();
        if (!isFinishCall) {
            isFinishCall = true;
            if (!isSendEndCall) {
                SignalingClient.get().callEnd(sROOM, sUserID, "");
            }
            try {
                // The camera is stopped and released before its source and capture helper.
                if (videoCapturer != null) {
                    videoCapturer.stopCapture();
                    videoCapturer.dispose();
                }
                if (videoSource != null) {
                    videoSource.dispose();
                }
                if (surfaceTextureHelper != null) {
                    surfaceTextureHelper.dispose();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mediaStream != null) {
                    // Tracks are removed before the stream is disposed.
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
                    for (SurfaceViewRenderer surfaceViewRenderer : remoteViews) {
                        // Each remote renderer is paused before release so it stops drawing
                        // frames.
                        surfaceViewRenderer.pauseVideo();
                        surfaceViewRenderer.release();
                    }
                }
                if (audioManager != null) {
                    audioManager.stop();
                    audioManager = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Every peer connection is disposed before the factory that made it; the EGL
                // context its codecs and the renderers shared is released last.
                if (peerConnectionMap != null) {
                    for (PeerConnection peerConnection : peerConnectionMap.values()) {
                        peerConnection.dispose();
                    }
                }
                if (peerConnectionFactory != null) {
                    peerConnectionFactory.dispose();
                }
                if (eglBase != null) {
                    eglBase.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Signaling is shut down last, after all media, so no late event meets released
                // objects.
                SignalingClient.get().destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared so any later callRingStop takes the receiver branch.
            sISCALL = "";
            if (isSendEndCall) {
                finish();
            }
        }
    }
}
