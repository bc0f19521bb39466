/*
 * Runs the video call as an overlay service started from CallTemp's buttons, with a socket.io Peer
 * as the other phone. It checks what the overlay shows and what the test server records: the push,
 * the room members and the posted call statuses. Each test logs in, then presses a button through
 * press, which builds the service from the intent the click started. The test then reads the
 * overlay window and steps the signalling with the Peer. Waits run on the real clock through
 * waitFor, and the main looper is moved by hand only where the app's delayed work has to fire.
 */
package com.lanvatia.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import com.lanvatia.homeopathic.CallTemp;
import com.lanvatia.homeopathic.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** J19: the call as an overlay service, from CallTemp's buttons; the call status goes to the server. */
public class CallServiceTest extends CallTestBase {

    @Test
    public void callButtonCallsOutInTheOverlay() throws Exception {
        // login stores the login answer and the host, and it must run before press starts the
        // service.
        login("9876543210");
        // Keeping the service lets the end of the test check that it stopped itself.
        VideoCall_Service service = press(R.id.layCall);
        View overlay = overlay();
        shows(overlay::findViewById, R.id.txt, "Calling To Alex");
        // As caller, the app makes the server push the room id as msg with uid "0" to the other
        // side.
        assertTrue("the other side is pushed the room", waitFor(() -> serverState().getJSONArray("push").toString().contains("\"msg\":\"112233\",\"uid\":\"0\""), 20000));
        shot(overlay, "call_service_calling");

        // The Peer joins only after the app's room exists, so the app is the first member and
        // sends the offer once the Peer accepts.
        roomOpen("112233");
        peer = new Peer("112233", "0");
        peer.action("CallAccept");
        // The answer goes to the offer's sender socket id.
        peer.message("answer", peer.await("offer").getString("from"));
        remoteVideo(overlay::findViewById);
        overlay.findViewById(R.id.layMute).performClick();
        // The Peer keeps only actions whose from differs from its own user "0", so this CallMute
        // is the app's, sent as user "1".
        assertEquals("1", peer.await("CallMute").getString("from"));
        overlay.findViewById(R.id.layPlayPause).performClick();
        overlay.findViewById(R.id.imgSwitchCam).performClick();
        // rejoin makes the app send a new offer, and because video was paused before the switch,
        // that offer carries no m=video line.
        assertFalse("video paused before the camera switch stays out", rejoin("112233", overlay::findViewById).getString("sdp").contains("m=video"));
        peer.action("CallPause");
        shows(overlay::findViewById, R.id.txt2, "Alex Pause Video");
        shot(overlay, "call_service_connected");

        overlay.findViewById(R.id.layCallCut).performClick();
        peer.await("CallEnd");
        // Hanging up posts status "2" for room 112233, then the service stops and removes its
        // overlay window, so overlay() returns null.
        assertTrue("call status 2 posted", waitFor(() -> posted("2"), 20000));
        assertTrue(shadowOf(service).isStoppedBySelf() && overlay() == null);
    }

    @Test
    public void receiveButtonRingsThenAccepts() throws Exception {
        // On the receiving side the Peer opens the room first as user "1", so the app joins second
        // and records the Peer's joinedId.
        login("9876543210");
        peer = new Peer("112233", "1");
        roomOpen("112233");
        VideoCall_Service service = press(R.id.layReceive);
        View overlay = overlay();
        shows(overlay::findViewById, R.id.txt, "Call Receiving From Doctor");
        assertTrue("rings", shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // Ringing starts the vibrator and posts status "1" before any accept.
        assertTrue("call status 1 posted", waitFor(() -> posted("1"), 20000));
        shot(overlay, "call_service_receiving");
        for (int button : new int[]{R.id.layMute, R.id.layPlayPause, R.id.imgSwitchCam}) overlay.findViewById(button).performClick();  // under the ringing cover: no call yet

        // The offer later is addressed to joinedId, so it must be set, and the real-clock wait
        // keeps the app's delayed work from running early.
        peer.awaitApp();
        overlay.findViewById(R.id.layCallAccept).performClick();
        assertEquals("0", peer.await("CallAccept").getString("from"));
        // Accepting stops the ring and hides the ringing cover.
        assertTrue(waitFor(() -> !shadowOf(app.getSystemService(Vibrator.class)).isVibrating() && overlay.findViewById(R.id.layCallView).getVisibility() == View.GONE, 20000));
        // Here the Peer sends the offer and the app only answers.
        peer.message("offer", peer.joinedId);
        peer.await("answer");
        remoteVideo(overlay::findViewById);
        overlay.findViewById(R.id.layCallCut).performClick();
        peer.await("CallEnd");
        assertTrue(shadowOf(service).isStoppedBySelf() && overlay() == null);
    }

    /** The call's accept and media wait for the other side's accept; without a front camera it goes on without the local picture. */
    @Test
    public void receivingOnAPhoneWithoutAFrontCamera() throws Exception {
        // The front camera is removed before anything starts, so the call never gets it.
        backCameraOnly();
        login("9876543210");
        peer = new Peer("112233", "1");
        roomOpen("112233");
        press(R.id.layReceive);
        View overlay = overlay();
        peer.awaitApp();
        overlay.findViewById(R.id.layCallAccept).performClick();
        assertTrue(waitFor(() -> overlay.findViewById(R.id.layCallView).getVisibility() == View.GONE, 20000));
        peer.message("offer", peer.joinedId);
        // The answer still holds a video section, m=video 100, although no local picture is sent.
        assertTrue(peer.await("answer").getString("sdp").contains("m=video 100"));
        remoteVideo(overlay::findViewById);
        // frame returns null because the local renderer never got a frame.
        assertNull(frame(overlay.findViewById(R.id.localView)));
    }

    /** A declined call's six-minute timeout, firing during the next call in the room, leaves that call alone. */
    @Test
    public void declinedCallsTimeoutLeavesTheNextCall() throws Exception {
        // The first call is declined once the room is open, and the server then drops the room.
        login("9876543210");
        press(R.id.layCall);
        roomOpen("112233");
        overlay().findViewById(R.id.layCallDeclined).performClick();
        assertTrue(waitFor(() -> !serverState().getJSONObject("rooms").has("112233"), 20000));
        // One minute of looper time passes, which leaves five minutes on the declined call's
        // six-minute timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        VideoCall_Service service = press(R.id.layCall);
        roomOpen("112233");
        peer = new Peer("112233", "0");
        // Both the app and the Peer are in the room before the clock jumps.
        assertTrue(waitFor(() -> serverState().getJSONObject("rooms").getJSONArray("112233").length() == 2, 20000));
        // Five more minutes makes six in all, so the old timer fires while the second call is
        // ringing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        peer.action("CallAccept");
        peer.message("answer", peer.await("offer").getString("from"));
        remoteVideo(overlay()::findViewById);
        // The second call's service is still running after that timeout.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    /**
     * The click only records the service intent, so press builds and starts the service itself
     * from that intent with start id 1.
     */
    private VideoCall_Service press(int button) throws Exception {
        CallTemp temp = Robolectric.buildActivity(CallTemp.class).setup().get();
        temp.findViewById(button).performClick();
        return Robolectric.buildService(VideoCall_Service.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    /**
     * This matches the JSON text of the server's callStatus list for room 112233 only, and other
     * fields may follow CallStatus.
     */
    private static boolean posted(String status) throws Exception {
        return serverState().getJSONArray("callStatus").toString().contains("{\"Room\":\"112233\",\"CallStatus\":\"" + status + "\"");
    }
}
