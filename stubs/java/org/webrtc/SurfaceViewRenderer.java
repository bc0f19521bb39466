// Stand-in for the native WebRTC library (org.webrtc), which cannot run on this JVM host: nothing is drawn.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A SurfaceView that shows the frames of the tracks it is added to as a sink: once init has run
 * and until pauseVideo or release, it keeps the last frame it was handed.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private volatile boolean rendering;
    private volatile VideoFrame frame;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererEvents rendererEvents) {
        rendering = true;
    }

    public void setMirror(boolean mirror) {
        // a picture that is not drawn has no side to flip
    }

    public void pauseVideo() {
        rendering = false;
    }

    public void release() {
        rendering = false;
        frame = null;
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        if (rendering) {
            frame = videoFrame;
        }
    }

    /** The frame on show, null before the first one or after release. */
    public VideoFrame getFrame() {
        return frame;
    }

    /** Rendering events a caller may ask for; the app passes none. */
    public interface RendererEvents {
    }
}
