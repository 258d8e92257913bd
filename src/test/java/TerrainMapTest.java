/*
 * Checks TerrainMap against a Renderer and a Settings surface: loading sectors from the four
 * archives or from a raw sector file, height interpolation, building the region's models and
 * minimap, object placement, blocking flags and path finding. JUnit makes a fresh instance per
 * test, so each test starts with an empty map and renderer. The tables are loaded before each
 * test, and any sector file a test writes is deleted after it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TerrainMapTest {

    Renderer renderer = new Renderer();
    Settings surface = new Settings(300, 300, 750);
    TerrainMap map = new TerrainMap(renderer, surface);
    WorldData.Sector sector = new WorldData.Sector();
    Path file;

    @BeforeEach
    void loadTables() throws Exception {
        WorldData.loadTables(true);
    }

    @AfterEach
    void removeSectorFile() throws Exception {
        // file is set only by tests that write a sector file, so the cleanup skips tests that
        // wrote none.
        if (file != null)
            Files.delete(file);
    }

    /** Builds the region around tile 24, 24 on layer 0 from the raw sector file 00000. */
    void build() throws Exception {
        // Writes the sector to a file named 00000, then centres the map on tile 24, 24, layer 0,
        // which builds the region from that file.
        file = sector.write("00000");
        map.setTile(24, 24, 0);
    }

    /** A run-length coded plane: the value, then runs that repeat it over the rest of the 2304 tiles. */
    static void plane(ByteArrayOutputStream out, int value) {
        out.write(value);
        for (int left = 2303; left > 0; left -= 127)
            out.write(128 + Math.min(left, 127));
    }

    @Test
    void loadsSectorsFromTheArchivesFromRawFilesOrGivesDefaultTiles() throws Exception {
        ByteArrayOutputStream heights = new ByteArrayOutputStream();
        plane(heights, 0);
        plane(heights, 0);
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        // The tiles entry is four raw planes of 2304 bytes, followed by three coded planes of 1, 4
        // and 2.
        byte[] planes = new byte[4 * 2304];
        planes[WorldData.tile(0, 1)] = 3;
        planes[2304 + WorldData.tile(0, 2)] = 1;
        tiles.writeBytes(planes);
        plane(tiles, 1);
        plane(tiles, 4);
        plane(tiles, 2);
        byte[] heightsEntry = heights.toByteArray();
        byte[] tilesEntry = tiles.toByteArray();
        // The same heights and tiles bytes are stored once under 00000 and once under 00100,
        // packed in one archive and stored in the other, so both read paths are used.
        map.primaryArchive = new ArchiveBuilder().add("00000", heightsEntry, true).build();
        map.secondaryArchive = new ArchiveBuilder().add("00000", tilesEntry, false).build();
        map.fallbackArchive = new ArchiveBuilder().add("00100", heightsEntry, false).build();
        map.backupArchive = new ArchiveBuilder().add("00100", tilesEntry, true).build();
        map.loadSector(0, 0, 0, 0);
        map.loadSector(1, 0, 0, 1);
        map.loadSector(9, 9, 0, 2);
        // The second load lands 48 tiles east, and every check has to give the same value there.
        for (int x : new int[] {0, 48}) {
            // heights and ground types are deltas from 64 and 35, doubled
            assertEquals(128 * 3, map.getLight(x + 5, 5));
            assertEquals(70, map.getGroundType(x + 5, 5));
            assertEquals(3, map.getOverlayType(x, 1));
            assertEquals(1, map.getTexture(x, 2));
            assertEquals(1, map.getSlope(x, 0));
            assertEquals(0, map.getSlope(x, 1));
            assertEquals(4, map.getObjectId(x + 7, 7, 0));
            assertEquals(2, map.getLevel(x, 0));
        }
        // the object locations are read from the secondary archive's map entry again
        assertEquals(48003, map.getModelIndex(0, 1));
        // a sector in neither archive gets the default tiles
        assertEquals(250, map.getObjectId(0, 48, 0));
        assertEquals(0, map.getLight(0, 48));

        // With the primary archive cleared, loadSector reads the raw file 00000 instead, which
        // also has no slopes.
        map.primaryArchive = null;
        sector.model[WorldData.tile(3, 4)] = 48001;
        sector.object[WorldData.tile(3, 4)] = 7;
        file = sector.write("00000");
        map.loadSector(0, 0, 0, 0);
        assertEquals(48001, map.getModelIndex(3, 4));
        assertEquals(7, map.getObjectId(3, 4, 0));
        assertEquals(0, map.getSlope(0, 0));
    }

    @Test
    void interpolatesTheGroundHeightBetweenTileCorners() throws Exception {
        sector.height[WorldData.tile(1, 0)] = 10;
        sector.height[WorldData.tile(0, 1)] = 20;
        sector.height[WorldData.tile(1, 1)] = 40;
        file = sector.write("00000");
        map.loadSector(0, 0, 0, 0);
        assertEquals(15, map.getHeightAt(64, 0));
        assertEquals(22, map.getHeightAt(32, 32));
        assertEquals(83, map.getHeightAt(96, 96));
        // A point outside the loaded area gives height 0.
        assertEquals(0, map.getHeightAt(-1, 0));
    }

    @Test
    void buildsTheRegionIntoTheRendererAndTheMinimap() throws Exception {
        sector.texture[WorldData.tile(10, 10)] = 1;
        sector.roof[WorldData.tile(20, 20)] = 1;
        build();
        // terrain cells, then walls and roofs for layers 0, 1 and 2, 64 cells each
        assertEquals(448, renderer.models.size());
        assertSame(map.wallModels[0], renderer.models.get(0));
        int walls = 0;
        int roofs = 0;
        for (int i = 0; i < 64; i++) {
            walls += map.roofModels[0][i].faceCount;
            roofs += map.floorModels[0][i].faceCount;
        }
        assertEquals(1, walls);
        assertTrue(roofs > 0);
        // the wall blocks the tile it stands on and the one beside it
        assertEquals(1, map.getTileFlags(10, 10));
        assertEquals(4, map.getTileFlags(10, 9));
        assertEquals(0, map.getTileFlags(11, 11));
        // the minimap: plain white ground shaded to half, the wall in grey, kept as image 749
        assertEquals(0x7f7f7f, surface.pixels[15 * 300 + 15]);
        assertEquals(0x606060, surface.pixels[30 * 300 + 31]);
        assertEquals(285, surface.spriteWidth[749]);
        assertEquals(285, surface.spriteHeight[749]);

        // Setting the same tile again adds no models, so the count stays at 448.
        map.setTile(24, 24, 0);
        assertEquals(448, renderer.models.size());
    }

    @Test
    void placesObjectsAndKeepsBlockingFlags() throws Exception {
        sector.model[WorldData.tile(30, 30)] = 48001;
        for (int x = 40; x < 42; x++)
            for (int y = 40; y < 42; y++)
                sector.model[WorldData.tile(x, y)] = 48002;
        build();
        // One model per name plus one, so every object index has a model to place.
        Model3D[] models = new Model3D[ObfuscatedTables.nameCount + 1];
        for (int i = 0; i < models.length; i++)
            models[i] = Model3DTest.triangle(0, 0, 0);
        map.buildModels(models);
        // Two objects are added: the single tile at 30, 30 and the 2 x 2 block, which counts once.
        // That block is placed with its minimum at tile 41, 41 times 128, keeps its index on 40,
        // 40 and has 0 on 41, 41.
        assertEquals(450, renderer.models.size());
        Model3D placed = renderer.models.get(449);
        placed.updateTransform();
        assertEquals(41 * 128, placed.minX);
        assertEquals(41 * 128, placed.minZ);
        assertEquals(0x40, map.getTileFlags(30, 30));
        for (int x = 40; x < 42; x++)
            for (int y = 40; y < 42; y++)
                assertEquals(0x40, map.getTileFlags(x, y));
        assertEquals(48002, map.getModelIndex(40, 40));
        assertEquals(0, map.getModelIndex(41, 41));

        // a wall-like object on level 0 blocks the west side; clearing it lifts that
        map.setTileFlags(50, 50, 2);
        assertEquals(2, map.getTileFlags(50, 50));
        assertEquals(8, map.getTileFlags(49, 50));
        map.clearFlag(50, 50, 2);
        assertEquals(0, map.getTileFlags(50, 50));
        assertEquals(0, map.getTileFlags(49, 50));
        // Side 0 sets 1 on the tile and 4 on 60, 59, and side 3 adds 0x20. Clearing side 0 takes
        // back only its two bits.
        map.setOccupied(60, 60, 0, 0);
        assertEquals(1, map.getTileFlags(60, 60));
        assertEquals(4, map.getTileFlags(60, 59));
        map.setOccupied(60, 60, 3, 0);
        assertEquals(0x21, map.getTileFlags(60, 60));
        map.clearOccupied(60, 60, 0, 0);
        assertEquals(0x20, map.getTileFlags(60, 60));
        assertEquals(0, map.getTileFlags(60, 59));
        // a wall that does not block sets nothing
        map.setOccupied(70, 70, 0, 1);
        assertEquals(0, map.getTileFlags(70, 70));
    }

    @Test
    void findsPathsAroundWalls() throws Exception {
        build();
        int[] pathX = new int[8000];
        int[] pathY = new int[8000];
        // On open ground the path is a single step, and the goal comes first in the arrays: 15,
        // 20.
        assertEquals(1, map.findPath(15, 10, 15, 20, 15, 20, pathX, pathY, false));
        // A wall along x 10..19 at y 15 forces the route around one of its ends, outside that
        // column range.
        for (int x = 10; x < 20; x++)
            map.setOccupied(x, 15, 0, 0);
        int steps = map.findPath(15, 10, 15, 20, 15, 20, pathX, pathY, false);
        assertTrue(steps > 1);
        assertEquals(15, pathX[0]);
        assertEquals(20, pathY[0]);
        boolean around = false;
        for (int i = 0; i < steps; i++)
            around |= pathX[i] < 10 || pathX[i] > 19;
        assertTrue(around);

        // a goal walled in on all four sides can't be reached
        map.setOccupied(40, 40, 0, 0);
        map.setOccupied(40, 40, 1, 0);
        map.setOccupied(40, 41, 0, 0);
        map.setOccupied(41, 40, 1, 0);
        assertEquals(-1, map.findPath(30, 40, 40, 40, 40, 40, pathX, pathY, false));

        // a blocked goal is reached beside it
        map.setTileFlags(50, 40, 0);
        assertEquals(-1, map.findPath(50, 30, 50, 40, 50, 40, pathX, pathY, false));
        assertTrue(map.findPath(50, 30, 50, 40, 50, 40, pathX, pathY, true) > 0);
        assertEquals(50, pathX[0]);
        assertEquals(39, pathY[0]);
    }
}
