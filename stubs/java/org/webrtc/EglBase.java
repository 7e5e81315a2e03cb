// Plain stand-in for WebRTC (org.webrtc), the native media engine, camera and renderer, which cannot
// run here: the shared EGL context of encoders, decoders and renderers.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    /**
     * Makes no EGL context, unlike WebRTC.
     */
    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
