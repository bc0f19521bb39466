/*
 * Tests VideoCall_Activity2, which reads its room, user and name from static fields set before it
 * is built. They also test VideoCall, which takes its room, name, ids and ISCALL role from intent
 * extras. Which side joins the room first decides who offers. The screen that joins second answers
 * the Peer's offer, and the first one offers when the Peer joins. Shared helpers from CallTestBase
 * drive the Peer, wait for remote video on track 300 and rejoin on track 302. Looper time is moved
 * by hand only to fire timeouts, here the 20 s restart check and VideoCall's one-minute ring.
 */
package com.lanvatia.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.lanvatia.homeopathic.Home;
import com.lanvatia.homeopathic.Internet_Restart_Dialog;
import com.lanvatia.homeopathic.R;
import com.lanvatia.utils.MySession;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;

/** J18: VideoCall_Activity2, and VideoCall started by its intent. */
public class OtherCallScreensTest extends CallTestBase {

    @Test
    public void activity2AnswersTheSideThatOpenedTheRoom() throws Exception {
        // The Peer opens the room, so Activity2 joins second and is expected to answer rather than
        // offer.
        peer = new Peer("9876543210", "1");
        roomOpen("9876543210");
        VideoCall_Activity2 call = activity2();
        peer.awaitApp();
        peer.message("offer", peer.joinedId);
        // The answer's audio line, m=audio 101, shows it came from the app.
        assertTrue(peer.await("answer").getString("sdp").contains("m=audio 101"));
        peer.await("candidate");
        remoteVideo(call::findViewById);

        // Mute and pause each send an action that the Peer waits for below.
        call.findViewById(R.id.layMute).performClick();
        call.findViewById(R.id.layPlayPause).performClick();
        peer.await("CallMute");
        peer.await("CallPause");
        call.findViewById(R.id.imgSwitchCam).performClick();
        // Video paused before the switch stays out of the offer sent on rejoin.
        assertFalse("video paused before the camera switch stays out", rejoin("9876543210", call::findViewById).getString("sdp").contains("m=video"));
        peer.action("CallPause");
        // The Peer's CallPause shows a text built from sNAME.
        shows(call::findViewById, R.id.txtInfo, "Doctor Pause Video");
        screenshot(call, "video_call_activity2");
        // CallEndByUser from the other side finishes the screen, and waitFor is needed because it
        // arrives over the socket.
        peer.action("CallEndByUser");
        assertTrue("the other side's hang-up closes the call", waitFor(call::isFinishing, 20000));
    }

    /** The other side leaving without hanging up (its screen paused) keeps the room and waits; on its rejoin a new offer goes out. */
    @Test
    public void activity2WaitsForTheOtherSideToRejoin() throws Exception {
        // Here Activity2 opens the room first, so the Peer's join makes the app send an offer.
        VideoCall_Activity2 call = activity2();
        roomOpen("9876543210");
        peer = new Peer("9876543210", "1");
        peer.await("offer");
        peer.action("CallEnd");
        // CallEnd followed by a bye with the Peer's socket id keeps the screen open and shows the
        // waiting text.
        peer.socket.emit("bye", peer.socket.id());
        shows(call::findViewById, R.id.txtInfo, "Doctor Leave call.\nWaiting for rejoin.");
        peer.socket.close();
        // A new socket joins as the same user, the app offers to it again, and the answer goes
        // back to that offer's sender.
        peer = new Peer("9876543210", "1");
        peer.message("answer", peer.await("offer").getString("from"));
        remoteVideo(call::findViewById);
        call.findViewById(R.id.layCallCut).performClick();
    }

    /** Leaving either call screen before signalling connects ends the call: no dialog 20 s later over the finished screen. */
    @Test
    public void noRestartDialogAfterLeaving() throws Exception {
        // The host that login would store is cleared here, and the static room and user ids of
        // both screens are set directly instead.
        MySession.set(app, "", "IP");
        VideoCall_Activity.sROOM = VideoCall_Activity2.sROOM = "9876543210";
        VideoCall_Activity.sUserID = VideoCall_Activity2.sUserID = "0";
        for (Class<? extends Activity> screen : Arrays.asList(VideoCall_Activity.class, VideoCall_Activity2.class)) {
            // Each screen is built and paused at once, and the pause alone must finish it.
            assertTrue(Robolectric.buildActivity(screen).setup().pause().get().isFinishing());
            // Twenty-one looper seconds pass the 20 s mark where the restart dialog would appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
            assertFalse(screen.getName(), latestDialog() instanceof Internet_Restart_Dialog);
        }
    }

    /** VideoCall_Activity2 says so; VideoCall's accepted call goes on without the local picture. */
    @Test
    public void phoneWithoutAFrontCamera() throws Exception {
        backCameraOnly();
        // Without a front camera Activity2 shows this error text.
        shows(activity2()::findViewById, R.id.txtInfo, "Error on video capture");

        peer = new Peer("778899", "1");
        roomOpen("778899");
        // ISCALL "0" makes VideoCall the receiving side, after the Peer has opened room 778899.
        VideoCall call = Robolectric.buildActivity(VideoCall.class, intent("0")).setup().get();
        peer.awaitApp();
        call.findViewById(R.id.layCallAccept).performClick();
        assertTrue(waitFor(() -> call.findViewById(R.id.layCallView).getVisibility() == View.GONE, 20000));
        peer.message("offer", peer.joinedId);
        assertTrue(peer.await("answer").getString("sdp").contains("m=video 100"));
        remoteVideo(call::findViewById);
        // The accepted call goes on, but the local renderer never gets a frame.
        assertNull(frame(call.findViewById(R.id.localView)));
    }

