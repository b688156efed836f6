/*
 * Reads raw PCM, feeds it to an AudioEncoder in 20 ms slices, writes the finished encoded stream
 * and prints its frame count, then decodes that stream back to PCM with an AudioDecoder sized by
 * the largest single encoder output.
 */
import com.valdator.audio.*;
import java.nio.file.*;
import java.util.Arrays;

/** Encodes then decodes 16-bit mono PCM. Args: format name, PCM file, encoded and PCM out files */
public class RoundTrip {
    public static void main(String[] args) throws Exception {
        AudioFormat format = AudioUtils.stringToFormat(args[0]);
        byte[] pcm = Files.readAllBytes(Path.of(args[1]));
        // Names ending in WB pick 16000 Hz; chunk is 20 ms of 16-bit samples, e.g. 16000 / 50 * 2
        // = 640 bytes, or 320 at 8000 Hz.
        int rate = format.name().endsWith("WB") ? 16000 : 8000, chunk = rate / 50 * 2, frameSize = 0;
        AudioEncoder encoder = new AudioEncoder(format, rate, 1);
        for (int i = 0; i < pcm.length; i += chunk) {
            byte[] part = Arrays.copyOfRange(pcm, i, Math.min(i + chunk, pcm.length));
            frameSize = Math.max(frameSize, encoder.encode(part, true).length);
        }
        // finish turns the last partial slice into a frame.
        encoder.finish();
        byte[] encoded = encoder.getEncodedData();
        Files.write(Path.of(args[2]), encoded);
        System.out.printf("%d frames, %d bytes, volume level %d%n",
                encoded.length / frameSize, encoded.length, encoder.getVolumeLevel());
        Files.write(Path.of(args[3]), new AudioDecoder(format, frameSize).decode(encoded));
    }
}
