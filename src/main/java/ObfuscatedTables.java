/**
 * Reads a packed set of definition tables out of an archive into public parallel static arrays,
 * one array per field and one slot per record. load fetches two files from the given archive bytes
 * through Archive.loadFile: one holds zero-terminated strings and the other holds numeric fields.
 * It then reads sections in a fixed order, where each section is a two-byte count followed by one
 * field for every record at a time, in columns. The shared cursors strPos and dataPos advance with
 * every read helper, so the order of reads in load must match the stored layout exactly.
 * indexOfName turns names into indexes in stringPool, whose fixed capacity is set by the static
 * initializer.
 */
public class ObfuscatedTables {
    /**
     * Holds the string file only while load runs; readString consumes it through strPos, and load
     * sets it to null at the end.
     */
    static byte[] strData;
    /**
     * Holds the numeric file only while load runs; readByte, readShort and readInt consume it
     * through dataPos, and load sets it to null at the end.
     */
    static byte[] dataBuf;
    public static String[] typeNames;
    public static String[] entryNames;
    public static String[] entryOwners;
    public static String[] entryTypes;
    public static String[] memberNames;
    public static String[] handlerNames;
    public static String[] handlerTypes;
    public static String[] stringPool;
    public static String[] itemNames;
    public static String[] itemDescs;
    public static String[] itemSigs;
    public static String[] tailNames;
    public static String[] tailSigs;
    public static String[] refNames;
    public static String[] refDescs;
    public static String[] extraNames;
    public static String[] extraOwners;
    public static String[] extraDescs;
    public static String[] extraSigs;
    public static String[] labelNames;
    public static String[] keyNames;
    public static String[] keyOwners;
    public static String[] keyDescs;
    public static String[] keyValues;
    public static int keyCount;
    public static int headerA;
    public static int handlerCount;
    public static int rangeCount;
    public static int itemCount;
    public static int labelCount;
    public static int extraCount;
    static int strPos;
    static int dataPos;
    /**
     * load increments this once per call, and only when Archive.enabled is true.
     */
    public static int savedPos;
    public static int refCount;
    public static int bindingCount;
    /**
     * Number of filled slots in stringPool; indexOfName searches below it and appends at it.
     */
    public static int nameCount;
    public static int entryCount;
    /**
     * One more than the largest entryFlagsA value read. load never resets it, so over repeated
     * loads it keeps the highest value seen.
     */
    public static int maxIndex;
    public static int tailCount;
    public static int[] itemOwnerIdx;
    public static int[] itemOwnerIdx2;
    public static int[] itemFlagsA;
    public static int[] itemFlagsB;
    public static int[] itemFlagsC;
    public static int[] itemAccessA;
    public static int[] itemAccessB;
    public static int[] itemAccessC;
    public static int[] itemAccessD;
    public static int[] itemAccessE;
    public static int[] bindingA;
    public static int[] bindingB;
    public static int[] itemOffsetA;
    public static int[] itemOffsetB;
    public static int[] itemOffsetC;
    public static int[] itemOffsetD;
    public static int[] rangeStartA;
    public static int[] rangeStartB;
    public static int[] rangeStartC;
    public static int[] entryFlagsA;
    public static int[] entryOffsets;
    public static int[] entryAccess;
    public static int[] entryMode;
    public static int[] entryFlagsB;
    public static int[] entryOffsetsB;
    public static int[] entryFlagsC;
    public static int[] entryKinds;
    public static int[] keyFlagsA;
    public static int[] keyFlagsB;
    public static int[] keyFlagsC;
    public static int[] keyFlagsD;
    public static int[] keyFlagsE;
    public static int[] extraFlagsA;
    public static int[] extraOffsetA;
    public static int[] extraOffsetB;
    public static int[] extraFlagsB;
    public static int[] extraFlagsC;
    public static int[] labelFlagsA;
    public static int[] labelFlagsB;
    public static int[] labelFlagsC;
    public static int[] labelFlagsD;
    public static int[] labelFlagsE;
    public static int[] tailFlagsA;
    public static int[] tailFlagsB;
    public static int[] handlerFlagsA;
    public static int[] handlerFlagsB;
    public static int[] handlerFlagsC;
    /**
     * Ragged rows: each row's length comes from a one-byte prefix, so a row holds at most 255
     * values.
     */
    public static int[][] handlerTableB;
    /**
     * Twelve byte slots per item, with a stored 255 kept as -1.
     */
    public static int[][] itemTable;
    public static int[][] handlerTableA;
    /**
     * Five decoded constants. Index 0 is the name that indexOfName maps straight to 0, indexes 1
     * and 2 name the files handed to Archive.loadFile, and indexes 3 and 4 replace the owner and
     * name of kind-1 entries when load runs without members.
     */
    private static String[] constStrings;

