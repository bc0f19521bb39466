// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track: keeps the sinks it is given and hands each of them its frames, the last one at
 * once when a sink is added.
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private volatile VideoFrame frame;

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        checkNotDisposed();
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
        VideoFrame last = frame;
        if (last != null) {
            sink.onFrame(last);
        }
    }

    void deliver(VideoFrame videoFrame) {
        frame = videoFrame;
        for (VideoSink sink : sinks) {
            sink.onFrame(videoFrame);
        }
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
