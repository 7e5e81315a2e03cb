// Plain stand-in for WebRTC (org.webrtc), the native media engine, camera and renderer, which cannot
// run here: what renderers share.
package org.webrtc;

public class RendererCommon {
    /** Events of a renderer. The stand-in renders nothing, so it reports none. */
    public interface RendererEvents {
    }
}
