package com.torriza.comanloqapilib.utils;

import android.content.Context;
import android.media.AudioManager;

import com.torriza.comanloqapilib.LorvitoApplication;

public class MyAudioManager {

    /**
     * Stays null until OpenSpeaker runs; CloseSpeaker does nothing before that.
     */
    private static AudioManager audioManager;

    /**
     * 是否静音
     */
    public static void isMute(boolean mute) {
        // Fetched here too, since isMute may come before OpenSpeaker.
        AudioManager audioManager = (AudioManager) LorvitoApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (mute) {

            int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The music volume is saved so that unmuting can restore it; with nothing saved,
            // unmuting sets it to 0.
            SpUtil.getInstance(LorvitoApplication.getContext()).save("last_media_volume",currVolume);

            // 静音
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else {

            // 设置回之前的音量值
            int currVolume = SpUtil.getInstance(LorvitoApplication.getContext()).getInt("last_media_volume",0);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, 0); // 音量绝对值
        }
    }


    public static void OpenSpeaker() {

        audioManager = (AudioManager) LorvitoApplication.getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        try {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            if (!audioManager.isSpeakerphoneOn()) {
                // The call volume is kept before speaker mode raises it to the maximum, so
                // CloseSpeaker can put it back. A second open keeps the first saved volume.
                savedCallVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                audioManager.setSpeakerphoneOn(true);
                // The flags argument gets the stream constant instead of an AudioManager.FLAG_*
                // value.
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                        AudioManager.STREAM_VOICE_CALL);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing if OpenSpeaker never ran, or if the speaker is already off.
     */
    public static void CloseSpeaker() {
        try {
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            savedCallVolume, AudioManager.STREAM_VOICE_CALL);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by OpenSpeaker and CloseSpeaker: the call volume saved when the speaker was turned on.
     */
    private static int savedCallVolume;
}
