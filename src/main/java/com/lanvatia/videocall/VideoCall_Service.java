/*
 * Runs a one-to-one WebRTC video call inside a foreground service, which draws its own full-screen
 * overlay window instead of opening an activity. onCreate posts the foreground notification and
 * inflates the overlay. initView then reads the static call fields and stored session values to
 * decide whether to start signaling for the room or stop at once. Signaling events from
 * SignalingClient drive the call: onCallAccept stops the ring and runs acceptCall, which builds
 * the factory, camera and microphone tracks. Offers, answers and ICE candidates are handled only
 * once isCallAccepts is true. Mute, pause and hang-up buttons change the local stream and tell the
 * peer, and finishCall tears everything down once, guarded by isFinishCall.
 */
package com.lanvatia.videocall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.lanvatia.homeopathic.CallLogUpdate;
import com.lanvatia.homeopathic.MainActivity;
import com.lanvatia.homeopathic.R;
import com.lanvatia.utils.GetDataFromUrl;
import com.lanvatia.utils.MyAsync;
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

/**
 * Registers itself as the SignalingClient callback in initView. Most callbacks that touch views or
 * media post their work to the main looper, so those changes run on the main thread whichever
 * thread delivered the event.
 */
public class VideoCall_Service extends Service implements SignalingClient.Callback {
    private WindowManager windowManager;
    private RelativeLayout mainView;
    TextView txt, txt2;
    ImageView imgMute, imgPlayPause, imgSwitchCam;
    RelativeLayout layCallView, layCallDeclined, layCallAccept;
    LinearLayout layControl, layPlayPause, layCallCut, layMute;

    public static String key_UID = "UID";
    public static String key_CallId = "CallId";
    public static String key_MobileNo = "MobileNo";
    public static String key_PatientName = "PatientName";
    public static String key_ClientId = "ClientId";
    public static String key_Room = "Room";
    public static String key_CallType = "CallType";
    public static String key_CallDate = "CallDate";


    /**
     * One EGL context is shared by the encoder and decoder factories, the capture helper and both
     * renderers. It is created in acceptCall and released last in finishCall, after everything
     * that used it.
     */
    EglBase eglBase;
    EglBase.Context eglBaseContext;
    PeerConnectionFactory peerConnectionFactory;
    List<PeerConnection.IceServer> iceServers;

