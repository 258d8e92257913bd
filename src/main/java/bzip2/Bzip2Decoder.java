/**
 * Decompresses a bzip2 stream in one call, using a Bzip2State that decompress fills with the input
 * and output buffers and zeroed counters. decodeBlocks loops over blocks. For each block it reads
 * the header, symbol bitmap, selectors and delta-coded code lengths, and builds canonical Huffman
 * tables with createDecodeTables. It then undoes move-to-front and the run symbols into the tt
 * array, links tt for the inverse Burrows-Wheeler walk and calls emitBlockOutput to write bytes.
 * Every bit comes through readBits, which feeds whole input bytes into a bit buffer read
 * most-significant bit first. tt is a static field of Bzip2State, so every call shares it and it
 * is allocated only once.
 */
public class Bzip2Decoder {
    /**
     * Implementation of the bzip2 specification of compression algorithm
     */

    private static String debugMessage =
            "".intern();

    /**
     * Decompresses bzip2 encoded data into the given output buffer.
     *
     * @param output       buffer receiving the decompressed bytes
     * @param outputLength number of bytes that may be written to the output buffer
     * @param input        buffer holding the compressed data
     * @param inputLength  number of compressed bytes available
     * @param inputOffset  offset of the compressed data in the input buffer
     * @return number of bytes written to the output buffer
     */
    public static int decompress(byte[] output, int outputLength, byte[] input, int inputLength, int inputOffset) {
        // A fresh state per call means only tt carries over between calls. The result is the
        // output space used: outputLength 100 with availOut 40 left gives 60.
        Bzip2State bzip2State = new Bzip2State();
        bzip2State.input = input;
        bzip2State.nextIn = inputOffset;
        bzip2State.output = output;
        bzip2State.nextOut = 0;
        bzip2State.availIn = inputLength;
        bzip2State.availOut = outputLength;
        // An empty bit buffer makes the first readBits call fetch the first input byte.
        bzip2State.bitCount = 0;
        bzip2State.bitBuffer = 0;
        bzip2State.totalInLo32 = 0;
        bzip2State.totalInHi32 = 0;
        bzip2State.totalOutLo32 = 0;
        bzip2State.totalOutHi32 = 0;
        bzip2State.blockNo = 0;
        decodeBlocks(bzip2State);
        return outputLength - bzip2State.availOut;
    }

