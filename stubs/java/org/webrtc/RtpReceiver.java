// Plain stand-in for WebRTC (org.webrtc), the native media engine, camera and renderer, which cannot
// run here: a receiver of remote media, named by PeerConnection.Observer.onAddTrack.
package org.webrtc;

/**
 * Has no track or id, unlike WebRTC's receiver.
 */
public class RtpReceiver {
}