    MediaStream mediaStream;
    VideoTrack videoTrack;
    AudioTrack audioTrack;
    SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Maps remote socket ids to their peer connection. It is created in acceptCall, so it stays
     * null until a call is accepted, and every entry is disposed in finishCall.
     */
    HashMap<String, PeerConnection> peerConnectionMap;
    VideoSource videoSource;
    SurfaceViewRenderer remoteView;
    SurfaceViewRenderer localView;
    /**
     * Holds only remoteView. remoteViewsIndex counts remote streams as they arrive and picks the
     * renderer for each one.
     */
    SurfaceViewRenderer[] remoteViews;
    int remoteViewsIndex = 0;
    /**
     * These static call details are only read here, except sISCALL, which finishCall resets to
     * empty. sISCALL "1" marks an outgoing call ("Calling To"), and "0" an incoming one that shows
     * the accept button; ring, log and timeout branches all test it.
     */
    public static String sUserID = "";
    public static String sROOM = "";
    public static String sISCALL = "";
    public static String sCID = "";
    public static String sNAME = "";
    String TAG = "VideoCall";
    /**
     * isCallAccepts gates every offer, answer and candidate handler and stops the pre-P ring
     * timer. isCallAcceptedFromOther marks the pending incoming case, where ringing is skipped and
     * callAccept is sent automatically.
     */
    boolean isMute = false, isPause = false, isCallAccepts = false, isCallAcceptedFromOther = false;
    /**
     * Track what the remote peer reported through signaling, not local state; setText turns the
     * pair into the status line.
     */
    boolean isPauseClient = false, isMuteClient = false;
    VideoCapturer videoCapturerMain;
    CallAsync callAsync;
    Vibrator vibrator;
    Ringtone ringtone;
    /**
     * Used only below API 28 to replay the ringtone. A cancelled java.util.Timer cannot take new
     * tasks, so this one serves a single ring per service instance.
     */
    Timer mTimer = new Timer();
    /**
     * Socket id from the latest onPeerJoined. acceptCall's delayed joined call sends its offer to
     * this id, so it stays empty if no peer has joined by then.
     */
    String mSocketId = "";
    boolean isFrontCamera = true;
    /**
     * Set on the first finishCall so teardown runs once. The six-minute outgoing timeout also
     * checks it, so it does nothing after the call has ended.
     */
    boolean isFinishCall = false;
    /**
     * Used by both startForeground and cancelNotification, so the two must stay equal for the
     * cancel to hit the posted notification.
     */
    int notification_Code = 44;
    String NOTIFICATION_CHANNEL_ID = "VideoCall_Foreground";

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layout_parms;
        // From API 26 an overlay window must use TYPE_APPLICATION_OVERLAY; earlier releases use
        // TYPE_PHONE. Either way the app needs the draw-over-other-apps permission, or addView
        // fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layout_parms = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layout_parms = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // The flags keep the screen on, wake it, and show the window over the lock screen, so an
        // incoming call appears on a locked device. The translucent format lets the layout use
        // transparency.
        WindowManager.LayoutParams windowManagerParmes = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layout_parms,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT);

        // Anchored at the top-left corner with zero offset and match-parent size, so the overlay
        // covers the whole screen.
        windowManagerParmes.gravity = Gravity.TOP | Gravity.LEFT;
        windowManagerParmes.x = 0;
        windowManagerParmes.y = 0;

        // Each API range has its own layout. Both layouts must contain every view id that initView
        // and acceptCall look up, or findViewById returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mainView = (RelativeLayout) inflater.inflate(R.layout.call_dialog, null);
        } else {
            mainView = (RelativeLayout) inflater.inflate(R.layout.call_dialog_below25, null);
        }
        // If setting the immersive flags fails, the error is only logged and the overlay still
        // shows with the system bars visible.
        try {
            mainView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Goes foreground before initView, which may call stopSelf. On releases below O, Notify
        // does nothing and the service stays an ordinary started service.
        Notify("Sample Clinic", "On Video Call...");
        initView(windowManagerParmes);
    }

    /**
     * Binds the overlay's views and buttons, then compares the room with the stored LastRoom to
     * decide between starting signaling and stopping. For example, with sROOM "R1", LastRoom "R1",
     * an outgoing call and no matching pending marker, isNewRoom is false and so is the pending
     * branch, so the service stops. With LastRoom "R2" the room counts as new and the call starts.
     */
    public void initView(WindowManager.LayoutParams windowManagerParmes) {
        layControl = mainView.findViewById(R.id.layControl);
        layPlayPause = mainView.findViewById(R.id.layPlayPause);
        layCallCut = mainView.findViewById(R.id.layCallCut);
        layMute = mainView.findViewById(R.id.layMute);
        imgPlayPause = mainView.findViewById(R.id.imgPlayPause);
        imgMute = mainView.findViewById(R.id.imgMute);
        layCallView = mainView.findViewById(R.id.layCallView);
        layCallAccept = mainView.findViewById(R.id.layCallAccept);
        layCallDeclined = mainView.findViewById(R.id.layCallDeclined);
        txt = mainView.findViewById(R.id.txt);
        txt2 = mainView.findViewById(R.id.txt2);
        imgSwitchCam = mainView.findViewById(R.id.imgSwitchCam);
        // Created but never executed here, so onDestroy's isCancelled check never meets a null
        // task, even when the call never starts.
        callAsync = new CallAsync();
        if (sISCALL.equals("1")) {
            txt.setText("Calling To " + sNAME);
            layCallAccept.setVisibility(View.GONE);
        } else {
            txt.setText("Call Receiving From " + sNAME);
            layCallAccept.setVisibility(View.VISIBLE);
        }

        // Muting removes the audio track from the local stream instead of disabling it, and tells
        // the other side through signaling. A tap before acceptCall has built mediaStream does
        // nothing, here and on the pause and switch-camera buttons.
        layMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaStream == null) {
                    return;
                }
                if (isMute) {
                    isMute = false;
                    imgMute.setImageResource(R.drawable.unmute_icon);
                    mediaStream.addTrack(audioTrack);
                    SignalingClient.get().callUnMute(VideoCall_Service.sROOM, VideoCall_Service.sUserID, "");
                } else {
                    isMute = true;
                    imgMute.setImageResource(R.drawable.mute_icon);
                    mediaStream.removeTrack(audioTrack);
                    SignalingClient.get().callMute(VideoCall_Service.sROOM, VideoCall_Service.sUserID, "");
                }
            }
        });

        layPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaStream == null) {
                    return;
                }
                if (isPause) {
                    isPause = false;
                    imgPlayPause.setImageResource(R.drawable.push_icon);
                    mediaStream.addTrack(videoTrack);
                    SignalingClient.get().callStart(VideoCall_Service.sROOM, VideoCall_Service.sUserID, "");
                } else {
                    isPause = true;
                    imgPlayPause.setImageResource(R.drawable.play_icon);
                    mediaStream.removeTrack(videoTrack);
                    SignalingClient.get().callPause(VideoCall_Service.sROOM, VideoCall_Service.sUserID, "");
                }
            }
        });

        // Sends callEnd itself and then passes true, so finishCall does not send a second callEnd.
        layCallCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    SignalingClient.get().callEnd(VideoCall_Service.sROOM, VideoCall_Service.sUserID, "");
                    finishCall(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Declining an incoming call takes the same path as hanging up: callEnd goes to the room
        // and the overlay is torn down.
        layCallDeclined.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    SignalingClient.get().callEnd(VideoCall_Service.sROOM, VideoCall_Service.sUserID, "");
                    finishCall(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Only announces the accept. Hiding the ring panel, stopping the ring and building media
        // happen in onCallAccept, when SignalingClient reports an accept for the room.
        layCallAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    SignalingClient.get().callAccept(VideoCall_Service.sROOM, VideoCall_Service.sUserID, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // isFrontCamera is passed to createCameraCapturer, so toggling it switches
        // between front and back. The old track is removed before setVideoTrack disposes it, and
        // the new one is sunk to the preview and re-added unless video is paused.
        imgSwitchCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaStream == null) {
                    return;
                }
                if (isFrontCamera) {
                    isFrontCamera = false;
                } else {
                    isFrontCamera = true;
                }
                mediaStream.removeTrack(videoTrack);
                setVideoTrack();
                videoTrack.addSink(localView);
                if (!isPause) {
                    mediaStream.addTrack(videoTrack);
                }
            }
        });

        // The empty-string prefix turns a null value into the text "null". That is why isNewRoom
        // rejects "null" as well as an empty room, and why the stored values are compared as
        // strings.
        String sRoomDetail = "" + VideoCall_Service.sROOM;
        String sLastRoom = "" + MySession.get(getApplicationContext(), "LastRoom");
        String sRoomDetailPending = "" + MySession.get(getApplicationContext(), "LastRoomPending");

        MySession.set(getApplicationContext(), "", "LastRoomPending");

        // A call starts for a new room, for the special rooms, or for a pending incoming call
        boolean isNewRoom = (!sRoomDetail.equals("")
                && !sRoomDetail.toLowerCase().equals("null")
                && !sLastRoom.toLowerCase().equals(sRoomDetail.toLowerCase()))
                || sRoomDetail.equals("112211")
                || sRoomDetail.equals("112233");

        boolean isStartCall;
        // An incoming call ("0") whose room matches both LastRoom and the LastRoomPending marker
        // starts again even though the room is not new. Read and cleared just above, the
        // pending marker is used at most once per service start.
        if (sLastRoom.equals(sRoomDetailPending) && sISCALL.equals("0")) {
            // When the stored flag says the call was already accepted, both buttons are hidden and
            // callRing is skipped below, and callAccept is sent after 2000 ms without user input.
            isCallAcceptedFromOther = MySession.getIsAcceptedCall(getApplicationContext());
            if (isCallAcceptedFromOther) {
                layCallDeclined.setVisibility(View.GONE);
                layCallAccept.setVisibility(View.GONE);
            }
            isStartCall = true;
        } else {
            isStartCall = isNewRoom;
        }

        if (isStartCall) {
            // LastRoom is recorded before signaling starts, so a second start for the same room
            // goes to stopSelf below, unless it is the pending incoming case.
            MySession.set(getApplicationContext(), VideoCall_Service.sROOM, "LastRoom");
            // Signaling starts before the overlay is added. Callbacks can therefore arrive first,
            // but view changes are posted to the main looper, which runs them after initView
            // returns.
            SignalingClient.get().init(VideoCall_Service.this, VideoCall_Service.sROOM, MySession.get(getApplicationContext(), "IP"));
            if (!isCallAcceptedFromOther) {
                callRing();
            }
            // An outgoing call fires the background notification request; an incoming call records
            // call-log status "1" for the room. finishCall later records "2", but only for
            // outgoing calls.
            if (sISCALL.equals("1")) {
                callAsync();
                Handler handleris = new Handler(Looper.getMainLooper());
                // For an outgoing call, the call is ended and torn down after 360000 ms (6
                // minutes) if onCallAccept has not set isCallAccepts by then and the call has not
                // already finished (a later call shares the room and the signaling client).
                handleris.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCallAccepts && !isFinishCall) {
                            try {
                                SignalingClient.get().callEnd(VideoCall_Service.sROOM, VideoCall_Service.sUserID, "");
                                finishCall(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 360000);
            } else {
                CallLogUpdate.callLogUpdate(VideoCall_Service.sROOM, "1");
            }
            // The overlay is added only on this start path. The stop path below never has a window
            // to remove, and finishCall removes it only when passed true.
            windowManager.addView(mainView, windowManagerParmes);

            if (isCallAcceptedFromOther) {
                Handler handler = new Handler(Looper.getMainLooper());
                // Runs on the main looper after 2000 ms and sends callAccept as if the accept
                // button were tapped; a failure is only logged.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SignalingClient.get().callAccept(VideoCall_Service.sROOM, VideoCall_Service.sUserID, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);
            }
        } else {
            // Stopping here still leads to onDestroy and finishCall(false). Its null checks and
            // try blocks let it pass over the media objects that acceptCall never built.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the default result and never reads the intent. All setup happens once in
        // onCreate, so starting an already running service does not run initView again.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Posts to the main looper. An outgoing call plays ring.mp3 from the app's storage directory;
     * an incoming call vibrates and plays the default ringtone. From API 28 the ringtone loops by
     * itself. Earlier, a timer checks every 1000 ms, after a 1000 ms delay, and replays it until
     * isCallAccepts is set, at which point the task cancels the timer.
     */
    public void callRing() {
        Handler mHandlerCallRing = new Handler(Looper.getMainLooper());
        mHandlerCallRing.post(new Runnable() {
            @Override
            public void run() {
                Log.e("Ring", "0");
                if (sISCALL.equals("1")) {
                    Log.e("Ring", "1");
                    try {
                        // Any failure building or playing the file ringtone is caught and logged,
                        // leaving the caller with no ring sound.
                        Uri uri = Uri.fromFile(new File(URLString.getImageHidePath(getApplicationContext()) + "/ring.mp3"));
                        ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            ringtone.setLooping(true);
                            ringtone.play();
                        } else {
                            ringtone.play();
                            mTimer.scheduleAtFixedRate(new TimerTask() {
                                @Override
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
                    // The pattern alternates off and on: wait 0 ms, vibrate 100, pause 700,
                    // vibrate 300, giving an 1100 ms cycle. Repeat index 0 loops the whole pattern
                    // until callRingStop cancels it.
                    long[] pattern = {0, 100, 700, 300};
                    vibrator.vibrate(pattern, 0);
                    try {
                        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                        ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            ringtone.setLooping(true);
                            ringtone.play();
                        } else {
                            ringtone.play();
                            mTimer.scheduleAtFixedRate(new TimerTask() {
                                @Override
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
        });
    }

    /**
     * Cancels the timer first so its task cannot restart the ringtone after the stop. The work is
     * posted, so when finishCall calls this, sISCALL is already cleared by the time it runs. The
     * else branch stops both the vibrator and the ringtone, so the ring still ends.
     */
    public void callRingStop() {
        Handler mHandlerCallRingStop = new Handler(Looper.getMainLooper());
        mHandlerCallRingStop.post(new Runnable() {
            @Override
            public void run() {
                Log.e("RingStop", "0");
                try {
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (sISCALL.equals("1")) {
                    Log.e("RingStop", "1");
                    try {
                        if (ringtone != null && ringtone.isPlaying()) {
                            ringtone.stop();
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
                        if (ringtone != null && ringtone.isPlaying()) {
                            ringtone.stop();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds all local media once the call is accepted, and the order matters. The factory is
     * initialized before its builder runs. The capture helper exists before setVideoTrack
     * initializes the camera. localView is initialized before it becomes a sink. mediaStream is
     * complete before any peer connection adds it.
     */
    public void acceptCall() {
        Handler mHandlerAcceptCall = new Handler(Looper.getMainLooper());
        mHandlerAcceptCall.post(new Runnable() {
            @Override
            public void run() {
                audioManager = AppRTCAudioManager.create(getApplicationContext());
                // The audio manager's device callback only logs; device selection is left to
                // AppRTCAudioManager.
                audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
                    @Override
                    public void onAudioDeviceChanged(
                            AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                        onAudioManagerDevicesChanged(selectedAudioDevice, availableAudioDevices);
                    }
                });
                iceServers = new ArrayList<>();
                peerConnectionMap = new HashMap<>();

                // The list holds exactly one ICE server, built from the URI, user name and
                // password stored in the session.
                String sServerURI = MySession.get(getApplicationContext(), "ICE_IP");
                String sServerUserName = MySession.get(getApplicationContext(), "ICE_Username");
                String sServerPassword = MySession.get(getApplicationContext(), "ICE_Password");

                PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(sServerURI)
                        .setUsername(sServerUserName)
                        .setPassword(sServerPassword)
                        .createIceServer();
                iceServers.add(iceServer);

                eglBase = EglBase.create();
                eglBaseContext = eglBase.getEglBaseContext();
                // The switch-camera button is shown only when both a front and a back camera can
                // open.
                if (isSupportBothCamera()) {
                    imgSwitchCam.setVisibility(View.VISIBLE);
                } else {
                    imgSwitchCam.setVisibility(View.GONE);
                }

                PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(VideoCall_Service.this).createInitializationOptions();
                PeerConnectionFactory.initialize(initializationOptions);

                PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                options.disableNetworkMonitor = true;

                // The two true flags turn on this factory's optional encoder settings, VP8
                // hardware encoding and H.264 High Profile. Both factories share the EGL context
                // so hardware codecs can use textures.
                DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(eglBaseContext, true, true);
                DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(eglBaseContext);

                peerConnectionFactory = PeerConnectionFactory.builder()
                        .setOptions(options)
                        .setVideoEncoderFactory(defaultVideoEncoderFactory)
                        .setVideoDecoderFactory(defaultVideoDecoderFactory)
                        .createPeerConnectionFactory();

                // Frames are captured on a dedicated thread named "CaptureThread", which shares
                // the EGL context.
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext);

                remoteView = mainView.findViewById(R.id.remoteView);
                remoteView.setDrawingCacheEnabled(true);

                remoteView.setZOrderOnTop(false);
                remoteView.setZOrderMediaOverlay(false);
                // The remote picture is mirrored like the local one.
                remoteView.setMirror(true);
                remoteViews = new SurfaceViewRenderer[]{remoteView};

                for (SurfaceViewRenderer mRemoteView : remoteViews) {
                    mRemoteView.init(eglBaseContext, null);
                }

                localView = mainView.findViewById(R.id.localView);
                localView.init(eglBaseContext, null);
                localView.setDrawingCacheEnabled(true);
                // The local preview is ordered above the remote surface, so the two surfaces can
                // overlap with the preview on top.
                localView.setZOrderOnTop(true);
                localView.setZOrderMediaOverlay(true);
                localView.setMirror(true);

                // Video is added first, then audio with track id "101". This single stream is
                // attached to every peer connection that getOrCreatePeerConnection creates.
                mediaStream = peerConnectionFactory.createLocalMediaStream("mediaStream");
                setVideoTrack();
                videoTrack.addSink(localView);
                mediaStream.addTrack(videoTrack);

                AudioSource audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
                audioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);
                mediaStream.addTrack(audioTrack);

                // Only the outgoing side sends an offer this way. After 2000 ms it calls joined
                // with whatever mSocketId holds then. The no-argument Handler takes the main
                // looper, since this runnable already runs there.
                if (sISCALL.equals("1")) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            joined(mSocketId);
                            handler.removeCallbacks(this);
                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * Synchronized so two signaling callbacks for the same socket cannot build two connections. It
     * returns the stored connection when one exists. Otherwise it builds one from acceptCall's
     * factory and ICE list, attaches the local stream and stores it under the socket id. Callers
     * reach it only after checking isCallAccepts.
     */
    private synchronized PeerConnection getOrCreatePeerConnection(final String socketId) {
        Log.e("Socket", "getOrCreatePeerConnection");
        try {
            if ( peerConnectionMap!=null && !peerConnectionMap.isEmpty() && peerConnectionMap.get(socketId) != null) {
                PeerConnection pc = peerConnectionMap.get(socketId);
                if (pc != null) {
                    return pc;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(iceServers, new PeerConnectionAdapter("PC:" + socketId) {
            @Override
            public void onIceCandidate(final IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);
                Log.e("Socket", "Send IceCandidate");
                // Each local ICE candidate is sent straight to the socket this connection belongs
                // to.
                SignalingClient.get().sendIceCandidate(iceCandidate, socketId);
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                super.onAddStream(mediaStream);
                Log.e("Socket", "onAddStream");
                // Each remote stream that arrives takes the next renderer in remoteViews, in
                // arrival order, or the last one once all are taken, and only its first video
                // track is shown.
                mediaStream.videoTracks.get(0).addSink(remoteViews[Math.min(remoteViewsIndex++, remoteViews.length - 1)]);
            }
        });
        peerConnection.addStream(mediaStream);
        peerConnectionMap.put(socketId, peerConnection);
        return peerConnection;
    }

    @Override
    public void onCreateRoom() {
    }

    @Override
    public void onPeerJoined(final String socketId) {
        Log.e("Socket", "onPeerJoined");
        // Stored even before the call is accepted, so the delayed joined call in acceptCall can
        // offer to this peer later.
        this.mSocketId = socketId;
        if (isCallAccepts) {
            final PeerConnection peerConnection = getOrCreatePeerConnection(socketId);
            // Offer flow: createOffer, then setLocalDescription with the created offer, then send
            // it to the peer, whose answer arrives in onAnswerReceived.
            peerConnection.createOffer(new SdpAdapter("createOfferSdp:" + socketId) {
                @Override
                public void onCreateSuccess(final SessionDescription sessionDescription) {
                    super.onCreateSuccess(sessionDescription);
                    peerConnection.setLocalDescription(new SdpAdapter("setLocalSdp:" + socketId), sessionDescription);
                    SignalingClient.get().sendSessionDescription(sessionDescription, socketId);
                }
            }, new MediaConstraints());
        }
    }

    /**
     * Repeats onPeerJoined's offer path for an id that is already known, without storing it.
     * acceptCall uses it for the outgoing side.
     */
    public void joined(final String socketId) {
        if (isCallAccepts) {
            final PeerConnection peerConnection = getOrCreatePeerConnection(socketId);
            peerConnection.createOffer(new SdpAdapter("createOfferSdp:" + socketId) {
                @Override
                public void onCreateSuccess(final SessionDescription sessionDescription) {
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
            final String socketId = data.optString("from");
            final PeerConnection peerConnection = getOrCreatePeerConnection(socketId);
            peerConnection.setRemoteDescription(new SdpAdapter("setRemoteSdp:" + socketId), new SessionDescription(SessionDescription.Type.OFFER, data.optString("sdp")));
            peerConnection.createAnswer(new SdpAdapter("localAnswerSdp") {
                @Override
                public void onCreateSuccess(final SessionDescription sessionDescription) {
                    super.onCreateSuccess(sessionDescription);
                    peerConnectionMap.get(socketId).setLocalDescription(new SdpAdapter("setLocalSdp:" + socketId), sessionDescription);
                    SignalingClient.get().sendSessionDescription(sessionDescription, socketId);
                }
            }, new MediaConstraints());
        }
    }

    @Override
    public void onAnswerReceived(JSONObject data) {
        Log.e("Socket", "onAnswerReceived");
        if (isCallAccepts) {
            String socketId = data.optString("from");
            PeerConnection peerConnection = getOrCreatePeerConnection(socketId);
            peerConnection.setRemoteDescription(new SdpAdapter("setRemoteSdp:" + socketId), new SessionDescription(SessionDescription.Type.ANSWER, data.optString("sdp")));
        }
    }

    @Override
    public void onIceCandidateReceived(JSONObject data) {
        Log.e("Socket", "onIceCandidateReceived");
        if (isCallAccepts) {
            String socketId = data.optString("from");
            PeerConnection peerConnection = getOrCreatePeerConnection(socketId);
            // The IceCandidate fields are sdpMid from "id", the m-line index from "label" and the
            // candidate SDP from "candidate". optInt returns 0 when "label" is missing.
            peerConnection.addIceCandidate(new IceCandidate(data.optString("id"), data.optInt("label"), data.optString("candidate")));
        }
    }

    @Override
    public void onCallMute(JSONObject data) {
        // Shows the peer's mute notice. If "from" is missing, getString throws and sFrom stays
        // empty. Events with an empty or own user id are ignored, so only the other party changes
        // the status line. The unmute, pause and start handlers below follow the same rule.
        Handler mHandlerCallMute = new Handler(Looper.getMainLooper());
        mHandlerCallMute.post(new Runnable() {
            @Override
            public void run() {
                String sFrom = "";
                try {
                    sFrom = data.getString("from");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!sFrom.equals("") && !sFrom.equals(VideoCall_Service.sUserID)) {
                    isMuteClient = true;
                    setText();
                }
            }
        });
    }

    @Override
    public void onCallUnMute(JSONObject data) {
        // Clears the remote mute flag so setText drops the audio part of the notice.
        Handler mHandlerCallUnMute = new Handler(Looper.getMainLooper());
        mHandlerCallUnMute.post(new Runnable() {
            @Override
            public void run() {
                String sFrom = "";
                try {
                    sFrom = data.getString("from");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!sFrom.equals("") && !sFrom.equals(VideoCall_Service.sUserID)) {
                    isMuteClient = false;
                    setText();
                }
            }
        });
    }

    @Override
    public void onCallPause(JSONObject data) {
        // Sets the remote pause flag; combined with a mute, setText shows the joint message.
        Handler mHandlerCallPause = new Handler(Looper.getMainLooper());
        mHandlerCallPause.post(new Runnable() {
            @Override
            public void run() {
                String sFrom = "";
                try {
                    sFrom = data.getString("from");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!sFrom.equals("") && !sFrom.equals(VideoCall_Service.sUserID)) {
                    isPauseClient = true;
                    setText();
                }
            }
        });
    }

    @Override
    public void onCallStart(JSONObject data) {
        // "Start" is the signaling name for resuming video, so it clears the remote pause flag.
        Handler mHandlerCallStart = new Handler(Looper.getMainLooper());
        mHandlerCallStart.post(new Runnable() {
            @Override
            public void run() {
                String sFrom = "";
                try {
                    sFrom = data.getString("from");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!sFrom.equals("") && !sFrom.equals(VideoCall_Service.sUserID)) {
                    isPauseClient = false;
                    setText();
                }
            }
        });
    }

    @Override
    public void onCallEnd(JSONObject data) {
        // A remote end tears down with true, so the overlay is removed and the service stopped
        // without sending callEnd back.
        Handler mHandlerCallEnd = new Handler(Looper.getMainLooper());
        mHandlerCallEnd.post(new Runnable() {
            @Override
            public void run() {
                try {
                    finishCall(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCallEndByUser(JSONObject data) {
    }

    /**
     * Hides the ringing panel and sets isCallAccepts before acceptCall runs, so the posted media
     * setup and later signaling handlers see the call as accepted.
     */
    @Override
    public void onCallAccept(JSONObject data) {
        Handler mHandlerCallAccept = new Handler(Looper.getMainLooper());
        mHandlerCallAccept.post(new Runnable() {
            @Override
            public void run() {
                layCallView.setVisibility(View.GONE);
                isCallAccepts = true;
                callRingStop();
                acceptCall();
            }
        });
    }

    /**
     * Sends one background GET request carrying the URL-encoded room, sCID and type 1; the
     * response is only logged. Room "a b", for example, is sent as "a+b".
     */
    private class CallAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String encodeMsg = "";
            try {
                encodeMsg = URLEncoder.encode(VideoCall_Service.sROOM, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String sURL = "https://clinic.example//frmDailyNotification.aspx?msg=" + encodeMsg + "&uid=" + VideoCall_Service.sCID + "&type=1";
            Log.e("Send URL", "-" + sURL);
            String sReturn = GetDataFromUrl.GetData(sURL);
            Log.e("Send Log", "-" + sReturn);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

    /**
     * The remote flags choose one of four texts. For example, mute true and pause false shows the
     * name followed by " Mute Audio.", and both false hides the line and clears it.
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
    public void onDestroy() {
        super.onDestroy();
        try {
            if (!callAsync.isCancelled()) {
                callAsync.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            finishCall(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Disposes capturer, source and track in that order. Each has its own try block, so one
     * failure does not skip the rest. An interrupted stopCapture is ignored and dispose still
     * runs. The fields keep their old references until setVideoTrack replaces them.
     */
    public void clearVideoTrack() {
        try {
            if (videoCapturerMain != null) {
                try {
                    videoCapturerMain.stopCapture();
                } catch (InterruptedException e) {
                }
                try {
                    videoCapturerMain.dispose();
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
     * Always disposes the previous capturer, source and track first, so it can be called again on
     * each camera switch. 480, 640, 20 asks for 480x640 frames at 20 fps. "100" is the video track
     * id, alongside audio "101". Without a camera facing the requested way the track gets no
     * frames.
     */
    public void setVideoTrack() {
        clearVideoTrack();
        videoCapturerMain = createCameraCapturer(getApplicationContext(), isFrontCamera);
        boolean isScreencast;
        try {
            // With no matching camera, createCameraCapturer returns null. Calling isScreencast on
            // it then throws, and the source is created as non-screencast.
            isScreencast = videoCapturerMain.isScreencast();
        } catch (Exception e) {
            e.printStackTrace();
            isScreencast = false;
        }
        videoSource = peerConnectionFactory.createVideoSource(isScreencast);
        // The capturer is initialized and started only when one exists, so a missing camera yields
        // a track whose source gets no frames.
        if (videoCapturerMain != null) {
            videoCapturerMain.initialize(surfaceTextureHelper, getApplicationContext(), videoSource.getCapturerObserver());
            videoCapturerMain.startCapture(480, 640, 20);
        }
        videoTrack = peerConnectionFactory.createVideoTrack("100", videoSource);
    }

    /**
     * Uses Camera2 when the device supports it, otherwise Camera1. It scans the device names until
     * both facings have opened a capturer. For example, a device whose only camera faces front
     * returns false, and the switch button stays hidden.
     */
    private boolean isSupportBothCamera() {
        CameraEnumerator enumerator;
        if (Camera2Enumerator.isSupported(getApplicationContext())) {
            enumerator = new Camera2Enumerator(getApplicationContext());
        } else {
            enumerator = new Camera1Enumerator();
        }
        final String[] deviceNames = enumerator.getDeviceNames();
        boolean foundFront = false, foundBack = false;
        for (String deviceName : deviceNames) {
            Log.e("deviceName", "deviceName = " + deviceName);
            if (enumerator.isFrontFacing(deviceName) && !foundFront) {
                Log.e("deviceName", "deviceName FrontFacing= " + deviceName);
                final CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    foundFront = true;
                }
            }
            if (enumerator.isBackFacing(deviceName) && !foundBack) {
                Log.e("deviceName", "deviceName BackFacing= " + deviceName);
                final CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    foundBack = true;
                }
            }
            if (foundBack && foundFront) {
                break;
            }
        }

        if (foundBack && foundFront) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the capturer for the first device facing the requested way that opens, or null when
     * none does.
     */
    private VideoCapturer createCameraCapturer(Context context, boolean isFrontCamera) {
        CameraEnumerator enumerator;
        if (Camera2Enumerator.isSupported(context)) {
            enumerator = new Camera2Enumerator(context);
        } else {
            enumerator = new Camera1Enumerator();
        }
        final String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (isFrontCamera ? enumerator.isFrontFacing(deviceName) : enumerator.isBackFacing(deviceName)) {
                final CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    /**
     * Created and started in acceptCall, then stopped and cleared in finishCall, so a null value
     * means no call audio is active.
     */
    private AppRTCAudioManager audioManager = null;
    /**
     * Only logs the selected and available devices; nothing changes routing here.
     */
    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    /**
     * isSendEndCall true means the end came from a button, the remote side or the timeout. The overlay is
     * then removed and the service stopped. isSendEndCall false comes from onDestroy: callEnd is sent
     * from here and stopSelf is not called again.
     */
    public void finishCall(boolean isSendEndCall) {
        // The log update and callRingStop run before the guard. Because sISCALL is cleared at the
        // end of the first pass, a repeated call skips the update and only stops the ring again.
        if (sISCALL.equals("1")) {
            CallLogUpdate.callLogUpdate(VideoCall_Service.sROOM, "2");
        }
        // The ring is stopped first so tone and vibration end even if a later teardown step
        // throws.
        callRingStop();
        if (!isFinishCall) {
            isFinishCall = true;
            if (!isSendEndCall) {
                SignalingClient.get().callEnd(VideoCall_Service.sROOM, VideoCall_Service.sUserID, "");
            }
            try {
                // The camera is stopped and released before its source and capture helper.
                if (videoCapturerMain != null) {
                    videoCapturerMain.stopCapture();
                    videoCapturerMain.dispose();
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
                    // Both tracks are detached before the stream is disposed, so dispose does not
                    // release them through the stream.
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
                        // Each renderer stops drawing before it is released; after release it
                        // cannot draw again.
                        renderer.pauseVideo();
                        renderer.release();
                    }
                }
                if (audioManager!=null) {
                    audioManager.stop();
                    audioManager = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // If acceptCall never ran, videoTrack is null. The exception is caught, and the
                // audio dispose in the same block is skipped with it.
                videoTrack.dispose();
                audioTrack.dispose();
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
                // Shuts down signaling after all media is gone, so no callback can reach disposed
                // objects through it.
                SignalingClient.get().destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The notification is removed and sISCALL reset on both paths. The reset also makes
            // the later posted callRingStop take its stop-everything branch.
            cancelNotification(getApplicationContext());
            sISCALL = "";
            // Only the true path removes the overlay and stops the service; on the false path
            // onDestroy is already running.
            if (isSendEndCall) {
                try {
                    windowManager.removeView(mainView);
                    stopSelf();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void callAsync() {
        // An AsyncTask can run only once, so any earlier task is cancelled and a fresh one is
        // handed to MyAsync to execute.
        if (!callAsync.isCancelled()) {
            callAsync.cancel(true);
        }
        callAsync = new CallAsync();
        MyAsync.callAsync(callAsync);
    }

    public void cancelNotification(Context context) {
        // The notification is posted only from API 26, so there is nothing to cancel below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotification = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotification.cancel(notification_Code);
        }
    }

    private void Notify(String notificationTitle, String notificationMessage) {
        // Below API 26 no notification is posted and the service does not enter the foreground.
        // The request code comes from the current time cast to int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, MainActivity.class);

            PendingIntent pendingIntent;
            // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            createNotificationChannel();

            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationMessage)
                    .setSmallIcon(R.drawable.logo)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent)
                    .build();
            int notificationId = notification_Code;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the camera and microphone foreground types are passed. They must be
                // declared for this service in the manifest, or startForeground fails.
                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(notificationId, notification);
            }
        }
    }

    /**
     * Low importance with sound, lights and vibration off keeps the notification silent, so the
     * ring comes only from callRing. Creating a channel that already exists again leaves its
     * settings as they were.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "VideoCall Foreground",
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setDescription("VideoCall Foreground");
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

}
