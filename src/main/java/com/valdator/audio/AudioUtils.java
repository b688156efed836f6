/*
 * Static helpers that forward to the native library: format names are converted through the enum's
 * integer codes, and volume levels come from 16-bit samples.
 */
package com.valdator.audio;

/**
 * 音频工具类
 */
public class AudioUtils {

    static {
        System.loadLibrary("audio_codec_jni");
    }

    /**
     * 将音频格式枚举转换为字符串
     */
    public static String formatToString(AudioFormat format) {
        return nativeFormatToString(format.getValue());
    }

    /**
     * 将字符串转换为音频格式枚举
     */
    public static AudioFormat stringToFormat(String formatStr) {
        // A native result matching no constant becomes RAW_PCM, so an unrecognised name looks like
        // raw PCM.
        return AudioFormat.fromValue(nativeStringToFormat(formatStr));
    }

    /**
     * 计算音量大小等级
     */
    public static int calculateVolumeLevel(short[] audioData) {
        return nativeCalculateVolumeLevel(audioData);
    }

    // Native 方法声明
    private static native String nativeFormatToString(int format);
    private static native int nativeStringToFormat(String formatStr);
    private static native int nativeCalculateVolumeLevel(short[] audioData);
}
