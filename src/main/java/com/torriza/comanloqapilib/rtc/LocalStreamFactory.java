/*
 * Creates local media streams for RTC: camera plus microphone, or microphone only, both through
 * one helper that builds LocalCameraStreamParameters from two flags.
 */
package com.torriza.comanloqapilib.rtc;

import com.norravo.base.LocalCameraStream;
import com.norravo.base.LocalCameraStreamParameters;
import com.norravo.base.WoogeenStreamException;
import com.torriza.comanloqapilib.logger.LorvitoLog;

/**
 * 创建本地数据流
 */
public class LocalStreamFactory {
    /**
     * 摄像头和麦克风
     */
    public static LocalCameraStream getLocalVideoStream() {
        return getLocalStream(true, true);
    }

    /**
     * 只有麦克风
     */
    public static LocalCameraStream getLocalAudioStream() {
        return getLocalStream(false, true);
    }

    /**
     * Null when the stream cannot be made (e.g. no camera).
     */
    private static LocalCameraStream getLocalStream(boolean video, boolean audio) {
        try {
            return new LocalCameraStream(new LocalCameraStreamParameters(video, audio));
        } catch (WoogeenStreamException e) {
            // A failed creation is only logged; callers receive null and have to check for it.
            LorvitoLog.e(e.getMessage());
            return null;
        }
    }
}
