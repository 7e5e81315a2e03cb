// Plain stand-in for WebRTC (org.webrtc), the native media engine, camera and renderer, which cannot
// run here: an audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
