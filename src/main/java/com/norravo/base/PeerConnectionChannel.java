/*
 * Runs one WebRTC peer connection on its own HandlerThread. The protected calls post numbered
 * messages to PeerConnectionHandler, which runs them one at a time in the order posted. The first
 * message of any kind builds the connection, its observers and the SDP constraints. Results from
 * the connection's SDP, state and data channel observers go to abstract methods that subclasses
 * implement. Created and remote descriptions are rewritten to list H264 first while preferH264 is
 * set. unpublish() waits on a latch until its message has run, and close() drops pending messages,
 * releases that wait, frees resources and stops the thread.
 */
package com.norravo.base;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norravo.p2p.P2PPeerConnectionChannel;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * Each instance starts its own thread in the constructor; close() is what quits it.
 */
public abstract class PeerConnectionChannel {
    private static final String TAG = "Lorvito-PeerConnection";

    /**
     * Reset to false by message 2 just before each remote description is applied.
     */
    protected boolean hasRemote = false;
    /**
     * hasVideo and hasAudio are read once, when the connection is first built, to fill
     * OfferToReceiveVideo and OfferToReceiveAudio; later changes do not alter the built
     * constraints.
     */
    protected boolean hasVideo = true;
    protected boolean hasAudio = true;
    /**
     * Static, so it applies to every channel; it is checked each time an SDP is created or a
     * remote SDP is applied.
     */
    private static boolean preferH264 = true;

    /**
     * PeerConnecton相关类
     */
    protected SDPObserver sdpObserver;
    /**
     * Both observers are made in initPeerConnection() and set to null by close() and dispose().
     */
    protected PeerConnectionObserver peerConnectionObserver;
    /**
     * Null until the handler runs its first message, so getStats() before then reports null.
     */
    protected PeerConnection peerConnection;

    /**
     * 发送缓存池
     */
    protected Vector<IceCandidate> queuedRemoteCandidates;
    /**
     * Made empty each time the connection is built; queuedRemoteCandidates is instead kept if a
     * subclass made it earlier, and message 7 feeds it to the connection.
     */
    protected Vector<IceCandidate> queuedLocalCandidates;

    /**
     * The same constraints are used for both createOffer and createAnswer.
     */
    protected MediaConstraints sdpMediaConstraints;

    protected HandlerThread peerConnectionThread = new HandlerThread("peerConnectionThread");
    /**
     * Set to null by close() and dispose(); from then on every posting method returns without
     * doing anything.
     */
    protected PeerConnectionHandler peerConnectionHandler;

    /**
     * DataChannelAboutSetting
     * 数据通道相关配置
     */
    protected DataChannel localDataChannel;
    /**
     * Made on the first local data channel and reused for any later one.
     */
    protected DataChannelObserver dataChannelObserver;
    /**
     * Not used for posting: each call obtains and sends its own message, so two threads posting
     * at once do not share one.
     */
    protected Message message;
    /**
     * Non-null only while unpublish() is waiting for message 8.
     */
    protected CountDownLatch countDownLatch;

    public PeerConnectionChannel() {
        // start() must come before getLooper(), which waits until the new thread has prepared its
        // looper.
        peerConnectionThread.start();
        peerConnectionHandler = new PeerConnectionHandler(peerConnectionThread.getLooper());
    }

    /**
     * Static and forwarded straight to PCFactory, so it is not tied to this channel.
     */
    protected static void addIceServer(PeerConnection.IceServer iceServer) {
        PCFactory.addIceServer(iceServer);
    }

    protected static void init(Context context) {
        PCFactory.initializeAndroidGlobal(context);
    }

    /**
     * Returns at once; the offer comes back through SDPObserver.onCreateSuccess() and then
     * onCreateSuccesss().
     */
    protected void createOffer() {
        if (peerConnectionHandler != null) {
            Message message = peerConnectionHandler.obtainMessage();
            message.what = 1;
            message.sendToTarget();
        }
    }

    /**
     * If sdpObserver is null by the time the handler runs message 3, the description is not
     * applied.
     */
    protected void setLocalDescription(SessionDescription sessionDescription) {
        if (peerConnectionHandler != null) {
            Message message = peerConnectionHandler.obtainMessage();
            message.what = 3;
            message.obj = sessionDescription;
            message.sendToTarget();
        }
    }

