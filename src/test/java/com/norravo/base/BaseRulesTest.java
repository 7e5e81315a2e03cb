/*
 * Checks the base package's rules under Robolectric, each test starting with a back camera (id 0)
 * and a front camera (id 1) registered on the camera shadow. It drives the private static
 * preferCodec through reflection with small SDP strings, and checks how
 * LocalCameraStreamParameters validates and normalises its values. It loads a second copy of that
 * class so its static initializer runs against a one-camera device, and reads VideoTrack's private
 * sink list to see detach work. The last tests use a recording PeerConnectionChannel and hold its
 * handler thread with waitUntil, so publish, unpublish and close run in a fixed order.
 */
package com.norravo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;

import com.norravo.p2p.PeerClientTest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {
    /**
     * Runs before every test, so constructors that pick a camera by id find ids 0 and 1.
     */
    @Before
    public void cameras() {
        PeerClientTest.addCameras();
    }

    /**
     * preferCodec is private and static, so it is reached by reflection and invoked with a null
     * receiver; anything it throws arrives wrapped in an InvocationTargetException.
     */
    static String prefer(String sdp, String codec, boolean audio) throws Exception {
        Method method = PeerConnectionChannel.class.getDeclaredMethod("preferCodec", String.class, String.class, boolean.class);
        method.setAccessible(true);
        return (String) method.invoke(null, sdp, codec, audio);
    }

    @Test
    public void preferCodecMovesThePayloadTypeFirst() throws Exception {
        // Payload 100 carries the H264 rtpmap, so the list 96 97 100 becomes 100 96 97; the output
        // also ends in CRLF although the input's last line had none, so lines come back each
        // ending with \r\n.
        assertEquals("v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 100 96 97\r\na=rtpmap:100 H264/90000\r\n",
                prefer("v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96 97 100\r\na=rtpmap:100 H264/90000", "H264", false));
        // With audio true the m=audio line is rewritten instead: PCMU is payload 0, so 111 0
        // becomes 0 111.
        assertEquals("m=audio 9 RTP/SAVPF 0 111\r\na=rtpmap:0 PCMU/8000\r\n",
                prefer("m=audio 9 RTP/SAVPF 111 0\r\na=rtpmap:0 PCMU/8000\r\n", "PCMU", true));
        // No rtpmap line names H264 here, so the SDP comes back unchanged.
        String noRtpMap = "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 VP8/90000\r\n";
        assertEquals(noRtpMap, prefer(noRtpMap, "H264", false));
        // An H264 rtpmap exists but there is no m=video line to reorder, so this input also comes
        // back unchanged.
        String noVideo = "m=audio 9 RTP/SAVPF 111\r\na=rtpmap:100 H264/90000\r\n";
        assertEquals(noVideo, prefer(noVideo, "H264", false));
    }

    @Test
    public void streamParametersNeedAMediaAndDefaultToTheFrontCamera() throws Exception {
        // With neither video nor audio enabled the constructor throws, and the exception carries
        // STREAM_LOCAL_DEVICE_NOT_ENABLED.
        try {
            new LocalCameraStreamParameters(false, false);
            fail();
        } catch (WoogeenStreamException e) {
            assertEquals(WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_ENABLED, e.getCode());
        }
        // Video only: without a camera choice it takes id 1, the front camera registered in
        // cameras(), and a width of 320.
        LocalCameraStreamParameters parameters = new LocalCameraStreamParameters(true, false);
        assertEquals(1, parameters.getCameraId());
        assertEquals(320, parameters.getResolutionWidth());
        assertNotNull(parameters.getVideoCapturer());
        // Choosing BACK maps to id 0, and a capturer is still there for the new camera.
        parameters.setCamera(LocalCameraStreamParameters.CameraType.BACK);
        assertEquals(0, parameters.getCameraId());
        assertNotNull(parameters.getVideoCapturer());
        // Only ids 0 and 1 exist, so 2 is refused and the earlier id 0 stays in place.
        try {
            parameters.setCameraId(2);
            fail();
        } catch (WoogeenIllegalArgumentException e) {
            assertEquals(0, parameters.getCameraId());
        }
    }

    @Test
    public void resolutionFpsAndOrientationAreNormalised() throws Exception {
        LocalCameraStreamParameters parameters = new LocalCameraStreamParameters(true, true);
        // Values below 1 are not kept as given: width 0 is read back as 1 and height -5 as 6.
        parameters.setResolution(0, -5);
        assertEquals(1, parameters.getResolutionWidth());
        assertEquals(6, parameters.getResolutionHeight());
        // A rate of 10 is read back as 15.
        parameters.setFps(10);
        assertEquals(15, parameters.getFps());
        Method orientation = LocalCameraStreamParameters.class.getDeclaredMethod("setDisplayOrientation", int.class);
        orientation.setAccessible(true);
        // Each pair is an input angle and the expected result, which is the nearest multiple of 90
        // kept within 0 to 270: 315 rounds up to 360 and wraps to 0, 44 rounds down, 45 rounds up
        // to 90, and -100 rounds to -90, which plus 360 is 270.
        int[][] cases = {{100, 90}, {315, 0}, {44, 0}, {45, 90}, {-100, 270}, {0, 0}};
        for (int[] c : cases) {
            orientation.invoke(parameters, c[0]);
            assertEquals("orientation " + c[0], c[1], parameters.getOrientation());
        }
        // The Context overload reads the rotation of the default display, so setting the shadow
        // display to ROTATION_270 should produce an orientation of 270.
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService("window");
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        parameters.setDisplayOrientation(RuntimeEnvironment.getApplication());
        assertEquals(270, parameters.getOrientation());
    }

    @Test
    public void streamParametersLoadOnADeviceWithOneCamera() throws Exception {
        // Replaces the two cameras added in cameras() with a single one at id 0.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        final String name = LocalCameraStreamParameters.class.getName();
        // A fresh copy of the class, so that its static initializer sees this device.
        ClassLoader device = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name)) {
                    return super.loadClass(className, resolve);
                }
                // The bytes are read as a resource through the parent, and a read failure becomes
                // ClassNotFoundException, as loadClass must report it.
                try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(className, bytes, 0, bytes.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(className, e);
                }
            }
        };
        // Passing true to forName runs the copy's static initializer now, on the one-camera
        // device; the result is cast to Object[] because its element type, seen from this loader,
        // is a different class.
        Object[] cameras = (Object[]) Class.forName(name, true, device).getMethod("getCameraList").invoke(null);
        assertEquals(1, cameras.length);
    }

    @Test
    public void detachRemovesTheLocalSink() throws Exception {
        LocalCameraStream stream = PeerClientTest.camera();
        // An empty body is enough, so the interface must supply defaults for anything it declares.
        Stream.VideoRendererInterface renderer = new Stream.VideoRendererInterface() {
        };
        SurfaceViewRenderer surface = new SurfaceViewRenderer(RuntimeEnvironment.getApplication());
        // The reflected field gives the track's own sink list, so the size checks below see each
        // attach and detach as it happens.
        Field field = VideoTrack.class.getDeclaredField("sinks");
        field.setAccessible(true);
        List<?> sinks = (List<?>) field.get(stream.getMediaStream().videoTracks.get(0));
        stream.attach_local(renderer, surface);
        assertEquals(1, sinks.size());
        // Detaching by renderer removes the sink, and so does the no-argument detach after the
        // renderer is attached again.
        stream.detach(renderer);
        assertTrue(sinks.isEmpty());
        stream.attach_local(renderer, surface);
        stream.detach();
        assertTrue(sinks.isEmpty());
    }

    /** A channel that keeps the descriptions it makes and counts renegotiations. */
    static class Channel extends PeerConnectionChannel {
        /**
         * Filled by onCreateSuccesss on the channel's thread; tests take from it with a timeout.
         */
        final BlockingQueue<SessionDescription> made = new LinkedBlockingQueue<>();
        /**
         * Atomic because onRenegotiationNeededs runs on the channel's thread while the test thread
         * reads the count.
         */
        final AtomicInteger renegotiations = new AtomicInteger();

        @Override public void onCreateSuccesss(SessionDescription description) { made.add(description); }
        @Override public void onSetSuccesss() { }
        @Override public void onCreateFailures() { }
        @Override public void onSetFailures() { }
        @Override public void onIceCandidates(IceCandidate iceCandidate) { }
        @Override public void onSignalingChanges(PeerConnection.SignalingState state) { }
        @Override public void onIceConnectionChanges(PeerConnection.IceConnectionState state) { }
        @Override public void onIceConnectionReceivingChanges(boolean b) { }
        @Override public void onIceGatheringChanges(PeerConnection.IceGatheringState state) { }
        @Override public void onAddStreams(MediaStream mediaStream) { }
        @Override public void onRemoveStreams(MediaStream mediaStream) { }
        @Override public void onDataChannels(DataChannel dataChannel) { }
        @Override public void onRenegotiationNeededs() { renegotiations.incrementAndGet(); }
        @Override public void onBufferedAmountChanges(long l) { }
        @Override public void onStateChanges() { }
        @Override public void onDataChannelMessage(DataChannel.Buffer buffer) { }
        @Override public void onErrors() { }
        @Override public void onPeerConnectionStatsReady(ConnectionStats connectionStats) { }
    }

    /** Sleeps until the condition holds, at most ms. */
    static void waitUntil(int ms, BooleanSupplier condition) {
        // Runs at most ms / 10 rounds of a 10 ms sleep, so waitUntil(300, () -> false) keeps the
        // calling thread busy about 300 ms and a limit under 10 does not wait at all; an interrupt
        // ends the wait early.
        for (int i = 0; i < ms / 10 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Test
    public void aChosenVp8IsKeptFirstInTheOffer() throws Exception {
        // The codec is set through a static method before the channel is built, so it acts as
        // shared state for the offer created below.
        PeerConnectionChannel.setVideoCodec(MediaCodec.VideoCodec.VP8);
        Channel channel = new Channel();
        channel.createOffer();
        // Waits up to 5 s for the offer that onCreateSuccesss queues.
        String offer = channel.made.poll(5, TimeUnit.SECONDS).description;
        // VP8's payload 96 must still come before 100, and the offer text becomes the failure
        // message.
        assertTrue(offer, offer.contains("m=video 9 UDP/TLS/RTP/SAVPF 96 100\r\n"));
        channel.close();
    }

    @Test
    public void unpublishReturnsOnceTheStreamIsRemoved() throws Exception {
        Channel channel = new Channel();
        LocalCameraStream stream = PeerClientTest.camera();
        final Handler handler = channel.peerConnectionHandler;
        // The publish is handled only once the unpublish waits, and its removal 300 ms later.
        handler.post(() -> waitUntil(5000, () -> handler.hasMessages(8)));
        channel.publish(stream);
        // Queued after the publish work, this holds the thread a further 300 ms before anything
        // unpublish queues can run.
        handler.post(() -> waitUntil(300, () -> false));
        channel.unpublish(stream);
        // One renegotiation for the publish and one for the removal must both have been counted by
        // the time unpublish returns.
        assertEquals(2, channel.renegotiations.get());
        channel.close();
    }

    @Test
    public void closeReleasesAWaitingUnpublish() throws Exception {
        final Channel channel = new Channel();
        final LocalCameraStream stream = PeerClientTest.camera();
        final Handler handler = channel.peerConnectionHandler;
        final AtomicInteger closed = new AtomicInteger();
        // Holds the handler thread until the test sets closed, after close has been called.
        handler.post(() -> waitUntil(5000, () -> closed.get() > 0));
        Thread unpublisher = new Thread(() -> channel.unpublish(stream));
        // A daemon thread, so an unpublish that never returns cannot keep the test JVM alive.
        unpublisher.setDaemon(true);
        unpublisher.start();
        // Waits until unpublish has queued its what-8 message and is blocked, so close runs while
        // unpublish is still waiting.
        waitUntil(5000, () -> handler.hasMessages(8));
        channel.close();
        closed.set(1);
        unpublisher.join(5000);
        // After close, and after the handler thread is let go, the unpublishing thread must end
        // within 5 s.
        assertFalse("unpublish still waits", unpublisher.isAlive());
    }
}
