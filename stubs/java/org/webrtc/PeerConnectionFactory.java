// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes streams, sources, tracks and peer connections. Its peer connections share one signalling
 * thread, where their operations run and their observers are called.
 */
public class PeerConnectionFactory {
    private static volatile boolean initialized;

    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });

    private PeerConnectionFactory() {
    }

    /**
     * Only a flag is set here, whereas the real initialize loads the native library with these
     * options.
     */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
            PeerConnection.Observer observer) {
        // The configuration, ICE servers included, is dropped here, whereas the real factory
        // passes it to the engine.
        return new PeerConnection(signalingThread, observer);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            PeerConnection.Observer observer) {
        return createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), observer);
    }

    public void dispose() {
        signalingThread.shutdown();
    }

    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Options {
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        private Builder() {
        }

        /**
         * Options and codec factories are ignored by this builder, whereas the real builder hands
         * them to the native factory.
         */
        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory encoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException(
                        "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }
}
