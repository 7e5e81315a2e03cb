/*
 * Marks a remote stream as screen media. Each constructor passes its arguments unchanged to the
 * matching RemoteStream constructor, so it behaves the same as its parent.
 */
package com.norravo.base;

import org.webrtc.MediaStream;

public class RemoteScreenStream extends RemoteStream {
    private static String TAG = "Lorvito-RemoteScreenStream";

    public RemoteScreenStream(String id, boolean hasVideo, boolean hasAudio) {
        super(id, hasVideo, hasAudio);
    }

    public RemoteScreenStream(String id, MediaStream mediaStream) {
        super(id, mediaStream);
    }

    public RemoteScreenStream(String id, String remoteId, boolean hasVideo, boolean hasAudio) {
        super(id, remoteId, hasVideo, hasAudio);
    }
}
