// Plain stand-in for WebRTC (org.webrtc), the native media engine, camera and renderer, which cannot
// run here: one video frame. The stand-in camera produces none.
package org.webrtc;

public class VideoFrame {
}
