/**
 * The working state of one Bzip2Decoder.decompress call: the input and output buffers and their
 * positions, the bit reader, the Huffman and move-to-front tables of the block being decoded, and
 * where the inverse Burrows-Wheeler walk stands. tt holds one block (100k for level 1) and is
 * shared by all calls.
 */
public class Bzip2State {
    public static int[] tt;
    public byte[] input;
    public int nextIn;
    public int availIn;
    /**
     * Input and output totals are each kept as two 32-bit halves.
     */
    public int totalInLo32;
    public int totalInHi32;
    public byte[] output;
    public int nextOut;
    public int availOut;
    public int totalOutLo32;
    public int totalOutHi32;
    public int bitBuffer;
    public int bitCount;
    public int blockSize100k;
    public int blockNo;
    public boolean blockRandomised;
    public int origPtr;
    public int blockLength;
    public int tPos;
    public int nblockUsed;
    public int currentByte;
    public byte outputByte;
    public int runLength;
    public int nInUse;
    public boolean[] inUse = new boolean[256];
    public boolean[] inUse16 = new boolean[16];
    public byte[] seqToUnseq = new byte[256];
    /**
     * The move-to-front list lives in mtfa as 16 segments whose starts are kept in mtfbase.
     */
    public byte[] mtfa = new byte[4096];
    public int[] mtfbase = new int[16];
    /**
     * One selector per 50 symbols of a 900k block, plus 2.
     */
    public byte[] selector = new byte[18002];
    public byte[] selectorMtf = new byte[18002];
    /**
     * Up to 6 Huffman tables, each over at most 258 symbols.
     */
    public byte[][] codeLengths = new byte[6][258];
    public int[][] limit = new int[6][258];
    public int[][] base = new int[6][258];
    public int[][] perm = new int[6][258];
    public int[] minLens = new int[6];
    public int[] unzftab = new int[256];
    /**
     * One slot more than there are byte values, for the running totals.
     */
    public int[] cumulativeFreq = new int[257];
}