    /**
     * Walks the inverse Burrows-Wheeler permutation of the current block and
     * expands its runs into the output buffer until the block ends or the
     * output buffer is full.
     */
    private static void emitBlockOutput(Bzip2State bzip2State) {
        // State fields are copied into locals and written back at the end, so a later call can
        // resume a run that a full output buffer cut short.
        byte outputByte = bzip2State.outputByte;
        int runLength = bzip2State.runLength;
        int nblockUsed = bzip2State.nblockUsed;
        int currentByte = bzip2State.currentByte;
        int[] tt = Bzip2State.tt;
        int tPos = bzip2State.tPos;
        byte[] output = bzip2State.output;
        int nextOut = bzip2State.nextOut;
        int availOut = bzip2State.availOut;
        int startAvailOut = availOut;
        // nblockUsed counts tt entries read and is already 1 when this method starts, so the block
        // is exhausted at blockLength + 1.
        int blockEnd = bzip2State.blockLength + 1;
        outerLoop:
        while (true) {
            // flush the run that is still pending
            if (runLength > 0) {
                // Writes every copy of the pending run except the last, stopping as soon as the
                // output is full; runLength then holds the copies still owed.
                while (true) {
                    if (availOut == 0)
                        break outerLoop;
                    if (runLength == 1)
                        break;
                    output[nextOut] = outputByte;
                    runLength--;
                    nextOut++;
                    availOut--;
                }
                // The output filled just as the last copy was due; keeping runLength at 1 makes
                // the next call write that copy first.
                if (availOut == 0) {
                    runLength = 1;
                    break;
                }
                output[nextOut] = outputByte;
                nextOut++;
                availOut--;
            }
            // copy single bytes until two equal bytes follow each other
            while (true) {
                if (nblockUsed == blockEnd) {
                    runLength = 0;
                    break outerLoop;
                }
                // outputByte is the byte about to be written and currentByte is the look-ahead.
                // Each tt entry holds a byte in its low 8 bits and the next position above them.
                outputByte = (byte) currentByte;
                int entry = tt[tPos];
                byte nextByte = (byte) (entry & 0xFF);
                tPos = entry >> 8;
                nblockUsed++;
                // Differing bytes: the earlier one is written and scanning continues. Equal bytes
                // fall through to the run logic with two copies counted.
                if (nextByte != currentByte) {
                    currentByte = nextByte;
                    if (availOut == 0) {
                        runLength = 1;
                        break outerLoop;
                    }
                    output[nextOut] = outputByte;
                    nextOut++;
                    availOut--;
                    continue;
                }
                // If the equal pair ended the block, no run can follow, so one copy is written
                // here and the next pass ends the block.
                if (nblockUsed != blockEnd)
                    break;
                if (availOut == 0) {
                    runLength = 1;
                    break outerLoop;
                }
                output[nextOut] = outputByte;
                nextOut++;
                availOut--;
            }
            // a run of equal bytes: up to four literal copies, then a length byte
            runLength = 2;
            tPos = tt[tPos];
            byte runByte = (byte) (tPos & 0xFF);
            tPos >>= 8;
            nblockUsed++;
            // The block ended after two equal bytes, so continue flushes both copies before the
            // end check stops the loop.
            if (nblockUsed == blockEnd)
                continue;
            if (runByte != currentByte) {
                currentByte = runByte;
                continue;
            }
            runLength = 3;
            int entry = tt[tPos];
            runByte = (byte) (entry & 0xFF);
            tPos = entry >> 8;
            if (++nblockUsed == blockEnd)
                continue;
            if (runByte != currentByte) {
                currentByte = runByte;
                continue;
            }
            // Four equal bytes were seen, so the next entry is a count of extra copies, not data:
            // a count of 3 gives runLength 3 + 4 = 7.
            entry = tt[tPos];
            byte extraLength = (byte) (entry & 0xFF);
            int nextPos = entry >> 8;
            nblockUsed++;
            runLength = (extraLength & 0xFF) + 4;
            // The entry after the count becomes the new look-ahead byte.
            entry = tt[nextPos];
            currentByte = (byte) (entry & 0xFF);
            tPos = entry >> 8;
            nblockUsed++;
        }
        // Adds this call's written bytes to a count split over two ints, carrying into
        // totalOutHi32 when the low word drops below its previous value.
        int previousTotal = bzip2State.totalOutLo32;
        bzip2State.totalOutLo32 += (startAvailOut - availOut);
        if (bzip2State.totalOutLo32 < previousTotal)
            bzip2State.totalOutHi32++;
        bzip2State.outputByte = outputByte;
        bzip2State.runLength = runLength;
        bzip2State.nblockUsed = nblockUsed;
        bzip2State.currentByte = currentByte;
        Bzip2State.tt = tt;
        bzip2State.tPos = tPos;
        bzip2State.output = output;
        bzip2State.nextOut = nextOut;
        bzip2State.availOut = availOut;
    }

