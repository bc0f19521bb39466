/*
 * Runs video calls through the speed check and the signalling server, using CallTestBase's login,
 * Peer and view helpers. A patient starts a call from Home's tile, a scripted Peer answers the
 * offer and trades candidates, and the call's buttons send mute, pause, switch-camera and hang-up
 * messages both ways. A staff member starts from the appointment details, where a local CONNECT
 * proxy's delay selects what the speed check shows. Two more tests cover signalling that never
 * connects and a phone with only a back camera. speedCheck changes the process-wide default
 * ProxySelector and puts the old one back in finally.
 */
package com.lanvatia.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanvatia.homeopathic.Admin_Appointment_Details;
import com.lanvatia.homeopathic.Admin_Appointment_List;
import com.lanvatia.homeopathic.Home;
import com.lanvatia.homeopathic.Internet_Restart_Dialog;
import com.lanvatia.homeopathic.R;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.GetJsonData;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.webrtc.PeerConnection;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

/** J17: a video call through the speed check and the signalling server. */
public class CallFromHomeTest extends CallTestBase {

    @Test
    public void patientCallsTheDoctorFromHome() throws Exception {
        login("9876543210");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        View tile = home.findViewById(R.id.layVideoCall);
        // The tile only appears after Home's refresh finds today's appointment, hence the long
        // wait.
        assertTrue("video tile for today's appointment", waitFor(() -> tile.getVisibility() == View.VISIBLE, 30000));
        tile.performClick();
        // A passing speed check starts the call activity without any further tap.
        assertTrue("speed check passes into the call", waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 30000));
        VideoCall_Activity call = startNext(home);
        shows(call::findViewById, R.id.txtInfo, "Waiting for join Doctor");

        // The Peer joins the patient's room as the user "1".
        peer = new Peer("9876543210", "1");
        JSONObject offer = peer.await("offer");
        assertTrue(offer.getString("sdp").contains("m=video 100"));
        // The answer is sent back to the sender of the offer, followed by a candidate once the
        // call has sent its own.
        peer.message("answer", offer.getString("from"));
        peer.await("candidate");
        peer.message("candidate", offer.getString("from"));
        remoteVideo(call::findViewById);
        // The call keeps its peer connections keyed by the remote socket id.
        PeerConnection pc = call.peerConnectionMap.get(peer.socket.id());
        assertTrue(waitFor(() -> pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED, 20000));
        assertEquals("front camera", "1", frame(call.findViewById(R.id.localView)));
        screenshot(call, "video_call_activity");

        call.findViewById(R.id.layMute).performClick();
        call.findViewById(R.id.layPlayPause).performClick();
        // The mute message carries the sender's user id "0" on the patient side, and the pause
        // message carries the room.
        assertEquals("0", peer.await("CallMute").getString("from"));
        assertEquals("9876543210", peer.await("CallPause").getString("room"));
        call.findViewById(R.id.imgSwitchCam).performClick();
        assertEquals("back camera", "0", frame(call.findViewById(R.id.localView)));
        // Actions sent by the Peer must show up as status text in the call.
        peer.action("CallMute");
        shows(call::findViewById, R.id.txtInfo, "Doctor Mute Audio.");
        peer.action("CallPause");
        shows(call::findViewById, R.id.txtInfo, "Doctor Pause Video or Mute Audio.");
        screenshot(call, "video_call_activity_status");
        assertFalse("video paused before the camera switch stays out", rejoin("9876543210", call::findViewById).getString("sdp").contains("m=video"));

