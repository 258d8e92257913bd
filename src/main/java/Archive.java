import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads big-endian numbers from byte arrays, named entries from an archive and files by path.
 *
 * Archive layout: an unsigned short entry count; for each entry its name as bytes ending in a 0
 * byte, its length as an int and its stored length as an int; then the stored bytes of the
 * entries, back to back, in the same order. An entry whose stored length differs from its length
 * is bzip2 data: a level 1 stream less its 4-byte header.
 */
public class Archive {

    public static boolean enabled;

    public static int readUnsignedShort(byte[] data, int offset) {
        // Masking undoes the sign extension of bytes: 0x80 0x01 gives 32769, not a negative
        // number.
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    public static int readShort(byte[] data, int offset) {
        // The cast brings the sign back: 0xff 0xff reads as -1.
        return (short) readUnsignedShort(data, offset);
    }

    public static int readInt(byte[] data, int offset) {
        return readUnsignedShort(data, offset) << 16 | readUnsignedShort(data, offset + 2);
    }

    /**
     * Returns the named entry's bytes in a new array extra bytes longer than the entry, or null
     * when the archive holds no such entry.
     */
    public static byte[] loadFile(String name, int extra, byte[] archive) {
        int count = readUnsignedShort(archive, 0);
        int position = 2;
        int offset = 0;
        int found = -1;
        int length = 0;
        int storedLength = 0;
        for (int i = 0; i < count; i++) {
            int end = position;
            // Each name must end in a 0 byte; without one the scan runs off the array and throws.
            while (archive[end] != 0)
                end++;
            // Only the first entry with the name counts. The name is decoded with the platform
            // default charset.
            if (found < 0 && new String(archive, position, end - position).equals(name)) {
                found = offset;
                length = readInt(archive, end + 1);
                storedLength = readInt(archive, end + 5);
            }
            // The stored lengths of all entries are summed, the found one too, so the loop always
            // reaches the end of the headers.
            offset += readInt(archive, end + 5);
            // Step over the 0 byte and the two ints, 9 bytes in all.
            position = end + 9;
        }
        if (found < 0)
            return null;
        // The extra bytes stay zero.
        byte[] data = new byte[length + extra];
        if (storedLength != length) {
            // position now marks where entry data begins, and found is relative to it.
            Bzip2Decoder.decompress(data, length, archive, storedLength, position + found);
        } else {
            System.arraycopy(archive, position + found, data, 0, length);
        }
        return data;
    }

    public static InputStream open(String path) throws IOException {
        return new FileInputStream(path);
    }

    /**
     * Reads exactly length bytes of the file into buffer; a missing or short file throws.
     */
    public static void loadFileInto(String path, byte[] buffer, int length) throws IOException {
        try (DataInputStream stream = new DataInputStream(open(path))) {
            stream.readFully(buffer, 0, length);
        }
    }
}
