/*
 * Wraps a Socket.IO connection that carries WebRTC call setup and call-control messages between
 * peers in a named room. One shared instance comes from get(), and init must run first because
 * only init creates the socket. init connects to https plus the given host, asks to create or join
 * the room, and registers the handlers that turn server events into Callback calls.
 * sendSessionDescription and sendIceCandidate emit "message" events tagged with this socket's id
 * as sender, while the call* methods emit "action" events with the same type names the action
 * handler dispatches on. destroy announces departure, closes the socket and drops the shared
 * instance.
 */
package com.lanvatia.videocall;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignalingClient {

    /**
     * Cleared by destroy, so the next get() builds a fresh client with no socket.
     */
    private static SignalingClient instance;

    /**
     * Null until init; sendIceCandidate, sendSessionDescription and destroy use it without a null
     * check, while the call* methods test it first.
     */
    private Socket socket;

    private Callback callback;

    private SignalingClient() {
    }

    /**
     * Creates the instance lazily, rechecking inside the class lock so two threads racing on the
     * first call do not each build one.
     */
    public static SignalingClient get() {
        if (instance == null) {
            synchronized (SignalingClient.class) {
                if (instance == null) {
                    instance = new SignalingClient();
                }
            }
        }
        return instance;
    }

    public void init(Callback callback, final String room, final String host) {
        // Stored before connecting so the handlers below can reach the receiver; calling init
        // again replaces both the callback and the socket field.
        this.callback = callback;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            socket = IO.socket("https://" + host);
            socket.connect();
            // Only the room name is sent; the created and joined handlers below call onCreateRoom
            // and onSelfJoined, while full and log events are received and ignored.
            socket.emit("create or join", room);
            socket.on("created", args -> {
                callback.onCreateRoom();
            });
            socket.on("full", args -> {

            });
            socket.on("join", args -> {
                // The peer id is taken from the second argument and turned into text with
                // String.valueOf, so a null there reaches onPeerJoined as "null".
                callback.onPeerJoined(String.valueOf(args[1]));
            });
            socket.on("joined", args -> {
                callback.onSelfJoined();
            });
            socket.on("log", args -> {

            });
            socket.on("bye", args -> {
                // Unlike join, the id here is the first argument and is cast, so a non-string
                // value throws inside the listener.
                callback.onPeerLeave((String) args[0]);
            });
            // Only JSONObject payloads are routed: their type picks onOfferReceived,
            // onAnswerReceived or onIceCandidateReceived, and any other type is dropped.
            socket.on("message", args -> {
                Object payload = args[0];
                if (payload instanceof String) {
                    // plain string payloads are ignored
                } else if (payload instanceof JSONObject) {
                    JSONObject data = (JSONObject) payload;
                    String type = data.optString("type");
                    if ("offer".equals(type)) {
                        callback.onOfferReceived(data);
                    } else if ("answer".equals(type)) {
                        callback.onAnswerReceived(data);
                    } else if ("candidate".equals(type)) {
                        callback.onIceCandidateReceived(data);
                    }
                }
            });
            // Same routing for call-control events; the type strings are the same ones the call*
            // methods below send.
            socket.on("action", args -> {
                Object payload = args[0];
                if (payload instanceof String) {
                    // plain string payloads are ignored
                } else if (payload instanceof JSONObject) {
                    JSONObject data = (JSONObject) payload;
                    String type = data.optString("type");
                    if ("CallMute".equals(type)) {
                        callback.onCallMute(data);
                    } else if ("CallUnMute".equals(type)) {
                        callback.onCallUnMute(data);
                    }  else if ("CallStart".equals(type)) {
                        callback.onCallStart(data);
                    } else if ("CallPause".equals(type)) {
                        callback.onCallPause(data);
                    } else if ("CallEnd".equals(type)) {
                        callback.onCallEnd(data);
                    } else if ("CallEndByUser".equals(type)) {
                        callback.onCallEndByUser(data);
                    } else if ("CallAccept".equals(type)) {
                        callback.onCallAccept(data);
                    }
                }
            });
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            // A host that does not form a valid URI ends here before the socket field is assigned,
            // so any earlier socket stays in place and nothing connects.
            e.printStackTrace();
        }
    }

    public void destroy() {
        // Sends this client's own socket id in a bye event before disconnecting, while the id is
        // still available.
        socket.emit("bye", socket.id());
        socket.disconnect();
        socket.close();
        // Dropping the shared instance means a later get() starts from scratch and needs init
        // again.
        instance = null;
    }

    public void sendIceCandidate(IceCandidate candidate, String parterId) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", "candidate");
            // label, id and candidate carry sdpMLineIndex, sdpMid and the candidate line, the
            // three pieces an IceCandidate is built from.
            jo.put("label", candidate.sdpMLineIndex);
            jo.put("id", candidate.sdpMid);
            jo.put("candidate", candidate.sdp);
            jo.put("from", socket.id());
            jo.put("to", parterId);

            // The from value is this socket's current id, and to names the partner passed in.
            socket.emit("message", jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendSessionDescription(SessionDescription sdp, String parterId) {
        JSONObject jo = new JSONObject();
        try {
            // canonicalForm gives the lowercase SDP type such as offer or answer, the same values
            // the message handler dispatches on.
            jo.put("type", sdp.type.canonicalForm());
            jo.put("sdp", sdp.description);
            jo.put("from", socket.id());
            jo.put("to", parterId);

            socket.emit("message", jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //CallEnd, CallEndByUser, CallAccept, CallMute, CallUnMute, CallStart, CallPause
    public void callEnd(String room, String from, String to) {
        // Sends nothing and reports nothing when there is no connected socket; the other call*
        // methods below share this guard and payload shape, differing only in type.
        if (socket != null && socket.connected()) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("type", "CallEnd");
                // Details is an empty string in every action built in this class.
                jo.put("Details", "");
                jo.put("from", from);
                jo.put("to", to);
                jo.put("room", room);
                socket.emit("action", jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void callEndByUser(String room, String from, String to) {
        if (socket != null && socket.connected()) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("type", "CallEndByUser");
                jo.put("Details", "");
                jo.put("from", from);
                jo.put("to", to);
                jo.put("room", room);
                socket.emit("action", jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void callMute(String room, String from, String to) {
        if (socket != null && socket.connected()) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("type", "CallMute");
                jo.put("Details", "");
                jo.put("from", from);
                jo.put("to", to);
                jo.put("room", room);
                socket.emit("action", jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void callUnMute(String room, String from, String to) {
        if (socket != null && socket.connected()) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("type", "CallUnMute");
                jo.put("Details", "");
                jo.put("from", from);
                jo.put("to", to);
                jo.put("room", room);
                socket.emit("action", jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void callPause(String room, String from, String to) {
        if (socket != null && socket.connected()) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("type", "CallPause");
                jo.put("Details", "");
                jo.put("from", from);
                jo.put("to", to);
                jo.put("room", room);
                socket.emit("action", jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void callStart(String room, String from, String to) {
        if (socket != null && socket.connected()) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("type", "CallStart");
                jo.put("Details", "");
                jo.put("from", from);
                jo.put("to", to);
                jo.put("room", room);
                socket.emit("action", jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void callAccept(String room, String from, String to) {
        if (socket != null && socket.connected()) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("type", "CallAccept");
                jo.put("Details", "");
                jo.put("from", from);
                jo.put("to", to);
                jo.put("room", room);
                socket.emit("action", jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives every event the socket handlers route; for message and action events,
     * implementations get the raw JSONObject and must read its fields themselves.
     */
    public interface Callback {

        void onCreateRoom();

        void onSelfJoined();

        /**
         * id is the second argument of the server's join event, as text.
         */
        void onPeerJoined(String id);

        void onPeerLeave(String id);

        void onOfferReceived(JSONObject data);

        void onAnswerReceived(JSONObject data);

        void onIceCandidateReceived(JSONObject data);

        void onCallMute(JSONObject data);

        void onCallUnMute(JSONObject data);

        void onCallStart(JSONObject data);

        void onCallPause(JSONObject data);

        void onCallEnd(JSONObject data);

        void onCallAccept(JSONObject data);

        void onCallEndByUser(JSONObject data);
    }
}
