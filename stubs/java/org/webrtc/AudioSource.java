// Plain stand-in for WebRTC (org.webrtc), the native media engine, camera and renderer, which cannot
// run here: the microphone as a track source.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}
