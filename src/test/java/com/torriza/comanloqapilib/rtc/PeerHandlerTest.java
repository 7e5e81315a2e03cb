/*
 * Drives PeerHandler as the call screen does. signIn adds test cameras and signs a user in.
 * screen() builds a real Activity with local and remote containers and a two-child ViewAnimator,
 * connects a door-station Peer and creates the handler on the main looper. Tests send message
 * codes through send, read the handler's private state by reflection via field, check the door's
 * side with door.expect, and wait for asynchronous results with until.
 */
package com.torriza.comanloqapilib.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.norravo.base.LocalCameraStream;
import com.norravo.base.Stream;
import com.norravo.base.WoogeenIllegalArgumentException;
import com.norravo.p2p.PeerClient;
import com.norravo.p2p.PeerClientTest;
import com.quadavex.WoogeenSurfaceRenderer;
import com.torriza.comanloqapilib.ApiTestSupport;
import com.torriza.comanloqapilib.LorvitoApplication;
import com.torriza.comanloqapilib.logger.LorvitoLog;
import com.torriza.comanloqapilib.utils.MyAudioManager;
import com.torriza.comanloqapilib.utils.SpUtil;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The call screen's side: a real Activity, its views and a PeerHandler on the main looper, after
 * sign-in; the door station is a second PeerClient.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerHandlerTest {
    private LinearLayout local;
    private LinearLayout remote;
    private ViewAnimator animator;
    private PeerHandler handler;
    private PeerClientTest.Peer door;

    @Before
    public void signIn() throws Exception {
        // Cameras are added before anything in the test opens a camera stream.
        PeerClientTest.addCameras();
        ApiTestSupport.signIn("13800000001");
        LorvitoLog.isDebug(true);
    }

    @After
    public void logout() throws Exception {
        // handler stays null in tests that never call screen, and door is null then too, so the
        // cleanup below would fail on it.
        if (handler == null) return;
        PeerClient client = field(handler, "peerClient");
        // Skipped when the test already logged the handler out.
        if (client.getPeerState() != PeerClient.PeerClientState.DISCONNECTED) {
            client.disconnect(null);
        }
        door.client.disconnect(null);
    }

    /**
     * Two animator children let getDisplayedChild show child 0 when idle and child 1 in a call.
     * door.id is the peer the handler invites.
     */
    void screen(String server) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        local = new LinearLayout(activity);
        remote = new LinearLayout(activity);
        animator = new ViewAnimator(activity);
        animator.addView(new View(activity));
        animator.addView(new View(activity));
        door = new PeerClientTest.Peer(server);
        door.connect();
        handler = new PeerHandler(local, remote, animator, activity, door.id, Looper.getMainLooper());
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    /**
     * Polls for up to 10 s, idling the main looper and sleeping 10 ms between checks; fail's
     * AssertionError and any exception from the condition propagate.
     */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    void send(int what) throws Exception {
        // sendEmptyMessage only queues the message; idling runs it and anything else queued on the
        // main looper before send returns.
        handler.sendEmptyMessage(what);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** LOGIN, the door station accepts, and the call screen shows child 1 and sends its microphone. */
    String call() throws Exception {
        // The order is required: the invite yields the uid the door must accept, and chatStarted,
        // then child 1, then the microphone's streamAdded follow.
        send(PeerHandler.LOGIN);
        String uid = door.expect("invited:");
        door.client.accept(uid, null);
        door.expect("chatStarted:" + uid);
        until(() -> animator.getDisplayedChild() == 1);
        door.expect("streamAdded:" + uid);
        return uid;
    }

    static void assertAttached(Stream stream, View view) {
        try {
            // A second attach of the same renderer throws that exact message, so the throw proves
            // the view was already attached; a successful attach fails the test.
            stream.attach((WoogeenSurfaceRenderer) view);
            fail("not attached");
        } catch (WoogeenIllegalArgumentException e) {
            assertEquals("Have attached an identical render.", e.getMessage());
        }
    }

    @Test
    public void loginInvitesTheDoorStationAndShowsItsCamera() throws Exception {
        screen(PeerClientTest.SERVER);
        String uid = call();
        // The call starts with no video track in the local stream, only the microphone.
        assertEquals(0, ((LocalCameraStream) field(handler, "localStream")).getMediaStream().videoTracks.size());
        door.client.publish(PeerClientTest.camera(), uid, null);
        until(() -> field(handler, "remoteStream") != null);
        // One more idle after remoteStream is set, so main-looper work queued by then has run
        // before the view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertAttached(field(handler, "remoteStream"), remote.getChildAt(0));
    }

    @Test
    public void deniedInviteStaysIdleAndInviteAgainConnects() throws Exception {
        screen(PeerClientTest.SERVER);
        send(PeerHandler.LOGIN);
        String uid = door.expect("invited:");
        door.client.deny(uid, null);
        PeerClient client = field(handler, "peerClient");
        // Waits until the denied invite's channel is gone from the client's table before inviting
        // again.
        until(() -> ((Map<?, ?>) field(client, "peerConnectionChannelsHashTable")).isEmpty());
        send(PeerHandler.INVITE);
        door.expect("invited:" + uid);
        door.client.accept(uid, null);
        until(() -> animator.getDisplayedChild() == 1);
    }

    @Test
    public void stopAndLogoutEndTheCall() throws Exception {
        screen(PeerClientTest.SERVER);
        String uid = call();
        send(PeerHandler.STOP);
        door.expect("chatStopped:" + uid);
        // After STOP the screen goes back to child 0 and the local stream is released.
        until(() -> animator.getDisplayedChild() == 0 && field(handler, "localStream") == null);
        send(PeerHandler.LOGOUT);
        PeerClient client = field(handler, "peerClient");
        until(() -> client.getPeerState() == PeerClient.PeerClientState.DISCONNECTED);
    }

    @Test
    public void doorStationStoppingEndsTheCall() throws Exception {
        screen(PeerClientTest.SERVER);
        String uid = call();
        door.client.stop(uid, null);
        until(() -> animator.getDisplayedChild() == 0 && field(handler, "localStream") == null);
    }

    @Test
    public void serverGoneEndsTheCall() throws Exception {
        // A port between 19000 and 19999 taken from the clock, to avoid clashes between runs; a
        // time ending in 437 gives 19437.
        int port = 19000 + (int) (System.currentTimeMillis() % 1000);
        // Errors are merged into standard output, so the one-byte read below blocks until the
        // server prints anything at all.
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/signaling/server.js").redirectErrorStream(true);
        builder.environment().put("PORT", String.valueOf(port));
        Process server = builder.start();
        try {
            server.getInputStream().read();
            SpUtil sp = SpUtil.getInstance(LorvitoApplication.getContext());
            // Points the saved login data at this server instead of the default one, before the
            // screen and the door connect to it.
            sp.save("loginJson", sp.getString("loginJson", "").replace(PeerClientTest.SERVER, "http://127.0.0.1:" + port + "/"));
            screen("http://127.0.0.1:" + port + "/");
            call();
            // Killing the server mid-call must return the screen to child 0; the finally block
            // also stops it when a step before this fails.
            server.destroy();
            until(() -> animator.getDisplayedChild() == 0);
        } finally {
            server.destroy();
        }
    }

    @Test
    public void publishUnpublishAndPublishAudio() throws Exception {
        screen(PeerClientTest.SERVER);
        String uid = call();
        send(PeerHandler.PUBLISH);
        LocalCameraStream camera = field(handler, "localStream");
        assertAttached(camera, local.getChildAt(0));
        // PUBLISH also sets the client's maximum video bandwidth to 1000.
        assertEquals(1000, (int) (Integer) field(field(handler, "peerClient"), "maxVideoBw"));
        door.expect("streamAdded:" + uid + ":" + camera.getName());
        send(PeerHandler.UNPUBLISH);
        door.expect("streamRemoved:" + uid + ":" + camera.getName());
        // UNPUBLISH releases the stream, and PUBLISH_AUDIO then publishes a new one under its own
        // name.
        assertNull(field(handler, "localStream"));
        send(PeerHandler.PUBLISH_AUDIO);
        LocalCameraStream audio = field(handler, "localStream");
        door.expect("streamAdded:" + uid + ":" + audio.getName());
    }

    @Test
    public void callControls() throws Exception {
        screen(PeerClientTest.SERVER);
        String uid = call();
        door.client.publish(PeerClientTest.camera(), uid, null);
        until(() -> field(handler, "remoteStream") != null);
        send(PeerHandler.PUBLISH);
        LocalCameraStream camera = field(handler, "localStream");
        send(PeerHandler.SWITCH_CAMERA);
        // Switching camera turns mirroring off.
        assertFalse((Boolean) field(handler, "mirror"));
        send(PeerHandler.VIDEO_TRACK_FALSE);
        assertFalse(camera.getMediaStream().videoTracks.get(0).enabled());
        // Disabling video only hides the local view (INVISIBLE), whereas VOICE_CALL below removes
        // it from layout (GONE) and also disables the remote video track.
        assertEquals(View.INVISIBLE, local.getChildAt(0).getVisibility());
        send(PeerHandler.VIDEO_TRACK_TRUE);
        assertTrue(camera.getMediaStream().videoTracks.get(0).enabled());
        assertEquals(View.VISIBLE, local.getChildAt(0).getVisibility());
        send(PeerHandler.AUDIO_ENABLE_FALSE);
        assertFalse(camera.getMediaStream().audioTracks.get(0).enabled());
        send(PeerHandler.AUDIO_ENABLE_TRUE);
        assertTrue(camera.getMediaStream().audioTracks.get(0).enabled());
        send(PeerHandler.VOICE_CALL);
        assertFalse(camera.getMediaStream().videoTracks.get(0).enabled());
        assertEquals(View.GONE, local.getChildAt(0).getVisibility());
        assertFalse(((Stream) field(handler, "remoteStream")).getMediaStream().videoTracks.get(0).enabled());
        send(PeerHandler.DISABLE_VIDEO);
        door.expect("disableVideo:" + uid);
        // Sending data fails here, and the failure must be logged, not thrown.
        send(PeerHandler.SEND_DATA);
        assertTrue(ShadowLog.getLogsForTag("LorvitoLog").stream()
                .anyMatch(log -> log.msg.equals("SEND_DATA onFailure Peer ID or message is invalid.")));
    }

    /** The microphone-only stream a chat starts with, also once the door's camera came and went. */
    @Test
    public void audioOnlyStreamTakesVideoAndVoiceCallMessages() throws Exception {
        screen(PeerClientTest.SERVER);
        String uid = call();
        // Toggling video on the microphone-only stream must not throw.
        send(PeerHandler.VIDEO_TRACK_FALSE);
        send(PeerHandler.VIDEO_TRACK_TRUE);
        LocalCameraStream camera = PeerClientTest.camera();
        door.client.publish(camera, uid, null);
        until(() -> field(handler, "remoteStream") != null);
        door.client.unpublish(camera, uid, null);
        // The door's camera is unpublished and the handler must log its removal before the test
        // goes on.
        until(() -> ShadowLog.getLogsForTag("LorvitoLog").stream().anyMatch(log -> log.msg.equals("视频流已被移除...")));
        // The removal goes on to reattach the local renderer on the peer thread: wait for it.
        Field renderers = Stream.class.getDeclaredField("videoRendersHashTable");
        renderers.setAccessible(true);
        // Waits until the local stream has a renderer attached again.
        until(() -> !((Map<?, ?>) renderers.get(field(handler, "localStream"))).isEmpty());
        send(PeerHandler.VOICE_CALL);
        // VOICE_CALL must still remove the local view from layout after the renderer was
        // reattached.
        assertEquals(View.GONE, local.getChildAt(0).getVisibility());
    }

    @Test
    public void muteBeforeTheSpeakerWasOpened() {
        // Needs no call screen: muting sets the music volume to 0, and unmuting restores the
        // earlier 5, before any speaker was opened.
        AudioManager am = (AudioManager) LorvitoApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MyAudioManager.isMute(true);
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        MyAudioManager.isMute(false);
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