    @Test
    public void videoCallRingsTheOtherSideAndConnectsWhenAccepted() throws Exception {
        login("9876543210");
        // ISCALL "1" makes VideoCall the caller, so it shows the calling text and hides the accept
        // button.
        VideoCall call = Robolectric.buildActivity(VideoCall.class, intent("1")).setup().get();
        shows(call::findViewById, R.id.txt, "Calling To Doctor");
        assertEquals(View.GONE, call.findViewById(R.id.layCallAccept).getVisibility());
        // The push uid "101" is the CID extra, and msg is the ROOM extra.
        assertTrue("the other side is pushed the room", waitFor(() -> serverState().getJSONArray("push").toString().contains("\"msg\":\"778899\",\"uid\":\"101\""), 20000));
        screenshot(call, "video_call_calling");

        roomOpen("778899");
        peer = new Peer("778899", "1");
        peer.action("CallAccept");
        peer.message("answer", peer.await("offer").getString("from"));
        remoteVideo(call::findViewById);
        // After a rejoin the call view stays hidden, so the screen does not go back to the ringing
        // cover.
        rejoin("778899", call::findViewById);
        assertEquals(View.GONE, call.findViewById(R.id.layCallView).getVisibility());
        screenshot(call, "video_call_connected");
        call.findViewById(R.id.layCallCut).performClick();
        peer.await("CallEnd");
        // This is checked straight after CallEnd arrives, with no wait.
        assertTrue(call.isFinishing());
    }

    @Test
    public void videoCallGivesUpAfterAMinuteUnanswered() throws Exception {
        login("9876543210");
        // The start time is read before the screen is built, so the deadline counts from its
        // launch.
        long start = SystemClock.uptimeMillis();
        VideoCall call = Robolectric.buildActivity(VideoCall.class, intent("1")).setup().get();
        roomOpen("778899");
        peer = new Peer("778899", "1");
        assertTrue(waitFor(() -> serverState().getJSONObject("rooms").getJSONArray("778899").length() == 2, 20000));
        // This idles only for what remains up to 59 s after start, so looper time already spent
        // counts toward the minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 59000 - SystemClock.uptimeMillis()));
        assertFalse(call.isFinishing());
        // Two more seconds reach 61 s, past the minute, and the app then sends CallEnd and
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        peer.await("CallEnd");
        assertTrue(call.isFinishing());
    }

    @Test
    public void videoCallReceiverAnswersAfterAccepting() throws Exception {
        login("9876543210");
        peer = new Peer("778899", "1");
        roomOpen("778899");
        VideoCall call = Robolectric.buildActivity(VideoCall.class, intent("0")).setup().get();
        shows(call::findViewById, R.id.txt, "Call Receiving From Doctor");
        screenshot(call, "video_call_receiving");
        // The accept below must still work after this click.
        call.findViewById(R.id.layMute).performClick();  // under the ringing cover: no stream to mute yet
        peer.awaitApp();
        // Accepting sends CallAccept as "0", and the Peer, not the app, sends the offer afterward.
        call.findViewById(R.id.layCallAccept).performClick();
        assertEquals("0", peer.await("CallAccept").getString("from"));
        assertTrue(waitFor(() -> call.findViewById(R.id.layCallView).getVisibility() == View.GONE, 20000));
        peer.message("offer", peer.joinedId);
        peer.await("answer");
        remoteVideo(call::findViewById);
        peer.action("CallEnd");
        // The other side's CallEnd finishes the screen.
        assertTrue(waitFor(call::isFinishing, 20000));
    }

    @Test
    public void videoCallWithoutItsLaunchGoesHome() throws Exception {
        // Without the launch extras VideoCall starts Home and finishes.
        VideoCall call = Robolectric.buildActivity(VideoCall.class).setup().get();
        assertEquals(Home.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
        assertTrue(call.isFinishing());
    }

    /**
     * The screen gets no intent, so its static fields must be set before it is built.
     */
    private VideoCall_Activity2 activity2() {
        login("9876543210");
        VideoCall_Activity2.sROOM = "9876543210";
        VideoCall_Activity2.sUserID = "0";
        VideoCall_Activity2.sNAME = "Doctor";
        return Robolectric.buildActivity(VideoCall_Activity2.class).setup().get();
    }

    /** As the clinic's call screen starts it: the extras and exactly these flags. */
    private Intent intent(String isCall) {
        // The flags are passed exactly as given, and ID "0" and CID "101" are separate extras.
        return new Intent(app, VideoCall.class).setFlags(0x34000000).putExtra("ISCALL", isCall).putExtra("ROOM", "778899")
                .putExtra("NAME", "Doctor").putExtra("ID", "0").putExtra("CID", "101");
    }
}