    /**
     * Decodes the blocks of the stream, undoing the Huffman, move-to-front and
     * zero-run stages, and prepares the inverse Burrows-Wheeler transform.
     */
    private static void decodeBlocks(Bzip2State bzip2State) {
        // The Huffman tables of the current selector group; they are reloaded every 50 symbols.
        int minLen = 0;
        int[] limit = null;
        int[] base = null;
        int[] perm = null;
        // With blockSize100k fixed at 1, tt gets 100000 entries, allocated only while the static
        // field is still null.
        bzip2State.blockSize100k = 1;
        if (Bzip2State.tt == null) {
            Bzip2State.tt = new int[bzip2State.blockSize100k * 100000];
        }
        boolean moreBlocks = true;
        while (moreBlocks) {
            // The first byte of each block header ends decoding when it equals 0x17; the other
            // header bytes read below are discarded.
            if (readByte(bzip2State) == 0x17)
                return;
            readByte(bzip2State);
            readByte(bzip2State);
            readByte(bzip2State);
            readByte(bzip2State);
            readByte(bzip2State);
            bzip2State.blockNo++;
            readByte(bzip2State);
            readByte(bzip2State);
            readByte(bzip2State);
            readByte(bzip2State);
            // One bit flags a randomised block; here it only prints debugMessage, and decoding
            // goes on unchanged.
            bzip2State.blockRandomised = readBit(bzip2State) != 0;
            if (bzip2State.blockRandomised)
                System.out.println(debugMessage);
            bzip2State.origPtr = 0;
            // origPtr is built from 24 bits, high byte first: bytes 0x00, 0x01, 0x02 give 258.
            bzip2State.origPtr = bzip2State.origPtr << 8 | readByte(bzip2State) & 0xFF;
            bzip2State.origPtr = bzip2State.origPtr << 8 | readByte(bzip2State) & 0xFF;
            bzip2State.origPtr = bzip2State.origPtr << 8 | readByte(bzip2State) & 0xFF;
            // Two-level bitmap: 16 bits mark which ranges of 16 byte values occur, then each
            // marked range has 16 bits for its values. inUse is cleared first because one state
            // serves several blocks.
            for (int i = 0; i < 16; i++) {
                bzip2State.inUse16[i] = readBit(bzip2State) == 1;
            }
            for (int i = 0; i < 256; i++) {
                bzip2State.inUse[i] = false;
            }
            for (int i = 0; i < 16; i++) {
                if (bzip2State.inUse16[i]) {
                    for (int j = 0; j < 16; j++) {
                        if (readBit(bzip2State) == 1) {
                            bzip2State.inUse[(i * 16) + j] = true;
                        }
                    }
                }
            }
            buildSymbolMap(bzip2State);
            // Symbols 0 and 1 are the run symbols, move-to-front positions follow them, and nInUse
            // + 1 marks the end of the block.
            int alphaSize = bzip2State.nInUse + 2;
            int nGroups = readBits(3, bzip2State);
            int nSelectors = readBits(15, bzip2State);
            // Each selector is unary coded as the number of 1 bits before a 0, so bits 110 give 2.
            for (int i = 0; i < nSelectors; i++) {
                int count = 0;
                while (readBit(bzip2State) != 0) {
                    count++;
                }
                bzip2State.selectorMtf[i] = (byte) count;
            }
            // undo the move-to-front coding of the selectors
            byte[] pos = new byte[6];
            for (byte v = 0; v < nGroups; v = (byte) (v + 1)) {
                pos[v] = v;
            }
            for (int i = 0; i < nSelectors; i++) {
                byte v = bzip2State.selectorMtf[i];
                byte selected = pos[v];
                while (v > 0) {
                    pos[v] = pos[v - 1];
                    v--;
                }
                pos[0] = selected;
                bzip2State.selector[i] = selected;
            }
            // delta coded code lengths of every Huffman table
            for (int t = 0; t < nGroups; t++) {
                int length = readBits(5, bzip2State);
                for (int i = 0; i < alphaSize; i++) {
                    while (readBit(bzip2State) != 0) {
                        if (readBit(bzip2State) == 0) {
                            length++;
                        } else {
                            length--;
                        }
                    }
                    bzip2State.codeLengths[t][i] = (byte) length;
                }
            }
            for (int t = 0; t < nGroups; t++) {
                // The shortest and longest code lengths bound the table build and set the first
                // bit count of every symbol read.
                byte minLength = 32;
                int maxLength = 0;
                for (int i = 0; i < alphaSize; i++) {
                    if (bzip2State.codeLengths[t][i] > maxLength)
                        maxLength = bzip2State.codeLengths[t][i];
                    if (bzip2State.codeLengths[t][i] < minLength)
                        minLength = bzip2State.codeLengths[t][i];
                }
                createDecodeTables(bzip2State.limit[t], bzip2State.base[t], bzip2State.perm[t], bzip2State.codeLengths[t], minLength, maxLength, alphaSize);
                bzip2State.minLens[t] = minLength;
            }
            int endOfBlock = bzip2State.nInUse + 1;
            int groupNo = -1;
            int groupPos = 0;
            for (int i = 0; i <= 255; i++) {
                bzip2State.unzftab[i] = 0;
            }
            // mtfa keeps the move-to-front list as 16 segments of 16 at the top of a 4096-byte
            // array, with mtfbase[0] at 3840 and mtfbase[15] at 4080. The free room below lets a
            // byte be put in front by lowering mtfbase[0] instead of shifting the whole list.
            // Entries index seqToUnseq.
            int kk = 4095;
            for (int ii = 15; ii >= 0; ii--) {
                for (int jj = 15; jj >= 0; jj--) {
                    bzip2State.mtfa[kk] = (byte) (ii * 16 + jj);
                    kk--;
                }
                bzip2State.mtfbase[ii] = kk + 1;
            }
            int nblock = 0;
            int zn;
            int zvec;
            // groupPos starts at 0, so the first selected table is loaded; after every 50 symbols
            // the next selector switches tables.
            if (groupPos == 0) {
                groupNo++;
                groupPos = 50;
                byte groupSelector = bzip2State.selector[groupNo];
                minLen = bzip2State.minLens[groupSelector];
                limit = bzip2State.limit[groupSelector];
                perm = bzip2State.perm[groupSelector];
                base = bzip2State.base[groupSelector];
            }
            groupPos--;
            zn = minLen;
            // Canonical decode: read minLen bits, append one bit at a time while the value exceeds
            // limit for its length, then perm[zvec - base[zn]] gives the symbol.
            zvec = readBits(zn, bzip2State);
            while (zvec > limit[zn]) {
                zn++;
                zvec = zvec << 1 | readBit(bzip2State);
            }
            int nextSym = perm[zvec - base[zn]];
            while (nextSym != endOfBlock) {
                if (nextSym == 0 || nextSym == 1) {
                    // RUNA / RUNB symbols encode a run of the front byte
                    int runCount = -1;
                    int runWeight = 1;
                    do {
                        if (nextSym == 0) {
                            runCount += runWeight;
                        } else {
                            runCount += 2 * runWeight;
                        }
                        runWeight *= 2;
                        if (groupPos == 0) {
                            groupNo++;
                            groupPos = 50;
                            byte groupSelector = bzip2State.selector[groupNo];
                            minLen = bzip2State.minLens[groupSelector];
                            limit = bzip2State.limit[groupSelector];
                            perm = bzip2State.perm[groupSelector];
                            base = bzip2State.base[groupSelector];
                        }
                        groupPos--;
                        zn = minLen;
                        zvec = readBits(zn, bzip2State);
                        while (zvec > limit[zn]) {
                            zn++;
                            zvec = zvec << 1 | readBit(bzip2State);
                        }
                        nextSym = perm[zvec - base[zn]];
                    } while (nextSym == 0 || nextSym == 1);
                    runCount++;
                    // A run repeats the byte at the front of the move-to-front list without
                    // reordering it. unzftab counts each byte value for the sort that follows.
                    byte runByte = bzip2State.seqToUnseq[bzip2State.mtfa[bzip2State.mtfbase[0]] & 0xFF];
                    bzip2State.unzftab[runByte & 0xFF] += runCount;
                    while (runCount > 0) {
                        Bzip2State.tt[nblock] = runByte & 0xFF;
                        nblock++;
                        runCount--;
                    }
                    // nextSym already holds the symbol after the run, so the loop is re-entered
                    // without another read.
                    continue;
                }
                // nn is the move-to-front position, the symbol minus one. Positions under 16 lie
                // in the front segment, where bytes shift four at a time and then one at a time.
                int nn = nextSym - 1;
                byte symbol;
                if (nn < 16) {
                    int pp = bzip2State.mtfbase[0];
                    symbol = bzip2State.mtfa[pp + nn];
                    while (nn > 3) {
                        int z = pp + nn;
                        bzip2State.mtfa[z] = bzip2State.mtfa[z - 1];
                        bzip2State.mtfa[z - 1] = bzip2State.mtfa[z - 2];
                        bzip2State.mtfa[z - 2] = bzip2State.mtfa[z - 3];
                        bzip2State.mtfa[z - 3] = bzip2State.mtfa[z - 4];
                        nn -= 4;
                    }
                    while (nn > 0) {
                        bzip2State.mtfa[pp + nn] = bzip2State.mtfa[pp + nn - 1];
                        nn--;
                    }
                    bzip2State.mtfa[pp] = symbol;
                } else {
                    // A farther position is removed from segment lno, whose start moves up by one.
                    // Each lower segment then hands its last byte to the start of the segment
                    // above, and the chosen byte goes in front of segment 0. Position 37, for
                    // example, gives segment 2, offset 5.
                    int lno = nn / 16;
                    int off = nn % 16;
                    int pp = bzip2State.mtfbase[lno] + off;
                    symbol = bzip2State.mtfa[pp];
                    while (pp > bzip2State.mtfbase[lno]) {
                        bzip2State.mtfa[pp] = bzip2State.mtfa[pp - 1];
                        pp--;
                    }
                    bzip2State.mtfbase[lno]++;
                    while (lno > 0) {
                        bzip2State.mtfbase[lno]--;
                        bzip2State.mtfa[bzip2State.mtfbase[lno]] = bzip2State.mtfa[bzip2State.mtfbase[lno - 1] + 16 - 1];
                        lno--;
                    }
                    bzip2State.mtfbase[0]--;
                    bzip2State.mtfa[bzip2State.mtfbase[0]] = symbol;
                    // the move-to-front area ran out of room at its start, so compact it
                    if (bzip2State.mtfbase[0] == 0) {
                        kk = 4095;
                        for (int ii = 15; ii >= 0; ii--) {
                            for (int jj = 15; jj >= 0; jj--) {
                                bzip2State.mtfa[kk] = bzip2State.mtfa[bzip2State.mtfbase[ii] + jj];
                                kk--;
                            }
                            bzip2State.mtfbase[ii] = kk + 1;
                        }
                    }
                }
                // Only the low 8 bits of tt hold the decoded byte for now; the links are added
                // after the block is read.
                bzip2State.unzftab[bzip2State.seqToUnseq[symbol & 0xFF] & 0xFF]++;
                Bzip2State.tt[nblock] = bzip2State.seqToUnseq[symbol & 0xFF] & 0xFF;
                nblock++;
                if (groupPos == 0) {
                    groupNo++;
                    groupPos = 50;
                    byte groupSelector = bzip2State.selector[groupNo];
                    minLen = bzip2State.minLens[groupSelector];
                    limit = bzip2State.limit[groupSelector];
                    perm = bzip2State.perm[groupSelector];
                    base = bzip2State.base[groupSelector];
                }
                groupPos--;
                zn = minLen;
                zvec = readBits(zn, bzip2State);
                while (zvec > limit[zn]) {
                    zn++;
                    zvec = zvec << 1 | readBit(bzip2State);
                }
                nextSym = perm[zvec - base[zn]];
            }
            // Clearing the run state makes emitBlockOutput start with no pending run.
            bzip2State.runLength = 0;
            bzip2State.outputByte = 0;
            // After the prefix sum, cumulativeFreq[b] counts the bytes smaller than b, which is
            // where b's entries start in sorted order. With two bytes 97 and one 98,
            // cumulativeFreq[98] is 2.
            bzip2State.cumulativeFreq[0] = 0;
            for (int i = 1; i <= 256; i++) {
                bzip2State.cumulativeFreq[i] = bzip2State.unzftab[i - 1];
            }
            for (int i = 1; i <= 256; i++) {
                bzip2State.cumulativeFreq[i] += bzip2State.cumulativeFreq[i - 1];
            }
            // build the inverse Burrows-Wheeler links in the upper bits of tt
            for (int i = 0; i < nblock; i++) {
                byte value = (byte) (Bzip2State.tt[i] & 0xFF);
                Bzip2State.tt[bzip2State.cumulativeFreq[value & 0xFF]] |= i << 8;
                bzip2State.cumulativeFreq[value & 0xFF]++;
            }
            // The walk starts from the link at origPtr. The first entry read seeds currentByte and
            // counts as one used entry.
            bzip2State.tPos = Bzip2State.tt[bzip2State.origPtr] >> 8;
            bzip2State.nblockUsed = 0;
            bzip2State.tPos = Bzip2State.tt[bzip2State.tPos];
            bzip2State.currentByte = (byte) (bzip2State.tPos & 0xFF);
            bzip2State.tPos >>= 8;
            bzip2State.nblockUsed++;
            bzip2State.blockLength = nblock;
            emitBlockOutput(bzip2State);
            // A new block is read only if this one was fully written with no run pending; if the
            // output filled first, decoding stops and decompress returns the bytes written.
            moreBlocks = bzip2State.nblockUsed == bzip2State.blockLength + 1 && bzip2State.runLength == 0;
        }
    }

