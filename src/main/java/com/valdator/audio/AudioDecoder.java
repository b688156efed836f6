/*
 * Wraps a native decoder behind a long handle: the constructor obtains it and rejects zero, decode
 * passes it with each encoded buffer to native code, and destroy releases it and resets it to
 * zero. Zero marks "no decoder", so decode throws after destroy while isValid returns false.
 */
package com.valdator.audio;

/**
 * 音频解码器 Java 封装
 */
public class AudioDecoder {
    private long nativeHandle;

    static {
        System.loadLibrary("audio_codec_jni");
    }

    /**
     * 创建解码器
     */
    public AudioDecoder(AudioFormat format, int frameSize) {
        nativeHandle = nativeCreate(format.getValue(), frameSize);
        if (nativeHandle == 0) {
            throw new RuntimeException("Failed to create decoder");
        }
    }

    /**
     * 解码音频数据
     */
    public byte[] decode(byte[] encodedData) {
        checkHandle();
        return nativeDecode(nativeHandle, encodedData);
    }

    /**
     * 检查解码器是否有效
     */
    public boolean isValid() {
        return nativeHandle != 0 && nativeIsValid(nativeHandle);
    }

    /**
     * 销毁解码器
     */
    public void destroy() {
        if (nativeHandle != 0) {
            nativeDestroy(nativeHandle);
            // Zeroing the handle makes a second destroy, including the one from finalize, do
            // nothing, and makes decode throw.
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
            // rethrow lets a checked Throwable from super.finalize escape unchanged without a
            // throws clause; its RuntimeException return type only lets this line be written as a
            // throw statement.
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
            throw new IllegalStateException("Decoder destroyed");
        }
    }

    // Native 方法声明
    private native long nativeCreate(int format, int frameSize);
    private native void nativeDestroy(long handle);
    private native byte[] nativeDecode(long handle, byte[] encodedData);
    private native boolean nativeIsValid(long handle);
}
