package com.lanvatia.videocall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvatia.homeopathic.AppTestBase;
import com.lanvatia.homeopathic.R;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.webrtc.SurfaceViewRenderer;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntFunction;

import io.socket.client.IO;
import io.socket.client.Socket;

/** The call tests' phone (back camera "0", front camera "1", overlay allowed) and the other phone (Peer). */
abstract class CallTestBase extends AppTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    Peer peer;

    @Before
    public void device() throws Exception {
        resetServer();
        for (int i = 0; i < 2; i++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, i == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf(app.getSystemService(CameraManager.class)).addCamera("" + i, c);
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(i, info);
        }
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Takes the front camera ("1") away, from both camera APIs. */
    void backCameraOnly() {
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera("1");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * The Peer's connection drops and it joins the room again, its video now track 302; waits for
     * that video on the screen's remote renderer and returns the screen's offer to the new socket.
     */
    JSONObject rejoin(String room, IntFunction<View> screen) throws Exception {
        peer.socket.close();
        assertTrue(waitFor(() -> serverState().getJSONObject("rooms").getJSONArray(room).length() == 1, 20000));
        peer = new Peer(room, peer.user);
        peer.video = "302";
        JSONObject offer = peer.await("offer");
        peer.message("answer", offer.getString("from"));
        assertTrue("the new video", waitFor(() -> "302".equals(frame(screen.apply(R.id.remoteView))), 20000));
        return offer;
    }

    @After
    public void hangUp() {
        if (peer != null) peer.socket.close();
    }

    /** Stores the server's storeA_Login answer as Login_Activity does, and soket.txt's host as Home does. */
    void login(String mobile) {
        MySession.setLoginResult(app, GetDataFromSVC.GetData("ED", "[" + OB.SetData("MobileNo", mobile) + "]", "storeA_Login"));
        MySession.set(app, "clinic.example", "IP");
    }

    static void roomOpen(String room) throws Exception {
        assertTrue("room " + room + " open", waitFor(() -> serverState().getJSONObject("rooms").has(room), 20000));
    }

    /** The call overlay on the screen (activities' windows are DecorViews), or null. */
    static View overlay() {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews())
            if (v instanceof RelativeLayout) return v;
        return null;
    }

    /** Waits for the text of a screen's (activity's or overlay's) TextView. */
    static void shows(IntFunction<View> screen, int id, String text) throws Exception {
        TextView v = (TextView) screen.apply(id);
        assertTrue(text, waitFor(() -> v.getText().toString().equals(text), 20000));
    }

    /** Waits for the Peer's video (track 300) on the screen's remote renderer. */
    static void remoteVideo(IntFunction<View> screen) throws Exception {
        assertTrue("remote video", waitFor(() -> "300".equals(frame(screen.apply(R.id.remoteView))), 20000));
    }

    static String frame(View renderer) {
        return ((SurfaceViewRenderer) renderer).getFrame() == null ? null : ((SurfaceViewRenderer) renderer).getFrame().source;
    }

    /** A PNG of a window of no activity (overlay, notification), 320 wide. */
    static void shot(View view, String name) throws Exception {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshots/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The other phone of user id "user": a socket.io client in the room, speaking SignalingClient's messages. */
    static class Peer {
        final Socket socket;
        final String user;
        final List<JSONObject> got = new CopyOnWriteArrayList<>();
        volatile String video = "300";  // its video track's id
        volatile String joinedId;  // the app's socket id when it joined after this one

        Peer(String room, String user) throws Exception {
            this.user = user;
            socket = IO.socket("https://clinic.example");
            socket.on("message", a -> got.add((JSONObject) a[0]));
            socket.on("action", a -> { if (!user.equals(((JSONObject) a[0]).optString("from"))) got.add((JSONObject) a[0]); });
            socket.on("join", a -> joinedId = "" + a[1]);
            socket.connect();
            socket.emit("create or join", room);
        }

        /** Waits, on the real clock only (the app's delayed work must not run yet), for the app to join after this one. */
        void awaitApp() throws Exception {
            for (int i = 0; i < 200 && joinedId == null; i++) Thread.sleep(100);
            assertTrue("the app joined", joinedId != null);
        }

        /** The first payload of that type from the app, waited for. */
        JSONObject await(String type) throws Exception {
            JSONObject[] found = new JSONObject[1];
            assertTrue("the other side got " + type, waitFor(() -> {
                for (JSONObject o : got) if (type.equals(o.optString("type"))) { found[0] = o; return true; }
                return false;
            }, 20000));
            return found[0];
        }

        void action(String type) throws Exception {
            socket.emit("action", new JSONObject().put("type", type).put("from", user).put("to", "").put("Details", ""));
        }

        /** An offer or answer of stream "peer" (audio 301, video), or a candidate. */
        void message(String type, String to) throws Exception {
            JSONObject o = new JSONObject().put("type", type).put("from", socket.id()).put("to", to);
            if (type.equals("candidate")) o.put("label", 0).put("id", "video").put("candidate", "candidate:1 1 udp 1 peer.local 5000 typ host");
            else o.put("sdp", "v=0\r\na=stream:peer\r\nm=audio 301\r\nm=video " + video + "\r\n");
            socket.emit("message", o);
        }
    }
}
