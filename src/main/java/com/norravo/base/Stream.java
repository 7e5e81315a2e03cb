package com.norravo.base;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSink;

/**
 * Wraps a WebRTC MediaStream and the renderers attached to it; only the first video and audio
 * track is ever rendered, enabled or disabled.
 */
public class Stream {
    public interface StreamObserver {
    }

    public interface VideoRendererInterface extends VideoRenderer.Callbacks {
    }

    private final static String TAG = "RtcApp-Stream";
    protected boolean isLocal = false;
    protected MediaStream mediaStream = null;
    protected String streamId = "";
    /**
     * Maps each caller-supplied renderer to the VideoRenderer built for it, so detach can remove
     * the same object that was added to the track.
     */
    private Hashtable<VideoRendererInterface, VideoRenderer> videoRendersHashTable;
    protected List<StreamObserver> observers;

    /**
     * One proxy sink per stream; attach_local only retargets it, so a second call replaces the
     * previous surface instead of adding a sink.
     */
    private final ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();
    /** The renderer given to attach_local; detaching it removes the proxy sink. */
    private VideoRendererInterface localRenderer;

    protected Stream() {
        videoRendersHashTable = new Hashtable<VideoRendererInterface, VideoRenderer>();
        observers = new ArrayList<StreamObserver>();
    }

    public void addObserver(StreamObserver observer) {
        if (observers != null && observer != null) {
            observers.add(observer);
        }
    }

    public void removeObserver(StreamObserver observer) {
        if (observers != null && observer != null) {
            observers.remove(observer);
        }
    }

    /**
     * To render the media stream with a particular video render, it needs to
     * attach a VideoRenderer to the stream. {@link WoogeenIllegalArgumentException}
     * will be thrown if the VideoRenderer is already attached.
     *
     * @param vri the VideoRenderer you want to play the media stream
     * @throws WoogeenIllegalArgumentException
     */
    public void attach(VideoRendererInterface vri) throws WoogeenIllegalArgumentException {
        if (vri == null) {
            throw new WoogeenIllegalArgumentException("Video render implementation cannot be null");
        }
        if (videoRendersHashTable.containsKey(vri)) {
            throw new WoogeenIllegalArgumentException("Have attached an identical render.");
        }
        // The renderer is recorded even with no media stream or video track yet, and is not added
        // to a track attached later.
        VideoRenderer vr = new VideoRenderer(vri);
        videoRendersHashTable.put(vri, vr);
        // The track is enabled before the renderer is added, so attaching also re-enables video
        // that disableVideo turned off.
        if (this.mediaStream != null && !this.mediaStream.videoTracks.isEmpty()) {
            this.mediaStream.videoTracks.get(0).setEnabled(true);
            this.mediaStream.videoTracks.get(0).addRenderer(vr);
        }
    }

    /**
     * Unlike attach, the frames reach the surface through the proxy sink; detach(vri) or detach()
     * removes that sink again.
     */
    public void attach_local(VideoRendererInterface vri, final SurfaceViewRenderer surfaceViewRenderer) throws WoogeenIllegalArgumentException {
        if (vri == null) {
            throw new WoogeenIllegalArgumentException("Video render implementation cannot be null");
        }
        if (videoRendersHashTable.containsKey(vri)) {
            throw new WoogeenIllegalArgumentException("Have attached an identical render.");
        }
        // The target is set before the sink is added, so no frame arrives while the proxy still
        // drops frames for a null target.
        localProxyVideoSink.setTarget(surfaceViewRenderer);
        localRenderer = vri;
        if (this.mediaStream != null && !this.mediaStream.videoTracks.isEmpty()) {
            this.mediaStream.videoTracks.get(0).setEnabled(true);
            this.mediaStream.videoTracks.get(0).addSink(localProxyVideoSink);
        }
    }

