/*
 * Manages one WebRTC peer connection to a single remote peer. It turns local connection events
 * into signaling messages and turns incoming signaling text into SDP and ICE calls on the base
 * channel. dispatchMessage applies remote offers, answers and candidates. Callbacks such as
 * onCreateSuccesss, onIceCandidates and onRenegotiationNeededs build SDP_OFFER, SDP_ANSWER,
 * CANDIDATE or NEGOTIATIONNEED objects, serialize them with Gson and send them to destId. Streams
 * published or unpublished before CONNECTED wait in two pending lists, and checkWaitedList applies
 * one of them per STABLE or CONNECTED event. Offers are serialized through inProgress and
 * renegotiationNeeded under offerLock, and an ICE disconnect starts a 15-second check that can
 * stop the chat.
 */
package com.norravo.p2p;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.common.LorvitoUtil;
import com.common.CANDIDATE;
import com.common.DEVICE;
import com.common.HANGUP;
import com.common.ID;
import com.common.NEGOTIATIONNEED;
import com.common.SDK;
import com.common.SDP_ANSWER;
import com.common.SDP_OFFER;
import com.google.gson.Gson;
import com.norravo.base.ActionCallback;
import com.norravo.base.ConnectionStats;
import com.norravo.base.LocalStream;
import com.norravo.base.MediaCodec;
import com.norravo.base.PeerConnectionChannel;
import com.norravo.base.RemoteCameraStream;
import com.norravo.base.RemoteScreenStream;
import com.norravo.base.RemoteStream;
import com.norravo.base.Stream;
import com.norravo.base.WoogeenException;
import com.norravo.base.WoogeenIllegalArgumentException;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class P2PPeerConnectionChannel extends PeerConnectionChannel {
    ID userId;
    ID callerId;
    ID calleeId;
    DEVICE device;
    SDK sdk;
    private final static String TAG = "Demo-PeerConnChannel";

    private SignalingChannelInterface signalingClient;
    private PeerConnectionState state;
    /**
     * Collects the seq value of every CANDIDATE message sent; in this class it is only ever
     * appended to.
     */
    List<String> seqArray  = new LinkedList<String>();
    private PeerClient peer;
    /**
     * Stays null until the first onSignalingChanges call; onRenegotiationNeededs treats null the
     * same as STABLE, so the caller can make its first offer.
     */
    private PeerConnection.SignalingState signalingState;
    /**
     * Set when an offer is wanted but cannot be made yet; checkWaitedList reads it once the stream
     * lists are empty.
     */
    private boolean renegotiationNeeded;
    private String destId;
    private Set<LocalStream> publishedStreams = new HashSet<>();
    private final Object lastDisconnectLock = new Object();
    /**
     * Holds the time of the latest ICE disconnect, or a far-future date while connected or
     * checking, so the timeout check finds no elapsed time.
     */
    private Date lastDisconnect;
    private final HandlerThread timeoutThread;
    private Vector<LocalStream> addedStreamList = new Vector<LocalStream>();
    /**
     * Created lazily by the first unpublish that happens before CONNECTED.
     */
    private Vector<LocalStream> removedStreamList;
    private final Object streamListLock = new Object();
    /**
     * Remote streams keyed by MediaStream label, so onRemoveStreams can find the object that
     * onAddStreams created.
     */
    private Map<String, Stream> remoteStreams = new Hashtable<String, Stream>();
    /**
     * A non-null statsCallback means a stats request is still pending; onPeerConnectionStatsReady
     * clears both stats fields.
     */
    private ActionCallback<ConnectionStats> statsCallback = null;
    private Stream streamForStats = null;
    private boolean isCaller = true;
    private boolean isDestFireFox = false;
    /**
     * True while an offer round is open, from createOffers until onSetSuccesss reaches its else
     * branch.
     */
    private boolean inProgress = false;
    private final Object offerLock = new Object();

    enum PeerConnectionState {READY, OFFERED, PENDING, MATCHED, CONNECTING, CONNECTED}

    /**
     * The ID roles depend on isCaller. If true, callerId is userId and calleeId is the argument;
     * if false, they are swapped. destId is always the argument's id, so it names the remote peer
     * in both cases.
     */
    P2PPeerConnectionChannel(PeerClient peer, SignalingChannelInterface client, ID calleeId, ID userId, boolean isCaller, DEVICE device, SDK sdk) {
        this.signalingClient = client;
        this.peer = peer;
        this.isCaller = isCaller;
        dataChannelObserver = new DataChannelObserver(this);
        signalingState = null;
        this.userId = userId;
        if (isCaller) {
            this.callerId = userId;
            this.calleeId = calleeId;
        } else {
            this.callerId = calleeId;
            this.calleeId = userId;
        }
        this.destId = calleeId.getId();
        this.device = device;
        this.sdk = sdk;
        state = PeerConnectionState.READY;
        renegotiationNeeded = false;
        // The timeout thread is started here and lives until close(), so its Looper is ready when
        // a DISCONNECTED event posts the hang-up check.
        timeoutThread = new HandlerThread("Timeout Process Thread");
        timeoutThread.start();
    }

    PeerConnectionState getState() {
        return state;
    }

    /**
     * The offer is made at once only when signaling is STABLE. Otherwise the flag stays set, and
     * checkWaitedList makes the offer on the next STABLE state.
     */
    void dispatchRenegotiation() {
        renegotiationNeeded = true;
        if (signalingState == PeerConnection.SignalingState.STABLE)
            createOffers();
    }

    void setIsCaller(boolean isCaller) {
        this.isCaller = isCaller;
    }

    void setDestFireFox(boolean isDestFireFox) {
        this.isDestFireFox = isDestFireFox;
    }

    static void addIceServerInternal(PeerConnection.IceServer iceServer) {
        addIceServer(iceServer);
    }

    static void setVideoCodecInternal(MediaCodec.VideoCodec videoCodec) {
        setVideoCodec(videoCodec);
    }

    /**
     * Repeated calls with the same state do nothing, so COMPLETED arriving after CONNECTED does
     * not call onChatStarted a second time.
     */
    void changeState(PeerConnectionState state) {
        if (this.state != state) {
            this.state = state;
            Log.d(TAG, "Change state to " + state);

            if (state == PeerConnectionState.CONNECTED) {
                if (peer != null) {
                    peer.onChatStarted(destId);
                }
            }
        }
    }

    /**
     * Moves to CONNECTING only from MATCHED or PENDING, and creates the data channel only if none
     * exists yet.
     */
    void onAccepted() {
        if (state == PeerConnectionState.MATCHED || state == PeerConnectionState.PENDING) {
            changeState(PeerConnectionState.CONNECTING);
        }
        if (localDataChannel == null) {
            super.createDataChannel();
        }
    }

    /**
     * If an offer is already in flight, only the flag is set. onSetSuccesss later clears
     * inProgress, and checkWaitedList on the next STABLE state makes the postponed offer.
     */
    private void createOffers() {
        synchronized (offerLock) {
            if (inProgress) {
                renegotiationNeeded = true;
                return;
            } else {
                inProgress = true;
                renegotiationNeeded = false;
            }
            createOffer();
        }
    }

    /**
     * When isDestFireFox is set, any published or pending stream blocks another publish. A stream
     * is added to publishedStreams before the CONNECTED check, so publishing it again fails even
     * while it is still queued. Before CONNECTED the callback reports success at once, although
     * the stream is only queued.
     */
    void publish(LocalStream localStream, final ActionCallback<Void> callback) {
        if(this.isDestFireFox && (publishedStreams.size() != 0 || addedStreamList.size() != 0)){
            if(callback!=null){
                callback.onFailure(new WoogeenException("Cannot publish multiple streams to a FireFox client."));
            }
        }
        else if (publishedStreams.contains(localStream)) {
            if (callback != null)
                callback.onFailure(new WoogeenIllegalArgumentException("Stream has been published already."));
        } else {
            publishedStreams.add(localStream);
            synchronized (streamListLock) {
                if(state!=PeerConnectionState.CONNECTED){
                    Log.d(TAG, "Add stream to localStreamList.");
                    addedStreamList.add(localStream);
                    if(callback!=null) {
                        callback.onSuccess(null);
                    }
                    return;
                }
            }
            super.publish(localStream);
            if(callback!=null)
                callback.onSuccess(null);
        }
    }
    /**
     * Mirrors publish. Before CONNECTED the stream is queued in removedStreamList and dropped from
     * publishedStreams at once, with immediate success. When isDestFireFox is set, every unpublish
     * fails.
     */
    void unpublish(LocalStream stream, final ActionCallback<Void> callback){
        if(this.isDestFireFox){
            if(callback!=null){
                callback.onFailure(new WoogeenException("Cannot unpublish when remote peer is a FireFox client."));
            }
            return;
        }
        if (!publishedStreams.contains(stream)) {
            if (callback != null)
                callback.onFailure(new WoogeenIllegalArgumentException("Stream hasn't been published yet or stream isn't for this peerclient."));
        } else {
            synchronized (streamListLock) {
                if(state!=PeerConnectionState.CONNECTED){
                    if(removedStreamList == null)
                        removedStreamList = new Vector<LocalStream>();
                    Log.d(TAG, "add this stream to removedStreamList.");
                    removedStreamList.add(stream);
                    if (publishedStreams.contains(stream))
                        publishedStreams.remove(stream);
                    if(callback!=null)
                        callback.onSuccess(null);
                    return;
                }
            }
            super.unpublish(stream);
            if (publishedStreams.contains(stream))
                publishedStreams.remove(stream);
            if(callback!=null)
                callback.onSuccess(null);
        }
    }
    void sendData(String msg) throws WoogeenException {
        if (localDataChannel == null) {
            throw new WoogeenException("No data channel");
        }

        // Encoded as UTF-8 and sent with the binary flag false, so the remote side receives a text
        // message.
        ByteBuffer byteMessage = ByteBuffer.wrap(msg.getBytes(Charset.forName("UTF-8")));
        DataChannel.Buffer dataMsg = new DataChannel.Buffer(byteMessage, false);
        Log.d(TAG, "SendData");
        localDataChannel.send(dataMsg);
    }
    /**
     * Expects JSON with a "type" field. An empty string is ignored, and on a JSON error the stack
     * trace is printed and the message dropped. The regex first turns an escaped slash into a
     * plain one, so a\/b becomes a/b, before parsing.
     */
    void dispatchMessage(String message) {
        if(!message.equals("")) {
            try {
                JSONObject object = new JSONObject(message.replaceAll("\\\\/", "/"));
                String type = object.getString("type");
                if (type.equals("candidates")) {
                    IceCandidate ice = new IceCandidate(object.getString("sdpMid"), object.getInt("sdpMLineIndex"), object.getString("candidate"));
                    // Candidates can only be added after a remote description is set; earlier ones
                    // wait in queuedRemoteCandidates until onSetSuccesss drains them.
                    if (hasRemote)
                        super.addCandidate(ice);
                    else {
                        Log.d(TAG, "Add candidate to QueueRemoteCandidate list.");
                        if (queuedRemoteCandidates == null)
                            queuedRemoteCandidates = new Vector<IceCandidate>();
                        queuedRemoteCandidates.add(ice);
                        // The description may have been set (and the queue drained) meanwhile.
                        if (hasRemote)
                            super.drainRemoteCandidate();
                    }
                } else if (type.equals("offer") || type.equals("answer")) {
                    String sdp = object.getString("sdp");
                    // A non-zero limit inserts a b=AS line after the first audio mid line only.
                    // For example, a limit of 50 turns "a=mid:audio\r\n" into
                    // "a=mid:audio\r\nb=AS:50\r\n". A limit of 0 leaves the SDP unchanged.
                    if(peer.getMaxAudioBw()!=0){
                        sdp = sdp.replaceFirst("a=mid:audio\r\n", "a=mid:audio\r\nb=AS:"+peer.getMaxAudioBw()+"\r\n");
                    }
                    if(peer.getMaxVideoBw()!=0){
                        sdp = sdp.replaceFirst("a=mid:video\r\n", "a=mid:video\r\nb=AS:"+peer.getMaxVideoBw()+"\r\n");
                    }
                    // The type string "offer" or "answer" maps directly to SessionDescription.Type
                    // through its canonical form.
                    super.setRemoteDescription(new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp.replaceAll("\\\\/", "/") ));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
    @Override
    public synchronized void close() {
        Log.d(TAG, "Dispose PeerConnectionChannel.");
        super.close();
        if (queuedRemoteCandidates != null) {
            queuedRemoteCandidates.clear();
        }
        if(addedStreamList != null){
            addedStreamList.clear();
        }
        if(removedStreamList != null){
            removedStreamList.clear();
        }
        timeoutThread.quit();
    }
    /**
     * Allows only one request at a time; a second call before the result arrives fails at once.
     * The stream given here later filters the result down to its own tracks.
     */
    protected void getStats(Stream stream, ActionCallback<ConnectionStats> callback){
        if(statsCallback == null) {
            statsCallback = callback;
            streamForStats = stream;
            super.getStats();
        } else {
            Log.d(TAG, "Last getStats() is still under going, please try it later");
            callback.onFailure(new WoogeenException("Last getStats() is still under going, please try it later"));
        }
    }

    @Override
    public void onBufferedAmountChanges(long amount) {

    }

    @Override
    public void onStateChanges() {

    }

    @Override
    public void onDataChannelMessage(DataChannel.Buffer buffer) {
        try {
            CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
            // Decodes a read-only view, so the original buffer's position is left unchanged.
            // Malformed UTF-8 throws, which the catch block logs.
            CharBuffer charBuffer = decoder.decode(buffer.data.asReadOnlyBuffer());
            if (peer != null)
                peer.onDataReceived(destId, charBuffer.toString());
        } catch (Exception e) {
            Log.e(TAG, "Error occured when receive data channel message.", e);
        }
    }

    @Override
    public void onErrors() {

    }

    @Override
    public void onIceCandidates(IceCandidate ice) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "candidates");
            json.put("candidate", ice.sdp);
            json.put("sdpMLineIndex", ice.sdpMLineIndex);
            json.put("sdpMid", ice.sdpMid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String seq = "CANDIDATE_"+LorvitoUtil.random();

        CANDIDATE candidate = new CANDIDATE("CANDIDATE", callerId, calleeId, json.toString(), userId, device, sdk, seq);

        Gson gson = new Gson();
        String candidateToJson = gson.toJson(candidate);
        Log.e("# send #",candidateToJson);
        signalingClient.sendMessage(candidateToJson, destId, null);
        seqArray.add(seq);
    }

    @Override
    public void onIceGatheringChanges(PeerConnection.IceGatheringState gatheringState) {

    }

    @Override
    public void onSignalingChanges(PeerConnection.SignalingState signalingState) {
        this.signalingState = signalingState;
        if (this.signalingState == PeerConnection.SignalingState.STABLE)
            checkWaitedList();
    }

    @Override
    public void onIceConnectionChanges(PeerConnection.IceConnectionState iceConnectionState) {
        if (iceConnectionState == PeerConnection.IceConnectionState.COMPLETED || iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
            changeState(PeerConnectionState.CONNECTED);
            synchronized (lastDisconnectLock) {
                // Long.MAX_VALUE makes now minus lastDisconnect negative, so any timeout check
                // still pending will not stop the chat.
                lastDisconnect = new Date(Long.MAX_VALUE);
            }
            checkWaitedList();
        } else if (iceConnectionState == PeerConnection.IceConnectionState.CHECKING) {
            synchronized (lastDisconnectLock) {
                lastDisconnect = new Date(Long.MAX_VALUE);
            }
        } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
            // 1.发送广播
            Intent intent = new Intent();
            intent.setAction("video_disconnect");
            getApplicationContext().sendBroadcast(intent);

            // 2.超时挂断
            synchronized (lastDisconnectLock) {
                // The check posted below compares against the latest timestamp. Example:
                // disconnects at 0 s and 5 s. The first check runs at 15 s and sees 10 s elapsed,
                // so it skips. The second runs at 20 s, sees 15 s and stops the chat. A CONNECTED
                // or CHECKING event in between blocks both checks.
                lastDisconnect = new Date();
            }
            // The check runs on timeoutThread, which the constructor started, so getLooper returns
            // a running Looper.
            Handler timeoutHandler = new Handler(timeoutThread.getLooper());
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Check disconnect timeout.");
                    if (new Date().getTime() - lastDisconnect.getTime() >= 15000 && destId != null && peer != null) {
                        peer.stop(destId, new ActionCallback() {
                            @Override
                            public void onSuccess(Object o) {
                                Log.d(TAG, "disconnect timeout stop success");
                            }

                            @Override
                            public void onFailure(WoogeenException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
            }, 15000);
        } else if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED) {
            // Only CLOSED reports onChatStopped; FAILED and other states are not handled here.
            peer.onChatStopped(destId);
        }
    }

    @Override
    public void onIceConnectionReceivingChanges(boolean receiving) {

    }

    @Override
    public void onAddStreams(MediaStream mediaStream) {
        Log.d(TAG, "audio" + mediaStream.audioTracks.size() + "  video" + mediaStream.videoTracks.size());
        if (mediaStream.audioTracks.size() != 1 || mediaStream.videoTracks.size() != 1)
            Log.e(TAG, "Weird-looking stream: " + mediaStream);
        boolean hasVideo = !mediaStream.videoTracks.isEmpty();
        boolean hasAudio = !mediaStream.audioTracks.isEmpty();
        Stream stream;
        try {
            PeerClient.StreamType type = peer.streamTypeHashtable.get(mediaStream.label());
            if (PeerClient.StreamType.CAMERA == type) {
                stream = new RemoteCameraStream(mediaStream.label(), destId, hasVideo, hasAudio);
            } else if (PeerClient.StreamType.SCREEN == type) {
                stream = new RemoteScreenStream(mediaStream.label(), destId, hasVideo, hasAudio);
            } else {
                Log.w(TAG, "Received remote stream with unknown type, from " + destId);
                return;
            }
            if (peer != null) {
                remoteStreams.put(mediaStream.label(), stream);
                ((RemoteStream) stream).setMediaStream(mediaStream);
                peer.onStreamAdded(destId, stream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error occured when create RemoteStream.");
        }
    }

    @Override
    public void onRemoveStreams(MediaStream mediaStream) {
        if (peer != null) {
            if (remoteStreams.containsKey(mediaStream.label())) {
                RemoteStream stream = (RemoteStream) remoteStreams.get(mediaStream.label());
                stream.setMediaStream(null);
                peer.onStreamRemoved(destId, stream);
            }
        }
        remoteStreams.remove(mediaStream.label());
    }

    @Override
    public void onDataChannels(DataChannel dataChannel) {
        if (localDataChannel == null) {
            localDataChannel = dataChannel;
            localDataChannel.registerObserver(dataChannelObserver);
        } else {
            dataChannel.registerObserver(dataChannelObserver);
        }
    }

    @Override
    public void onRenegotiationNeededs() {
        if (!isCaller) {
            String seq = "NEGOTIATIONNEED_"+LorvitoUtil.random();
            NEGOTIATIONNEED negotiationneed = new NEGOTIATIONNEED("NEGOTIATIONNEED", callerId, calleeId, userId, device, sdk, seq);
            Gson gson = new Gson();
            String negotiationNeedJson = gson.toJson(negotiationneed);
            Log.e("# send #",negotiationNeedJson);
            signalingClient.sendMessage(negotiationNeedJson, destId, null);
        } else {
            renegotiationNeeded = true;
            if (signalingState == null || signalingState == PeerConnection.SignalingState.STABLE)
                createOffers();
        }
    }

    @Override
    public void onCreateSuccesss(SessionDescription sessionDescription) {
        String seq = LorvitoUtil.random();
        JSONObject object = new JSONObject();
        try {
            object.put("type", sessionDescription.type.canonicalForm());
            object.put("sdp", sessionDescription.description);
            super.setLocalDescription(sessionDescription);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String msg = "";
        if(isCaller){
            SDP_OFFER offer = new SDP_OFFER("SDP_OFFER", callerId, calleeId, object.toString(), userId, device, sdk, seq);
            Gson gson = new Gson();
            msg= gson.toJson(offer);
        }else{
            SDP_ANSWER answer = new SDP_ANSWER("SDP_ANSWER", callerId, calleeId, object.toString(), userId, device, sdk,seq);
            Gson gson = new Gson();
            msg= gson.toJson(answer);
        }
        Log.e("# send #",msg);
        signalingClient.sendMessage(msg, destId, null);

    }

    @Override
    public void onSetSuccesss() {
        if (peerConnection == null) {
            Log.d(TAG, "If it runs into here, it means that the peerconnection is closed before it finishes building.");
            return;
        }
        // Once the remote description is in place, queued remote candidates can be applied.
        if (signalingState == PeerConnection.SignalingState.HAVE_REMOTE_OFFER || signalingState == PeerConnection.SignalingState.STABLE) {
            hasRemote = true;
            if (queuedRemoteCandidates != null && queuedRemoteCandidates.size() > 0) {
                super.drainRemoteCandidate();
            }
            if (signalingState == PeerConnection.SignalingState.STABLE && state == PeerConnectionState.CONNECTED) {
                checkWaitedList();
            }
        }
        // A CONNECTING callee with no local description has just applied the remote offer, so it
        // must create the answer.
        if (state == PeerConnectionState.CONNECTING && peerConnection.getLocalDescription() == null) {
            super.createAnswer();
        } else {
            inProgress = false;

            // A renegotiation offer received after CONNECTED is answered here.
            if (state == PeerConnectionState.CONNECTED && signalingState == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                super.createAnswer();
            }
        }
    }

    @Override
    public void onCreateFailures() {
        String seq = "HANGUP_"+LorvitoUtil.random();
        HANGUP hangup = new HANGUP("HANGUP",callerId,calleeId,0,"",userId,device,sdk,seq);
        Gson gson = new Gson();
        String hangupToJson = gson.toJson(hangup);
        Log.e("# send #",hangupToJson);
        signalingClient.sendMessage(hangupToJson, destId, null);
        changeState(PeerConnectionState.READY);
    }

    @Override
    public void onSetFailures() {
        String seq = "HANGUP_"+LorvitoUtil.random();
        HANGUP hangup = new HANGUP("HANGUP",callerId,calleeId,0,"",userId,device,sdk,seq);
        Gson gson = new Gson();
        String hangupToJson = gson.toJson(hangup);
        Log.e("# send #",hangupToJson);
        signalingClient.sendMessage(hangupToJson, destId, null);
        changeState(PeerConnectionState.READY);
    }
    /**
     * Applies at most one pending change per call, additions before removals, and returns. The
     * next STABLE or CONNECTED event takes the next one. For example, two queued adds and one
     * queued remove need three calls. The postponed offer runs only once both lists are empty, and
     * a callee with the flag set throws.
     */
    private void checkWaitedList() {
        synchronized (streamListLock) {
            if (addedStreamList != null && addedStreamList.size() > 0) {
                Log.d(TAG, "Drain localStream to peer connection.");
                super.publish(addedStreamList.get(0));
                addedStreamList.remove(0);
                return;
            }
            if (removedStreamList != null && removedStreamList.size() > 0) {
                Log.d(TAG, "Drain the stream from the peer connection.");
                super.unpublish(removedStreamList.get(0));
                removedStreamList.remove(0);
                return;
            }
        }
        if (renegotiationNeeded) {
            if (!isCaller) {
                throw new RuntimeException("Wrong renegotiationNeeded state for a callee.");
            }
            createOffers();
        }
    }

    @Override
    public void onPeerConnectionStatsReady(ConnectionStats connectionStats) {
        if(statsCallback==null){
            Log.d(TAG, "There is no statsCallback to get StatsReport");
            return;
        }
        if (connectionStats != null) {
            if (streamForStats != null && streamForStats.getMediaStream() != null) {
                int i = 0;
                while (i < connectionStats.mediaTracksStatsList.size()) {
                    ConnectionStats.MediaTrackStats mediaTrackStats = connectionStats.mediaTracksStatsList.get(i);
                    if ((mediaTrackStats instanceof ConnectionStats.VideoSenderMediaTrackStats) || (mediaTrackStats instanceof ConnectionStats.VideoReceiverMediaTrackStats)) {
                        if (mediaTrackStats.trackId != null && (streamForStats.getMediaStream().videoTracks.isEmpty() || !mediaTrackStats.trackId.equals(streamForStats.getMediaStream().videoTracks.get(0).id()))) {
                            connectionStats.mediaTracksStatsList.remove(i);
                            continue;
                        }
                    } else if (mediaTrackStats instanceof ConnectionStats.AudioSenderMediaTrackStats || mediaTrackStats instanceof ConnectionStats.AudioReceiverMediaTrackStats) {
                        if (mediaTrackStats.trackId != null && (streamForStats.getMediaStream().audioTracks.isEmpty() || !mediaTrackStats.trackId.equals(streamForStats.getMediaStream().audioTracks.get(0).id()))) {
                            connectionStats.mediaTracksStatsList.remove(i);
                            continue;
                        }
                    }
                    ++i;
                }
            }
            statsCallback.onSuccess(connectionStats);
        } else {
            statsCallback.onFailure(new WoogeenException("Failed to get statistic data."));
        }
        // Clearing both fields lets the next getStats call go ahead.
        statsCallback = null;
        streamForStats = null;
    }

    private static Context applicationContext;
    /**
     * Cached after the first success. It gets the Application by reflection, through
     * android.app.ActivityThread.currentActivityThread() and then getApplication(). It returns
     * null if either step throws, and the next call tries again.
     */
    public static Context getApplicationContext() {
        if (applicationContext != null) {
            return applicationContext;
        }

        Object activityThread = getActivityThread();
        if (activityThread != null) {
            try {
                // 获取 ActivityThread#getApplication() 方法
                Method method = activityThread.getClass().getDeclaredMethod("getApplication");
                method.setAccessible(true);
                // 调用 ActivityThread#getApplication() 方法获取 Application 实例
                applicationContext = (Context) method.invoke(activityThread);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return applicationContext;
    }
    private static Object getActivityThread() {
        try {
            // 获取 ActivityThread 类
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            // 获取 ActivityThread#currentActivityThread() 方法
            Method method = activityThreadClass.getDeclaredMethod("currentActivityThread");
            method.setAccessible(true);
            // 调用 ActivityThread#currentActivityThread() 方法获取 ActivityThread 实例
            return method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            // 处理异常：获取 ActivityThread 实例失败
        }
        return null;
    }
}
