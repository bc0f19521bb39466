// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes the frames of the capturer it is given to and passes them on to its tracks. */
public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile VideoFrame frame;
    private final CapturerObserver capturerObserver = captured -> {
        frame = captured;
        for (VideoTrack track : tracks) {
            track.deliver(captured);
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
        VideoFrame last = frame;
        if (last != null) {
            track.deliver(last);
        }
    }

    public void dispose() {
        tracks.clear();
    }
}