    /**
     * The attached VideoRenderer will be detached from the media stream. Call this method
     * if you don't want to play the media stream in this VideoRenderer anymore.
     *
     * @param vri the VideoRenderer you don't want to play the media stream
     * @throws WoogeenIllegalArgumentException
     */
    public void detach(VideoRendererInterface vri) throws WoogeenIllegalArgumentException {
        if (vri == null) {
            throw new WoogeenIllegalArgumentException("Video render implementation cannot be null");
        }
        if (vri == localRenderer) {
            localRenderer = null;
            localProxyVideoSink.setTarget(null);
            if (this.mediaStream != null && !this.mediaStream.videoTracks.isEmpty()) {
                this.mediaStream.videoTracks.get(0).removeSink(localProxyVideoSink);
            }
            return;
        }
        if (!videoRendersHashTable.containsKey(vri)) {
            throw new WoogeenIllegalArgumentException("No such render.");
        }

        VideoRenderer vr = videoRendersHashTable.get(vri);
        // The entry is removed even when there is no track to remove the renderer from.
        videoRendersHashTable.remove(vri);
        if (this.mediaStream != null && !this.mediaStream.videoTracks.isEmpty()) {
            this.mediaStream.videoTracks.get(0).removeRenderer(vr);
        }
    }

    /**
     * All the attached VideoRenderers will be detached from the media stream. Call this method
     * if you don't want to play the media stream in any VideoRenderer anymore.
     */
    public void detach() {
        // With no media stream or video track the renderers are only forgotten, never removed from
        // a track.
        if (this.mediaStream != null && !this.mediaStream.videoTracks.isEmpty()) {
            Iterator it = videoRendersHashTable.keySet().iterator();
            while (it.hasNext()) {
                this.mediaStream.videoTracks.get(0).removeRenderer(videoRendersHashTable.get(it.next()));
            }
            this.mediaStream.videoTracks.get(0).removeSink(localProxyVideoSink);
        }
        // Cleared after the loop, because the loop reads renderers from the table.
        videoRendersHashTable.clear();
        localRenderer = null;
        localProxyVideoSink.setTarget(null);
    }

    /**
     * Get the ID of the media stream.
     *
     * @return id of the media stream
     */
    public String getId() {
        return this.streamId;
    }

    /**
     * Get the name of the media stream.
     *
     * @return name of the media stream, "" if there is no media stream
     */

    public String getName() {
        if (mediaStream != null) {
            return mediaStream.label();
        }
        return "";
    }

    public boolean enableAudio() {
        // Returns true only when the state changed; false means no audio track or already enabled.
        if (hasAudio() && !mediaStream.audioTracks.get(0).enabled()) {
            Log.d(TAG, "enableAudio");
            mediaStream.audioTracks.get(0).setEnabled(true);
            return true;
        }
        return false;
    }

    public boolean enableVideo() {
        if (hasVideo() && !mediaStream.videoTracks.get(0).enabled()) {
            Log.d(TAG, "enableVideo");
            mediaStream.videoTracks.get(0).setEnabled(true);
            return true;
        }
        return false;
    }

    public boolean disableAudio() {
        if(mediaStream==null) return false;
        // Redundant with hasAudio, which already covers a null stream and an empty track list.
        if(mediaStream.audioTracks.size()==0) return false;
        if (hasAudio() && mediaStream.audioTracks.get(0).enabled()) {
            Log.d(TAG, "disableAudio");
            mediaStream.audioTracks.get(0).setEnabled(false);
            return true;
        }
        return false;
    }

    public boolean disableVideo() {
        if(mediaStream==null) return false;
        // Redundant with hasVideo, which already covers a null stream and an empty track list.
        if(mediaStream.videoTracks.size()==0) return false;
        if (hasVideo() && mediaStream.videoTracks.get(0).enabled()) {
            Log.d(TAG, "disableVideo");
            mediaStream.videoTracks.get(0).setEnabled(false);
            return true;
        }
        return false;
    }

    /**
     * Get whether there is an audio track in this media stream.
     *
     * @return whether there is an audio track
     */
    public boolean hasAudio() {
        return this.mediaStream != null && !this.mediaStream.audioTracks.isEmpty();
    }

    /**
     * Get whether there is an video track in this media stream.
     *
     * @return whether there is an video track
     */
    public boolean hasVideo() {
        return this.mediaStream != null && !this.mediaStream.videoTracks.isEmpty();
    }

    /**
     * Get the MediaStream object in native WebRTC.
     *
     * @return MediaStream object in native WebRTC
     */
    public MediaStream getMediaStream() {
        return this.mediaStream;
    }

    /**
     * Frames can arrive on a WebRTC thread while setTarget runs on another, so both methods lock
     * the proxy.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            // Frames sent before a target is set are dropped, not queued.
            if (target == null) {
                Logging.d(TAG, "Dropping frame in proxy because target is null.");
                return;
            }

            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }
}
