// Plain stand-in for WebRTC (org.webrtc), the native media engine, camera and renderer, which cannot
// run here: a peer connection. It negotiates as WebRTC does and moves no media: its SDP names the
// local streams (label, audio/video track ids), the audio/video codecs and a data section once a
// data channel exists; descriptions move the signaling state; the first local description gives
// one host candidate; a remote description adds and removes remote streams by label and opens the
// data channels the remote connection created (both peers run in one JVM here, found by the SDP's
// session id); with both descriptions and a remote candidate ICE goes CHECKING then CONNECTED.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every callback here runs on the caller's thread before the call returns, whereas WebRTC answers
 * createOffer, setLocalDescription and the others later from its own signaling thread; the ICE
 * servers are kept but never contacted.
 */
public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum SignalingState {STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED}

    public enum IceConnectionState {CHECKING, CONNECTED, COMPLETED, DISCONNECTED, CLOSED}

    public enum IceGatheringState {GATHERING, COMPLETE}

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final AtomicLong sessions = new AtomicLong(System.currentTimeMillis());
    private static final Map<String, PeerConnection> connections = new ConcurrentHashMap<>();

    private final String sessionId = String.valueOf(sessions.incrementAndGet());
    private final List<IceServer> iceServers;
    private final Observer observer;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState;
    private volatile boolean remoteCandidate;
    private int version;

    PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.iceServers = iceServers;
        this.observer = observer;
        connections.put(sessionId, this);
    }

    /**
     * The constraints are ignored here and in createAnswer, while WebRTC reads options from them,
     * such as whether to offer to receive audio or video.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState == SignalingState.CLOSED) {
            sdpObserver.onCreateFailure("The connection is closed.");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("No remote offer to answer.");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    private synchronized String describe() {
        StringBuilder audio = new StringBuilder();
        StringBuilder video = new StringBuilder();
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                audio.append("a=msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n");
            }
            for (VideoTrack track : stream.videoTracks) {
                video.append("a=msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n");
            }
        }
        String sdp = "v=0\r\no=- " + sessionId + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\n"
                + "a=rtpmap:0 PCMU/8000\r\n" + audio
                + "m=video 9 UDP/TLS/RTP/SAVPF 96 100\r\na=mid:video\r\na=rtpmap:96 VP8/90000\r\n"
                + "a=rtpmap:100 H264/90000\r\n" + video;
        if (!dataChannels.isEmpty()) {
            sdp += "m=application 9 DTLS/SCTP 5000\r\na=mid:data\r\n";
        }
        return sdp;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = next(sdp.type, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER);
        if (next == null) {
            sdpObserver.onSetFailure("Cannot set a local " + sdp.type.canonicalForm() + " in state " + signalingState);
            return;
        }
        boolean first = localDescription == null;
        localDescription = sdp;
        changeSignalingState(next);
        sdpObserver.onSetSuccess();
        if (first) {
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate("audio", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + (40000 + Long.parseLong(sessionId) % 20000) + " typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        checkIce();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = next(sdp.type, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER);
        if (next == null) {
            sdpObserver.onSetFailure("Cannot set a remote " + sdp.type.canonicalForm() + " in state " + signalingState);
            return;
        }
        remoteDescription = sdp;
        changeSignalingState(next);
        String remoteSession = null;
        boolean data = false;
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        String media = "";
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("o=")) {
                remoteSession = line.split(" ")[1];
            } else if (line.startsWith("m=")) {
                media = line.substring(2, line.indexOf(' '));
                data |= media.equals("application");
            } else if (line.startsWith("a=msid:")) {
                String[] parts = line.substring(7).split(" ");
                if (!streams.containsKey(parts[0])) {
                    streams.put(parts[0], new MediaStream(parts[0]));
                }
                if (media.equals("audio")) {
                    streams.get(parts[0]).addTrack(new AudioTrack(parts[1]));
                } else {
                    streams.get(parts[0]).addTrack(new VideoTrack(parts[1]));
                }
            }
        }
        for (String label : new ArrayList<>(remoteStreams.keySet())) {
            if (!streams.containsKey(label)) {
                observer.onRemoveStream(remoteStreams.remove(label));
            }
        }
        for (Map.Entry<String, MediaStream> entry : streams.entrySet()) {
            if (!remoteStreams.containsKey(entry.getKey())) {
                remoteStreams.put(entry.getKey(), entry.getValue());
                observer.onAddStream(entry.getValue());
            }
        }
        PeerConnection remote = remoteSession == null ? null : connections.get(remoteSession);
        if (data && remote != null) {
            for (DataChannel channel : remote.dataChannels) {
                if (channel.peer == null) {
                    DataChannel opened = new DataChannel(channel.label);
                    opened.peer = channel;
                    channel.peer = opened;
                    dataChannels.add(opened);
                    observer.onDataChannel(opened);
                }
            }
        }
        sdpObserver.onSetSuccess();
        checkIce();
    }

    private SignalingState next(SessionDescription.Type type, SignalingState offered, SignalingState answered) {
        if (type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            return offered;
        }
        if (type == SessionDescription.Type.ANSWER && signalingState == answered) {
            return SignalingState.STABLE;
        }
        return null;
    }

    private void changeSignalingState(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) {
            return false;
        }
        remoteCandidate = true;
        checkIce();
        return true;
    }

    private synchronized void checkIce() {
        // CONNECTED follows at once after one remote candidate, with no connectivity check and no
        // later COMPLETED or DISCONNECTED, unlike WebRTC, which reaches CONNECTED only after a
        // check succeeds.
        if (iceConnectionState == null && localDescription != null && remoteDescription != null && remoteCandidate) {
            iceConnectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    public boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        observer.onRenegotiationNeeded();
        return true;
    }

    public void removeStream(MediaStream stream) {
        if (localStreams.remove(stream)) {
            observer.onRenegotiationNeeded();
        }
    }

    /**
     * The init is ignored, so ordering, retransmit limits and a negotiated id have no effect,
     * unlike WebRTC, where they shape the channel.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        dataChannels.add(channel);
        if (dataChannels.size() == 1) {
            observer.onRenegotiationNeeded();
        }
        return channel;
    }

    /** Reports each local (sent) and remote (received) track: its id, kind, bytes and level. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        // The track argument does not narrow the reports, and every byte count and level is 0,
        // whereas WebRTC reports only that track when one is given and counts real traffic.
        List<StatsReport> reports = new ArrayList<>();
        double now = System.currentTimeMillis();
        for (MediaStream stream : localStreams) {
            addReports(reports, stream, "send", "bytesSent", "audioInputLevel", now);
        }
        for (MediaStream stream : new ArrayList<>(remoteStreams.values())) {
            addReports(reports, stream, "recv", "bytesReceived", "audioOutputLevel", now);
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    private static void addReports(List<StatsReport> reports, MediaStream stream, String direction,
                                   String bytes, String level, double now) {
        for (AudioTrack track : stream.audioTracks) {
            reports.add(new StatsReport("ssrc_" + track.id() + "_" + direction, "ssrc", now, new StatsReport.Value[]{
                    new StatsReport.Value("googTrackId", track.id()), new StatsReport.Value("mediaType", "audio"),
                    new StatsReport.Value(bytes, "0"), new StatsReport.Value(level, "0")}));
        }
        for (VideoTrack track : stream.videoTracks) {
            reports.add(new StatsReport("ssrc_" + track.id() + "_" + direction, "ssrc", now, new StatsReport.Value[]{
                    new StatsReport.Value("googTrackId", track.id()), new StatsReport.Value("mediaType", "video"),
                    new StatsReport.Value(bytes, "0")}));
        }
    }

    public void close() {
        if (signalingState == SignalingState.CLOSED) {
            return;
        }
        connections.remove(sessionId);
        for (DataChannel channel : dataChannels) {
            channel.close();
        }
        changeSignalingState(SignalingState.CLOSED);
        iceConnectionState = IceConnectionState.CLOSED;
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    /**
     * dispose only closes here, while WebRTC's dispose also frees the native connection.
     */
    public void dispose() {
        close();
    }
}
