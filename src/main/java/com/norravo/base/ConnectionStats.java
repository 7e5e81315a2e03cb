/*
 * Turns a WebRTC stats report array into typed per-track entries. The constructor keeps only
 * "ssrc" reports, flattens each report's name/value pairs into a map, and classifies the track as
 * sender or receiver and as audio or video. It then appends one entry per report to
 * mediaTracksStatsList, in report order. AudioLevels walks that list and splits the audio entries
 * into sender and receiver maps keyed by track id.
 */
package com.norravo.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.StatsReport;

/**
 * Statistics of a peer connection: one entry per sent or received track.
 */
public class ConnectionStats {
    public static class MediaTrackStats {
        public String trackId;
        public long bytes;
    }

    public static class VideoSenderMediaTrackStats extends MediaTrackStats {
    }

    public static class VideoReceiverMediaTrackStats extends MediaTrackStats {
    }

    public static class AudioSenderMediaTrackStats extends MediaTrackStats {
        public int audioLevel;
    }

    public static class AudioReceiverMediaTrackStats extends MediaTrackStats {
        public int audioLevel;
    }

    /**
     * The audio levels of the sent and the received audio tracks, by track id.
     */
    public static class AudioLevels {
        public final Map<String, Integer> senderLevels = new HashMap<>();
        public final Map<String, Integer> receiverLevels = new HashMap<>();

        /**
         * Video entries are skipped. If two audio entries share a track id, the later one in list
         * order wins, because put overwrites.
         */
        public AudioLevels(ConnectionStats stats) {
            for (MediaTrackStats trackStats : stats.mediaTracksStatsList) {
                if (trackStats instanceof AudioSenderMediaTrackStats) {
                    senderLevels.put(trackStats.trackId, ((AudioSenderMediaTrackStats) trackStats).audioLevel);
                } else if (trackStats instanceof AudioReceiverMediaTrackStats) {
                    receiverLevels.put(trackStats.trackId, ((AudioReceiverMediaTrackStats) trackStats).audioLevel);
                }
            }
        }
    }

    public final List<MediaTrackStats> mediaTracksStatsList = new ArrayList<>();

    public ConnectionStats(StatsReport[] reports) {
        for (StatsReport report : reports) {
            if (!"ssrc".equals(report.type)) {
                continue;
            }
            Map<String, String> values = new HashMap<>();
            for (StatsReport.Value value : report.values) {
                values.put(value.name, value.value);
            }
            // A report counts as a sender exactly when it has a bytesSent value; otherwise it is a
            // receiver, and bytesReceived is read below.
            boolean sender = values.containsKey("bytesSent");
            // Any mediaType other than "audio", including a missing one, is treated as video.
            boolean audio = "audio".equals(values.get("mediaType"));
            MediaTrackStats trackStats;
            if (audio) {
                String level = values.get(sender ? "audioInputLevel" : "audioOutputLevel");
                // Example: a receiving audio report with audioOutputLevel "1200" gives audioLevel
                // 1200. A missing level gives 0, and a non-numeric one makes parseInt throw.
                int audioLevel = level == null ? 0 : Integer.parseInt(level);
                if (sender) {
                    AudioSenderMediaTrackStats audioStats = new AudioSenderMediaTrackStats();
                    audioStats.audioLevel = audioLevel;
                    trackStats = audioStats;
                } else {
                    AudioReceiverMediaTrackStats audioStats = new AudioReceiverMediaTrackStats();
                    audioStats.audioLevel = audioLevel;
                    trackStats = audioStats;
                }
            } else {
                trackStats = sender ? new VideoSenderMediaTrackStats() : new VideoReceiverMediaTrackStats();
            }
            // trackId stays null when the report has no googTrackId.
            trackStats.trackId = values.get("googTrackId");
            String bytes = values.get(sender ? "bytesSent" : "bytesReceived");
            // A missing byte counter gives 0; a sender with bytesSent "5000" records 5000.
            trackStats.bytes = bytes == null ? 0 : Long.parseLong(bytes);
            mediaTracksStatsList.add(trackStats);
        }
    }
}
