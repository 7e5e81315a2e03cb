// Plain stand-in for WebRTC (org.webrtc), the native media engine, camera and renderer, which cannot
// run here: the camera capturer. It answers from the device's camera list
// (android.hardware.Camera.getCameraInfo) and captures no frames.
package org.webrtc;

import android.hardware.Camera;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCapturerAndroid {
    public interface CameraEventsHandler {
        void onCameraError(String error);

        void onCameraFreezed(String error);

        void onCameraOpening(int cameraId);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String error);
    }

    private static final Pattern NAME = Pattern.compile("Camera (\\d+), Facing (front|back), Orientation (\\d+)");
    private final CameraEventsHandler events;
    private volatile int cameraId;

    private VideoCapturerAndroid(int cameraId, CameraEventsHandler events) {
        this.cameraId = cameraId;
        this.events = events;
    }

    /**
     * Gives the capturer of the camera with the name "Camera <id>, Facing <front|back>,
     * Orientation <degrees>", or null when the device has no such camera.
     */
    public static VideoCapturerAndroid create(String name, CameraEventsHandler events) {
        Matcher matcher = NAME.matcher(name);
        if (!matcher.matches()) {
            return null;
        }
        int id = Integer.parseInt(matcher.group(1));
        if (id >= Camera.getNumberOfCameras()) {
            return null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (front != matcher.group(2).equals("front")
                || info.orientation != Integer.parseInt(matcher.group(3))) {
            return null;
        }
        // Fires onCameraOpening at creation; WebRTC fires it when capture starts and the camera
        // opens.
        if (events != null) {
            events.onCameraOpening(id);
        }
        return new VideoCapturerAndroid(id, events);
    }

    /** Moves to the next camera of the device. */
    public void switchCamera(CameraSwitchHandler handler) {
        int count = Camera.getNumberOfCameras();
        if (count < 2) {
            if (handler != null) {
                handler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        // Switches at once on the caller's thread; WebRTC switches on its camera thread.
        cameraId = (cameraId + 1) % count;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (handler != null) {
            handler.onCameraSwitchDone(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    public void dispose() {
        if (events != null) {
            events.onCameraClosed();
        }
    }
}