        // Hanging up sends CallEndByUser and finishes the call.
        call.findViewById(R.id.layCallCut).performClick();
        peer.await("CallEndByUser");
        assertTrue(call.isFinishing());
    }

    /** The check times a download in seconds: under 6 it opens the call, under 10 it warns and lets the user go on, else cancel only. */
    @Test
    public void staffCallsFromDetailsAfterTheSpeedCheck() throws Exception {
        login("9000000001");
        String today = serverState().getString("today");
        // Sets selectedMap to the first of today's appointments for the staff user, as the list
        // screen would before it opens the details.
        Admin_Appointment_List.selectedMap = GetJsonData.getData(GetDataFromSVC.GetData("ED", Arrays.asList(OB.SetData("UID", "101"),
                OB.SetData("FirstDate", today), OB.SetData("LastDate", today), OB.SetData("Status", "All")).toString(), "storeA_GetAppointmentList"), "Table").get(0);
        Admin_Appointment_Details details = Robolectric.buildActivity(Admin_Appointment_Details.class).setup().get();

        // A delay of -1 refuses the connection, so an error is shown and no call button appears.
        Dialog speed = speedCheck(details, -1, R.id.txtError);
        assertTrue(((TextView) speed.findViewById(R.id.txtError)).getText().toString().startsWith("Error: java.net.ConnectException"));
        assertEquals(View.GONE, speed.findViewById(R.id.layCall).getVisibility());
        screenshot(details, "speed_check_failed");
        speed.findViewById(R.id.layCancel).performClick();
        assertFalse(speed.isShowing() || shadowOf(details).peekNextStartedActivity() != null);

        // 11000 ms exceeds the 10 second limit, so only cancel is offered along with the slow
        // message.
        speed = speedCheck(details, 11000, R.id.layCancel);
        assertEquals(details.getString(R.string.speedSlow), ((TextView) speed.findViewById(R.id.txtInfo)).getText().toString());
        assertEquals(View.GONE, speed.findViewById(R.id.layCall).getVisibility());

        // 7000 ms lies between 6 and 10 seconds, so the warning is shown together with the call
        // button.
        speed = speedCheck(details, 7000, R.id.layCall);
        assertEquals(details.getString(R.string.speedMsg), ((TextView) speed.findViewById(R.id.txtInfo)).getText().toString());
        screenshot(details, "speed_check_slow");
        speed.findViewById(R.id.layCall).performClick();
        VideoCall_Activity call = startNext(details);
        shows(call::findViewById, R.id.txtInfo, "Waiting for join Ramesh Patel");
        // Starting from the details screen makes the call run as the staff side, user "1".
        assertEquals("staff side", "1", VideoCall_Activity.sUserID);
        call.findViewById(R.id.layCallCut).performClick();
    }

    @Test
    public void restartDialogWhenSignallingNeverConnects() throws Exception {
        MySession.set(app, "", "IP");  // soket.txt never fetched
        VideoCall_Activity.sROOM = "9876543210";
        VideoCall_Activity.sUserID = "0";
        VideoCall_Activity call = Robolectric.buildActivity(VideoCall_Activity.class).setup().get();
        // The main looper is moved on 19 seconds with no restart dialog, then 2 more, after which
        // the dialog must be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(latestDialog() instanceof Internet_Restart_Dialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(latestDialog().isShowing() && latestDialog() instanceof Internet_Restart_Dialog);
        screenshot(call, "restart_dialog");
        // Cancelling the restart dialog finishes the call.
        latestDialog().findViewById(R.id.layCancel).performClick();
        assertTrue(call.isFinishing());
    }

    @Test
    public void phoneWithoutAFrontCamera() throws Exception {
        // With only a back camera available, the call shows a capture error instead of starting
        // the video.
        backCameraOnly();
        login("9876543210");
        VideoCall_Activity.sROOM = "9876543210";
        VideoCall_Activity.sUserID = "0";
        VideoCall_Activity call = Robolectric.buildActivity(VideoCall_Activity.class).setup().get();
        shows(call::findViewById, R.id.txtInfo, "Error on video capture");
        screenshot(call, "video_call_activity_no_camera");
    }

    /** Taps video call with HTTPS through a local proxy that opens each tunnel after delayMs (negative: refused). */
    private static Dialog speedCheck(Admin_Appointment_Details details, long delayMs, int shows) throws Exception {
        InetAddress local = InetAddress.getByName("localhost");
        ProxySelector old = ProxySelector.getDefault();
        // Port 0 takes any free port, bound to localhost only.
        try (ServerSocket proxy = new ServerSocket(0, 50, local)) {
            // Closing the socket at once makes every connect through the proxy fail with
            // ConnectException.
            if (delayMs < 0) proxy.close();
            else new Thread(() -> tunnel(proxy, delayMs)).start();
            // From here on, HTTPS connections in this process go through the proxy until finally
            // restores the old selector.
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(local, proxy.getLocalPort())));
            details.findViewById(R.id.crdVideoCall).performClick();
            Dialog speed = latestDialog();
            // The check is done once the view the caller expects becomes visible.
            assertTrue(waitFor(() -> speed.findViewById(shows).getVisibility() == View.VISIBLE, 30000));
            return speed;
        } finally {
            ProxySelector.setDefault(old);
        }
    }

    /** One tunnel (the check makes one connection), as an HTTP CONNECT proxy does. */
    private static void tunnel(ServerSocket proxy, long delayMs) {
        // Accepts a single client, answers a CONNECT after the delay, and pipes bytes both ways
        // until either side closes. Any exception ends the tunnel silently and closes the sockets.
        try (Socket c = proxy.accept()) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            // Reads one byte at a time and stops at the blank line that ends the request head.
            for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) head.append((char) b);
            // The second word of "CONNECT host:443 HTTP/1.1" is split into host and port.
            String[] target = head.toString().split(" ")[1].split(":");
            // This sleep is the time the speed check measures.
            Thread.sleep(delayMs);
            try (Socket server = new Socket(target[0], Integer.parseInt(target[1]))) {
                c.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                // The client-to-server copy runs on its own thread, while this thread copies
                // server to client until the server closes.
                new Thread(() -> { try { in.transferTo(server.getOutputStream()); } catch (Exception ignored) { } }).start();
                server.getInputStream().transferTo(c.getOutputStream());
            }
        } catch (Exception ignored) { }
    }
}