    /**
     * Posted after earlier messages, so a remote description sent before this one is applied
     * before the queued candidates are added.
     */
    protected void drainRemoteCandidate() {
        if (peerConnectionHandler != null) {
            Message message = peerConnectionHandler.obtainMessage();
            message.what = 7;
            message.sendToTarget();
        }
    }

    /**
     * Messages run in the order posted, so calling setRemoteDescription() first is enough for the
     * offer to be applied before the answer is created.
     */
    protected void createAnswer() {
        if (peerConnectionHandler != null) {
            Message message = peerConnectionHandler.obtainMessage();
            message.what = 5;
            message.sendToTarget();
        }
    }

    protected void publish(LocalStream localStream) {
        if (peerConnectionHandler != null) {
            Message message = peerConnectionHandler.obtainMessage();
            message.what = 6;
            // getMediaStream() is read on the caller's thread; a null localStream throws here, not
            // on the handler.
            message.obj = localStream.getMediaStream();
            message.sendToTarget();
        }
    }

    /**
     * The only blocking call: the caller waits until the handler has run message 8, so the stream
     * is removed from the connection before this returns, unless close() ends the wait. Do not call
     * it on the handler thread, or it deadlocks.
     */
    protected void unpublish(LocalStream localStream) {
        if (peerConnectionHandler != null) {
            // Must be set before sending; the handler counts it down once it has handled message 8.
            countDownLatch = new CountDownLatch(1);
            Message message = peerConnectionHandler.obtainMessage();
            message.what = 8;
            message.obj = localStream.getMediaStream();
            message.sendToTarget();
            try {
                countDownLatch.await();
                countDownLatch = null;
            } catch (InterruptedException e) {
                // The wait ends without the stream removed; the caller keeps the interrupt.
                countDownLatch = null;
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
        }
    }

    /**
     * The candidate goes straight to the connection; it does not pass through
     * queuedRemoteCandidates.
     */
    protected void addCandidate(IceCandidate iceCandidate) {
        if (peerConnectionHandler != null) {
            Message message = peerConnectionHandler.obtainMessage();
            message.what = 4;
            message.obj = iceCandidate;
            message.sendToTarget();
        }
    }

    /**
     * The H264 rewrite happens on the handler thread, not here.
     */
    protected void setRemoteDescription(SessionDescription sessionDescription) {
        if (peerConnectionHandler != null) {
            Message message = peerConnectionHandler.obtainMessage();
            message.what = 2;
            message.obj = sessionDescription;
            message.sendToTarget();
        }
    }

    /**
     * Each call makes another channel labelled "message" and replaces localDataChannel with it.
     */
    protected void createDataChannel() {
        if (peerConnectionHandler != null) {
            Message message = peerConnectionHandler.obtainMessage();
            message.what = 9;
            message.sendToTarget();
        }
    }

    protected static void setVideoCodec(MediaCodec.VideoCodec videoCodec) {
        // Any codec other than H264 turns the rewrite off for all channels.
        if (videoCodec == MediaCodec.VideoCodec.H264) {
            preferH264 = true;
        } else {
            preferH264 = false;
        }
    }

    /**
     * 实现PeerConnection的Handler
     */
    class PeerConnectionHandler extends Handler {
        public PeerConnectionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message, message 10 included, first builds the connection if none exists yet.
            if (peerConnection == null) {
                initPeerConnection();
            }
            switch (msg.what) {
                case 1: {
                    /**
                     * Create Offer
                     */
                    Log.d(TAG, "Create Offer");
                    peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
                    break;
                }
                case 2: {
                    /**
                     * Setting Remote Description
                     */
                    Log.d(TAG, "Setting Remote Description");
                    hasRemote = false;
                    SessionDescription sessionDescription = (SessionDescription) msg.obj;
                    String sdpStr = sessionDescription.description;
                    // With H264 chosen, remote offers and answers are rewritten so that H264 comes
                    // first on the video m-line before being applied.
                    if (preferH264) {
                        sdpStr = preferCodec(sdpStr, "H264", false);
                    }

                    // The original type (offer or answer) is kept; only the text changes.
                    sessionDescription = new SessionDescription(sessionDescription.type, sdpStr);

                    peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
                    break;
                }
                case 3: {
                    /**
                     * setting Local Description
                     */
                    Log.d(TAG, "Setting Local Description");
                    SessionDescription sdp = (SessionDescription) msg.obj;
                    if (sdpObserver != null) {
                        peerConnection.setLocalDescription(sdpObserver, sdp);
                    }
                    break;
                }
                case 4: {
                    /**
                     * Add Candidate to peer connection.
                     */
                    Log.d(TAG, "Add Candidate to Peer Connection.");
                    IceCandidate iceCandidate = (IceCandidate) msg.obj;
                    // Sent straight to the connection, with no check of whether a remote
                    // description is already set.
                    peerConnection.addIceCandidate(iceCandidate);
                    break;
                }
                case 5: {
                    /**
                     * Create Answer sdp
                     */
                    Log.d(TAG, "Create Answer");
                    peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);
                    break;
                }
                case 6: {
                    /**
                     * Add Stream to Peer Connection
                     */
                    Log.d(TAG, "Add Stream");
                    MediaStream mediaStream = (MediaStream) msg.obj;
                    peerConnection.addStream(mediaStream);
                    break;
                }
                case 7: {
                    /**
                     * Drain Remote Candidate
                     */
                    Log.d(TAG, "Drain Remote Candidates");
                    if (queuedRemoteCandidates == null) {
                        // Returning here skips only the latch step, and that step applies only to
                        // message 8.
                        return;
                    }
                    // Always takes index 0 and then removes it, so candidates go in the order
                    // queued: for [a, b, c] it adds a, then b, then c.
                    while (queuedRemoteCandidates.size() > 0) {
                        Log.d(TAG, "Drain one candidate from list to peer connection.");
                        if (queuedRemoteCandidates.size() > 0) {
                            peerConnection.addIceCandidate(queuedRemoteCandidates.get(0));
                            queuedRemoteCandidates.remove(0);
                        } else {
                            Log.e(TAG, "queuedRemoteCandidates.size()<=0");
                        }
                    }
                    break;
                }
                case 8: {
                    /**
                     * remove Stream from peerConnection;
                     */
                    Log.d(TAG, "Remove Stream");
                    MediaStream mediaStream = (MediaStream) msg.obj;
                    peerConnection.removeStream(mediaStream);
                    break;
                }
                case 9: {
                    /**
                     * Create Local DataChannel.
                     */
                    DataChannel.Init init = new DataChannel.Init();
                    // Default Init settings, with the fixed label "message".
                    localDataChannel = peerConnection.createDataChannel("message", init);

                    if (dataChannelObserver == null) {
                        dataChannelObserver = new DataChannelObserver();
                    }
                    // Registered right away, so state changes and messages on the new channel
                    // reach onStateChanges() and onDataChannelMessage().
                    localDataChannel.registerObserver(dataChannelObserver);
                    break;
                }
                case 10:
                    /**
                     * close peerconnection.
                     */
                    if (peerConnection != null) {
                        // quit() stops the looper after the dispose, so messages posted later are
                        // not handled.
                        peerConnection.dispose();
                        peerConnectionThread.quit();
                    }
                    break;
                default:
                    break;
            }

            // Only message 8 releases a waiting unpublish().
            if (msg.what == 8 && countDownLatch != null && countDownLatch.getCount() > 0) {
                countDownLatch.countDown();
            }
        }
    }

    /**
     * Moves one payload type of the codec to the front of the format list on the first m=video (or
     * m=audio) line and leaves every other line as it was. Example: "m=video 9 UDP/TLS/RTP/SAVPF
     * 96 97 98" with "a=rtpmap:98 H264/90000" becomes "m=video 9 UDP/TLS/RTP/SAVPF 98 96 97". If
     * either line is missing, the input string is returned untouched.
     */
    private static String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        // split() drops trailing empty strings, and the output adds CRLF after every line, so
        // "a\r\nb\r\n" comes back as "a\r\nb\r\n" and a last line without CRLF gains one.
        final String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }
        // Stops once both have been seen; in a usual SDP, where rtpmap lines follow their m-line,
        // this picks the first H264 rtpmap in the video section, so only that payload type is
        // moved.
        for (int i = 0; (i < lines.length) && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
                continue;
            }
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
            }
        }
        if (mLineIndex == -1) {
            Log.w(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            Log.w(TAG, "No rtpmap for " + codec);
            return sdpDescription;
        }

        Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at "
                + lines[mLineIndex]);
        String[] origLineParts = lines[mLineIndex].split(" ");
        // An m-line needs more than three fields, so that at least one format follows the
        // protocol.
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            // The chosen payload goes first, and the loop below skips it so that it is not listed
            // twice.
            newMLine.append(codecRtpMap);
            for (; origPartIndex < origLineParts.length; origPartIndex++) {
                if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            Log.d(TAG, "Change media description: " + lines[mLineIndex]);
        } else {
            // The bad line is left as it is, but the SDP is still rebuilt and returned.
            Log.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
        }
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    /**
     * 初始化PeerConnection的一些参数设置
     */
    private synchronized void initPeerConnection() {
        peerConnectionObserver = new PeerConnectionObserver();
        sdpObserver = new SDPObserver();
        // Keeps remote candidates queued before the connection existed.
        if (queuedRemoteCandidates == null)
            queuedRemoteCandidates = new Vector<IceCandidate>();
        queuedLocalCandidates = new Vector<IceCandidate>();

        sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", hasAudio ? "true" : "false"));
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", hasVideo ? "true" : "false"));

        // Created last, after the observer and constraints it depends on are in place.
        peerConnection = PCFactory.createPeerConnection(peerConnectionObserver);
    }

    /**
     * The error strings are only logged; subclasses get onCreateFailures() or onSetFailures()
     * without them.
     */
    public class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Log.d(TAG, "SDPObserver ---- onCreateSuccess");

            String sdpStr = sessionDescription.description;
            // Local offers and answers prefer H264 only when setVideoCodec() chose it.
            if (preferH264) {
                sdpStr = preferCodec(sdpStr, "H264", false);
            }

            sessionDescription = new SessionDescription(sessionDescription.type, sdpStr);

            // The subclass gets the rewritten description; applying it is up to the subclass, for
            // example through setLocalDescription().
            onCreateSuccesss(sessionDescription);
        }

        @Override
        public void onSetSuccess() {
            Log.d(TAG, "SDPObserver ---- onSetSuccess");

            onSetSuccesss();
        }

        @Override
        public void onCreateFailure(String error) {
            Log.d(TAG, "onCreateFailure:" + error);
            onCreateFailures();
        }

        @Override
        public void onSetFailure(String error) {
            Log.d(TAG, "onSetFailure:" + error);
            onSetFailures();
        }

    }

    /**
     * Each event is logged and passed to its abstract method; onAddTrack and
     * onIceCandidatesRemoved do nothing.
     */
    public class PeerConnectionObserver implements PeerConnection.Observer {

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d(TAG, "PC Observer ---- onSignalingChange: " + signalingState);

            onSignalingChanges(signalingState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.d(TAG, "onIceConnectionChange:" + iceConnectionState);

            onIceConnectionChanges(iceConnectionState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Log.d(TAG, "onIceConnectionReceivingChange");

            onIceConnectionReceivingChanges(receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.d(TAG, "onIceGatheringChange:" + iceGatheringState);

            onIceGatheringChanges(iceGatheringState);
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            Log.d(TAG, "onIceCandidate");

            onIceCandidates(iceCandidate);
        }


        @Override
        public void onAddStream(MediaStream mediaStream) {
            Log.d(TAG, "PC Observer ---- onAddStream");

            onAddStreams(mediaStream);
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            Log.d(TAG, "PC Observer ---- onRemoveStream");

            onRemoveStreams(mediaStream);
        }


        @Override
        public void onDataChannel(DataChannel dataChannel) {
            Log.d(TAG, "onDataChannel.");

            onDataChannels(dataChannel);
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.d(TAG, "onRenegotiationNeeded");

            onRenegotiationNeededs();
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {

        }
    }

    public class DataChannelObserver implements DataChannel.Observer {

        public DataChannelObserver() {
        }

        /**
         * Builds the same observer as the no-argument constructor; the channel argument is not
         * kept.
         */
        public DataChannelObserver(P2PPeerConnectionChannel channel) {
        }

        @Override
        public void onBufferedAmountChange(long previousAmount) {
            Log.d(TAG, "onBufferedAmountChange");

            onBufferedAmountChanges(previousAmount);
        }

        @Override
        public void onStateChange() {

            Log.d(TAG, "onStateChange");

            onStateChanges();
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            Log.d(TAG, "onMessage");
            onDataChannelMessage(buffer);
        }
    }

    /**
     * 断开对端连接，释放资源
     */
    public synchronized void close() {
        // Messages still pending are dropped, so none of them makes a new connection after this.
        if (peerConnectionHandler != null) {
            // Passing null removes every pending message and callback on this handler.
            peerConnectionHandler.removeCallbacksAndMessages(null);
        }
        // A caller blocked in unpublish() is released, as its message 8 is no longer handled.
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
        if (localDataChannel != null) {
            localDataChannel.close();
            // Set to null so that a later dispose() does not close the channel a second time.
            localDataChannel = null;
        }
        if (peerConnection != null) {
            // Closes and frees the connection, as message 10 does, while its factory still exists.
            peerConnection.dispose();
        }
        // Tears down the shared factory, which affects every channel that uses it.
        PCFactory.dispose();
        // Cleared before the references are dropped.
        if (queuedRemoteCandidates != null) {
            queuedRemoteCandidates.clear();
        }
        if (queuedLocalCandidates != null) {
            queuedLocalCandidates.clear();
        }

        peerConnection = null;
        peerConnectionObserver = null;
        sdpObserver = null;
        sdpMediaConstraints = null;
        // Once null, every posting method becomes a no-op, so nothing can be queued after close.
        peerConnectionHandler = null;
        // Without this the handler thread would stay alive after close.
        peerConnectionThread.quit();
        queuedRemoteCandidates = null;
        queuedLocalCandidates = null;
        message = null;
        dataChannelObserver = null;
    }

    /**
     * Posts message 10 so that disposal runs on the handler thread after the messages already
     * queued; the handler must still be non-null.
     */
    private synchronized void closePeerConnection() {
        Message message = peerConnectionHandler.obtainMessage();
        message.what = 10;
        message.sendToTarget();
    }

    private synchronized void dispose() {
        if (localDataChannel != null) {
            localDataChannel.close();
            localDataChannel.dispose();
            localDataChannel = null;
        }

        if (peerConnection != null) {
            // Has to come before peerConnectionHandler is set to null below, because
            // closePeerConnection() posts through it.
            closePeerConnection();
        }
        if (queuedRemoteCandidates != null) {
            queuedRemoteCandidates.clear();
        }
        if (queuedLocalCandidates != null) {
            queuedLocalCandidates.clear();
        }

        peerConnection = null;
        peerConnectionObserver = null;
        sdpObserver = null;
        sdpMediaConstraints = null;
        peerConnectionHandler = null;
        queuedRemoteCandidates = null;
        queuedLocalCandidates = null;
        message = null;
        dataChannelObserver = null;
    }

    /**
     * Receives each created offer or answer after any H264 rewrite.
     */
    public abstract void onCreateSuccesss(SessionDescription sessionDescription);

    public abstract void onSetSuccesss();

    public abstract void onCreateFailures();

    public abstract void onSetFailures();

    /**
     * Called once for each local candidate the connection gathers.
     */
    public abstract void onIceCandidates(IceCandidate iceCandidate);

    public abstract void onSignalingChanges(PeerConnection.SignalingState signalingState);

    public abstract void onIceConnectionChanges(PeerConnection.IceConnectionState iceConnectionState);

    public abstract void onIceConnectionReceivingChanges(boolean receiving);

    public abstract void onIceGatheringChanges(PeerConnection.IceGatheringState iceGatheringState);

    public abstract void onAddStreams(MediaStream mediaStream);

    public abstract void onRemoveStreams(MediaStream mediaStream);

    public abstract void onDataChannels(DataChannel dataChannel);

    public abstract void onRenegotiationNeededs();

    public abstract void onBufferedAmountChanges(long previousAmount);

    public abstract void onStateChanges();

    public abstract void onDataChannelMessage(DataChannel.Buffer buffer);

    public abstract void onErrors();

    public void getStats() {
        // Reads the field once into a local, so a close() that sets it to null during this call
        // does not affect the stats request.
        PeerConnection connection = peerConnection;
        if (connection == null) {
            // With no connection, the callback runs right away on the caller's thread with null.
            onPeerConnectionStatsReady(null);
            return;
        }
        connection.getStats(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
                onPeerConnectionStatsReady(new ConnectionStats(reports));
            }
        }, null);
    }

    /**
     * connectionStats is null when no connection existed at request time.
     */
    public abstract void onPeerConnectionStatsReady(ConnectionStats connectionStats);

}
