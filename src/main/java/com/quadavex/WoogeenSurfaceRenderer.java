package com.quadavex;

import android.content.Context;

import com.norravo.base.Stream;

import org.webrtc.SurfaceViewRenderer;

/**
 * The view a stream is rendered in: a SurfaceViewRenderer that streams attach to.
 */
public class WoogeenSurfaceRenderer extends SurfaceViewRenderer implements Stream.VideoRendererInterface {
    public WoogeenSurfaceRenderer(Context context) {
        super(context);
    }

    /**
     * Clears the last frame drawn.
     */
    public void cleanFrame() {
        // Blanks the view so a detached stream's last frame does not linger.
        clearImage();
    }
}
