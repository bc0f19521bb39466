/*
 * fcm() builds and creates a new MyFirebaseMessagingService, and message() puts the four data
 * fields into a RemoteMessage for it. shown() reads the posted notification back, ring() follows a
 * type-"1" push into the ringing service Android starts, and tap() clicks a button of that
 * service's notification. The tests check the stored token and its later upload, the plain
 * notifications and the list they open, and that a second call for a room already accepted starts
 * nothing.
 */
package com.lanvatia.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.lanvatia.homeopathic.AppTestBase;
import com.lanvatia.homeopathic.Home;
import com.lanvatia.homeopathic.MainActivity;
import com.lanvatia.homeopathic.Notification_Activity;
import com.lanvatia.homeopathic.R;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;



/**
 * J20: what Firebase hands to MyFirebaseMessagingService (a new token, data messages, a call for a
 * room already taken). The ringing notification's taps and the accepted call are in
 * videocall/RingingNotificationTest.
 */
public class PushTest extends AppTestBase {

    Application app;

    /**
     * Each test starts after resetServer, with the draw-over-other-apps setting reported as
     * allowed.
     */
    @Before
    public void device() throws Exception {
        resetServer();
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
    }

    MyFirebaseMessagingService fcm() {
        // Each call makes a new service instance, so nothing carries over in its fields between
        // messages.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    static RemoteMessage message(String title, String text, String type, String image) {
        // The room of a call travels in the "message" field (see ring()), and "type" picks the
        // kind of push.
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("message", text);
        b.putString("type", type);
        b.putString("image", image);
        return new RemoteMessage(b);
    }

    Notification shown() {
        // Only notification id 0 is read. The tests call it after each message and expect that
        // message's notification there.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    /** A type-1 push for the room; the ringing service Android starts for it, or null. */
    ServiceController<Notification_Foreground> ring(String room) {
        fcm().onMessageReceived(message("", room, "1", ""));
        // No started service means the push was ignored. Otherwise the intent must target
        // Notification_Foreground, and it is run through create and startCommand with flags 0 and
        // startId 1.
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) return null;
        assertEquals(Notification_Foreground.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(Notification_Foreground.class, started).create().startCommand(0, 1);
    }

    /** Taps a button of the ringing notification's layout. */
    static void tap(ServiceController<Notification_Foreground> ring, int id) {
        Notification n = shadowOf(ring.get()).getLastForegroundNotification();
        // The RemoteViews are inflated into a throwaway FrameLayout so the button can be clicked
        // like a real view.
        View v = n.contentView.apply(ring.get(), new FrameLayout(ring.get()));
        v.findViewById(id).performClick();
    }

    @Test
    public void newTokenIsStoredAndHomesNextRefreshUploadsItWithTheDeviceId() throws Exception {
        // A fixed ANDROID_ID lets the uploaded device row be matched by its IMEI field.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978");
        fcm().onNewToken("tok");
        assertEquals("tok", MySession.getAccessToken(app));
        assertTrue(MySession.getIsUpdate(app));

        // Stores a login result fetched from the server for the number. Home's start must then
        // clear the update flag within 30 s, which the assertion checks.
        MySession.setLoginResult(app, GetDataFromSVC.GetData("ED", "[" + OB.SetData("MobileNo", "9876543210") + "]", "storeA_Login"));
        Robolectric.buildActivity(Home.class).setup();
        assertTrue(waitFor(() -> !MySession.getIsUpdate(app), 30000));

        // Exactly one device row, holding UID "1", the token and the ANDROID_ID.
        JSONArray devices = serverState().getJSONArray("devices");
        assertEquals(1, devices.length());
        JSONObject d = devices.getJSONObject(0);
        assertEquals("1", d.getString("UID"));
        assertEquals("tok", d.getString("UserRegistrationId"));
        assertEquals("5f1e2d3c4b5a6978", d.getString("IMEI"));
    }

    @Test
    public void messagesPostNotificationsThatOpenTheStoredList() throws Exception {
        // Type "0" pushes become plain notifications carrying the pushed title and text.
        fcm().onMessageReceived(message("Clinic news", "Open on Sunday", "0", ""));
        Notification n = shown();
        assertEquals("Clinic news", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open on Sunday", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With an image URL the notification carries a big picture; without one it carries none.
        fcm().onMessageReceived(message("New banner", "See it", "0", "https://clinic.example/Banner/1.png"));
        assertNotNull(shown().extras.get(Notification.EXTRA_PICTURE));

        fcm().onMessageReceived(message("", "No title", "0", ""));
        n = shown();
        // An empty title falls back to the app name.
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));

        // The tap intent opens Notification_Activity with the message text as the "Notification"
        // extra. The list then shows all three messages, so every push was kept.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Notification_Activity.class.getName(), open.getComponent().getClassName());
        assertEquals("No title", open.getStringExtra("Notification"));
        Notification_Activity list = Robolectric.buildActivity(Notification_Activity.class, open).setup().get();
        settle(2000);
        String shown = texts(list.getWindow().getDecorView());
        assertTrue(shown, shown.contains("No title") && shown.contains("New banner") && shown.contains("Open on Sunday"));
        screenshot(list, "push-notification-list");
    }

    @Test
    public void aCallForTheRoomAlreadyTakenIsIgnored() throws Exception {
        // The first ring is accepted and its MainActivity is started. The second call names the
        // same room in other letter case, and it must start no service and leave the stored
        // notifications empty.
        ServiceController<Notification_Foreground> ring = ring("push-same");
        tap(ring, R.id.layAccept);
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ring.destroy();
        // Cleared so that the second ring() sees only services started by its own push.
        shadowOf(app).clearStartedServices();
        assertNull(ring("PUSH-SAME"));
        assertTrue(Notification_Data.getNotiArray(app).isEmpty());
    }
}
