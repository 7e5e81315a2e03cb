/*
 * Describes media received from a remote party: the stream's id, the remote user's id, and whether
 * video and audio were published.
 */
package com.norravo.base;

import org.webrtc.MediaStream;

public class RemoteStream extends Stream {
    private static String TAG = "Lorvito-RemoteStream";

    /**
     * 远端用户id
     */
    private String remoteUserId = "";

    /**
     * Set from the constructor arguments; the constructor that takes a MediaStream sets both flags
     * to true.
     */
    private boolean hasPublishedVideo = true;

    private boolean hasPublishedAudio = true;

    /**
     * RemoteStreamConstructor
     */
    protected RemoteStream(String id, boolean hasVideo, boolean hasAudio) {
        super();
        // A null id leaves whatever streamId the superclass set.
        if (id != null) {
            this.streamId = id;
        }
        this.hasPublishedVideo = hasVideo;
        this.hasPublishedAudio = hasAudio;
    }

    protected RemoteStream(String id, MediaStream mediaStream) {
        // Used when the WebRTC stream already exists, so both published flags are true.
        this(id, true, true);
        this.mediaStream = mediaStream;
    }

    protected RemoteStream(String id, String remoteId, boolean hasVideo, boolean hasAudio) {
        this(id, hasVideo, hasAudio);
        // A null remoteId keeps the empty-string default.
        if (remoteId != null) {
            this.remoteUserId = remoteId;
        }
    }


    public String getRemoteUserId() {
        return remoteUserId;
    }

    /**
     * Lets a stream that was built without media get its WebRTC stream later.
     */
    public void setMediaStream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }

    public boolean hasPublishedVideo() {
        return hasPublishedVideo;
    }

    public boolean hasPublishedAudio() {
        return hasPublishedAudio;
    }
}
