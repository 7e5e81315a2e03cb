package com.norravo.base;

import org.webrtc.EglBase;

/**
 * Holds two EGL contexts passed in by the creator; both may be null.
 */
class RTCContext {

    private EglBase.Context context = null;
    private EglBase.Context eglcontext = null;

    public RTCContext(EglBase.Context context, EglBase.Context eglContext) {
        this.context = context;
        this.eglcontext = eglContext;
    }

    public EglBase.Context context() {
        return context;
    }

    public EglBase.Context EGLContext() {
        return eglcontext;
    }

}
