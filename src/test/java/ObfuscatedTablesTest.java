/*
 * Checks the tables that WorldData.loadTables reads into the static fields of the tables class
 * from the config archive, and their name index. The fields are static and shared, so each test
 * that reads them calls loadTables first. Passing false resets the second entry, which carries the
 * members flag, to empty names and zero values.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class ObfuscatedTablesTest {

    @Test
    void loadsTheTablesFromTheConfigArchive() throws Exception {
        // The expected values mirror the entries of the config archive that loadTables reads; with
        // true, the members entry keeps its values.
        WorldData.loadTables(true);
        assertEquals(2, ObfuscatedTables.entryCount);
        // the strings are read from the same entry, which starts with a 0 byte
        assertEquals("", ObfuscatedTables.entryNames[0]);
        assertArrayEquals(new int[] {3, 4}, ObfuscatedTables.entryFlagsA);
        // The first offset is written relative to WorldData.RED, so the expectation is computed
        // from that constant instead of being a fixed number.
        assertArrayEquals(new int[] {99999999 - WorldData.RED, 7}, ObfuscatedTables.entryOffsets);
        assertArrayEquals(new int[] {5, 6}, ObfuscatedTables.entryMode);
        assertArrayEquals(new int[] {8, 9}, ObfuscatedTables.entryFlagsB);
        // Item table slot 0 holds -1 while slot 11 holds 11, so the test checks both.
        assertEquals(-1, ObfuscatedTables.itemTable[0][0]);
        assertEquals(11, ObfuscatedTables.itemTable[0][11]);
        assertArrayEquals(new int[] {16}, ObfuscatedTables.itemOwnerIdx);
        assertArrayEquals(new int[] {1, 2, 1}, ObfuscatedTables.keyFlagsC);
        assertArrayEquals(new int[] {1, 1, 2}, ObfuscatedTables.keyFlagsD);
        assertArrayEquals(new int[] {192, 100}, ObfuscatedTables.extraFlagsA);
        assertArrayEquals(new int[] {80}, ObfuscatedTables.bindingA);
        assertEquals(12, ObfuscatedTables.rangeCount);
        assertEquals(4, ObfuscatedTables.rangeStartB[3]);
        assertEquals(26, ObfuscatedTables.headerA);
        assertArrayEquals(new int[] {300, 301}, ObfuscatedTables.handlerTableA[0]);
        assertArrayEquals(new int[] {7}, ObfuscatedTables.handlerTableB[0]);
        assertArrayEquals(new int[] {28}, ObfuscatedTables.tailFlagsB);
    }

    @Test
    void resetsMembersEntriesWithoutMembers() throws Exception {
        // With false, the second entry loses its names, offsets, mode and flags, while the first
        // entry keeps its values.
        WorldData.loadTables(false);
        assertEquals("", ObfuscatedTables.entryNames[1]);
        assertEquals("", ObfuscatedTables.entryTypes[1]);
        assertArrayEquals(new int[] {99999999 - WorldData.RED, 0}, ObfuscatedTables.entryOffsets);
        assertArrayEquals(new int[] {5, 0}, ObfuscatedTables.entryMode);
        assertArrayEquals(new int[] {8, 0}, ObfuscatedTables.entryFlagsB);
        assertArrayEquals(new int[] {0, 1}, ObfuscatedTables.entryFlagsC);
    }

    @Test
    void givesANameReadTwiceOneIndex() {
        // indexOfName ignores case, gives different names different indices and maps the empty
        // string to 0.
        int tree = ObfuscatedTables.indexOfName("tree");
        assertEquals(tree, ObfuscatedTables.indexOfName("TREE"));
        assertNotEquals(tree, ObfuscatedTables.indexOfName("rock"));
        assertEquals(0, ObfuscatedTables.indexOfName(""));
    }
}
