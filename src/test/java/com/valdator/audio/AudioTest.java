/*
 * Drives the encoder, decoder and format helpers with synthetic 16-bit little-endian mono PCM;
 * expected sizes assume 20 ms frames of 60 bytes for SPEEX_WB and 40 for OPUS_NB.
 */
package com.valdator.audio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class AudioTest {
    @Test
    void encodesInChunksAndDecodesBack() {
        AudioFormat[] formats = {AudioFormat.SPEEX_WB, AudioFormat.OPUS_NB};
        int[] rates = {16000, 8000}, frameBytes = {60, 40};
        for (int f = 0; f < 2; f++) {
            // 10.25 frames of a 440 Hz sine of amplitude 8000: level 75
            byte[] pcm = new byte[rates[f] / 50 * 41 / 2];
            for (int i = 0; i < pcm.length; i += 2) {
                int sample = (int) (8000 * Math.sin(Math.PI * 440 * i / rates[f]));
                pcm[i] = (byte) sample;
                pcm[i + 1] = (byte) (sample >> 8);
            }
            AudioEncoder encoder = new AudioEncoder(formats[f], rates[f], 1);
            ByteArrayOutputStream returned = new ByteArrayOutputStream();
            // 333-byte chunks split samples and frames across calls, so the encoder must carry
            // leftover bytes; only 10 whole frames come out before finish.
            for (int i = 0; i < pcm.length; i += 333) {
                byte[] chunk = Arrays.copyOfRange(pcm, i, Math.min(i + 333, pcm.length));
                returned.writeBytes(encoder.encode(chunk, false));
            }
            assertArrayEquals(returned.toByteArray(), encoder.getEncodedData());
            assertEquals(10 * frameBytes[f], returned.size());
            // finish pads the remaining quarter frame into an 11th frame.
            encoder.finish();
            byte[] encoded = encoder.getEncodedData();
            assertEquals(11 * frameBytes[f], encoded.length);
            // 20 bytes past the last frame stay undecoded
            AudioDecoder decoder = new AudioDecoder(formats[f], frameBytes[f]);
            byte[] decoded = decoder.decode(Arrays.copyOf(encoded, encoded.length + 20));
            // Each frame decodes to 20 ms, so 11 * rate / 50 samples * 2 bytes = 11 * rate / 25,
            // e.g. 7040 bytes at 16000 Hz.
            assertEquals(11 * rates[f] / 25, decoded.length);
            // RAW_PCM passes data through, so this encoder only meters the decoded level, with a
            // tolerance of 3 for lossy coding.
            AudioEncoder meter = new AudioEncoder(AudioFormat.RAW_PCM, rates[f], 1);
            meter.encode(decoded, true);
            assertEquals(75, meter.getVolumeLevel(), 3);
        }
    }

    @Test
    void headerGoesBeforeEachFrameButRawPcmHasNone() {
        AudioEncoder encoder = new AudioEncoder(AudioFormat.SPEEX_WB, 16000, 1);
        assertTrue(encoder.setIflytekSelfDefinedHeader(true));
        byte[] out = encoder.encode(new byte[1280], false);
        // 1280 zero bytes make two 640-byte frames, each preceded by a one-byte header holding its
        // length 60, so the second header is at 1 + 60 = 61.
        assertEquals(60, out[0]);
        assertEquals(60, out[61]);
        AudioEncoder raw = new AudioEncoder(AudioFormat.RAW_PCM, 16000, 1);
        byte[] pcm = {1, 2, 3};
        assertArrayEquals(pcm, raw.encode(pcm, false));
        assertFalse(raw.setIflytekSelfDefinedHeader(true));
        assertFalse(raw.getLastError().isEmpty());
    }

    @Test
    void getInfoMeasuresItsOwnCallAndResetDropsAllButTheHeader() {
        AudioEncoder encoder = new AudioEncoder(AudioFormat.OPUS_NB, 8000, 1);
        encoder.setIflytekSelfDefinedHeader(true);
        // 480 bytes are 240 samples, one and a half 160-sample frames.
        byte[] pcm = new byte[480];
        Arrays.fill(pcm, (byte) 1); // samples of 257: level 48
        encoder.encode(pcm, true);
        assertEquals(48, encoder.getVolumeLevel());
        // A call with false keeps the level from the last call with true.
        encoder.encode(new byte[100], false);
        assertEquals(48, encoder.getVolumeLevel());
        encoder.reset();
        assertEquals(0, encoder.getVolumeLevel());
        assertEquals(0, encoder.getEncodedData().length);
        // After reset, 100 samples are under a frame, so nothing comes out; finish pads them into
        // a 40-byte frame plus the header that survived reset, 41 bytes.
        assertEquals(0, encoder.encode(new byte[200], false).length);
        encoder.finish();
        assertEquals(41, encoder.getEncodedData().length);
    }

    @Test
    void refusedCreatesThrowAndRejectedFramesGiveNull() {
        assertThrows(RuntimeException.class, () -> new AudioEncoder(AudioFormat.SPEEX_WB, 16000, 2));
        assertThrows(RuntimeException.class, () -> new AudioDecoder(AudioFormat.SPEEX_WB, 0));
        assertNull(new AudioDecoder(AudioFormat.OPUS_NB, 1).decode(new byte[] {-1}));
    }

    @Test
    void namesMapBothWays() {
        String[] names = {"raw", "opus", "opus-wb", "speex", "speex-wb"};
        for (AudioFormat format : AudioFormat.values()) {
            assertEquals(names[format.ordinal()], AudioUtils.formatToString(format));
            assertEquals(format, AudioUtils.stringToFormat(names[format.ordinal()]));
        }
        // A name differing only in case is not matched and yields RAW_PCM.
        assertEquals(AudioFormat.RAW_PCM, AudioUtils.stringToFormat("Speex"));
    }

    @Test
    void volumeLevels() {
        assertEquals(0, AudioUtils.calculateVolumeLevel(new short[0]));
        assertEquals(0, AudioUtils.calculateVolumeLevel(new short[160]));
        assertEquals(60, AudioUtils.calculateVolumeLevel(new short[] {1000, -1000}));
    }
}
