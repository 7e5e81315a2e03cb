/*
 * Builds a local media stream from the shared peer connection factory. It adds a video track fed
 * by the capturer from the parameters, an audio track, or both, as the parameters ask. After that
 * the caller can switch cameras or release the capturer.
 */
package com.norravo.base;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturerAndroid;

/**
 * A local stream of the camera and/or the microphone, as its parameters ask.
 */
public class LocalCameraStream extends LocalStream {
    /**
     * Set only when the stream has video, and cleared by close. Null means there is no camera to
     * switch.
     */
    private VideoCapturerAndroid videoCapturer;

    public LocalCameraStream(LocalCameraStreamParameters parameters) throws WoogeenStreamException {
        super();
        isLocal = true;
        PeerConnectionFactory factory = PCFactory.instance();
        String label = parameters.getMediaStreamName();
        mediaStream = factory.createLocalMediaStream(label);
        if (parameters.hasVideo()) {
            videoCapturer = parameters.getVideoCapturer();
            // Track ids derive from the stream label. A stream named "local" gets "localv0" for
            // video and "locala0" for audio.
            mediaStream.addTrack(factory.createVideoTrack(label + "v0",
                    factory.createVideoSource(videoCapturer, parameters.getMediaConstraints())));
        }
        if (parameters.hasAudio()) {
            // The audio source is created with empty constraints, whatever the parameters hold.
            mediaStream.addTrack(factory.createAudioTrack(label + "a0",
                    factory.createAudioSource(new MediaConstraints())));
        }
    }

    /**
     * Moves the capture to the device's next camera; onSuccess tells whether it faces front.
     */
    public void switchCamera(final ActionCallback<Boolean> callback) {
        // A stream without video, or one already closed, fails at once through the callback
        // instead of throwing.
        if (videoCapturer == null) {
            callback.onFailure(new WoogeenStreamException("The stream has no camera.",
                    WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_FOUND));
            return;
        }
        // The result arrives asynchronously through the handler, which forwards it to the callback
        // as success or as a WoogeenException carrying the error text.
        videoCapturer.switchCamera(new VideoCapturerAndroid.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                callback.onSuccess(isFrontCamera);
            }

            @Override
            public void onCameraSwitchError(String error) {
                callback.onFailure(new WoogeenException(error));
            }
        });
    }

    @Override
    public void close() {
        // Only the capturer is disposed and cleared. A second close does nothing, and switchCamera
        // afterwards reports STREAM_LOCAL_DEVICE_NOT_FOUND.
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
    }
}
