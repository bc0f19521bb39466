/*
 * Handles Firebase Cloud Messaging events. A refreshed token is saved in MySession and the device
 * subscribes to the "All" topic. Each data message becomes either an incoming call or a visible
 * notification. onMessageReceived reads the image, message, title and type entries, turns missing
 * entries into empty strings, and downloads the image when a URL is given. Type "1" writes the
 * room into VideoCall_Service static fields and starts Notification_Foreground; any other type is
 * posted by sendNotificationNoti and appended to the stored list through Notification_Data.
 */
package com.lanvatia.FCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.lanvatia.homeopathic.Home;
import com.lanvatia.homeopathic.Notification_Activity;
import com.lanvatia.utils.MySession;
import com.lanvatia.videocall.VideoCall_Service;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.paytm.pgsdk.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Channel id shared by createNotificationChannelForAndroidO and both builders. On Android 8.0
     * and later, a notification posted to a channel id that was never created is not shown.
     */
    String NOTIFICATION_CHANNEL_ID = "LanvatiaApp";
    /**
     * Both fields are reassigned on each sendNotificationNoti call.
     * createNotificationChannelForAndroidO reads notificationManager, so it must be assigned
     * first.
     */
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    public static final String BROADCAST_ACTION = "com.steppin.msg";
    /**
     * Key names looked up in the FCM data map. The sender must use these exact keys, and the
     * lookups are case-sensitive.
     */
    public final static String Key_message = "message";
    public final static String Key_image = "image";
    public final static String Key_type = "type";
    public final static String Key_title = "title";

    Intent intentChat;
    /**
     * Overwritten for every message. It is null when no image URL is sent or when the download
     * fails.
     */
    Bitmap image;

    /**
     * Runs when FCM issues a new registration token. The token is saved as MySession's access
     * token, the "All" topic subscription is renewed, and IsUpdate is set to "1".
     */
    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        Log.e("NEW_TOKEN", s);
        MySession.setAccessToken(getApplicationContext(), s);
        FirebaseMessaging.getInstance().subscribeToTopic("All");
        MySession.setIsUpdate(getApplicationContext(), "1");
    }

    public void subscribeTopic() {
    }

    /**
     * The image download below blocks this method until it finishes or fails, so posting the
     * notification waits for it.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        Log.e(TAG, "FCM Data: " + remoteMessage.getData());

        String sImage, sMessage, sTitle, sType;

        intentChat = new Intent(BROADCAST_ACTION);


        // All four lookups follow the same pattern: an exception or a missing key yields "", so
        // the later equals calls never see null. Example: a payload with only title and message
        // leaves sImage and sType as "".
        try {
            sImage = remoteMessage.getData().get(Key_image);
        } catch (Exception e) {
            e.printStackTrace();
            sImage = "";
        }
        sImage = (sImage == null) ? "" : sImage;

        Bundle bnData = new Bundle();
        bnData.putString(Key_image, sImage);

        try {
            sMessage = remoteMessage.getData().get(Key_message);
        } catch (Exception e) {
            e.printStackTrace();
            sMessage = "";
        }
        sMessage = (sMessage == null) ? "" : sMessage;

        bnData.putString(Key_message, sMessage);

        try {
            sTitle = remoteMessage.getData().get(Key_title);
        } catch (Exception e) {
            e.printStackTrace();
            sTitle = "";
        }
        sTitle = (sTitle == null) ? "" : sTitle;

        bnData.putString(Key_title, sTitle);

        try {
            sType = remoteMessage.getData().get(Key_type);
        } catch (Exception e) {
            e.printStackTrace();
            sType = "";
        }
        sType = (sType == null) ? "" : sType;

        bnData.putString(Key_type, sType);


        // The "null" check here is case-sensitive, unlike the title and room checks, so only the
        // exact lowercase text skips the download.
        if (!sImage.equals("") && !sImage.equals("null")) {
            image = getBitmapFromURL(sImage);
        } else {
            image = null;
        }

        // Milliseconds since the epoch, turned into text for the Time entry.
        String sTime = System.currentTimeMillis() + "";

        // A one-entry list in the shape Notification_Data.addNotiArray takes, with IsRead starting
        // at "0". It is built for every message but stored only in the non-call branch.
        ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> temp = new HashMap<String, String>();
        temp.put("NotificationTitle", sTitle);
        temp.put("Notification", sMessage);
        temp.put("Time", sTime);
        temp.put("type", sType);
        temp.put("NotificationImage", sImage);
        temp.put("IsRead", "0");
        listdata.add(temp);

        // For type "1" the message is the room name. It is ignored when empty, "null", or equal,
        // ignoring case, to the value stored under "LastRoom". Call messages start the ringing
        // Notification_Foreground instead of a notification, and are not added to the stored list.
        if (sType.equals("1")) {
            // Prefixing "" turns a null session value into the text "null", so the toLowerCase
            // comparison below cannot throw.
            String sLastValues = "" + MySession.get(getApplicationContext(), "LastRoom");

            // There are no braces, so the try below is the whole body of this if. A room that
            // fails the check does nothing at all.
            if (!sMessage.equals("") && !sMessage.toLowerCase().equals("null") && !sMessage.toLowerCase().equals(sLastValues.toLowerCase()))
                try {
                    // Written before the start request. Only sROOM comes from the payload; the
                    // other four are fixed values.
                    VideoCall_Service.sISCALL = "0";
                    VideoCall_Service.sROOM = sMessage;
                    VideoCall_Service.sNAME = "Doctor";
                    VideoCall_Service.sUserID = "0";
                    VideoCall_Service.sCID = "0";

                    Intent intent = new Intent(getApplicationContext(), Notification_Foreground.class);
                    // From Android 8.0, a background start must use startForegroundService, and
                    // the started service must then call startForeground promptly.
                    // Notification_Foreground does this from onCreate.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } else {
            // The raw URL string is passed along too, because the activity's extras carry only
            // text and never the bitmap.
            sendNotificationNoti(sTitle, sMessage, image, sImage, sType);

            Notification_Data.addNotiArray(getApplicationContext(), listdata);
        }
    }


    /**
     * Builds and posts one notification whose tap opens Notification_Activity with the message,
     * title, image URL and type as extras. Request code 0 with FLAG_UPDATE_CURRENT means every
     * post reuses one PendingIntent, with its extras replaced by the latest message.
     */
    private void sendNotificationNoti(String title, String msg, Bitmap bitmap, String image, String sType) {
        Intent intent = new Intent(this, Home.class);

        intent = new Intent(this, Notification_Activity.class);
        Bundle bn = new Bundle();
        bn.putString("Notification", msg);
        bn.putString("NotificationTitle", title);
        bn.putString("NotificationImage", image);
        bn.putString(Key_type, sType);

        intent.putExtras(bn);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE); //Make pending intent it mutable
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The check ignores case, so "", "null" or "NULL" titles fall back to the app_name string.
        if (title.equals("") || title.toLowerCase().equals("null"))
            title = getApplicationContext().getResources().getString(R.string.app_name);
        //header

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Must follow the notificationManager assignment, because the channel method does nothing
        // while it is null. Creating an existing channel again only updates its name and
        // description, so later changes to importance or vibration here do not reach existing
        // installs.
        createNotificationChannelForAndroidO();

        // On Android 8.0 and later, the builder's sound, vibration and lights are ignored in
        // favour of the channel's settings. These values take effect only on older versions.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Alternating wait and buzz, starting with a wait: 500 ms pause, 500 ms buzz, 500 ms
        // pause, 500 ms buzz, 500 ms pause.
        long[] sVibrat = new long[]{500, 500, 500, 500, 500};


        if (bitmap != null) {


            // Below Android 8.0, line breaks are removed from the text shown with a picture. For
            // example, "Dose\nat noon" becomes "Doseat noon".
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                msg = msg.replaceAll("[\n\r]", "");
                msg = msg.replaceAll("\r", "");
            }

            // BigPictureStyle shows the bitmap when the notification is expanded; when collapsed,
            // it shows only the title and text.
            notificationBuilder =
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(com.lanvatia.homeopathic.R.drawable.notification_icon)
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setStyle(new NotificationCompat.BigPictureStyle()
                                    .bigPicture(bitmap))
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setLights(Color.BLUE, 1, 1)
                            .setVibrate(sVibrat)
                            .setContentIntent(pendingIntent);


        } else {
            // The later setStyle replaces the earlier one, so the expanded view shows the whole
            // message text.
            notificationBuilder =
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(com.lanvatia.homeopathic.R.drawable.notification_icon)
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setLights(Color.BLUE, 1, 1)
                            .setVibrate(sVibrat)
                            .setContentIntent(pendingIntent);
        }


        // Id 0 is used for every post, so each new notification replaces the one on screen instead
        // of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

    //create a notification channel.
    // Android 8.0 (api level 26) and higher only
    // High importance channel
    private void createNotificationChannelForAndroidO() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                NotificationChannel notificationChannel;

                // IMPORTANCE_HIGH lets notifications on this channel appear as heads-up banners.
                // The pattern below is a 0 ms wait, 1000 ms buzz, 500 ms pause and 1000 ms buzz.
                notificationChannel =
                        new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                "LanvatiaApp Notification.",
                                NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.setDescription("LanvatiaApp Notification.");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(true);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Returns null when the URL is malformed, when connecting or reading throws an IOException, or
     * when the bytes are not a decodable image. The StrictMode policy applies to the calling
     * thread and stays in place after this returns.
     */
    public static Bitmap getBitmapFromURL(String strURL) {
        try {
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream before the finally block disconnects, so both
            // are released on success and on failure.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
