/*
 * Keeps one signaling connection and a table of per-peer P2PPeerConnectionChannel objects keyed by
 * remote peer id, and routes JSON commands between them. A caller's invite creates an OFFERED
 * channel and sends MEMBER_ASK. On the other side, onMessage passes the ask through
 * dispatchPeerMessage, which creates a PENDING channel that accept or deny answers with
 * MEMBER_ASK_ANSWER. SDP and candidate payloads then reach the matching channel through
 * dispatchSignalingMsg. seqArray records "<CMD>_<seq>" keys so that a resent or repeated message
 * is acted on once, and the single callerId, calleeId, sessionId and member_ask fields are
 * overwritten by each invite or incoming ask. Every observer notification is delivered on a newly
 * started thread, and most public methods first check peerState, so connect must succeed before
 * inviting.
 */
package com.norravo.p2p;

import android.util.Log;

import com.common.LorvitoUtil;
import com.common.CANDIDATE;
import com.common.DEVICE;
import com.common.DISABLE_VIDEO;
import com.common.HANGUP;
import com.common.ID;
import com.common.MEMBER_ASK;
import com.common.MEMBER_ASK_ANSWER;
import com.common.SDK;
import com.common.SDP_ANSWER;
import com.common.SDP_OFFER;
import com.common.STREAM_START;
import com.google.gson.Gson;
import com.norravo.base.ActionCallback;
import com.norravo.base.ConnectionStats;
import com.norravo.base.LocalStream;
import com.norravo.base.RemoteStream;
import com.norravo.base.Stream;
import com.norravo.base.WoogeenException;
import com.norravo.base.WoogeenIllegalArgumentException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * PeerClient handles the connection to P2P signaling server and to other Peers.
 * <br/>
 * PeerClient has an instance of SignalingChannelInterface for signaling transport. It implements
 * {@link com.norravo.p2p.SignalingChannelInterface.SignalingChannelObserver} and registers itself as
 * the observer of the {@link com.norravo.p2p.SignalingChannelInterface} passed to its constructor.
 */
public final class PeerClient implements SignalingChannelInterface.SignalingChannelObserver{
    private static final String TAG = "Lorvito-PeerClient";
    public static final String CLIENT_VERSION_VALUE = "3.2";
    /**
     * The version is concatenated without quotes, so the resulting JSON holds "version":3.2 as a
     * number, while the runtime name and version are empty strings.
     */
    private final String uaString = "{\"runtime\":{\"name\":\"\",\"version\":\"\"},"
            + "\"sdk\":{\"type\":\"Android\",\"version\":" + CLIENT_VERSION_VALUE + "}}";
    private final PeerClientConfiguration configuration;
    /**
     * Starts as the id of the userId passed to the constructor and is replaced by the "uid" field
     * of connect's result. dispatchPeerMessage compares incoming peer ids against it.
     */
    String selfId;
    private PeerClientState peerState;
    private SignalingChannelInterface signalingClient;
    /**
     * Maps a remote peer id to its channel. A peer has at most one entry, and invite and the
     * MEMBER_ASK handling check this table before creating a new channel. Hashtable rejects null
     * keys, so lookups need a non-null peer id.
     */
    private Hashtable<String, P2PPeerConnectionChannel> peerConnectionChannelsHashTable;
    /**
     * A CopyOnWriteArrayList lets the notification threads iterate a snapshot while addObserver or
     * removeObserver run on other threads.
     */
    private List<PeerClientObserver> peerObservers;
    /**
     * Both caps stay 0 until publish is called with PublishOptions. After that they keep the last
     * values given and are read by channels through getMaxVideoBw and getMaxAudioBw.
     */
    private int maxVideoBw = 0;
    private int maxAudioBw = 0;
    /**
     * Holds keys such as "MEMBER_ASK_<seq>" or "SDP_OFFER_REC_<seq>". This class adds entries and
     * does not remove them, so each contains() call scans every key recorded so far in the
     * session.
     */
    List<String> seqArray=new LinkedList<String>();
    /**
     * Filled from received STREAM_START messages: stream id to CAMERA or SCREEN, with a later
     * message for the same id replacing the earlier type.
     */
    Hashtable<String, StreamType> streamTypeHashtable;
    /**
     * OS string taken from the device of the last received MEMBER_ASK or MEMBER_ASK_ANSWER.
     */
    private String destDeviceOS;

    /**
     * Scratch values shared by every send and receive path. Each method overwrites them before
     * use, so they hold only the most recent command's seq.
     */
    String seq;
    String seqCmd;
    private String hangupSeqCmd;
    /**
     * Set from the signaling channel by invite, or from a received ask by accept and by the
     * OFFERED branch of dispatchPeerMessage. sendStreamInfo calls isEmpty on it, so it must be set
     * before publish sends STREAM_START.
     */
    String sessionId;
    SDK sdk;
    ID userId;
    /**
     * The single caller/callee pair used in every HANGUP, DISABLE_VIDEO and STREAM_START. invite
     * sets self as caller. An incoming MEMBER_ASK from a new peer sets the remote caller and self
     * as callee. With several peers, the most recent of these wins.
     */
    ID callerId;
    ID calleeId;
    DEVICE device;
    /**
     * The last MEMBER_ASK received from a peer that had no channel. accept and deny take the seq,
     * caller id and session id for their answer from this field, not from the peer id they are
     * given.
     */
    private MEMBER_ASK member_ask;


    /**
     * Every callback runs on a thread started for that event. Two events may therefore reach an
     * observer in either order, and observers must not assume they are on the thread that called
     * PeerClient.
     */
    public interface PeerClientObserver {
        /**
         * This callback function will be called after the PeerClient is invited by remote user through
         * P2PSignalingChannelInterface.
         * @param peerId
         */
        void onInvited(String peerId);
        /**
         * This callback function will be called after the PeerClient is denied by remote user through
         * P2PSignalingChannelInterface.
         * @param peerId
         */
        void onDenied(String peerId);
        /**
         * This callback function will be called after the PeerClient is accepted by remote user through
         * P2PSignalingChannelInterface.
         * @param peerId
         */
        void onAccepted(String peerId);
        /**
         * This callback function will be called after a connection has been set up between two Peers.
         * @param peerId
         */
        void onChatStarted(String peerId);
        /**
         * This callback function will be called after remote stream is added which means the Peer is ready to play audio or video.
         * @param stream
         */
        void onStreamAdded(RemoteStream stream);
        /**
         * This callback function will be called after remote stream is removed which means the Peer is no longer pushing stream.
         * @param stream
         */
        void onStreamRemoved(RemoteStream stream);
        /**
         * This callback function will be called after chat stopped. The connection has been closed.
         * @param peerId
         */
        void onChatStopped(String peerId);
        /**
         * This callback function will be called after data is received.
         */
        void onDataReceived(String peerID, String message);

