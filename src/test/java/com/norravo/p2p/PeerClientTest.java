/*
 * Integration tests of PeerClient: each Peer wraps a client on its own SocketSignalingChannel to
 * the server at SERVER (one test starts a server process of its own on another port). Every
 * observer event and callback outcome of a Peer becomes a string on a blocking queue, and expect
 * finds the next one with a given prefix, keeping the others for later calls. Peers made through
 * peer() are recorded, so the @After method disconnects any still connected. invited and chat
 * build the invite and accept handshake step by step and wait on both sides before a test goes on.
 */
package com.norravo.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.common.DEVICE;
import com.common.ID;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norravo.base.ActionCallback;
import com.norravo.base.ConnectionStats;
import com.norravo.base.LocalCameraStream;
import com.norravo.base.LocalCameraStreamParameters;
import com.norravo.base.RemoteCameraStream;
import com.norravo.base.RemoteStream;
import com.norravo.base.WoogeenException;
import com.quadavex.SocketSignalingChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Two PeerClients, each on its own SocketSignalingChannel, talking through the signaling stand-in
 * (stubs/signaling, 127.0.0.1:8000); one of them plays the door station.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerClientTest {
    /**
     * The channel connects to this base with socketcluster/ appended; login sends it as host.
     */
    public static final String SERVER = "http://127.0.0.1:8000/";
    /**
     * Starts from the clock so runs against the same server use different user ids: a time ending
     * in 12345 ms gives 1234500, and the first Peer becomes 1234501; the largest start, 9999900,
     * fits in an int.
     */
    private static final AtomicInteger ids = new AtomicInteger((int) (System.currentTimeMillis() % 100000) * 100);
    private final List<Peer> peers = new ArrayList<>();

    /** A PeerClient and everything its observer and callbacks report, in order. */
    public static class Peer implements PeerClient.PeerClientObserver {
        /**
         * Unique for each Peer in this JVM, and used as the user id in the client's ID and in
         * login.
         */
        public final String id = String.valueOf(ids.incrementAndGet());
        final String server;
        public final PeerClient client;
        /**
         * Written from callback and observer threads; seen is only touched by the thread that
         * calls expect.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final List<String> seen = new ArrayList<>();
        /**
         * Volatile because onStreamAdded writes it on an observer thread while the test thread
         * reads it.
         */
        public volatile RemoteStream stream;

        public Peer(String server) {
            this.server = server;
            client = new PeerClient(new PeerClientConfiguration(),
                    new SocketSignalingChannel(server + "socketcluster/"), new ID("RESIDENT", id, "1"), new DEVICE("Android"));
            // Registered in the constructor, before connect, so no observer event is lost.
            client.addObserver(this);
        }

        /**
         * Builds the connect token: the id and device are Gson JSON strings nested as string
         * values, and sdk is a fixed JSON string.
         */
        public String login() {
            JsonObject json = new JsonObject();
            json.addProperty("host", server);
            Gson gson = new Gson();
            json.addProperty("id", gson.toJson(new ID("RESIDENT", id, "1")));
            json.addProperty("device", gson.toJson(new DEVICE("Android")));
            json.addProperty("sdk", "{\"type\":\"Android\",\"version\":\"V1.0\"}");
            return json.toString();
        }

        /**
         * Events read as name:ok:result or name:fail:message; a Void result shows as "null".
         */
        public <T> ActionCallback<T> cb(final String name) {
            return new ActionCallback<T>() {
                @Override
                public void onSuccess(T result) {
                    events.add(name + ":ok:" + result);
                }

                @Override
                public void onFailure(WoogeenException e) {
                    events.add(name + ":fail:" + e.getMessage());
                }
            };
        }

        /** Waits for the next event starting with prefix and gives the rest of it. */
        public String expect(String prefix) throws InterruptedException {
            // One 10 s limit covers the whole call, not each event.
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                // Events kept by earlier calls are checked first, in arrival order; returning
                // right after the remove ends the iteration, so the list is not changed while it
                // is being walked.
                for (String event : seen) {
                    if (event.startsWith(prefix)) {
                        seen.remove(event);
                        return event.substring(prefix.length());
                    }
                }
                // Waits only for the time left, but at least 1 ms, so a passed deadline still gets
                // one short poll.
                String event = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (event == null) {
                    // The message lists the events that arrived but did not match.
                    throw new AssertionError(id + " got no " + prefix + " among " + seen);
                }
                // A non-matching event is kept, and the next pass of the loop checks it against
                // the prefix.
                seen.add(event);
            }
        }

        public void connect() throws InterruptedException {
            client.connect(login(), cb("connect"));
            expect("connect:ok:");
        }

        @Override public void onInvited(String peerId) { events.add("invited:" + peerId); }
        @Override public void onDenied(String peerId) { events.add("denied:" + peerId); }
        @Override public void onAccepted(String peerId) { events.add("accepted:" + peerId); }
        @Override public void onChatStarted(String peerId) { events.add("chatStarted:" + peerId); }
        @Override public void onChatStopped(String peerId) { events.add("chatStopped:" + peerId); }
        @Override public void onDataReceived(String peerId, String message) { events.add("data:" + peerId + ":" + message); }
        @Override public void onDisableVideo(String peerId) { events.add("disableVideo:" + peerId); }
        @Override public void onServerDisconnected() { events.add("serverDisconnected"); }

        @Override
        public void onStreamAdded(RemoteStream stream) {
            // Keeps the latest stream so tests can inspect its tracks.
            this.stream = stream;
            events.add("streamAdded:" + stream.getRemoteUserId() + ":" + stream.getId());
        }

        @Override
        public void onStreamRemoved(RemoteStream stream) {
            events.add("streamRemoved:" + stream.getRemoteUserId() + ":" + stream.getId());
        }
    }

    @Before
    public void cameras() {
        addCameras();
    }

    /** A back camera (0) and a front one (1). */
    public static void addCameras() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // The id order matters: LocalCameraStreamParameters picks id 1, the front camera, when no
        // camera is chosen.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    @After
    public void disconnect() {
        for (Peer peer : peers) {
            // Only clients not yet DISCONNECTED are disconnected, with no callback; a Peer created
            // directly is not in this list.
            if (peer.client.getPeerState() != PeerClient.PeerClientState.DISCONNECTED) {
                peer.client.disconnect(null);
            }
        }
    }

    Peer peer() {
        Peer peer = new Peer(SERVER);
        peers.add(peer);
        return peer;
    }

    /** a, connected, invites b, connected, and b is told. */
    Peer[] invited() throws Exception {
        Peer a = peer();
        Peer b = peer();
        a.connect();
        b.connect();
        // The invite callback must succeed on a before b reports the invitation, with a's id.
        a.client.invite(new ID("RESIDENT", b.id, "1"), a.cb("invite"));
        a.expect("invite:ok:");
        b.expect("invited:" + a.id);
        return new Peer[]{a, b};
    }

    /** a invites b, b accepts, and both reach CONNECTED. */
    Peer[] chat() throws Exception {
        Peer[] peers = invited();
        Peer a = peers[0];
        Peer b = peers[1];
        // Each side is checked in its own queue, so the order between a's and b's events is not
        // tested.
        b.client.accept(a.id, b.cb("accept"));
        b.expect("accept:ok:");
        a.expect("accepted:" + b.id);
        a.expect("chatStarted:" + b.id);
        b.expect("chatStarted:" + a.id);
        return new Peer[]{a, b};
    }

    @Test
    public void connectChecksInAndAnswersTheUid() throws Exception {
        Peer a = peer();
        a.client.connect(a.login(), a.cb("connect"));
        // The connect result is JSON whose uid is the peer's own id, and the client must then be
        // CONNECTED.
        assertEquals(a.id, new JSONObject(a.expect("connect:ok:")).getString("uid"));
        assertEquals(PeerClient.PeerClientState.CONNECTED, a.client.getPeerState());
    }

    @Test
    public void inviteAndAcceptConnectBothPeers() throws Exception {
        chat();
    }

    @Test
    public void denyDropsTheInvitersChannel() throws Exception {
        Peer[] peers = invited();
        Peer a = peers[0];
        Peer b = peers[1];
        b.client.deny(a.id, b.cb("deny"));
        b.expect("deny:ok:");
        a.expect("denied:" + b.id);
        // After the deny, a no longer holds a channel for b, so asking for stats fails with this
        // message.
        a.client.getConnectionStats(b.id, a.<ConnectionStats>cb("stats"));
        assertEquals("peerId is invalid.", a.expect("stats:fail:"));
    }

    public static LocalCameraStream camera() throws Exception {
        // Video and audio, on the front camera by default.
        return new LocalCameraStream(new LocalCameraStreamParameters(true, true));
    }

    @Test
    public void publishedStreamReachesThePeerAndUnpublishRemovesIt() throws Exception {
        Peer[] pair = chat();
        Peer a = pair[0];
        Peer b = pair[1];
        LocalCameraStream stream = camera();
        PublishOptions options = new PublishOptions();
        // 1000 is within the accepted 30 to 10000.
        options.setMaximumVideoBandwidth(1000);
        a.client.publish(stream, b.id, options, a.cb("publish"));
        a.expect("publish:ok:");
        // The remote stream is reported with the publisher's user id and the local stream's name
        // as its id.
        b.expect("streamAdded:" + a.id + ":" + stream.getName());
        assertTrue(b.stream instanceof RemoteCameraStream);
        assertEquals(1, b.stream.getMediaStream().videoTracks.size());
        assertEquals(1, b.stream.getMediaStream().audioTracks.size());
        a.client.unpublish(stream, b.id, a.cb("unpublish"));
        a.expect("unpublish:ok:");
        b.expect("streamRemoved:" + a.id + ":" + stream.getName());
    }

    @Test
    public void disableVideoAndDataReachThePeer() throws Exception {
        Peer[] pair = chat();
        Peer a = pair[0];
        Peer b = pair[1];
        // The disable callback is not awaited; its event stays queued, and expect skips over it.
        a.client.disableVideo(b.id, a.cb("disable"));
        b.expect("disableVideo:" + a.id);
        a.client.send("hello door", b.id, a.cb("send"));
        a.expect("send:ok:");
        b.expect("data:" + a.id + ":hello door");
        b.client.send("hello resident", a.id, b.cb("send"));
        a.expect("data:" + b.id + ":hello resident");
    }

    @Test
    public void stopEndsTheChatOnBothSidesAndDisconnectLeavesTheServer() throws Exception {
        Peer[] pair = chat();
        Peer a = pair[0];
        Peer b = pair[1];
        a.client.stop(b.id, a.cb("stop"));
        a.expect("stop:ok:");
        a.expect("chatStopped:" + b.id);
        b.expect("chatStopped:" + a.id);
        // After stop, the client can still leave the server and ends up DISCONNECTED.
        a.client.disconnect(a.cb("disconnect"));
        a.expect("disconnect:ok:");
        assertEquals(PeerClient.PeerClientState.DISCONNECTED, a.client.getPeerState());
    }

    @Test
    public void disconnectHangsUpTheChatAndConnectWorksAgain() throws Exception {
        Peer[] pair = chat();
        Peer a = pair[0];
        // Disconnecting during a chat must also end the chat on b's side, and a reports
        // serverDisconnected after its own disconnect succeeds.
        a.client.disconnect(a.cb("disconnect"));
        a.expect("disconnect:ok:");
        pair[1].expect("chatStopped:" + a.id);
        a.expect("serverDisconnected");
        // A second connect on the same client must succeed.
        a.connect();
    }

    @Test
    public void serverGoneIsReported() throws Exception {
        // The port comes from the id counter, so runs started at different times try different
        // ports: 1234507 gives 18000 + 507 = 18507.
        int port = 18000 + ids.get() % 1000;
        // The server's stderr is merged into stdout, so any first output from it counts below.
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/signaling/server.js").redirectErrorStream(true);
        builder.environment().put("PORT", String.valueOf(port));
        Process server = builder.start();
        try {
            // Blocks until the process writes its first byte, so the client connects only after
            // the server has started writing output.
            server.getInputStream().read();
            Peer c = new Peer("http://127.0.0.1:" + port + "/");
            c.connect();
            // Killing the process cuts the socket; the client must report serverDisconnected and
            // go to DISCONNECTED.
            server.destroy();
            c.expect("serverDisconnected");
            assertEquals(PeerClient.PeerClientState.DISCONNECTED, c.client.getPeerState());
        } finally {
            // Runs on a failure as well, so the process never outlives the test.
            server.destroy();
        }
    }

    @Test
    public void statsAndAudioLevelsAnswer() throws Exception {
        Peer[] pair = chat();
        Peer a = pair[0];
        Peer b = pair[1];
        LocalCameraStream stream = camera();
        a.client.publish(stream, b.id, a.cb("publish"));
        b.expect("streamAdded:");
        final List<ConnectionStats.AudioLevels> levels = new ArrayList<>();
        // The callback must run before getAudioLevels returns, since the size is checked right
        // after the call.
        b.client.getAudioLevels(a.id, new ActionCallback<ConnectionStats.AudioLevels>() {
            @Override
            public void onSuccess(ConnectionStats.AudioLevels result) {
                levels.add(result);
            }

            @Override
            public void onFailure(WoogeenException e) {
            }
        });
        assertEquals(1, levels.size());
        // Levels are keyed by track id, and the receiver side must include the published audio
        // track.
        assertTrue(levels.get(0).receiverLevels.containsKey(stream.getMediaStream().audioTracks.get(0).id()));
        a.client.getConnectionStats(b.id, a.<ConnectionStats>cb("stats"));
        a.expect("stats:ok:");
        // Audio-only second stream, published without waiting; stats can then be asked for that
        // stream alone.
        LocalCameraStream voice = new LocalCameraStream(new LocalCameraStreamParameters(false, true));
        a.client.publish(voice, b.id, a.cb("publish"));
        a.client.getConnectionStats(b.id, voice, a.<ConnectionStats>cb("stats"));
        a.expect("stats:ok:");
    }

    @Test
    public void callsInTheWrongStateOrWithBadArgumentsFail() throws Exception {
        Peer a = peer();
        // Before connect, publish and invite both fail with the not-connected message.
        a.client.publish(camera(), "42", a.cb("publish"));
        assertEquals("PeerClient haven't connect to a signaling server.", a.expect("publish:fail:"));
        a.client.invite(new ID("RESIDENT", "42", "1"), a.cb("invite"));
        assertEquals("PeerClient haven't connect to a signaling server.", a.expect("invite:fail:"));
        // A channel that never connected refuses to send.
        new SocketSignalingChannel(SERVER + "socketcluster/").sendMessage("{}", "42", a.<Void>cb("signal"));
        assertEquals("Socket Cluster Client is not established.", a.expect("signal:fail:"));
        // An empty token is rejected before any connection is tried.
        a.client.connect("", a.cb("connect"));
        assertEquals("Token is invalid.", a.expect("connect:fail:"));
        a.connect();
        // A second connect while connected fails, and the first connection stays.
        a.client.connect(a.login(), a.cb("connect"));
        assertEquals("PeerClient is connected or connecting to a signaling server.", a.expect("connect:fail:"));
        // An unknown peer id fails send, and an empty one fails stop, each with its own message.
        a.client.send("hi", "nobody", a.cb("send"));
        assertEquals("Invalid Peer ID.", a.expect("send:fail:"));
        a.client.stop("", a.cb("stop"));
        assertEquals("Peer ID is invalid.", a.expect("stop:fail:"));
    }
}
