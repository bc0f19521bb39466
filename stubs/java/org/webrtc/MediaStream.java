// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A labelled group of tracks. A local stream's tracks at the time of createOffer/createAnswer are
 * what the session description tells the peer; a remote stream holds the tracks read from one.
 */
public class MediaStream {
    final String id;
    final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        track.checkNotDisposed();
        return !audioTracks.contains(track) && audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        track.checkNotDisposed();
        return !videoTracks.contains(track) && videoTracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    public void dispose() {
        audioTracks.clear();
        videoTracks.clear();
    }
}