    /**
     * Reads a single byte from the stream
     */
    private static byte readByte(Bzip2State bzip2State) {
        // The value comes back as a signed byte, so values above 127 are negative; callers mask
        // with 0xFF where they need the unsigned value.
        return (byte) readBits(8, bzip2State);
    }

    /**
     * Reads a single bit from the stream
     */
    private static byte readBit(Bzip2State bzip2State) {
        return (byte) readBits(1, bzip2State);
    }

    /**
     * Reads a certain number of bits from the stream
     */
    private static int readBits(int count, Bzip2State bzip2State) {
        while (true) {
            if (bzip2State.bitCount >= count) {
                // Takes the count bits just below the bitCount unread ones, most significant
                // first: a buffer holding 10110010 with bitCount 8 and count 3 gives 101, which is
                // 5, and leaves bitCount 5.
                int v = bzip2State.bitBuffer >> bzip2State.bitCount - count & (1 << count) - 1;
                bzip2State.bitCount -= count;
                return v;
            }
            // One more input byte is appended at the low end, and the input position, remaining
            // count and 64-bit total are updated.
            bzip2State.bitBuffer = bzip2State.bitBuffer << 8 | bzip2State.input[bzip2State.nextIn] & 0xFF;
            bzip2State.bitCount += 8;
            bzip2State.nextIn++;
            bzip2State.availIn--;
            bzip2State.totalInLo32++;
            if (bzip2State.totalInLo32 == 0)
                bzip2State.totalInHi32++;
        }
    }