    static {
        // Decodes the constants before any method can use them, since indexOfName and load index
        // into constStrings.
        String[] strings = new String[5];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        constStrings = strings;
        // These pools have a fixed capacity of 5000 slots, and nothing in load resizes them.
        typeNames = new String[5000];
        memberNames = new String[5000];
        stringPool = new String[5000];
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // For example, index 7 gives 7 % 5 = 2 and key 13, and index 9 falls to the default
            // branch with key 89.
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded results share one instance.
        return new String(chars).intern();
    }

    /**
     * Matching ignores case. A name equal to constStrings[0] returns 0 without touching the pool.
     * Any other name is searched linearly in the first nameCount pool slots, so names that differ
     * only in case get the same index. A null name throws NullPointerException at the first
     * equalsIgnoreCase call.
     */
    public static int indexOfName(String name) {
        if (name.equalsIgnoreCase(constStrings[0])) {
            return 0;
        }

        for (int i = 0; i < nameCount; i++) {
            if (stringPool[i].equalsIgnoreCase(name)) {
                return i;
            }
        }

        // Appends the new name and returns its slot. For example, with nameCount 3 the name goes
        // to slot 3, nameCount becomes 4, and the result is 3. A 5001st distinct name would throw
        // ArrayIndexOutOfBoundsException.
        stringPool[nameCount++] = name;
        return nameCount - 1;
    }

    public static int readByte() {
        // Masking gives a value from 0 to 255 whatever the sign of the stored byte.
        int value = dataBuf[dataPos] & 0xff;
        dataPos++;
        return value;
    }

    public static int readShort() {
        // The value comes from Archive.readUnsignedShort, and the cursor then moves past its two
        // bytes.
        int value = Archive.readUnsignedShort(dataBuf, dataPos);
        dataPos += 2;
        return value;
    }

    public static int readInt() {
        int value = Archive.readInt(dataBuf, dataPos);
        dataPos += 4;

        // Values above 99999999 are mapped to negatives.
        if (value > 99999999) {
            // For example, 100000000 becomes 99999999 - 100000000 = -1, and 100000005 becomes -6.
            // The value 99999999 itself passes through unchanged.
            value = 99999999 - value;
        }

        return value;
    }

    /**
     * Each byte is cast to one char until a zero byte is reached. If the buffer ends without a
     * zero byte, the read runs past the end and throws ArrayIndexOutOfBoundsException.
     */
    public static String readString() {
        String value = "";

        while (strData[strPos] != 0) {
            value = value + (char) strData[strPos++];
        }

        // Skipping the terminator leaves strPos on the first byte of the next string.
        strPos++;
        return value;
    }

