/*
 * Runs the incoming-call alert as a foreground service. On creation it posts an ongoing
 * notification with reject, accept and body tap targets, then starts a ringtone and a repeating
 * vibration. Reject sends an intent back to this service, whose onStartCommand ends the alert and
 * stops the service; accept and body taps open MainActivity under different actions.
 * cancelNotification removes the notification, posts the stop for sound and vibration to the main
 * thread, and leaves foreground state; both cancelService and onDestroy run it. The channel is
 * silent because sound and vibration are driven directly.
 */
package com.lanvatia.FCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.lanvatia.homeopathic.MainActivity;
import com.lanvatia.homeopathic.R;
import com.lanvatia.utils.GetDetails;

import java.util.Timer;
import java.util.TimerTask;

public class Notification_Foreground extends Service {

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * The same id is passed to startForeground and to cancel; the two must match for
     * cancelNotification to remove the call notification.
     */
    int notification_Code = 375;
    /**
     * Kept separate from the message channel so this one can stay silent while keeping high
     * importance.
     */
    String NOTIFICATION_CHANNEL_ID = "CallNoti_Foreground";
    private RemoteViews mRemoteViews;
    Context mContext;
    /**
     * Created once per service instance. A cancelled Timer cannot schedule again, so ringing
     * cannot be restarted within the same instance.
     */
    Timer mTimer = new Timer();
    // Playing notification sound
    Ringtone ringtone;
    Vibrator vibrator;

    boolean isCancel = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // onCreate runs once per instance. A repeated start while the service is alive reaches
        // only onStartCommand, so nothing is posted or rung again.
        Notify();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only the reject action is handled. A start with no action, like the one from
        // MyFirebaseMessagingService, just leaves the service running.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(Constants.ACTION.REJECT_ACTION)) {
                Log.e("IsCall", "REJECT_ACTION");
                cancelService();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed and pass a null
        // intent, which the check above tolerates. Recreation reruns onCreate and so rings again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also reached after cancelService's stopSelf, so cleanup can run twice. Each step
        // tolerates this: cancel can be repeated, and the stop checks for null and isPlaying.
        cancelNotification();
    }

    public void cancelService() {
        cancelNotification();
        stopSelf();
    }

    public void cancelNotification() {
        // Each step has its own try, so one failure does not skip the rest. mNotificationManager
        // is set only on Android 8.0 and later; before that, stopForeground(true) alone removes
        // the notification.
        try {
            if (mNotificationManager != null) {
                mNotificationManager.cancel(notification_Code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            callRingStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // true removes the notification shown by startForeground as the service leaves foreground
        // state.
        stopForeground(true);
    }

    private void Notify() {

        // Opened by a tap outside the custom buttons. It has no action, so its PendingIntent stays
        // distinct from sMain's.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        }


        String miInfo = GetDetails.getMANUFACTURER();

        Log.e("miInfo", "-" + miInfo);

        // A vendor check on the manufacturer string selects the smaller layout. Both layouts must
        // contain the layReject, layAccept and layMainNoti ids used below.
        if (!miInfo.toLowerCase().contains("xiaomi"))
            mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_view);
        else
            mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_view_mini);


        // An explicit intent back to this service, which onStartCommand recognises by
        // REJECT_ACTION.
        Intent sReject = new Intent(this, Notification_Foreground.class);
        sReject.setAction(Constants.ACTION.REJECT_ACTION);

        //android 12 or later must specify FLAG_MUTABLE or FLAG_IMMUTABLE in pending intent otherwise throw exception

        PendingIntent sRejectPending;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sRejectPending = PendingIntent.getService(this, 0, sReject, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            sRejectPending = PendingIntent.getService(this, 0, sReject, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        Intent sAccept = new Intent(this, MainActivity.class);
        sAccept.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // All PendingIntents here use request code 0. They stay distinct only because their
        // actions or targets differ. Without these actions, FLAG_UPDATE_CURRENT would merge accept
        // and main into one PendingIntent.
        sAccept.setAction(Constants.ACTION.ACCEPT_ACTION);

        //android 12 or later must specify FLAG_MUTABLE or FLAG_IMMUTABLE in pending intent otherwise throw exception

        PendingIntent sAcceptPending;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sAcceptPending = PendingIntent.getActivity(this, 0, sAccept, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            sAcceptPending = PendingIntent.getActivity(this, 0, sAccept, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        Intent sMain = new Intent(this, MainActivity.class);
        sMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        sMain.setAction(Constants.ACTION.MAIN_ACTION);

        //android 12 or later must specify FLAG_MUTABLE or FLAG_IMMUTABLE in pending intent otherwise throw exception

        PendingIntent sMainPending;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sMainPending = PendingIntent.getActivity(this, 0, sMain, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            sMainPending = PendingIntent.getActivity(this, 0, sMain, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        mRemoteViews.setOnClickPendingIntent(R.id.layReject, sRejectPending);
        mRemoteViews.setOnClickPendingIntent(R.id.layAccept, sAcceptPending);
        mRemoteViews.setOnClickPendingIntent(R.id.layMainNoti, sMainPending);


        createNotificationChannel();
        mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        // The ticker reads app_name from the R class of the other imported package, not from this
        // app's R.
        String tickerText = getResources().getString(com.paytm.pgsdk.R.string.app_name);

        // setContent replaces the standard layout with the custom views. setOngoing keeps the
        // notification from being swiped away. The all-zero pattern means the builder itself
        // causes no vibration on versions without channels.
        mBuilder.setSmallIcon(R.drawable.logo)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setContent(mRemoteViews)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(new long[]{0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L})
                .setTicker(tickerText);
        // Must happen soon after a startForegroundService request; otherwise the system stops the
        // app with an error.
        startForeground(notification_Code, mBuilder.build());

        callRing();
    }


    private void createNotificationChannel() {

        // Sound, lights and vibration are all off on the channel, so they do not overlap the
        // ringtone and Vibrator that callRing starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Call Notification";

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(name);

            channel.setSound(null, null);

            channel.enableLights(false);

            channel.enableVibration(false);

            // The only place mNotificationManager is assigned.
            mNotificationManager = getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(channel);
        }
    }


    public void callRing() {
        // Posted to the main looper so that callRing and callRingStop run in post order on one
        // thread. A stop posted after a ring therefore runs after it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                try {
                    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                    // Ringtone.setLooping exists only from Android 9; older versions use the timer
                    // below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ringtone.setLooping(true);
                        ringtone.play();
                    } else {
                        ringtone.play();

                        // Restart the ringtone whenever it finishes, since looping is unavailable here
                        mTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                // The first check runs 1000 ms after scheduling, then every 1000
                                // ms on the Timer's own thread, so a finished tone restarts within
                                // about a second.
                                if (!isCancel) {
                                    if (ringtone != null && !ringtone.isPlaying()) {
                                        ringtone.play();
                                    }
                                } else {
                                    if (mTimer != null)
                                        mTimer.cancel();
                                }
                            }
                        }, 1000, 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    long[] sVibrats = new long[]{0, 100, 700, 300};

                    // Repeat index 0 loops the whole pattern: no wait, 100 ms buzz, 700 ms pause,
                    // 300 ms buzz. One 1100 ms cycle repeats until vibrator.cancel.
                    vibrator.vibrate(sVibrats, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void callRingStop() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                try {
                    // Stops further replay runs; a run already in progress finishes first.
                    if (mTimer != null)
                        mTimer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The null check covers a stop that runs before any ring set the field, or
                    // after a ring that failed before assigning it.
                    if (ringtone != null && ringtone.isPlaying()) {
                        ringtone.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (vibrator != null) {
                        vibrator.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
