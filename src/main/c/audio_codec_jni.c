/* audio_codec_jni: the native side of com.valdator.audio, on libopus and libspeex.
 * PCM is 16-bit little-endian, read and written as the host's shorts. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <opus/opus.h>
#include <speex/speex.h>

enum { RAW_PCM, OPUS_NB, OPUS_WB, SPEEX_NB, SPEEX_WB };
static const char *NAMES[] = {"raw", "opus", "opus-wb", "speex", "speex-wb"};
#define IS_OPUS(f) ((f) == OPUS_NB || (f) == OPUS_WB)
#define RATE(f) ((f) == OPUS_WB || (f) == SPEEX_WB ? 16000 : 8000)
#define MODE(f) ((f) == SPEEX_WB ? &speex_wb_mode : &speex_nb_mode)
#define SELF Codec *c = (Codec *) handle

/* frame: bytes of an encoder's PCM frame or a decoder's encoded frame */
typedef struct {
    int format, channels, frame, held_len, level, header, refused;
    void *opus, *speex;
    SpeexBits bits;
    unsigned char *held, *data; /* PCM not yet a whole frame; all encoded data */
    jsize data_len;
} Codec;

/* 20*log10 of the RMS, rounded; 0 when empty or the RMS is below 1 */
static int volume_level(const short *s, int n) {
    double sum = 0;
    for (int i = 0; i < n; i++) sum += (double) s[i] * s[i];
    double rms = n > 0 ? sqrt(sum / n) : 0;
    return rms < 1 ? 0 : (int) lround(20 * log10(rms));
}

static jbyteArray to_array(JNIEnv *env, const void *p, jsize n) {
    jbyteArray array = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, array, 0, n, p);
    return array;
}

static void append(Codec *c, const void *p, jsize n) {
    c->data = realloc(c->data, c->data_len + n + 1);
    memcpy(c->data + c->data_len, p, n);
    c->data_len += n;
}

/* Encodes held PCM padded with silence; out[0] is the iFlytek header: the length */
static void encode_held(Codec *c) {
    short *pcm = (short *) c->held;
    unsigned char out[256];
    int len;
    memset(c->held + c->held_len, 0, c->frame - c->held_len);
    if (c->opus) {
        len = opus_encode(c->opus, pcm, c->frame / 2 / c->channels, out + 1, 255);
    } else {
        speex_bits_reset(&c->bits);
        speex_encode_int(c->speex, pcm, &c->bits);
        len = speex_bits_write(&c->bits, (char *) out + 1, 255);
    }
    out[0] = (unsigned char) len;
    append(c, out + !c->header, len + !!c->header);
    c->held_len = 0;
}

JNIEXPORT jstring JNICALL Java_com_valdator_audio_AudioUtils_nativeFormatToString(
        JNIEnv *env, jclass cls, jint format) {
    return (*env)->NewStringUTF(env, NAMES[format]);
}

JNIEXPORT jint JNICALL Java_com_valdator_audio_AudioUtils_nativeStringToFormat(
        JNIEnv *env, jclass cls, jstring name) {
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    int format = SPEEX_WB;
    while (format >= 0 && strcmp(s, NAMES[format]) != 0) format--;
    (*env)->ReleaseStringUTFChars(env, name, s);
    return format;
}

JNIEXPORT jint JNICALL Java_com_valdator_audio_AudioUtils_nativeCalculateVolumeLevel(
        JNIEnv *env, jclass cls, jshortArray audio) {
    jshort *s = (*env)->GetShortArrayElements(env, audio, NULL);
    int level = volume_level(s, (*env)->GetArrayLength(env, audio));
    (*env)->ReleaseShortArrayElements(env, audio, s, JNI_ABORT);
    return level;
}

/* Codecs need their own rate; Opus takes 1 or 2 channels, Speex 1, RAW_PCM any */
JNIEXPORT jlong JNICALL Java_com_valdator_audio_AudioEncoder_nativeCreate(
        JNIEnv *env, jobject obj, jint format, jint rate, jint channels) {
    if (format < RAW_PCM || format > SPEEX_WB || channels < 1 || (format != RAW_PCM
            && (rate != RATE(format) || channels > (IS_OPUS(format) ? 2 : 1)))) return 0;
    Codec *c = calloc(1, sizeof *c);
    int quality = 7;
    c->format = format;
    c->channels = channels;
    c->frame = rate / 50 * channels * 2;
    c->held = malloc(c->frame);
    if (IS_OPUS(format)) {
        c->opus = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, NULL);
        opus_encoder_ctl(c->opus, OPUS_SET_VBR(0));
        opus_encoder_ctl(c->opus, OPUS_SET_BITRATE(rate * 2));
    } else if (format != RAW_PCM) {
        c->speex = speex_encoder_init(MODE(format));
        speex_encoder_ctl(c->speex, SPEEX_SET_QUALITY, &quality);
    }
    speex_bits_init(&c->bits);
    return (jlong) c;
}

JNIEXPORT void JNICALL Java_com_valdator_audio_AudioEncoder_nativeDestroy(
        JNIEnv *env, jobject obj, jlong handle) {
    SELF;
    if (c->opus) opus_encoder_destroy(c->opus);
    if (c->speex) speex_encoder_destroy(c->speex);
    speex_bits_destroy(&c->bits);
    free(c->held);
    free(c->data);
    free(c);
}

