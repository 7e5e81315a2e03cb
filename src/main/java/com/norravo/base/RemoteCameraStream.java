/*
 * Marks a remote stream as camera media. Each constructor passes its arguments unchanged to the
 * matching RemoteStream constructor, so it behaves the same as its parent.
 */
package com.norravo.base;

import org.webrtc.MediaStream;

public class RemoteCameraStream extends RemoteStream {
    private static String TAG = "Lorvito-RemoteCameraStream";

    public RemoteCameraStream(String id, boolean hasVideo, boolean hasAudio) {
        super(id, hasVideo, hasAudio);
    }

    public RemoteCameraStream(String id, MediaStream mediaStream) {
        super(id, mediaStream);
    }

    public RemoteCameraStream(String id, String remoteId, boolean hasVideo, boolean hasAudio) {
        super(id, remoteId, hasVideo, hasAudio);
    }
}
