/*
 * Adds a video codec choice to the base ClientConfiguration, VP8 by default. The setter rejects
 * null, and the ICE server overrides only pass through to the base class.
 */
package com.norravo.p2p;

import com.norravo.base.ClientConfiguration;
import com.norravo.base.MediaCodec;
import com.norravo.base.WoogeenIllegalArgumentException;

import java.util.List;

import org.webrtc.PeerConnection;

public class PeerClientConfiguration extends ClientConfiguration {
    private MediaCodec.VideoCodec videoCodec;

    public PeerClientConfiguration() {
        super();
        videoCodec = MediaCodec.VideoCodec.VP8;
    }
    /**
     * Throws for null, so getVideoCodec never returns null.
     */
    public void setVideoCodec(MediaCodec.VideoCodec videoCodec) throws WoogeenIllegalArgumentException {
        if (videoCodec==null)
            throw new WoogeenIllegalArgumentException("Video codec cannot be null.");
        this.videoCodec = videoCodec;
    }
    public MediaCodec.VideoCodec getVideoCodec(){
        return videoCodec;
    }

    @Override
    public void setIceServers(List<PeerConnection.IceServer> iceServers) throws WoogeenIllegalArgumentException {
        super.setIceServers(iceServers);
    }

    @Override
    public List<PeerConnection.IceServer> getIceServers() {
        return super.getIceServers();
    }
}