    /**
     * Converts sparse alphabet map into contiguous
     */
    private static void buildSymbolMap(Bzip2State bzip2State) {
        // seqToUnseq lists the byte values in use in ascending order: 97 and 99 in use give
        // seqToUnseq [97, 99] and nInUse 2.
        bzip2State.nInUse = 0;
        for (int i = 0; i < 256; i++) {
            if (bzip2State.inUse[i]) {
                bzip2State.seqToUnseq[bzip2State.nInUse] = (byte) i;
                bzip2State.nInUse++;
            }
        }
    }

    /**
     * Fill buffers that describe the Huffman tree in canonical form
     */
    private static void createDecodeTables(int[] limit, int[] base, int[] perm, byte[] length,
                                           int minLength, int maxLength, int alphaSize) {
        // perm lists symbols by code length and then by symbol value, the canonical Huffman order.
        int pp = 0;
        for (int i = minLength; i <= maxLength; i++) {
            for (int j = 0; j < alphaSize; j++) {
                if (length[j] == i) {
                    perm[pp] = j;
                    pp++;
                }
            }
        }
        for (int i = 0; i < 23; i++) {
            base[i] = 0;
        }
        // base[len + 1] counts the symbols of length len, so after the prefix sum base[i] is the
        // number of shorter symbols, which is the perm index of the first symbol of length i.
        for (int i = 0; i < alphaSize; i++) {
            base[length[i] + 1]++;
        }
        for (int i = 1; i < 23; i++) {
            base[i] += base[i - 1];
        }
        for (int i = 0; i < 23; i++) {
            limit[i] = 0;
        }
        // limit[i] becomes the largest code of length i. For lengths {1,2,2}: limit[1] is 0 and
        // limit[2] is 3, so code 0 decodes to symbol 0, and codes 10 and 11 decode to symbols 1
        // and 2.
        int vec = 0;
        for (int i = minLength; i <= maxLength; i++) {
            vec += (base[i + 1] - base[i]);
            limit[i] = vec - 1;
            vec = vec << 1;
        }
        // base[i] becomes the first code of length i minus the count of shorter symbols: in the
        // example, base[2] = 2 - 1 = 1, and code 10 maps to perm[2 - 1].
        for (int i = minLength + 1; i <= maxLength; i++) {
            base[i] = ((limit[i - 1] + 1) << 1) - base[i];
        }
    }
}
