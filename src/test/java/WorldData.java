import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test data for the world: the config archive that ObfuscatedTables.load reads, and raw map
 * sector files.
 */
class WorldData {

    /** Colour codes above 99999999 come back as 99999999 less the value, which is Renderer.packRgb's code. */
    static final int RED = 100000000 + 0xff0000;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * writeByte keeps the low 8 bits, so 255 reads back as -1 from a signed byte.
     */
    private WorldData bytes(int... values) throws IOException {
        for (int value : values)
            out.writeByte(value);
        return this;
    }

    /**
     * Written big-endian, low 16 bits only.
     */
    private WorldData shorts(int... values) throws IOException {
        for (int value : values)
            out.writeShort(value);
        return this;
    }

    private WorldData ints(int... values) throws IOException {
        for (int value : values)
            out.writeInt(value);
        return this;
    }

    /**
     * The config entry: its string data and its integer data are the same bytes, so it ends in
     * enough 0 bytes for every string read.
     */
    static byte[] configEntry() throws IOException {
        // Each table is a short count followed by its fields column by column, so shorts(3, 4) is
        // one field for both entries.
        WorldData data = new WorldData();
        // entries, the second of kind 1
        data.shorts(2).shorts(3, 4).ints(RED, 7).bytes(1, 2).bytes(5, 6).shorts(8, 9).ints(10, 11).bytes(0, 0).bytes(0, 1);
        // one item
        data.shorts(1).bytes(1, 2, 3, 4, 5).bytes(255, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11).ints(12, 13, 14, 15).shorts(16, 17).bytes(18, 19, 20);
        // no refs, one label
        data.shorts(0).shorts(1).ints(21).bytes(22, 23, 24, 25);
        // objects: 1x1 blocking, 2x2 blocking, 1x1 wall-like
        data.shorts(3).bytes(1, 2, 1).bytes(1, 2, 1).bytes(1, 1, 2).bytes(0, 0, 0);
        // walls: a blocking one 192 high and a low one that does not block
        data.shorts(2).shorts(192, 100).ints(RED, 0xff00).ints(0xff, RED).bytes(1, 0).bytes(0, 0);
        // one roof
        data.shorts(1).bytes(80).bytes(5);
        // twelve ground overlays, plain, not blocking, the fourth of type 4
        data.shorts(12).ints(RED, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12).bytes(0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0).bytes(new byte[12]);
        // header, one handler, one tail
        data.shorts(26).shorts(1).bytes(1, 2, 3).bytes(2).shorts(300, 301).bytes(1).bytes(7);
        data.shorts(1).bytes(27, 28);
        data.bytes(new byte[40]);
        return data.bytes.toByteArray();
    }

    /**
     * A byte[] argument picks this overload over the int varargs one and goes out unchanged.
     */
    private WorldData bytes(byte[] values) throws IOException {
        out.write(values);
        return this;
    }

    static void loadTables(boolean members) throws IOException {
        ObfuscatedTables.load(new ArchiveBuilder().add("", configEntry(), true).build(), members);
    }

    /** Index of local tile x, y in a sector's arrays. */
    static int tile(int x, int y) {
        // Column-major: x steps by 48, so tile(1, 0) is 48. 48 by 48 tiles make the 2,304 entries.
        return x * 48 + y;
    }

    /** One map sector in the raw 20,736-byte layout, its arrays indexed by tile(x, y). */
    static class Sector {
        byte[] height = new byte[2304];
        byte[] ground = new byte[2304];
        byte[] overlay = new byte[2304];
        byte[] texture = new byte[2304];
        int[] model = new int[2304];
        byte[] roof = new byte[2304];
        byte[] object = new byte[2304];
        byte[] level = new byte[2304];

        /**
         * Nine bytes per tile, seven byte planes plus the two-byte model: 9 × 2,304 = 20,736.
         */
        byte[] raw() throws IOException {
            WorldData data = new WorldData();
            // Height and ground are stored as differences from the previous tile, starting at 0
            // for each plane and wrapping mod 256, so 10, 12, 12 is written as 10, 2, 0.
            for (byte[] plane : new byte[][] {height, ground}) {
                int last = 0;
                for (byte value : plane) {
                    data.bytes(value - last);
                    last = value;
                }
            }
            data.bytes(overlay).bytes(texture);
            for (int value : model)
                data.shorts(value);
            data.bytes(roof).bytes(object).bytes(level);
            return data.bytes.toByteArray();
        }

        /** Writes the raw sector file under its bare name in the working directory. */
        Path write(String name) throws IOException {
            // Replaces any file of that name.
            return Files.write(Path.of(name), raw());
        }
    }
}