    /**
     * The members flag only changes how kind-1 entries are stored. The same number of bytes is
     * consumed either way, so every later section stays aligned.
     */
    public static void load(byte[] data, boolean members) {
        // Both files come from the same archive bytes, and both cursors restart at 0, so load can
        // be called again with new data.
        strData = Archive.loadFile(constStrings[1], 0, data);
        strPos = 0;
        dataBuf = Archive.loadFile(constStrings[2], 0, data);
        dataPos = 0;

        // Entry section: the count comes first, then each field for all entries in turn. This
        // holds for every section that follows.
        entryCount = readShort();
        entryNames = new String[entryCount];
        entryOwners = new String[entryCount];
        entryTypes = new String[entryCount];
        entryFlagsA = new int[entryCount];
        entryOffsets = new int[entryCount];
        entryAccess = new int[entryCount];
        entryMode = new int[entryCount];
        entryFlagsB = new int[entryCount];
        entryOffsetsB = new int[entryCount];
        entryFlagsC = new int[entryCount];
        entryKinds = new int[entryCount];
        for (int i = 0; i < entryCount; i++) {
            entryNames[i] = readString();
        }
        for (int i = 0; i < entryCount; i++) {
            entryOwners[i] = readString();
        }
        for (int i = 0; i < entryCount; i++) {
            entryTypes[i] = readString();
        }
        // Tracks the largest entryFlagsA value. For example, if maxIndex starts at 0 and the
        // values 3 and 7 are read, maxIndex ends at 8.
        for (int i = 0; i < entryCount; i++) {
            entryFlagsA[i] = readShort();
            if (entryFlagsA[i] + 1 > maxIndex) {
                maxIndex = entryFlagsA[i] + 1;
            }
        }
        for (int i = 0; i < entryCount; i++) {
            entryOffsets[i] = readInt();
        }
        for (int i = 0; i < entryCount; i++) {
            entryAccess[i] = readByte();
        }
        for (int i = 0; i < entryCount; i++) {
            entryMode[i] = readByte();
        }
        for (int i = 0; i < entryCount; i++) {
            entryFlagsB[i] = readShort();
        }
        for (int i = 0; i < entryCount; i++) {
            entryOffsetsB[i] = readInt();
        }
        for (int i = 0; i < entryCount; i++) {
            entryFlagsC[i] = readByte();
        }
        for (int i = 0; i < entryCount; i++) {
            entryKinds[i] = readByte();
        }
        // Without members, entries of kind 1 are reset to defaults.
        for (int i = 0; i < entryCount; i++) {
            // The overwrite happens after all entry fields are read. entryFlagsA, entryAccess and
            // entryOffsetsB keep the values read from the file.
            if (!members && entryKinds[i] == 1) {
                entryNames[i] = constStrings[4];
                entryOwners[i] = constStrings[3];
                entryOffsets[i] = 0;
                entryTypes[i] = "";
                entryMode[i] = 0;
                entryFlagsB[i] = 0;
                entryFlagsC[i] = 1;
            }
        }
        // Item section. Its signature strings come last, after all numeric columns, and are not
        // read together with the names and descriptions.
        itemCount = readShort();
        itemNames = new String[itemCount];
        itemDescs = new String[itemCount];
        itemSigs = new String[itemCount];
        itemAccessA = new int[itemCount];
        itemAccessB = new int[itemCount];
        itemAccessC = new int[itemCount];
        itemAccessD = new int[itemCount];
        itemAccessE = new int[itemCount];
        itemTable = new int[itemCount][12];
        itemOffsetA = new int[itemCount];
        itemOffsetB = new int[itemCount];
        itemOffsetC = new int[itemCount];
        itemOffsetD = new int[itemCount];
        itemOwnerIdx = new int[itemCount];
        itemOwnerIdx2 = new int[itemCount];
        itemFlagsA = new int[itemCount];
        itemFlagsB = new int[itemCount];
        itemFlagsC = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemNames[i] = readString();
        }
        for (int i = 0; i < itemCount; i++) {
            itemDescs[i] = readString();
        }
        for (int i = 0; i < itemCount; i++) {
            itemAccessA[i] = readByte();
        }
        for (int i = 0; i < itemCount; i++) {
            itemAccessB[i] = readByte();
        }
        for (int i = 0; i < itemCount; i++) {
            itemAccessC[i] = readByte();
        }
        for (int i = 0; i < itemCount; i++) {
            itemAccessD[i] = readByte();
        }
        for (int i = 0; i < itemCount; i++) {
            itemAccessE[i] = readByte();
        }
        for (int i = 0; i < itemCount; i++) {
            // The table is stored row by row: all 12 bytes of one item, then the next item.
            for (int j = 0; j < 12; j++) {
                itemTable[i][j] = readByte();
                // readByte never returns a negative value, so 255 is the only stored byte that can
                // become -1 here.
                if (itemTable[i][j] == 255) {
                    itemTable[i][j] = -1;
                }
            }
        }
        for (int i = 0; i < itemCount; i++) {
            itemOffsetA[i] = readInt();
        }
        for (int i = 0; i < itemCount; i++) {
            itemOffsetB[i] = readInt();
        }
        for (int i = 0; i < itemCount; i++) {
            itemOffsetC[i] = readInt();
        }
        for (int i = 0; i < itemCount; i++) {
            itemOffsetD[i] = readInt();
        }
        for (int i = 0; i < itemCount; i++) {
            itemOwnerIdx[i] = readShort();
        }
        for (int i = 0; i < itemCount; i++) {
            itemOwnerIdx2[i] = readShort();
        }
        for (int i = 0; i < itemCount; i++) {
            itemFlagsA[i] = readByte();
        }
        for (int i = 0; i < itemCount; i++) {
            itemFlagsB[i] = readByte();
        }
        for (int i = 0; i < itemCount; i++) {
            itemFlagsC[i] = readByte();
        }
        for (int i = 0; i < itemCount; i++) {
            itemSigs[i] = readString();
        }
        // Reference section: only the count comes from the numeric file, and both columns come
        // from the string file.
        refCount = readShort();
        refNames = new String[refCount];
        refDescs = new String[refCount];
        for (int i = 0; i < refCount; i++) {
            refNames[i] = readString();
        }
        for (int i = 0; i < refCount; i++) {
            refDescs[i] = readString();
        }
        // Label section: one string column, one int column, then four byte columns.
        labelCount = readShort();
        labelNames = new String[labelCount];
        labelFlagsA = new int[labelCount];
        labelFlagsB = new int[labelCount];
        labelFlagsC = new int[labelCount];
        labelFlagsD = new int[labelCount];
        labelFlagsE = new int[labelCount];
        for (int i = 0; i < labelCount; i++) {
            labelNames[i] = readString();
        }
        for (int i = 0; i < labelCount; i++) {
            labelFlagsA[i] = readInt();
        }
        for (int i = 0; i < labelCount; i++) {
            labelFlagsB[i] = readByte();
        }
        for (int i = 0; i < labelCount; i++) {
            labelFlagsC[i] = readByte();
        }
        for (int i = 0; i < labelCount; i++) {
            labelFlagsD[i] = readByte();
        }
        for (int i = 0; i < labelCount; i++) {
            labelFlagsE[i] = readByte();
        }
        // Key section: four string columns, a fifth string column stored as pool indexes, then
        // four byte columns.
        keyCount = readShort();
        keyNames = new String[keyCount];
        keyOwners = new String[keyCount];
        keyDescs = new String[keyCount];
        keyValues = new String[keyCount];
        keyFlagsA = new int[keyCount];
        keyFlagsB = new int[keyCount];
        keyFlagsC = new int[keyCount];
        keyFlagsD = new int[keyCount];
        keyFlagsE = new int[keyCount];
        for (int i = 0; i < keyCount; i++) {
            keyNames[i] = readString();
        }
        for (int i = 0; i < keyCount; i++) {
            keyOwners[i] = readString();
        }
        for (int i = 0; i < keyCount; i++) {
            keyDescs[i] = readString();
        }
        for (int i = 0; i < keyCount; i++) {
            keyValues[i] = readString();
        }
        for (int i = 0; i < keyCount; i++) {
            // This string is not stored itself. It is replaced by its stringPool index, so reading
            // keys can add to nameCount.
            keyFlagsA[i] = indexOfName(readString());
        }
        for (int i = 0; i < keyCount; i++) {
            keyFlagsB[i] = readByte();
        }
        for (int i = 0; i < keyCount; i++) {
            keyFlagsC[i] = readByte();
        }
        for (int i = 0; i < keyCount; i++) {
            keyFlagsD[i] = readByte();
        }
        for (int i = 0; i < keyCount; i++) {
            keyFlagsE[i] = readByte();
        }
        // Extra section: four string columns, then short, int, int and two byte columns.
        extraCount = readShort();
        extraNames = new String[extraCount];
        extraOwners = new String[extraCount];
        extraDescs = new String[extraCount];
        extraSigs = new String[extraCount];
        extraFlagsA = new int[extraCount];
        extraOffsetA = new int[extraCount];
        extraOffsetB = new int[extraCount];
        extraFlagsB = new int[extraCount];
        extraFlagsC = new int[extraCount];
        for (int i = 0; i < extraCount; i++) {
            extraNames[i] = readString();
        }
        for (int i = 0; i < extraCount; i++) {
            extraOwners[i] = readString();
        }
        for (int i = 0; i < extraCount; i++) {
            extraDescs[i] = readString();
        }
        for (int i = 0; i < extraCount; i++) {
            extraSigs[i] = readString();
        }
        for (int i = 0; i < extraCount; i++) {
            extraFlagsA[i] = readShort();
        }
        for (int i = 0; i < extraCount; i++) {
            extraOffsetA[i] = readInt();
        }
        for (int i = 0; i < extraCount; i++) {
            extraOffsetB[i] = readInt();
        }
        for (int i = 0; i < extraCount; i++) {
            extraFlagsB[i] = readByte();
        }
        for (int i = 0; i < extraCount; i++) {
            extraFlagsC[i] = readByte();
        }
        // Binding section: two byte columns with no strings.
        bindingCount = readShort();
        bindingA = new int[bindingCount];
        bindingB = new int[bindingCount];
        for (int i = 0; i < bindingCount; i++) {
            bindingA[i] = readByte();
        }
        for (int i = 0; i < bindingCount; i++) {
            bindingB[i] = readByte();
        }
        // Range section: one int column and two byte columns.
        rangeCount = readShort();
        rangeStartA = new int[rangeCount];
        rangeStartB = new int[rangeCount];
        rangeStartC = new int[rangeCount];
        for (int i = 0; i < rangeCount; i++) {
            rangeStartA[i] = readInt();
        }
        for (int i = 0; i < rangeCount; i++) {
            rangeStartB[i] = readByte();
        }
        for (int i = 0; i < rangeCount; i++) {
            rangeStartC[i] = readByte();
        }
        // A single short that sits between the range section and the handler count, so it must be
        // read here to keep later sections aligned.
        headerA = readShort();
        handlerCount = readShort();
        handlerNames = new String[handlerCount];
        handlerTypes = new String[handlerCount];
        handlerFlagsA = new int[handlerCount];
        handlerFlagsB = new int[handlerCount];
        handlerFlagsC = new int[handlerCount];
        handlerTableA = new int[handlerCount][];
        handlerTableB = new int[handlerCount][];
        for (int i = 0; i < handlerCount; i++) {
            handlerNames[i] = readString();
        }
        for (int i = 0; i < handlerCount; i++) {
            handlerTypes[i] = readString();
        }
        for (int i = 0; i < handlerCount; i++) {
            handlerFlagsA[i] = readByte();
        }
        for (int i = 0; i < handlerCount; i++) {
            handlerFlagsB[i] = readByte();
        }
        for (int i = 0; i < handlerCount; i++) {
            handlerFlagsC[i] = readByte();
        }
        for (int i = 0; i < handlerCount; i++) {
            // Each handler's first table has its own one-byte length, followed by that many
            // shorts.
            int len = readByte();
            handlerTableA[i] = new int[len];
            for (int j = 0; j < len; j++) {
                handlerTableA[i][j] = readShort();
            }
        }
        for (int i = 0; i < handlerCount; i++) {
            // The second table also has a one-byte length, but its values are single bytes.
            int len = readByte();
            handlerTableB[i] = new int[len];
            for (int j = 0; j < len; j++) {
                handlerTableB[i][j] = readByte();
            }
        }
        // Tail section: the last one in the file, with two string columns and two byte columns.
        tailCount = readShort();
        tailNames = new String[tailCount];
        tailSigs = new String[tailCount];
        tailFlagsA = new int[tailCount];
        tailFlagsB = new int[tailCount];
        for (int i = 0; i < tailCount; i++) {
            tailNames[i] = readString();
        }
        for (int i = 0; i < tailCount; i++) {
            tailSigs[i] = readString();
        }
        for (int i = 0; i < tailCount; i++) {
            tailFlagsA[i] = readByte();
        }
        for (int i = 0; i < tailCount; i++) {
            tailFlagsB[i] = readByte();
        }
        // Releases both buffers. Any read helper called after load returns throws
        // NullPointerException until load runs again.
        strData = null;
        dataBuf = null;
        if (Archive.enabled) {
            savedPos++;
        }
    }
}
