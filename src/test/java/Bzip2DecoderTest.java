import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

class Bzip2DecoderTest {

    @Test
    void unpacksAStreamOfSeveralBlocks() throws Exception {
        // text from a small alphabet with runs of every length, so several 100k blocks and the
        // run-length stages are all used
        byte[] data = new byte[350000];
        // A fixed seed keeps the input the same on every run.
        Random random = new Random(7);
        for (int i = 0; i < data.length; ) {
            byte value = (byte) ('a' + random.nextInt(20));
            // Runs of up to 260 pass 255, the longest run the first run-length stage stores at
            // once.
            int run = random.nextInt(200) == 0 ? 1 + random.nextInt(260) : 1;
            for (int j = 0; j < run && i < data.length; j++)
                data[i++] = value;
        }
        byte[] packed = ArchiveBuilder.pack(data);
        byte[] output = new byte[data.length];
        // The packed stream starts at offset 0, and the call returns the count of bytes written.
        assertEquals(data.length, Bzip2Decoder.decompress(output, output.length, packed, packed.length, 0));
        assertArrayEquals(data, output);
    }
}
