/*
 * Holds the EGL contexts for local and remote video. Both are set once in the constructor and only
 * read afterwards; either may be null.
 */
package com.norravo.base;

import org.webrtc.EglBase;

class RTCContext {

    private EglBase.Context localEglContext = null;
    private EglBase.Context remoteEglContext = null;

    public RTCContext(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
        this.localEglContext = localEglContext;
        this.remoteEglContext = remoteEglContext;
    }

    public EglBase.Context localEglContext() {
        return localEglContext;
    }

    public EglBase.Context remoteEglContext() {
        return remoteEglContext;
    }

}
