// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host: no media or network flows.
package org.webrtc;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One call leg. Operations run in order on the factory's signalling thread, where the observers
 * are called, as with the real engine.
 * <p>
 * Session descriptions are a small text of the stand-in's own: a "v=0" line, then for each local
 * stream an "a=stream:&lt;label&gt;" line followed by one "m=audio &lt;trackId&gt;" or
 * "m=video &lt;trackId&gt;" line per track the stream holds when the offer or answer is made.
 * Setting the local description reports one host candidate per media line; setting a remote
 * description hands each stream it names, with new tracks of those ids, to onAddStream.
 */
public class PeerConnection {
    private static final AtomicInteger nextPort = new AtomicInteger(50000);

    private final Executor signalingThread;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean gathered;
    private volatile PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Executor signalingThread, Observer observer) {
        this.signalingThread = signalingThread;
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        synchronized (localStreams) {
            return !localStreams.contains(stream) && localStreams.add(stream);
        }
    }

    /**
     * The constraints are ignored here, unlike the real engine, which applies offer options such
     * as OfferToReceiveAudio and OfferToReceiveVideo.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, describeLocalStreams())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (!isType(remoteDescription, SessionDescription.Type.OFFER)) {
                sdpObserver.onCreateFailure("CreateAnswer needs a remote offer.");
                return;
            }
            sdpObserver.onCreateSuccess(
                    new SessionDescription(SessionDescription.Type.ANSWER, describeLocalStreams()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (parse(sdp.description) == null) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription.");
                return;
            }
            if (sdp.type == SessionDescription.Type.ANSWER
                    && !isType(remoteDescription, SessionDescription.Type.OFFER)) {
                sdpObserver.onSetFailure("A local answer needs a remote offer.");
                return;
            }
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            gatherCandidates();
            updateState();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            List<MediaStream> streams = parse(sdp.description);
            if (streams == null) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription.");
                return;
            }
            if (sdp.type == SessionDescription.Type.ANSWER
                    && !isType(localDescription, SessionDescription.Type.OFFER)) {
                sdpObserver.onSetFailure("A remote answer needs a local offer.");
                return;
            }
            remoteDescription = sdp;
            for (MediaStream stream : streams) {
                if (!remoteStreams.containsKey(stream.id)) {
                    remoteStreams.put(stream.id, stream);
                    observer.onAddStream(stream);
                }
            }
            sdpObserver.onSetSuccess();
            updateState();
        });
    }

    public void addIceCandidate(IceCandidate candidate) {
        post(() -> {
            // This stub keeps a candidate even before a remote description is set and checks none
            // of them, whereas the real engine rejects a candidate while no remote description has
            // been set.
            remoteCandidates.add(candidate);
            updateState();
        });
    }

    public PeerConnectionState connectionState() {
        return state;
    }

    public void dispose() {
        state = PeerConnectionState.CLOSED;
    }

    private void post(Runnable operation) {
        signalingThread.execute(() -> {
            if (state != PeerConnectionState.CLOSED) {
                operation.run();
            }
        });
    }

    private static boolean isType(SessionDescription sdp, SessionDescription.Type type) {
        return sdp != null && sdp.type == type;
    }

    private String describeLocalStreams() {
        StringBuilder text = new StringBuilder("v=0\r\n");
        synchronized (localStreams) {
            for (MediaStream stream : localStreams) {
                text.append("a=stream:").append(stream.id).append("\r\n");
                for (AudioTrack track : stream.audioTracks) {
                    text.append("m=audio ").append(track.id()).append("\r\n");
                }
                for (VideoTrack track : stream.videoTracks) {
                    text.append("m=video ").append(track.id()).append("\r\n");
                }
            }
        }
        return text.toString();
    }

    /** The streams a description names, each with new tracks of the ids given; null when malformed. */
    private static List<MediaStream> parse(String description) {
        String[] lines = description == null ? new String[0] : description.split("\r?\n");
        if (lines.length == 0 || !lines[0].equals("v=0")) {
            return null;
        }
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        MediaStream stream = null;
        for (String line : lines) {
            if (line.startsWith("a=stream:")) {
                stream = new MediaStream(line.substring("a=stream:".length()));
                streams.put(stream.id, stream);
            } else if (line.startsWith("m=")) {
                String[] media = line.substring(2).split(" ");
                if (stream == null || media.length != 2) {
                    return null;
                }
                if (media[0].equals("audio")) {
                    stream.addTrack(new AudioTrack(media[1]));
                } else if (media[0].equals("video")) {
                    VideoTrack track = new VideoTrack(media[1]);
                    // Each remote video track is handed one frame at once, named by its track id,
                    // whereas real remote tracks get frames only as media arrives.
                    track.deliver(new VideoFrame(media[1]));
                    stream.addTrack(track);
                } else {
                    return null;
                }
            }
        }
        return new ArrayList<>(streams.values());
    }

    /** Host candidates, one per media line of the first local description. */
    private void gatherCandidates() {
        if (gathered) {
            return;
        }
        gathered = true;
        // Only the loopback address is offered and the configuration's ICE servers are ignored,
        // whereas the real engine gathers candidates from the device's network interfaces and from
        // the STUN and TURN servers it is given.
        String address = InetAddress.getLoopbackAddress().getHostAddress();
        int index = 0;
        for (String line : localDescription.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String mid = line.substring(2, line.indexOf(' '));
                observer.onIceCandidate(new IceCandidate(mid, index, "candidate:" + (index + 1)
                        + " 1 udp 2122260223 " + address + " " + nextPort.getAndIncrement() + " typ host"));
                index++;
            }
        }
    }

    private void updateState() {
        if (localDescription != null && remoteDescription != null) {
            // Any added remote candidate counts as connected and FAILED is never set, whereas the
            // real engine reaches CONNECTED only after connectivity checks and the DTLS handshake
            // succeed.
            state = remoteCandidates.isEmpty() ? PeerConnectionState.CONNECTING : PeerConnectionState.CONNECTED;
        }
    }

    /**
     * Only two callbacks here, whereas the real observer also reports signalling, ICE,
     * connection-state and data-channel changes.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);
    }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, FAILED, CLOSED }

    public enum IceTransportsType { ALL }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum KeyType { ECDSA }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public static class IceServer {
        private final String uri;
        private final String username;
        private final String password;

        private IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public IceTransportsType iceTransportsType;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public KeyType keyType;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }
}
