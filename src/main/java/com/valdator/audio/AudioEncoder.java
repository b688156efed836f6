/*
 * Wraps a native encoder behind a long handle created from a format, sample rate and channel
 * count; zero means no encoder, both after a failed create and after destroy. Only encode treats a
 * zero handle as an error. The other accessors return a default instead: null, 0, false or an
 * empty string. finalize calls destroy as a fallback for callers that never release the encoder.
 */
package com.valdator.audio;

/**
 * 音频编码器 Java 封装
 */
public class AudioEncoder {
    private long nativeHandle;

    static {
        System.loadLibrary("audio_codec_jni");
    }

    /**
     * 创建编码器
     */
    public AudioEncoder(AudioFormat format, int sampleRate, int channels) {
        // The format's integer code, not the enum itself, crosses into native code.
        nativeHandle = nativeCreate(format.getValue(), sampleRate, channels);
        if (nativeHandle == 0) {
            throw new RuntimeException("Failed to create encoder");
        }
    }

    /**
     * 编码音频数据
     */
    public byte[] encode(byte[] audioData, boolean getInfo) {
        // Encode throws once destroyed, unlike the methods below, which quietly return defaults.
        checkHandle();
        return nativeEncode(nativeHandle, audioData, getInfo);
    }

    /**
     * 完成编码
     */
    public void finish() {
        // After destroy this silently does nothing.
        if (nativeHandle != 0) {
            nativeFinish(nativeHandle);
        }
    }

    /**
     * 获取完整的编码数据
     */
    public byte[] getEncodedData() {
        // Callers must handle null here, because a destroyed encoder returns it instead of
        // throwing.
        if (nativeHandle != 0) {
            return nativeGetEncodedData(nativeHandle);
        }
        return null;
    }

    /**
     * 重置编码器状态
     */
    public void reset() {
        if (nativeHandle != 0) {
            nativeReset(nativeHandle);
        }
    }

    /**
     * 获取音量大小
     */
    public int getVolumeLevel() {
        return nativeHandle != 0 ? nativeGetVolumeLevel(nativeHandle) : 0;
    }

    /**
     * 设置讯飞自定义头信息
     */
    public boolean setIflytekSelfDefinedHeader(boolean enable) {
        // Returns false both when native code refuses and when the encoder is destroyed, so the
        // two cases cannot be told apart.
        return nativeHandle != 0 && nativeSetIflytekSelfDefinedHeader(nativeHandle, enable);
    }

    /**
     * 检查编码器是否有效
     */
    public boolean isValid() {
        return nativeHandle != 0 && nativeIsValid(nativeHandle);
    }

    /**
     * 获取最后的错误信息
     */
    public String getLastError() {
        // An empty string, not null, is returned after destroy.
        return nativeHandle != 0 ? nativeGetLastError(nativeHandle) : "";
    }

    /**
     * 销毁编码器
     */
    public void destroy() {
        if (nativeHandle != 0) {
            nativeDestroy(nativeHandle);
            // Resetting to zero makes repeated destroy calls, including the one from finalize, do
            // nothing.
            nativeHandle = 0;
        }
    }

    @Override
    public void finalize() {
        try {
            try {
                destroy();
            } finally {
                super.finalize();
            }
        } catch (Throwable thrown) {
            // rethrow passes a checked Throwable through without a throws clause; its return type
            // only lets this be written as a throw.
            throw rethrow(thrown);
        }
    }

    // 不声明 throws 的情况下原样抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private void checkHandle() {
        if (nativeHandle == 0) {
            throw new IllegalStateException("Encoder destroyed");
        }
    }

    // Native 方法声明
    private native long nativeCreate(int format, int sampleRate, int channels);
    private native void nativeDestroy(long handle);
    private native byte[] nativeEncode(long handle, byte[] audioData, boolean getInfo);
    private native void nativeFinish(long handle);
    private native byte[] nativeGetEncodedData(long handle);
    private native void nativeReset(long handle);
    private native int nativeGetVolumeLevel(long handle);
    private native boolean nativeSetIflytekSelfDefinedHeader(long handle, boolean enable);
    private native boolean nativeIsValid(long handle);
    private native String nativeGetLastError(long handle);
}
