/*
 * Builds archive bytes in memory for the tests, in the layout Archive.loadFile reads. Each add
 * call writes its entry header and stored bytes to two separate buffers, and build joins them
 * behind a two-byte count. Packed entries go through pack, whose bzip2 output is cut to the form
 * Bzip2Decoder reads.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Builds archives in the layout that Archive.loadFile reads, with entries stored or packed.
 */
class ArchiveBuilder {

    /**
     * Entry headers are kept apart from the stored bytes because the layout puts every header
     * before any entry's data.
     */
    private final ByteArrayOutputStream headers = new ByteArrayOutputStream();
    private final ByteArrayOutputStream contents = new ByteArrayOutputStream();
    private int count;

    /** A bzip2 stream at level 1 less its 4-byte "BZh1" header, as the decoder reads it. */
    static byte[] pack(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream bzip2 = new BZip2CompressorOutputStream(out, 1)) {
            bzip2.write(data);
        }
        byte[] stream = out.toByteArray();
        // The first four bytes of the level 1 stream are its header, which the decoder does not
        // expect.
        return Arrays.copyOfRange(stream, 4, stream.length);
    }

    /**
     * The header records both the plain length and the stored length, and Archive.loadFile
     * decompresses only when they differ. The stored bytes are appended in add order, matching the
     * header order.
     */
    ArchiveBuilder add(String name, byte[] data, boolean packed) throws IOException {
        byte[] stored = packed ? pack(data) : data;
        headers.write(name.getBytes());
        headers.write(0);
        writeInt(headers, data.length);
        writeInt(headers, stored.length);
        contents.write(stored);
        count++;
        return this;
    }

    byte[] build() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The count is written big-endian in two bytes, so only its low 16 bits are kept.
        out.write(count >> 8);
        out.write(count);
        out.writeBytes(headers.toByteArray());
        out.writeBytes(contents.toByteArray());
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so each shift emits one byte,
        // high byte first; 300 becomes 0, 0, 1, 44.
        out.write(value >> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }
}