        void onDisableVideo(String peerId);
        void onServerDisconnected();
    }

    @Override
    public void onServerDisconnected() {
        this.changeState(PeerClientState.DISCONNECTED);
        new Thread() {
            @Override
            public void run() {
                for (PeerClientObserver observer : peerObservers) {
                    observer.onServerDisconnected();
                }
            }
        }.start();
    }
    void onInvited(final String peerId) {
        // Starts one thread per event that calls every registered observer in list order. A thread
        // started for an earlier event is not guaranteed to finish before one started for a later
        // event.
        new Thread() {
            @Override
            public void run() {
                for (PeerClientObserver observer : peerObservers) {
                    observer.onInvited(peerId);
                }
            }
        }.start();
    }

    void onDenied(final String peerId) {
        new Thread() {
            @Override
            public void run() {
                for (PeerClientObserver observer : peerObservers) {
                    observer.onDenied(peerId);
                }
            }
        }.start();
    }

    void onAccepted(final String peerId) {
        new Thread() {
            @Override
            public void run() {
                for (PeerClientObserver observer : peerObservers) {
                    observer.onAccepted(peerId);
                }
            }
        }.start();
    }

    void onChatStarted(final String peerId) {
        new Thread() {
            @Override
            public void run() {
                for (PeerClientObserver observer : peerObservers) {
                    observer.onChatStarted(peerId);
                }
            }
        }.start();
    }

    void onChatStopped(final String peerId) {
        new Thread() {
            @Override
            public void run() {
                for (PeerClientObserver observer : peerObservers) {
                    observer.onChatStopped(peerId);
                }
            }
        }.start();
    }

    void onDataReceived(final String peerId, final String message) {
        new Thread() {
            @Override
            public void run() {
                for (PeerClientObserver observer : peerObservers) {
                    observer.onDataReceived(peerId, message);
                }
            }
        }.start();
    }

    /**
     * The stream is cast to RemoteStream inside the new thread, so a non-remote Stream fails there
     * rather than in the caller. peerId is not forwarded to observers.
     */
    void onStreamAdded(final String peerId, final Stream stream) {
        new Thread() {
            @Override
            public void run() {
                for (PeerClientObserver observer : peerObservers) {
                    observer.onStreamAdded((RemoteStream) stream);
                }
            }
        }.start();
    }

    void onStreamRemoved(final String peerId, final Stream stream) {
        new Thread() {
            @Override
            public void run() {
                for (PeerClientObserver observer : peerObservers) {
                    observer.onStreamRemoved((RemoteStream) stream);
                }
            }
        }.start();
    }

    void onDisableVideo(final String peerId) {
        new Thread() {
            @Override
            public void run() {
                for (PeerClientObserver observer : peerObservers) {
                    observer.onDisableVideo(peerId);
                }
            }
        }.start();
    }
    /**
     * Closes and hangs up every channel through stopAll, but leaves peerState unchanged.
     */
    void onForceDisconnect() {
        stopAll();
    }
    int getMaxVideoBw() {
        return maxVideoBw;
    }
    int getMaxAudioBw() {
        return maxAudioBw;
    }


        /*
    Peer State
     */
    public enum PeerClientState {
        /**
         * The connection to the signaling server has been established.
         */
        CONNECTED,
        /**
         * After {@link #connect(String, ActionCallback)}, the client is in the CONNECTING
         * state until the connection is established or a failure occurs.
         */
        CONNECTING,
        /**
         * The initial state, also entered after the connection is closed from the server or the client itself.
         */
        DISCONNECTED,
    }
    /**
     * Reflects only what changeState has set. Nothing in this class notifies observers of a state
     * change.
     */
    public PeerClientState getPeerState() {
        return peerState;
    }
    enum StreamType {
        CAMERA, SCREEN;
    }

    /**
     * signalingChannel and userId are dereferenced here, so both must be non-null. The ICE servers
     * and codec from config are not applied yet; configure runs each time a channel is created.
     * The sdk object is fixed to "Android"/"V1.0", separate from CLIENT_VERSION_VALUE.
     */
    public PeerClient(PeerClientConfiguration config,
                      SignalingChannelInterface signalingChannel,ID userId,
                      DEVICE device){


        sdk=new SDK("Android","V1.0");
        peerState = PeerClientState.DISCONNECTED;
        peerConnectionChannelsHashTable = new Hashtable<>();
        streamTypeHashtable = new Hashtable<>();
        peerObservers = new CopyOnWriteArrayList<PeerClientObserver>();
        this.signalingClient = signalingChannel;
        this.signalingClient.addObserver(this);
        this.configuration = config;
        this.userId= userId;
        this.device=device;
        this.selfId=userId.getId();
    }

    //设置一些P2PPeerConnectionChannel的属性:视频格式、STUN、TURN等服务器的地址
    private void configure(PeerClientConfiguration config) {
        if (config == null) {
            config = new PeerClientConfiguration();
        }
        P2PPeerConnectionChannel.setVideoCodecInternal(config.getVideoCodec());
        for (PeerConnection.IceServer iceServer : config.getIceServers()) {
            P2PPeerConnectionChannel.addIceServerInternal(iceServer);
        }
    }

    /**
     * Add the passed in PeerClientObserver as an observer.
     * @param observer
     */
    public void addObserver(PeerClientObserver observer) {
        // The list accepts duplicates, so adding the same observer twice makes it receive each
        // event twice.
        peerObservers.add(observer);
    }

    /**
     * Remove the passed in PeerClientObserver from observers.
     * @param observer
     */
    public void removeObserver(PeerClientObserver observer) {
        // Removes only the first matching entry, so an observer added twice must be removed twice.
        peerObservers.remove(observer);
    }

    /**
     * Connect to a P2P signaling server
     * @param token
     * @param callback
     */
    public synchronized void connect (final String token, final ActionCallback<String> callback){

        // Only DISCONNECTED may connect, so a second call during CONNECTING or CONNECTED fails
        // immediately through the callback. synchronized keeps this check and the state change
        // below together against a concurrent disconnect.
        if (peerState != PeerClientState.DISCONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenP2PException("PeerClient is connected or connecting to a signaling server.", WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
            }
            return;
        }

        if (token == null || token.equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Token is invalid."));
            }
            return;
        }

