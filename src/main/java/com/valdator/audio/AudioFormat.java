/*
 * Gives each codec the integer code passed to native code; fromValue looks a code up by linear
 * search.
 */
package com.valdator.audio;

/**
 * 音频格式枚举
 */
public enum AudioFormat {
    RAW_PCM(0),
    OPUS_NB(1),
    OPUS_WB(2),
    SPEEX_NB(3),
    SPEEX_WB(4);

    private final int value;

    AudioFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static AudioFormat fromValue(int value) {
        for (AudioFormat format : values()) {
            if (format.value == value) {
                return format;
            }
        }
        // Unknown codes fall back to RAW_PCM, so 7 yields RAW_PCM.
        return RAW_PCM;
    }
}
