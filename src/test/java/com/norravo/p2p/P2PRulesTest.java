/*
 * Tests PeerClient's rules without a server: a Recorder acts as the signaling channel, answers
 * connect at once with uid 2, and keeps each outgoing message along with the peer it is addressed
 * to. The test plays the remote users by handing Gson-built MEMBER_ASK, SDP_OFFER and CANDIDATE
 * messages to onMessage, then reads what the client sent back. It covers a duplicated offer, where
 * answers are addressed, the one-stream limit for one browser runtime, thread shutdown after stop,
 * the mapping of error codes and the bounds on bandwidth.
 */
package com.norravo.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.common.CANDIDATE;
import com.common.DEVICE;
import com.common.ID;
import com.common.MEMBER_ASK;
import com.common.SDK;
import com.common.SDP_OFFER;
import com.google.gson.Gson;
import com.norravo.base.ActionCallback;
import com.norravo.base.LocalCameraStream;
import com.norravo.base.LocalCameraStreamParameters;
import com.norravo.base.WoogeenException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P2PRulesTest {
    /** A signaling channel that keeps what is sent; the test plays the remote peer. */
    static class Recorder implements SignalingChannelInterface {
        /**
         * Messages in the order they were sent; to maps each message's text to its addressee, so
         * two identical messages share a single entry.
         */
        final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        final Map<String, String> to = new ConcurrentHashMap<>();

        @Override public void addObserver(SignalingChannelObserver observer) { }
        @Override public void removeObserver(SignalingChannelObserver observer) { }
        /**
         * The callback runs inside connect, so the client gets uid 2 before connect returns.
         */
        @Override public void connect(String connection, ActionCallback<String> callback) { callback.onSuccess("{\"uid\":\"2\"}"); }
        @Override public void disconnect(ActionCallback<Void> callback) { }
        /**
         * The test treats the second argument as the peer the message goes to;
         * answersGoToTheInviter reads it back that way.
         */
        @Override public void sendMessage(String message, String sender, ActionCallback<Void> callback) { to.put(message, sender); sent.add(message); }
        @Override public String getSessionId() { return "s1"; }
    }

    /**
     * Shared by every built message, so the remote side always presents the same device and sdk.
     */
    static final DEVICE device = new DEVICE("Android");
    static final SDK sdk = new SDK("Android", "V1.0");
    static final Gson gson = new Gson();

    /** User 2, connected through the recorder. */
    static PeerClient connected(Recorder recorder) {
        // User 2 with a null connect callback, which connect has to accept.
        PeerClient client = new PeerClient(new PeerClientConfiguration(), recorder, new ID("RESIDENT", "2", "1"), device);
        client.connect("token", null);
        return client;
    }

    /** An invitation from user id, with seq id. */
    static String ask(String id) {
        ID caller = new ID("RESIDENT", id, "1");
        return gson.toJson(new MEMBER_ASK("MEMBER_ASK", caller, "ASK_VIDEO", "s1", caller, device, sdk, id));
    }

    /** An offer from user 1 to user 2, with seq 9. */
    static String offer() throws Exception {
        ID caller = new ID("RESIDENT", "1", "1");
        // Audio and video sections, each with a mid; the video line lists 96 and 100, and only 100
        // has an rtpmap.
        String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96 100\r\na=mid:video\r\na=rtpmap:100 H264/90000\r\n";
        // The description is itself a JSON string holding type and sdp, carried inside the
        // SDP_OFFER message.
        return gson.toJson(new SDP_OFFER("SDP_OFFER", caller, new ID("RESIDENT", "2", "1"),
                new JSONObject().put("type", "offer").put("sdp", sdp).toString(), caller, device, sdk, "9"));
    }

    /**
     * Success adds "ok" and a failure adds the exception's message, so the list shows each outcome
     * in call order.
     */
    static ActionCallback<Void> into(final List<String> results) {
        return new ActionCallback<Void>() {
            @Override public void onSuccess(Void result) { results.add("ok"); }
            @Override public void onFailure(WoogeenException e) { results.add(e.getMessage()); }
        };
    }

    @Test
    public void aRepeatedOfferIsHandledOnce() throws Exception {
        Recorder recorder = new Recorder();
        PeerClient client = connected(recorder);
        client.onMessage("1", ask("1"));
        client.accept("1", null);
        // The same offer with seq 9 arrives twice; only one answer may follow it.
        client.onMessage("1", offer());
        client.onMessage("1", offer());
        List<String> commands = new ArrayList<>();
        String message;
        // Waits up to 5 s per message until an SDP_ANSWER has shown up, then only 500 ms, so the
        // loop stops once output goes quiet; a HANGUP sent more than 500 ms after the previous
        // message would not be caught.
        while ((message = recorder.sent.poll(commands.contains("SDP_ANSWER") ? 500 : 5000, TimeUnit.MILLISECONDS)) != null) {
            commands.add(new JSONObject(message).getString("cmd"));
        }
        assertEquals(1, commands.stream().filter("SDP_ANSWER"::equals).count());
        assertFalse(commands.contains("HANGUP"));
    }

    @Test
    public void answersGoToTheInviter() throws Exception {
        Recorder recorder = new Recorder();
        PeerClient client = connected(recorder);
        client.onMessage("1", ask("1"));
        client.accept("1", null);
        // The client invites user 3 and then receives an invitation from 3, so both directions are
        // open at once when the client answers.
        client.invite(new ID("RESIDENT", "3", "1"), null);
        client.onMessage("3", ask("3"));
        List<String> to = new ArrayList<>();
        // Iterating the queue does not remove anything; each MEMBER_ASK_ANSWER is mapped back to
        // its addressee, who must be 1 and then 3.
        for (String message : recorder.sent) {
            if (new JSONObject(message).getString("cmd").equals("MEMBER_ASK_ANSWER")) {
                to.add(recorder.to.get(message));
            }
        }
        assertEquals(Arrays.asList("1", "3"), to);
    }

    @Test
    public void aFireFoxPeerGetsOneStreamOnly() throws Exception {
        PeerClientTest.addCameras();
        Recorder recorder = new Recorder();
        PeerClient client = connected(recorder);
        // Adds a ua object whose runtime name the client checks when a second stream is published.
        client.onMessage("1", new JSONObject(ask("1")).put("ua", new JSONObject("{\"runtime\":{\"name\":\"FireFox\"}}")).toString());
        client.accept("1", null);
        client.onMessage("1", offer());
        ID caller = new ID("RESIDENT", "1", "1");
        List<String> results = new ArrayList<>();
        client.publish(PeerClientTest.camera(), "1", into(results));
        // A host candidate for the audio section, index 0, with seq 10.
        client.onMessage("1", gson.toJson(new CANDIDATE("CANDIDATE", caller, new ID("RESIDENT", "2", "1"),
                new JSONObject().put("type", "candidates").put("sdpMid", "audio").put("sdpMLineIndex", 0)
                        .put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host").toString(), caller, device, sdk, "10")));
        String message;
        // Reads messages until one contains NEGOTIATIONNEED, or until 5 s pass with nothing sent.
        do {
            message = recorder.sent.poll(5, TimeUnit.SECONDS);
        } while (message != null && !message.contains("NEGOTIATIONNEED"));
        // A second, audio-only stream to the same peer must fail with that message, while the
        // first publish reported ok.
        client.publish(new LocalCameraStream(new LocalCameraStreamParameters(false, true)), "1", into(results));
        assertEquals(Arrays.asList("ok", "Cannot publish multiple streams to a FireFox client."), results);
    }

    @Test
    public void closingAChannelEndsItsThreads() throws Exception {
        // Snapshot taken before anything starts, so the threads left after removeAll are the ones
        // this client started.
        List<Thread> before = channelThreads();
        PeerClient client = connected(new Recorder());
        client.onMessage("1", ask("1"));
        client.stop("1", null);
        List<Thread> started = channelThreads();
        started.removeAll(before);
        // Each new thread gets 5 s to end after stop.
        for (Thread thread : started) {
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    static List<Thread> channelThreads() {
        List<Thread> threads = new ArrayList<>();
        // Threads are recognised only by these two names.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("peerConnectionThread") || thread.getName().equals("Timeout Process Thread")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void errorCodesMapBothWays() {
        // Every code survives a round trip through getValue and valueOf.
        for (WoogeenP2PException.Code code : WoogeenP2PException.Code.values()) {
            assertEquals(code, WoogeenP2PException.Code.valueOf(code.getValue()));
        }
        // A value with no code, such as 2404, maps to P2P_CODE_UNKNOWN, and the exception's
        // message is the code's name.
        assertEquals(WoogeenP2PException.Code.P2P_CODE_UNKNOWN, WoogeenP2PException.Code.valueOf(2404));
        assertEquals(2403, WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE.getValue());
        assertEquals("P2P_CONN_AUTH_FAILED", new WoogeenP2PException(WoogeenP2PException.Code.P2P_CONN_AUTH_FAILED).getMessage());
    }

    @Test
    public void bandwidthsOutsideTheirBoundsAreIgnored() {
        PublishOptions options = new PublishOptions();
        // Video accepts 30 to 10000 and audio 5 to 600, both ends included; anything outside keeps
        // the earlier value, so 500 followed by 29 still reads 500, and audio stays at its
        // starting 0 until 5 is set.
        options.setMaximumVideoBandwidth(500);
        options.setMaximumVideoBandwidth(29);
        assertEquals(500, options.getMaximumVideoBandwidth());
        options.setMaximumVideoBandwidth(10001);
        assertEquals(500, options.getMaximumVideoBandwidth());
        options.setMaximumVideoBandwidth(30);
        assertEquals(30, options.getMaximumVideoBandwidth());
        options.setMaximumVideoBandwidth(10000);
        assertEquals(10000, options.getMaximumVideoBandwidth());
        options.setMaximumAudioBandwidth(4);
        assertEquals(0, options.getMaximumAudioBandwidth());
        options.setMaximumAudioBandwidth(601);
        assertEquals(0, options.getMaximumAudioBandwidth());
        options.setMaximumAudioBandwidth(5);
        assertEquals(5, options.getMaximumAudioBandwidth());
        options.setMaximumAudioBandwidth(600);
        assertEquals(600, options.getMaximumAudioBandwidth());
    }
}