        if (this.signalingClient == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Signaling channel is invalid."));
            }
            return;
        }
        // CONNECTING is set before the asynchronous signaling connect, so the state check rejects
        // any overlapping connect call.
        changeState(PeerClientState.CONNECTING);
        signalingClient.connect(token, new ActionCallback() {
            @Override
            public void onSuccess(Object result) {
                // The caller's callback runs before selfId is parsed, so it still sees the
                // previous selfId. The result must be a JSON string with a "uid" field. If parsing
                // fails, the stack trace is printed and selfId keeps its old value while the state
                // stays CONNECTED.
                changeState(PeerClientState.CONNECTED);

                if (callback != null) {
                    callback.onSuccess((String) result);
                }
                try {
                    JSONObject resultJson = new JSONObject((String) result);
                    selfId = resultJson.getString("uid");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(WoogeenException exception) {
                // A failed connect returns to DISCONNECTED, so connect may be retried.
                changeState(PeerClientState.DISCONNECTED);

                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        });
    }


    /**
     * Disconnect from P2P signaling server.
     * @param callback
     */
    public synchronized void disconnect(final ActionCallback<Void> callback){
        if (peerState == PeerClientState.DISCONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenP2PException("PeerClient haven't connect to a signaling server.", WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
            }
            return;
        }

        Log.d(TAG, "Disconnect.");
        // Channels are hung up and closed first, while the signaling channel can still carry the
        // HANGUP messages.
        stopAll();

        if (this.signalingClient == null) {
            callback.onFailure(new WoogeenP2PException(
                    "PeerClient haven't connect to a signaling server.",
                    WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
            // With no signaling channel the state is still reset to DISCONNECTED, so a later
            // connect passes its state check.
            changeState(PeerClientState.DISCONNECTED);
            return;
        }
        signalingClient.disconnect(new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The state becomes DISCONNECTED only on success. On failure it keeps its previous
                // value, and the channels stay closed from stopAll.
                changeState(PeerClientState.DISCONNECTED);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
            @Override
            public void onFailure(WoogeenException exception) {
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        });
    }

    /**
     * Initial chat to a remote target.
     * @param remoteId User ID of the remote PeerClient.
     * @param callback
     */
    public void invite(ID remoteId, final ActionCallback<Void> callback){
        // The caller/callee fields are assigned before any check, so even an invite rejected below
        // overwrites them. remoteId must be non-null because getId is called on it.
        calleeId=remoteId;
        callerId=this.userId;
        final String peerId=remoteId.getId();
        Log.d(TAG, "Invite " + peerId);

        if (peerState != PeerClientState.CONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenP2PException("PeerClient haven't connect to a signaling server.", WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
            }
            return;
        }


        if (peerId == null || peerId.equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Peer ID is invalid."));
            }
            return;
        }

        //判断按照peerId 获取的PeerConnectionChannel  状态
        if (peerConnectionChannelsHashTable.containsKey(peerId)) {
            final P2PPeerConnectionChannel peerConnectionChannel
                    = peerConnectionChannelsHashTable.get(peerId);

            if (peerConnectionChannel.getState() == P2PPeerConnectionChannel.PeerConnectionState.MATCHED
                    || peerConnectionChannel.getState() == P2PPeerConnectionChannel.PeerConnectionState.CONNECTING
                    || peerConnectionChannel.getState() == P2PPeerConnectionChannel.PeerConnectionState.CONNECTED) {

                if (callback != null) {
                    callback.onFailure(new WoogeenIllegalArgumentException("Peer ID is already invited"));
                }
                return;
            }

            peerConnectionChannel.close();
            peerConnectionChannelsHashTable.remove(peerId);

        }
        configure(this.configuration);

        // The true argument marks this side as initiator, in contrast to the false passed when an
        // incoming MEMBER_ASK creates a channel.
        final P2PPeerConnectionChannel newPeerConnectionChannel =
                new P2PPeerConnectionChannel(this, signalingClient,remoteId,userId,true,device,sdk);
        //改变状态
        newPeerConnectionChannel.changeState(P2PPeerConnectionChannel.PeerConnectionState.OFFERED);
        // The channel sits in the table in OFFERED before any message goes out. If the peer's own
        // MEMBER_ASK arrives meanwhile, dispatchPeerMessage finds it in OFFERED and answers it.
        peerConnectionChannelsHashTable.put(peerId, newPeerConnectionChannel);

        if (this.signalingClient == null) {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Signaling channel is invalid."));
            }
            return;
        }

        // MEMBER_ASK
        sessionId=signalingClient.getSessionId();
        seq=LorvitoUtil.random();
        seqCmd ="MEMBER_ASK"+"_"+seq;


        if (!seqArray.contains(seqCmd)){

            // This local member_ask shadows the field of the same name, so inviting does not
            // disturb the stored incoming ask that accept and deny read.
            MEMBER_ASK member_ask=new MEMBER_ASK("MEMBER_ASK",callerId,"ASK_VIDEO",sessionId,
                    userId,device,sdk,seq);
            Gson gson = new Gson();
            String json = gson.toJson(member_ask);
            Log.e("# send #", json);

            // A null session id ends the invite here without calling the callback, and the OFFERED
            // channel stays in the table.
            if (sessionId == null) {
                Log.e("TAG", "阿明，服务器出问题了");
                return;
            }
            // An empty session id sends nothing and records nothing. This first ask goes out with
            // no send callback, so its delivery result is not observed.
            if (!sessionId.isEmpty()) {
                signalingClient.sendMessage(json, peerId, null);
                seqArray.add(seqCmd);
            }
        }

        // Only the second MEMBER_ASK below reports through this callback. A failed send closes and
        // drops the new channel and reports the target as unreachable.
        ActionCallback<Void> sendCallback=new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback!=null){
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(WoogeenException exception) {
                newPeerConnectionChannel.close(); //This internal invite failed， the P2PPeerConnectionChannel should be closed
                peerConnectionChannelsHashTable.remove(peerId);
                if (callback != null) {
                    callback.onFailure(new WoogeenP2PException("Target user is unreachable.",
                            WoogeenP2PException.Code.P2P_MESSAGING_TARGET_UNREACHABLE));
                }
            }
        };

        // A second MEMBER_ASK with a new seq is sent, so each invite sends two asks with different
        // seqs. sessionId is known to be non-null here because of the earlier return.
        seq= LorvitoUtil.random();
        seqCmd ="MEMBER_ASK"+"_"+seq;


        if (!seqArray.contains(seqCmd)){

            MEMBER_ASK member_ask=new MEMBER_ASK("MEMBER_ASK",callerId,"ASK_VIDEO",sessionId,
                    userId,device,sdk,seq);
            Gson gson = new Gson();
            String json = gson.toJson(member_ask);
            Log.e("# send #", json);

            // With an empty session id nothing is sent and the caller's callback is not invoked.
            if (!sessionId.isEmpty()) {
                signalingClient.sendMessage(json, peerId, sendCallback);
                seqArray.add(seqCmd);
            }
        }

    }

    /**
     * Stop a chat with remote client.
     * @param peerId Remote PeerClient ID.
     * @param callback
     */
    public void stop(String peerId, final ActionCallback<Void> callback){

        // Unlike invite, stop is allowed while still CONNECTING.
        if (peerState != PeerClientState.CONNECTED && peerState != PeerClientState.CONNECTING) {
            if (callback != null) {
                callback.onFailure(new WoogeenP2PException("PeerClient haven't connect to a signaling server.", WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
            }
            return;
        }

        if (peerId == null || peerId.equals("")) {
            Log.e("TAG", "fail===");
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Peer ID is invalid."));
            }
            return;
        }

        if (peerConnectionChannelsHashTable.containsKey(peerId)) {
            P2PPeerConnectionChannel peerConnectionChannel = peerConnectionChannelsHashTable.get(peerId);
            if (peerConnectionChannel == null) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
                return;
            }

            // A READY channel is refused only when a callback is supplied. With a null callback
            // the hangup below still proceeds.
            if (peerConnectionChannel.getState() == P2PPeerConnectionChannel.PeerConnectionState.READY
                    && callback != null) {
                callback.onFailure(new WoogeenP2PException("Another PeerClient haven't connect to me before stop!",
                        WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
                return;
            }

            if (this.signalingClient == null) {
                if (callback != null) {
                    callback.onFailure(new WoogeenIllegalArgumentException("Signaling channel is invalid."));
                }
                return;
            }
            ActionCallback<Void> sendCallback=new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "SendMessage successfully");
                }

                @Override
                public void onFailure(WoogeenException exception) {
                    Log.d(TAG, "SendMessage failed");
                }
            };


            // The HANGUP seq already carries the "HANGUP_" prefix, unlike MEMBER_ASK and
            // STREAM_START, which send the bare random value. The value is also kept in
            // hangupSeqCmd, which stopAll() sets anew for each peer it hangs up.
            hangupSeqCmd= "HANGUP" + "_" + LorvitoUtil.random();
            // The HANGUP carries the shared callerId/calleeId pair, that is, whichever invite or
            // incoming ask set them last.
            HANGUP hangup = new HANGUP("HANGUP",callerId,calleeId,0,"",
                    userId,device,sdk,hangupSeqCmd);
            Gson gson = new Gson();
            String json = gson.toJson(hangup);
            Log.e("# send #", json);

            // Sent with no callback, and the channel is closed right after sendMessage returns, so
            // the hangup result is not waited for.
            signalingClient.sendMessage(json, peerId, null);

            peerConnectionChannel.close();

            peerConnectionChannelsHashTable.remove(peerId);
            // The caller is told of success once the channel is closed, whatever happens to the
            // HANGUP message. Unlike stopAll, this path does not record hangupSeqCmd in seqArray.
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Invalid Peer ID."));
            }
        }
    }

    public void disableVideo(String peerId, final ActionCallback<Void> callback){
        // Uses the same state, id and channel checks as stop, but the channel stays open and in
        // the table after the message is sent.
        if (peerState != PeerClientState.CONNECTED && peerState != PeerClientState.CONNECTING) {
            if (callback != null) {
                callback.onFailure(new WoogeenP2PException("PeerClient haven't connect to a signaling server.", WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
            }
            return;
        }

        if (peerId == null || peerId.equals("")) {
            Log.e("TAG", "fail===");
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Peer ID is invalid."));
            }
            return;
        }

        if (peerConnectionChannelsHashTable.containsKey(peerId)) {
            P2PPeerConnectionChannel peerConnectionChannel = peerConnectionChannelsHashTable.get(peerId);
            if (peerConnectionChannel == null) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
                return;
            }

            if (peerConnectionChannel.getState() == P2PPeerConnectionChannel.PeerConnectionState.READY
                    && callback != null) {
                callback.onFailure(new WoogeenP2PException("Another PeerClient haven't connect to me before stop!",
                        WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
                return;
            }

            if (this.signalingClient == null) {
                if (callback != null) {
                    callback.onFailure(new WoogeenIllegalArgumentException("Signaling channel is invalid."));
                }
                return;
            }
            ActionCallback<Void> sendCallback=new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "SendMessage successfully");
                }

                @Override
                public void onFailure(WoogeenException exception) {
                    Log.d(TAG, "SendMessage failed");
                }
            };


            // The seq is prefixed "DISABLE_VIDEO_" and is not added to seqArray. The receiving
            // side acts on it only while its channel is CONNECTING or CONNECTED.
            String disableVideoSeq= "DISABLE_VIDEO" + "_" + LorvitoUtil.random();
            DISABLE_VIDEO disableVideoMsg = new DISABLE_VIDEO("DISABLE_VIDEO",callerId,calleeId,
                    userId,device,sdk,disableVideoSeq);
            Gson gson = new Gson();
            String json = gson.toJson(disableVideoMsg);
            Log.e("# send #", json);

            signalingClient.sendMessage(json, peerId, null);
            // Success is reported as soon as the message is handed to the signaling channel.
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Invalid Peer ID."));
            }
        }
    }

    /**
     * Sends HANGUP to each peer under a fresh hangupSeqCmd, which is then recorded in seqArray.
     * Every channel is closed regardless.
     */
    private void stopAll() {
        // Close all existing P2PPeerConnectionChannels.
        Iterator<String> iter = peerConnectionChannelsHashTable.keySet().iterator();
        while (iter.hasNext()) {
            String peerId = iter.next();
            // The indexOf check only guards against the new random key matching one already
            // recorded. Without a signaling channel, the send is skipped but the channel is still
            // closed.
            hangupSeqCmd = "HANGUP" + "_" + LorvitoUtil.random();
            if (signalingClient!= null && seqArray.indexOf(hangupSeqCmd) == -1) {

                HANGUP hangup = new HANGUP("HANGUP", callerId, calleeId, 0, "",
                        userId, device, sdk, hangupSeqCmd);
                Gson gson = new Gson();
                String json = gson.toJson(hangup);
                Log.e("# send #", json);
                signalingClient.sendMessage(json, peerId, null);
                seqArray.add(hangupSeqCmd);
            }
            P2PPeerConnectionChannel peerConnectionChannel = peerConnectionChannelsHashTable.get(peerId);

            if (peerConnectionChannel != null) {
                peerConnectionChannel.close();
            }
        }
        peerConnectionChannelsHashTable.clear();
    }

    /**
     * Allow the passed-in peerId to initiate streaming or chat to the signaling user.
     * @param peerId remote peerId.
     * @param callback
     */
    public void accept(final String peerId, final ActionCallback<Void>callback){
        // Allowed in CONNECTING or CONNECTED. Only a channel that an incoming MEMBER_ASK left in
        // PENDING can be accepted.
        if (peerState == PeerClientState.DISCONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenP2PException("PeerClient haven't connect to a signaling server.", WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
            }
            return;
        }

        if (peerId == null || peerId.equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Invalid Peer ID."));
            }
            return;
        }

        Log.d(TAG, "Accept " + peerId);


        if (peerConnectionChannelsHashTable.containsKey(peerId)) {

            P2PPeerConnectionChannel peerConnectionChannel
                    = peerConnectionChannelsHashTable.get(peerId);
            // This branch returns without calling the callback.
            if(peerConnectionChannel==null){
                return;
            }

            if (peerConnectionChannel.getState() == P2PPeerConnectionChannel.PeerConnectionState.PENDING)  {
                // The channel moves to MATCHED before the signaling check, so with no signaling
                // channel the call fails while the channel stays MATCHED.
                peerConnectionChannel.changeState(P2PPeerConnectionChannel.PeerConnectionState.MATCHED);

                if (this.signalingClient == null) {
                    if (callback != null) {
                        callback.onFailure(new WoogeenIllegalArgumentException("Signaling channel is invalid."));
                    }
                    return;
                }

                // "MEMBER_ASK_ANSWER_<seq>" is the same key the OFFERED branch of
                // dispatchPeerMessage records, so at most one answer is sent for a given ask seq.
                // Example: ask seq "s1" gives key "MEMBER_ASK_ANSWER_s1".
                seqCmd ="MEMBER_ASK_ANSWER"+"_"+member_ask.getSeq();

                if (!seqArray.contains(seqCmd)) {
                    ID askCallerId=member_ask.getCallerId();
                    sessionId=member_ask.getSessionId();

                    // agree 0 is the value the receiving dispatchPeerMessage treats as acceptance,
                    // moving its channel to MATCHED.
                    MEMBER_ASK_ANSWER member_ask_answer = new MEMBER_ASK_ANSWER(sessionId,
                            "MEMBER_ASK_ANSWER",userId,0,
                            askCallerId,userId,device,sdk,member_ask.getSeq());

                    Gson gson = new Gson();
                    String json = gson.toJson(member_ask_answer);
                    Log.e("json",json);

                    signalingClient.sendMessage(json, peerId, null);
                    seqArray.add(seqCmd);
                }

                // Success is reported whether or not the answer was sent, because an
                // already-recorded key skips the send.
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                if (callback != null) {
                    callback.onFailure(new WoogeenIllegalArgumentException("Invalid Peer ID."));
                }
            }
        }else {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Invalid Peer ID."));
            }
        }
    }

    /**
     * Deny the passed-in peerId to initiate streaming or chat to the signaling user.
     * @param peerId
     * @param callback
     */
    public void deny(String peerId, final ActionCallback<Void>callback) {
        if (peerState == PeerClientState.DISCONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenP2PException("PeerClient haven't connect to a signaling server.", WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
            }
            return;
        }

        if (peerId == null || peerId.equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Peer ID is invalid."));
            }
            return;
        }

        Log.d(TAG, "Deny peer:" + peerId);

        if (peerConnectionChannelsHashTable.containsKey(peerId)) {
            P2PPeerConnectionChannel peerConnectionChannel = peerConnectionChannelsHashTable.get(peerId);
            // Only a PENDING invitation can be denied. The channel is dropped from the table as
            // soon as the refusal (MEMBER_ASK_ANSWER, agree 1) is handed off, and the send result
            // is only logged.
            if (peerConnectionChannel.getState() == P2PPeerConnectionChannel.PeerConnectionState.PENDING) {
                if (this.signalingClient == null) {
                    if (callback != null) {
                        callback.onFailure(new WoogeenIllegalArgumentException("Signaling Channel is invalid."));
                    }
                    return;
                }
                try {
                    // The refusal uses agree 1, the value the inviting side treats as denial while
                    // OFFERED. A "type" field set to ChatActionType.DENY is added on top of the
                    // fields Gson serialises.
                    JSONObject message = new JSONObject(new Gson().toJson(new MEMBER_ASK_ANSWER(member_ask.getSessionId(),
                            "MEMBER_ASK_ANSWER", userId, 1, member_ask.getCallerId(), userId, device, sdk, member_ask.getSeq())));
                    message.put("type", ChatActionType.DENY);
                    ActionCallback<Void> sendCallback=new ActionCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Log.d(TAG, "SendMessage successfully");
                        }

                        @Override
                        public void onFailure(WoogeenException exception) {
                            Log.d(TAG, "SendMessage failed");
                        }
                    };
                    signalingClient.sendMessage(message.toString(), peerId, sendCallback);
                } catch (JSONException exception) {
                    // A JSON failure leaves the PENDING channel in the table, so deny can be
                    // called again.
                    if (callback != null) {
                        callback.onFailure(new WoogeenException(exception.getLocalizedMessage()));
                    }
                    return;
                }
                // The entry is dropped without calling close() on the channel.
                peerConnectionChannelsHashTable.remove(peerId);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                if (callback != null) {
                    callback.onFailure(new WoogeenIllegalArgumentException("Invalid Peer ID."));
                }
            }
        } else {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Invalid Peer ID."));
            }
        }
    }

    /**
     * options must be non-null. The caps are stored on the client, not on one stream, so they also
     * apply to later publish calls without options.
     */
    public void publish(final LocalStream stream, final String peerId, PublishOptions options,
                        final ActionCallback<Void>callback){
        this.maxVideoBw = options.getMaximumVideoBandwidth();
        this.maxAudioBw = options.getMaximumAudioBandwidth();
        publish(stream, peerId, callback);
    }

    /**
     * Send a stream or a media track to remote client.
     * @param stream
     * @param peerId Peer ID of the remote PeerClient
     * @param callback To see if this function has been executed successfully.
     */
    public void publish(final LocalStream stream, final String peerId,
                        final ActionCallback<Void> callback) {
        if (peerState == PeerClientState.DISCONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenP2PException("PeerClient haven't connect to a signaling server.", WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
            }
            return;
        }

        // The stream needs an underlying media stream as well as a non-empty peer id.
        if (stream == null || stream.getMediaStream() == null
                || peerId == null ||  peerId.equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Peer ID or stream is invalid."));
            }
            return;
        }

        Log.d(TAG, "Publish stream");
        if (peerConnectionChannelsHashTable.containsKey(peerId)) {
            P2PPeerConnectionChannel peerConnectionChannel
                    = peerConnectionChannelsHashTable.get(peerId);

            // Publishing is allowed while the channel is CONNECTING or CONNECTED. Any earlier
            // state, such as OFFERED, PENDING or MATCHED, is refused.
            if (peerConnectionChannel.getState()
                    != P2PPeerConnectionChannel.PeerConnectionState.CONNECTED
                    && peerConnectionChannel.getState()
                    != P2PPeerConnectionChannel.PeerConnectionState.CONNECTING) {
                if (callback != null) {
                    callback.onFailure(new WoogeenP2PException("Another PeerClient haven't connect to me before publish stream!",
                            WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
                }
                return;
            }
            // STREAM_START goes out before the media, so the receiver can record the stream type
            // under the stream name first.
            sendStreamInfo(stream.getName(), peerId);
            peerConnectionChannel.publish(stream, callback);
        } else {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Connection to remote Peer is not established."));
            }
        }
    }

    /**
     * Unpublish the passed in LocalStream and send a unpublish message to remote PeerClient.
     * @param stream
     * @param peerId Peer ID of remote PeerClient.
     * @param callback
     */
    public void unpublish(final LocalStream stream, String peerId, final ActionCallback<Void>callback) {
        // Unpublish accepts only CONNECTED, which is stricter than publish. No STREAM_START-style
        // notice is sent from here.
        if (peerState == PeerClientState.DISCONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenP2PException("PeerClient haven't connect to a signaling server.", WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
            }
            return;
        }

        if (stream == null || stream.getMediaStream() == null
                || peerId == null || peerId.equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Invalid Stream or Peer ID."));
            }
            return;
        }

        Log.d(TAG, "Un-Publish peerId:" + peerId);
        if (peerConnectionChannelsHashTable.containsKey(peerId)) {
            P2PPeerConnectionChannel peerConnectionChannel
                    = peerConnectionChannelsHashTable.get(peerId);
            // A channel still CONNECTING cannot unpublish, even though publish would have been
            // accepted in that state.
            if (peerConnectionChannel.getState()
                    != P2PPeerConnectionChannel.PeerConnectionState.CONNECTED) {
                if (callback != null) {
                    callback.onFailure(new WoogeenP2PException("Another PeerClient haven't connect to me before unpublish stream!",
                            WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
                }
                return;
            }
            peerConnectionChannel.unpublish(stream, callback);
        } else {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Invalid Peer ID."));
            }
        }
    }

    /**
     * Get statistics of the PeerConnectionChannel.
     * @param peerId Peer ID of the remote PeerClient.
     * @param callback
     */
    public void getConnectionStats(String peerId, final ActionCallback<ConnectionStats> callback) {
        // A null stream is passed through to the channel's getStats as is.
        getConnectionStats(peerId, null, callback);
    }

    /**
     * Get statistics of the PeerConnectionChannel by stream Id.
     * @param peerId Peer ID of the remote Peer.
     * @param stream stream to getConnectionStats
     * @param callback
     */
    public void getConnectionStats(String peerId, Stream stream,
                                   final ActionCallback<ConnectionStats> callback)  {
        // Hashtable.get throws on a null key, so peerId must be non-null. The callback is used
        // without a null check on the failure path, so it must be supplied here.
        P2PPeerConnectionChannel peerConnectionChannel = peerConnectionChannelsHashTable.get(peerId);
        if (peerConnectionChannel != null) {
            peerConnectionChannel.getStats(stream, callback);
        } else {
            callback.onFailure(new WoogeenException("peerId is invalid."));
        }
    }

    /**
     * Get statistics of the audio level.
     * @param peerId Peer Id of the remote Peer.
     * @param callback
     */
    public void getAudioLevels(String peerId, final ActionCallback<ConnectionStats.AudioLevels> callback) {
        // A failure is reported with a generic message, and the original exception is not passed
        // on.
        getConnectionStats(peerId, new ActionCallback<ConnectionStats>() {
            @Override
            public void onSuccess(ConnectionStats result) {
                // AudioLevels is derived from the full ConnectionStats result, so it carries
                // whatever that stats snapshot contains.
                ConnectionStats.AudioLevels audioLevels = new ConnectionStats.AudioLevels(result);
                if (callback != null) {
                    callback.onSuccess(audioLevels);
                }
            }

            @Override
            public void onFailure(WoogeenException exception) {
                if (callback != null) {
                    callback.onFailure(new WoogeenException("Failed to get connection stats."));
                }
            }
        });
    }

    /**
     * Handles the call-control commands: MEMBER_ASK, MEMBER_ASK_ANSWER, NEGOTIATIONNEED, HANGUP
     * and DISABLE_VIDEO. Any other command, or any message from a peer with no channel other than
     * MEMBER_ASK, is ignored.
     */
    void dispatchPeerMessage(JSONObject message, String peerId) {

        String cmd = "";
        boolean destFireFox=false;
        try {
            if (message.has("cmd")) {
                cmd = message.getString("cmd");

                //初始化destFireFox
                if (message.has("ua")) {

                    // A "ua" object without "runtime" or "name" throws JSONException, which drops
                    // the whole message, even one with a valid cmd. Only the exact name "FireFox"
                    // sets destFireFox.
                    JSONObject ua= message.getJSONObject("ua");
                    JSONObject runtime=ua.getJSONObject("runtime");
                    String name=runtime.getString("name");
                    if (name.equals("FireFox")){
                        destFireFox=true;
                    }
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
            return;
        }

        if (cmd.equals("MEMBER_ASK_ANSWER")){
            Log.e("aaa", "");
        }

        if (cmd != null && cmd.equals("MEMBER_ASK")){
            //cmd: MEMBER_ASK ,来自另外一方的呼叫请求
            //以新的peerId为索引 存储请求信息
            if (!peerConnectionChannelsHashTable.containsKey(peerId)) {

                member_ask = LorvitoUtil.parseJsonWithGson(message.toString(), MEMBER_ASK.class);
                callerId=member_ask.getCallerId();
                ID remoteUser=callerId;
                calleeId=userId;
                // The ask must carry a device object, because getOs is called on it.
                destDeviceOS=member_ask.getDevice().getOs();

                configure(this.configuration);
                final P2PPeerConnectionChannel newPeerConnectionChannel =
                        new P2PPeerConnectionChannel(this, signalingClient,remoteUser,userId,
                                false,device,sdk);
                newPeerConnectionChannel.setDestFireFox(destFireFox);

                peerConnectionChannelsHashTable.put(peerId, newPeerConnectionChannel);
                //改变状态
                newPeerConnectionChannel.changeState(P2PPeerConnectionChannel.PeerConnectionState.PENDING);

                this.onInvited(peerId);
            } else {
                P2PPeerConnectionChannel peerConnectionChannel = peerConnectionChannelsHashTable.get(peerId);

                // Only an OFFERED channel handles a repeated ask, which is the case where this
                // side has also invited the same peer. In any other state, a second MEMBER_ASK is
                // ignored.
                if (peerConnectionChannel.getState() == P2PPeerConnectionChannel.PeerConnectionState.OFFERED) {
                    // With no signaling channel, or when the ask comes from selfId, this side
                    // keeps the caller role.
                    if (this.signalingClient == null || peerId.equals(selfId)) {
                        peerConnectionChannel.setIsCaller(true);
                        peerConnectionChannel.setDestFireFox(destFireFox);
                    } else {
                        //还是需要发送一个应答的！！！(必须要加)
                        MEMBER_ASK member_ask_send = LorvitoUtil.parseJsonWithGson(message.toString(), MEMBER_ASK.class);

                        seqCmd = "MEMBER_ASK_ANSWER" + "_" + member_ask_send.getSeq();

                        if (!seqArray.contains(seqCmd)) {
                            ID askCallerId = member_ask_send.getCallerId();
                            sessionId = member_ask_send.getSessionId();

                            MEMBER_ASK_ANSWER member_ask_answer = new MEMBER_ASK_ANSWER(sessionId,
                                    "MEMBER_ASK_ANSWER", userId, 0,
                                    askCallerId, userId, device, sdk, member_ask_send.getSeq());

                            Gson gson = new Gson();
                            String json = gson.toJson(member_ask_answer);
                            Log.e("json", json);

                            signalingClient.sendMessage(json, peerId, null);
                            seqArray.add(seqCmd);
                        }
                        peerConnectionChannel.setIsCaller(false);
                        peerConnectionChannel.changeState(P2PPeerConnectionChannel.PeerConnectionState.MATCHED);
                    }
                }
            }
        } else {
            if (peerConnectionChannelsHashTable.containsKey(peerId)) {
                P2PPeerConnectionChannel peerConnectionChannel
                        = peerConnectionChannelsHashTable.get(peerId);

                if (cmd != null && cmd.equals("MEMBER_ASK_ANSWER")){
                    //cmd： MEMBER_ASK_ANSWER ,返回值：0（同意）、1（拒绝）

                    MEMBER_ASK_ANSWER member_ask_answer = LorvitoUtil.parseJsonWithGson(message.toString(), MEMBER_ASK_ANSWER.class);
                    int agree = member_ask_answer.getAgree();
                    // The answer must carry a device object, because getOs is called on it.
                    destDeviceOS=member_ask_answer.getDevice().getOs();
                    seqCmd = "MEMBER_ASK_ANSWER_REC" + "_" + member_ask_answer.getSeq();
                    if (!seqArray.contains(seqCmd)){
                        // A denial closes the channel only while it is still OFFERED. agree 0
                        // moves the channel to MATCHED from any state and tells the channel, then
                        // the observers, that it was accepted.
                        if (agree == 1 && peerConnectionChannel.getState()
                                == P2PPeerConnectionChannel.PeerConnectionState.OFFERED) {
                            //一方拒绝，则结束连接(peerId) ， ui更新
                            peerConnectionChannel.close();
                            peerConnectionChannelsHashTable.remove(peerId);
                            this.onDenied(peerId);

                        }else if (agree == 0){
                            //另外一方同意连接
                            peerConnectionChannel.changeState(P2PPeerConnectionChannel.PeerConnectionState.MATCHED);
                            peerConnectionChannel.setDestFireFox(destFireFox);
                            peerConnectionChannel.onAccepted();
                            this.onAccepted(peerId);

                        }else if (cmd.equals("HANGUP")
                                && peerConnectionChannel.getState() != P2PPeerConnectionChannel.PeerConnectionState.OFFERED){
                            //收到Hangup cmd则关闭本地端口
                            peerConnectionChannel.close();
                            peerConnectionChannelsHashTable.remove(peerId);
                        }else if (cmd.equals("NEGOTIATIONNEED")) {
                            peerConnectionChannel.dispatchRenegotiation();
                        }
                        seqArray.add(seqCmd);
                    }

                } else if (cmd.equals("NEGOTIATIONNEED")) {
                    peerConnectionChannel.dispatchRenegotiation();
                } else if (cmd.equals("HANGUP")
                        && peerConnectionChannel.getState() != P2PPeerConnectionChannel.PeerConnectionState.OFFERED) {
                    peerConnectionChannel.close();
                    peerConnectionChannelsHashTable.remove(peerId);
                } else if (cmd.equals("DISABLE_VIDEO")) {
                    // DISABLE_VIDEO reaches observers only while the channel is CONNECTING or
                    // CONNECTED.
                    if (peerConnectionChannel.getState() == P2PPeerConnectionChannel.PeerConnectionState.CONNECTED
                            || peerConnectionChannel.getState() == P2PPeerConnectionChannel.PeerConnectionState.CONNECTING) {
                        onDisableVideo(peerId);
                    }
                }
            }
        }
    }

    /**
     * Sent with the shared caller/callee pair and a fixed type "VIDEO", which the receiver maps to
     * CAMERA. Nothing is sent if sessionId is empty, and sessionId must already be non-null.
     */
    private void sendStreamInfo(final String streamId, final String peerId) {
        String startSeq=LorvitoUtil.random();
        seqCmd ="STREAM_START"+"_"+startSeq;

        if (!seqArray.contains(seqCmd)){

            STREAM_START stream_start = new STREAM_START("STREAM_START",callerId,calleeId,
                    streamId,"VIDEO",userId,device,sdk,startSeq);

            Gson gson = new Gson();
            String json = gson.toJson(stream_start);
            Log.e("# send #", json);

            if (!sessionId.isEmpty()) {
                signalingClient.sendMessage(json, peerId, null);
                seqArray.add(seqCmd);
            }
        }

    }

    /**
     * A later STREAM_START for the same stream id replaces the stored type.
     */
    void dispatchStreamInfo(final String streamId, final StreamType type) {
        streamTypeHashtable.put(streamId, type);
    }

    /**
     * The first signaling payload for a MATCHED channel moves it to CONNECTING. The channel then
     * receives only the SDP or candidate string, not the whole JSON message, and a payload for an
     * unknown peer is dropped.
     */
    void dispatchSignalingMsg(final String peerId, String message) {
        if (peerConnectionChannelsHashTable.containsKey(peerId)) {
            P2PPeerConnectionChannel peerConnectionChannel =
                    peerConnectionChannelsHashTable.get(peerId);
            if (peerConnectionChannel.getState() ==
                    P2PPeerConnectionChannel.PeerConnectionState.MATCHED) {
                peerConnectionChannel.changeState(P2PPeerConnectionChannel.PeerConnectionState.CONNECTING);
            }
            peerConnectionChannel.dispatchMessage(message);
        }
    }

    /**
     * Send message to remote client. This function can only be invoked after connected.
     * @param message Data to send.
     * @param peerId Peer ID of remote PeerClient.
     * @param callback
     */
    public void send(final String message, final String peerId, final ActionCallback<Void> callback) {
        // Data goes over the channel itself, not the signaling server, and only once the channel
        // is CONNECTED.
        if (peerState == PeerClientState.DISCONNECTED) {
            if (callback != null) {
                callback.onFailure(new WoogeenP2PException("PeerClient haven't connect to a signaling server.",
                        WoogeenP2PException.Code.P2P_CLIENT_INVALID_STATE));
            }
            return;
        }

        if (peerId == null || message == null || peerId.equals("") || message.equals("")) {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Peer ID or message is invalid."));
            }
            return;
        }

        // length() counts UTF-16 chars, not bytes: 65535 chars pass and 65536 fail, while text
        // with multi-byte characters can exceed 64 KB when encoded.
        if (message.length() > 65535) {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("The message should be shorter than 64KB."));
            }
            return;
        }

        if (peerConnectionChannelsHashTable.containsKey(peerId)) {
            Log.d(TAG, "Send data:" + message + " to peer:" + peerId);
            P2PPeerConnectionChannel peerConnectionChannel =
                    peerConnectionChannelsHashTable.get(peerId);

            if (peerConnectionChannel == null) {
                if (callback != null) {
                    callback.onFailure(new WoogeenIllegalArgumentException("Invalid Peer ID."));
                }
                return;
            }
            if (peerConnectionChannel.getState() ==
                    P2PPeerConnectionChannel.PeerConnectionState.CONNECTED) {
                try {
                    // A WoogeenException from the channel is passed to the callback unchanged, and
                    // success is reported only if sendData returns normally.
                    peerConnectionChannel.sendData(message);
                } catch (final WoogeenException exception) {
                    if (callback != null) {
                        callback.onFailure(exception);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                if (callback != null) {
                    callback.onFailure(new WoogeenIllegalArgumentException("PeerConnection state invalid."));
                }
            }
        } else {
            if (callback != null) {
                callback.onFailure(new WoogeenIllegalArgumentException("Invalid Peer ID."));
            }
        }
    }

    /**
     * Public and does no transition checks: any state may follow any other, and setting the
     * current state again does nothing. Observers are not notified.
     */
    public void changeState(PeerClientState state) {
        if (this.peerState != state) {
            this.peerState = state;
            Log.d(TAG, "PeerClient State:" + peerState);
        }
    }

    /**
     * An unknown peer id does nothing. Otherwise a HANGUP with a new seq, not recorded in
     * seqArray, is sent if a signaling channel exists, and the channel is closed and removed
     * either way.
     */
    public void removePeerConnection(String peerId){
        if(peerConnectionChannelsHashTable.containsKey(peerId)){
            if(signalingClient!= null){

                String seq= "HANGUP" + "_" + LorvitoUtil.random();
                HANGUP hangup = new HANGUP("HANGUP",callerId,calleeId,0,"",
                        userId,device,sdk,seq);

                Gson gson = new Gson();
                String json = gson.toJson(hangup);
                Log.e("# send #", json);

                signalingClient.sendMessage(json, peerId, null);
            }

            peerConnectionChannelsHashTable.get(peerId).close();
            peerConnectionChannelsHashTable.remove(peerId);
        }
    }

    // SDP/CANDIDATE messages go to the peer connection channel, STREAM_START is recorded,
    // everything else is handled as a peer message.
    @Override
    public void onMessage(String peerId, String message) {

        String cmd;
        try {
            JSONObject msg = new JSONObject(message);

            // Messages without "cmd" are ignored silently.
            if (msg.has("cmd")){
                cmd=msg.getString("cmd");
                Log.e(" cmd ", cmd);
                if (cmd.equals("SDP_OFFER") || cmd.equals("SDP_ANSWER") || cmd.equals("CANDIDATE")) {
                    String sdp;
                    // skip stays true when the seq was already seen. A resent SDP_OFFER,
                    // SDP_ANSWER or CANDIDATE with the same seq is then not passed on a second
                    // time.
                    boolean skip=true;
                    String seqKey="";
                    switch(cmd){
                        case "SDP_OFFER":
                            SDP_OFFER sdp_offer = LorvitoUtil.parseJsonWithGson(message, SDP_OFFER.class);
                            // Received-message keys carry a "_REC" suffix, so they cannot match
                            // the keys recorded for messages this client sent with the same seq.
                            // Candidates use the "CANDIDATE_<seq>" key.
                            seqKey="SDP_OFFER_REC"+"_"+sdp_offer.getSeq();
                            if (!seqArray.contains(seqKey)){
                                sdp = sdp_offer.getCallerSDP();
                                skip=false;
                            }else {
                                sdp="";
                            }
                            break;

                        case "SDP_ANSWER":
                            SDP_ANSWER sdp_answer = LorvitoUtil.parseJsonWithGson(message, SDP_ANSWER.class);

                            seqKey="SDP_ANSWER_REC"+"_"+sdp_answer.getSeq();
                            Log.e(" SDP_ANSWER_REC seq: ", seqKey);

                            if (!seqArray.contains(seqKey)){
                                sdp = sdp_answer.getCalleeSDP();
                                skip=false;
                            }else {
                                sdp="";
                            }

                            break;
                        case "CANDIDATE":
                            CANDIDATE candidate = LorvitoUtil.parseJsonWithGson(message, CANDIDATE.class);
                            seqKey="CANDIDATE"+"_"+candidate.getSeq();
                            if (!seqArray.contains(seqKey)){
                                sdp = candidate.getCandidateSDP();
                                skip=false;
                            }else {
                                sdp="";
                            }

                            break;
                        default:
                            sdp="";
                    }
                    // The key is recorded only when the payload was forwarded. This includes
                    // payloads dispatchSignalingMsg then drops because the peer has no channel.
                    if (skip==false){
                        this.dispatchSignalingMsg(peerId, sdp);
                        seqArray.add(seqKey);
                    }

                } else if (cmd.equals("STREAM_START")){
                    STREAM_START stream_start =
                            LorvitoUtil.parseJsonWithGson(message, STREAM_START.class);

                    // Example: streamType "SCREEN" is stored as SCREEN, and "VIDEO" or any other
                    // name, such as "AUDIO", defaults to CAMERA. The "STREAM_START_REC_" key makes
                    // a resent notice with the same seq a no-op.
                    seqCmd="STREAM_START_REC_"+stream_start.getSeq();
                    if (!seqArray.contains(seqCmd)){
                        String streamId=stream_start.getStreamId();
                        String streamTypeName=stream_start.getStreamType();
                        StreamType streamType= StreamType.CAMERA;
                        if ("VIDEO".equals(streamTypeName)){
                            streamType=StreamType.CAMERA;
                        }else if ("SCREEN".equals(streamTypeName)){
                            streamType=StreamType.SCREEN;
                        }

                        this.dispatchStreamInfo(streamId, streamType);

                        seqArray.add(seqCmd);
                    }

                }
                else {
                    this.dispatchPeerMessage(msg,peerId);
                }
            }
        } catch (final JSONException exception) {
            // Any JSONException while reading the message drops it after printing the stack trace,
            // and nothing is reported to observers.
            exception.printStackTrace();
        }
    }
}
