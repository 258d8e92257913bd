/*
 * Checks that Archive.loadFile finds entries by name, both stored and bzip2-packed, and returns
 * null for an absent name.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ArchiveTest {

    @Test
    void readsStoredAndPackedEntriesByName() throws Exception {
        byte[] stored = "a stored entry".getBytes();
        byte[] packed = "a packed entry, a packed entry, a packed entry".getBytes();
        byte[] archive = new ArchiveBuilder().add("first", stored, false).add("second", packed, true).build();
        // The result is extra bytes longer than the entry and the tail stays zero, so the expected
        // array is the data padded with Arrays.copyOf.
        assertArrayEquals(Arrays.copyOf(stored, stored.length + 3), Archive.loadFile("first", 3, archive));
        assertArrayEquals(Arrays.copyOf(packed, packed.length + 5), Archive.loadFile("second", 5, archive));
        assertNull(Archive.loadFile("third", 0, archive));
    }
}
