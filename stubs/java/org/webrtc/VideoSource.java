// Plain stand-in for WebRTC (org.webrtc), the native media engine, camera and renderer, which cannot
// run here: a camera capturer as a track source.
package org.webrtc;

public class VideoSource {
    final VideoCapturerAndroid capturer;
    final MediaConstraints constraints;

    VideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
        this.capturer = capturer;
        this.constraints = constraints;
    }
}