/* Encodes each whole frame of held and given PCM; returns this call's frames */
JNIEXPORT jbyteArray JNICALL Java_com_valdator_audio_AudioEncoder_nativeEncode(
        JNIEnv *env, jobject obj, jlong handle, jbyteArray audio, jboolean getInfo) {
    SELF;
    jsize n = (*env)->GetArrayLength(env, audio), start = c->data_len;
    jbyte *in = (*env)->GetByteArrayElements(env, audio, NULL);
    if (getInfo) c->level = volume_level((short *) in, n / 2);
    if (c->format == RAW_PCM) append(c, in, n);
    else for (jsize i = 0; i < n; i++) {
        c->held[c->held_len++] = in[i];
        if (c->held_len == c->frame) encode_held(c);
    }
    (*env)->ReleaseByteArrayElements(env, audio, in, JNI_ABORT);
    return to_array(env, c->data + start, c->data_len - start);
}

JNIEXPORT void JNICALL Java_com_valdator_audio_AudioEncoder_nativeFinish(
        JNIEnv *env, jobject obj, jlong handle) {
    SELF;
    if (c->held_len > 0) encode_held(c);
}

JNIEXPORT jbyteArray JNICALL Java_com_valdator_audio_AudioEncoder_nativeGetEncodedData(
        JNIEnv *env, jobject obj, jlong handle) {
    SELF;
    return to_array(env, c->data, c->data_len);
}

JNIEXPORT void JNICALL Java_com_valdator_audio_AudioEncoder_nativeReset(
        JNIEnv *env, jobject obj, jlong handle) {
    SELF;
    c->held_len = c->data_len = c->level = c->refused = 0;
    if (c->opus) opus_encoder_ctl(c->opus, OPUS_RESET_STATE);
    if (c->speex) speex_encoder_ctl(c->speex, SPEEX_RESET_STATE, NULL);
}

JNIEXPORT jint JNICALL Java_com_valdator_audio_AudioEncoder_nativeGetVolumeLevel(
        JNIEnv *env, jobject obj, jlong handle) {
    return ((Codec *) handle)->level;
}

JNIEXPORT jboolean JNICALL Java_com_valdator_audio_AudioEncoder_nativeSetIflytekSelfDefinedHeader(
        JNIEnv *env, jobject obj, jlong handle, jboolean enable) {
    SELF;
    if (c->format == RAW_PCM) c->refused = 1;
    else c->header = enable;
    return c->format != RAW_PCM;
}

JNIEXPORT jboolean JNICALL Java_com_valdator_audio_AudioEncoder_nativeIsValid(
        JNIEnv *env, jobject obj, jlong handle) {
    SELF;
    return c->format == RAW_PCM || c->opus || c->speex;
}

JNIEXPORT jstring JNICALL Java_com_valdator_audio_AudioEncoder_nativeGetLastError(
        JNIEnv *env, jobject obj, jlong handle) {
    SELF;
    return (*env)->NewStringUTF(env, c->refused ? "RAW_PCM has no frames for a header" : "");
}

JNIEXPORT jlong JNICALL Java_com_valdator_audio_AudioDecoder_nativeCreate(
        JNIEnv *env, jobject obj, jint format, jint frameSize) {
    if (format < RAW_PCM || format > SPEEX_WB || (format != RAW_PCM && frameSize < 1)) return 0;
    Codec *c = calloc(1, sizeof *c);
    c->format = format;
    c->frame = frameSize;
    if (IS_OPUS(format)) c->opus = opus_decoder_create(RATE(format), 1, NULL);
    else if (format != RAW_PCM) c->speex = speex_decoder_init(MODE(format));
    speex_bits_init(&c->bits);
    return (jlong) c;
}

JNIEXPORT void JNICALL Java_com_valdator_audio_AudioDecoder_nativeDestroy(
        JNIEnv *env, jobject obj, jlong handle) {
    SELF;
    if (c->opus) opus_decoder_destroy(c->opus);
    if (c->speex) speex_decoder_destroy(c->speex);
    speex_bits_destroy(&c->bits);
    free(c);
}

/* A shorter tail stays undecoded; a rejected frame gives null */
JNIEXPORT jbyteArray JNICALL Java_com_valdator_audio_AudioDecoder_nativeDecode(
        JNIEnv *env, jobject obj, jlong handle, jbyteArray encoded) {
    SELF;
    jsize n = (*env)->GetArrayLength(env, encoded);
    jbyte *in = (*env)->GetByteArrayElements(env, encoded, NULL);
    int frames = c->format == RAW_PCM ? 0 : n / c->frame, samples = RATE(c->format) / 50, ok = 1;
    short *out = malloc(frames * samples * 2 + 1);
    for (int f = 0; ok && f < frames; f++) {
        void *p = in + f * c->frame;
        if (c->opus) {
            ok = opus_decode(c->opus, p, c->frame, out + f * samples, samples, 0) == samples;
        } else {
            speex_bits_read_from(&c->bits, p, c->frame);
            ok = speex_decode_int(c->speex, &c->bits, out + f * samples) == 0;
        }
    }
    jbyteArray result = c->format == RAW_PCM ? to_array(env, in, n)
            : ok ? to_array(env, out, frames * samples * 2) : NULL;
    (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
    free(out);
    return result;
}
