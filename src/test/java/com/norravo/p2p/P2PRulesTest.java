package com.norravo.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.common.DEVICE;
import com.common.ID;
import com.common.MEMBER_ASK;
import com.common.SDK;
import com.common.SDP_OFFER;
import com.google.gson.Gson;
import com.norravo.base.ActionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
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
        final BlockingQueue<String> sent = new LinkedBlockingQueue<>();

        @Override public void addObserver(SignalingChannelObserver observer) { }
        @Override public void removeObserver(SignalingChannelObserver observer) { }
        @Override public void connect(String connection, ActionCallback<String> callback) { callback.onSuccess("{\"uid\":\"2\"}"); }
        @Override public void disconnect(ActionCallback<Void> callback) { }
        @Override public void sendMessage(String message, String sender, ActionCallback<Void> callback) { sent.add(message); }
        @Override public String getSessionId() { return "s1"; }
    }

    @Test
    public void aRepeatedOfferIsHandledOnce() throws Exception {
        Recorder recorder = new Recorder();
        ID caller = new ID("RESIDENT", "1", "1");
        DEVICE device = new DEVICE("Android");
        SDK sdk = new SDK("Android", "V1.0");
        PeerClient client = new PeerClient(new PeerClientConfiguration(), recorder, new ID("RESIDENT", "2", "1"), device);
        client.connect("token", null);
        Gson gson = new Gson();
        client.onMessage("1", gson.toJson(new MEMBER_ASK("MEMBER_ASK", caller, "ASK_VIDEO", "s1", caller, device, sdk, "7")));
        client.accept("1", null);
        String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96 100\r\na=mid:video\r\na=rtpmap:100 H264/90000\r\n";
        String offer = gson.toJson(new SDP_OFFER("SDP_OFFER", caller, new ID("RESIDENT", "2", "1"),
                new JSONObject().put("type", "offer").put("sdp", sdp).toString(), caller, device, sdk, "9"));
        client.onMessage("1", offer);
        client.onMessage("1", offer);
        List<String> commands = new ArrayList<>();
        String message;
        while ((message = recorder.sent.poll(commands.contains("SDP_ANSWER") ? 500 : 5000, TimeUnit.MILLISECONDS)) != null) {
            commands.add(new JSONObject(message).getString("cmd"));
        }
        assertEquals(1, commands.stream().filter("SDP_ANSWER"::equals).count());
        assertFalse(commands.contains("HANGUP"));
    }

    @Test
    public void errorCodesMapBothWays() {
        for (WoogeenP2PException.Code code : WoogeenP2PException.Code.values()) {
            assertEquals(code, WoogeenP2PException.Code.valueOf(code.getValue()));
        }
        assertEquals(WoogeenP2PException.Code.P2P_CODE_UNKNOWN, WoogeenP2PException.Code.valueOf(2404));
        assertEquals(2403, WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE.getValue());
        assertEquals("P2P_CONN_AUTH_FAILED", new WoogeenP2PException(WoogeenP2PException.Code.P2P_CONN_AUTH_FAILED).getMessage());
    }

    @Test
    public void bandwidthsOutsideTheirBoundsAreIgnored() {
        PublishOptions options = new PublishOptions();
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
