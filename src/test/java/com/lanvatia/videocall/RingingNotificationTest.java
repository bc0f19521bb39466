/*
 * Follows an incoming call from a type-1 push through the ringing foreground notification to an
 * accepted call in the overlay. The push bundle goes straight into MyFirebaseMessagingService, and
 * the Notification_Foreground it starts is then built by hand. The notification's content view is
 * inflated so its buttons can be clicked as ordinary views. Each click's started activity or
 * service intent is read from the shadow application and run in turn.
 */
package com.lanvatia.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.lanvatia.FCM.Constants;
import com.lanvatia.FCM.MyFirebaseMessagingService;
import com.lanvatia.FCM.Notification_Foreground;
import com.lanvatia.homeopathic.MainActivity;
import com.lanvatia.homeopathic.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** J21: a type-1 push rings with a notification; its body, Reject and Accept taps. */
public class RingingNotificationTest extends CallTestBase {

    @Test
    public void ringingNotificationTaps() throws Exception {
        login("9876543210");
        // The Peer opens the room first, so the app joins second and the Peer learns its joinedId.
        peer = new Peer("445566", "1");
        roomOpen("445566");
        Bundle push = new Bundle();
        push.putString("message", "445566");
        push.putString("type", "1");
        // The push carries the room id as message with type "1".
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        ServiceController<Notification_Foreground> ringing = Robolectric.buildService(Notification_Foreground.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Idling runs the service's posted work, which starts the vibrator.
        shadowOf(Looper.getMainLooper()).idle();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue("rings", shadowOf(vibrator).isVibrating());
        Notification n = shadowOf(ringing.get()).getLastForegroundNotification();
        // The RemoteViews are inflated into real views so that performClick works.
        View view = n.contentView.apply(app, new FrameLayout(app));
        shot(view, "ringing_notification");

        view.findViewById(R.id.layMainNoti).performClick();
        assertEquals(Constants.ACTION.MAIN_ACTION, shadowOf(app).getNextStartedActivity().getAction());

        view.findViewById(R.id.layReject).performClick();
        // The Reject tap restarts the same service with its intent as start id 2, which stops the
        // ring, stops the service and removes notification 375.
        ringing.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(vibrator).isVibrating() || !shadowOf(ringing.get()).isStoppedBySelf());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(375));

        // The Accept tap opens MainActivity with ACCEPT_ACTION, and MainActivity starts
        // VideoCall_Service, which is built here.
        view.findViewById(R.id.layAccept).performClick();
        Intent accept = shadowOf(app).getNextStartedActivity();
        assertEquals(Constants.ACTION.ACCEPT_ACTION, accept.getAction());
        Robolectric.buildActivity(MainActivity.class, accept).setup();
        Robolectric.buildService(VideoCall_Service.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        peer.awaitApp();  // before the accept it sends 2 s later
        View overlay = overlay();
        // The overlay opens already accepted, without its accept button and without a second ring.
        assertEquals("accepted already", View.GONE, overlay.findViewById(R.id.layCallAccept).getVisibility());
        assertFalse("no second ring", shadowOf(vibrator).isVibrating());
        assertEquals("0", peer.await("CallAccept").getString("from"));
        assertTrue(waitFor(() -> overlay.findViewById(R.id.layCallView).getVisibility() == View.GONE, 20000));
        peer.message("offer", peer.joinedId);
        peer.await("answer");
        remoteVideo(overlay::findViewById);
        overlay.findViewById(R.id.layCallCut).performClick();
        peer.await("CallEnd");
    }
}
