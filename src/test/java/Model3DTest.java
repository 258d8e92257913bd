/*
 * Checks Model3D end to end: reading models from the binary layout and from the text-coded file,
 * building, merging, copying and splitting, the transform and lighting steps, and camera
 * projection with clip-box culling. Helpers build the inputs (modelBytes, encode, triangle) and
 * the tests inspect the model's public arrays. sourcePath uses reflection to read the private
 * per-face source ids. The projection test writes the static Renderer clip box that the model is
 * culled against, and sets clipFar back at its end.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Model3DTest {

    /**
     * The same number serves as the marker in faces built by hand, and the tests expect it
     * wherever the binary layout holds 32767 or a face flag of 1.
     */
    static final int NO_COLOR = 12345678;

    /** Vertices (i, 2i, -3i); face 0 is 0,1,2 and face 1 the last three vertices. */
    static byte[] modelBytes(int vertices) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is the vertex count and face count as shorts, then all X, all Y and all Z
        // values, then one byte per face for its vertex count, two shorts per face group (first
        // the texU of each face, then the texV), one flag byte per face, and finally the indices.
        out.writeShort(vertices);
        out.writeShort(2);
        for (int axis = 1; axis <= 3; axis++)
            for (int i = 0; i < vertices; i++)
                out.writeShort(axis == 3 ? -3 * i : axis * i);
        out.write(new byte[] {3, 3});
        out.writeShort(5);
        out.writeShort(32767);
        out.writeShort(32767);
        out.writeShort(-7);
        out.write(new byte[] {0, 1});
        int[] indices = {0, 1, 2, vertices - 1, vertices - 2, vertices - 3};
        for (int index : indices) {
            // Indices take one byte when there are fewer than 256 vertices and two otherwise, so
            // the test builds 3 and 300 vertices to reach both forms.
            if (vertices < 256)
                out.writeByte(index);
            else
                out.writeShort(index);
        }
        return bytes.toByteArray();
    }

    @Test
    void readsAModelFromBytesWithNarrowAndWideIndices() throws Exception {
        for (int vertices : new int[] {3, 300}) {
            byte[] data = modelBytes(vertices);
            // Copying the data four bytes in and passing offset 4 checks that the reader starts
            // where it is told, not at zero.
            byte[] shifted = new byte[data.length + 4];
            System.arraycopy(data, 0, shifted, 4, data.length);
            Model3D model = new Model3D(shifted, 4, false);
            assertEquals(vertices, model.vertexCount);
            assertEquals(2, model.faceCount);
            int last = vertices - 1;
            assertEquals(last, model.baseX[last]);
            assertEquals(2 * last, model.baseY[last]);
            assertEquals(-3 * last, model.baseZ[last]);
            assertArrayEquals(new int[] {0, 1, 2}, model.faceVertexIndices[0]);
            assertArrayEquals(new int[] {last, last - 1, last - 2}, model.faceVertexIndices[1]);
            assertEquals(5, model.faceTexU[0]);
            assertEquals(NO_COLOR, model.faceTexV[0]);
            assertEquals(NO_COLOR, model.faceTexU[1]);
            assertEquals(-7, model.faceTexV[1]);
            assertEquals(0, model.faceColor[0]);
            assertEquals(NO_COLOR, model.faceColor[1]);
        }
    }

    /** One number as three base-64 digits, biased by 131072, as readEncodedInt reads it. */
    static void encode(ByteArrayOutputStream out, int value) {
        // The bias of 131072 makes three 6-bit digits (0 to 262143) cover -131072 to 131071. For
        // example, 4 becomes 131076 = 32 * 4096 + 0 * 64 + 4, written as 'W', '0', '4'. Digit 62
        // is the single byte 163 and digit 63 is '$'.
        int biased = value + 131072;
        for (int digit : new int[] {biased >> 12, biased >> 6 & 63, biased & 63}) {
            if (digit < 10)
                out.write('0' + digit);
            else if (digit < 36)
                out.write('A' + digit - 10);
            else if (digit < 62)
                out.write('a' + digit - 36);
            else
                out.write(digit == 62 ? 163 : '$');
        }
    }

    @Test
    void readsAModelFileAndAMissingFileGivesAnEmptyModel(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // These are 4 vertices and 2 faces, then x, y and z for each vertex, then the face rows,
        // each starting with its vertex count 3. The test expects face 0 to have indices 0, 1, 2,
        // texture 17 and source path 9, and the model to have a view distance of 700.
        int[] numbers = {4, 2, 0, 0, 0, -1, -2, 300, 40, 0, -5, 0, 0, -5,
            3, 17, 123456, 1, 600, 40, 0, 0, 1, 2, 9,
            3, 18, 19, 0, 700, 41, 1, 0, 2, 3};
        for (int i = 0; i < numbers.length; i++) {
            encode(body, numbers[i]);
            // A CR LF goes after every seventh number, so the reader has to skip line breaks
            // between digits.
            if (i % 7 == 6)
                body.write("\r\n".getBytes());
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The file starts with the body length in the same three-digit code.
        encode(file, body.size());
        file.writeBytes(body.toByteArray());
        Path path = dir.resolve("model.ob2");
        Files.write(path, file.toByteArray());

        Model3D model = new Model3D(path.toString());
        assertEquals(4, model.vertexCount);
        assertEquals(-1, model.baseX[1]);
        assertEquals(-2, model.baseY[1]);
        assertEquals(300, model.baseZ[1]);
        assertEquals(2, model.faceCount);
        assertArrayEquals(new int[] {0, 1, 2}, model.faceVertexIndices[0]);
        assertEquals(17, model.faceTexU[0]);
        assertEquals(NO_COLOR, model.faceTexV[0]);
        assertEquals(0, model.faceColor[0]);
        assertEquals(NO_COLOR, model.faceColor[1]);
        assertEquals(700, model.viewDistance);
        assertArrayEquals(new int[] {9}, sourcePath(model, 0));

        // An absent file yields an empty model instead of an exception.
        Model3D missing = new Model3D(dir.resolve("absent.ob2").toString());
        assertEquals(0, missing.vertexCount);
        assertEquals(0, missing.faceCount);
    }

    /**
     * The three corners lie in the plane y = y, so the face's normal points along Y, which the
     * lighting checks rely on.
     */
    static Model3D triangle(int x, int y, int z) {
        Model3D model = new Model3D(3, 1);
        int a = model.addVertex(x, y, z);
        int b = model.addVertex(x + 100, y, z);
        int c = model.addVertex(x, y, z + 100);
        model.addFace(3, new int[] {a, b, c}, 0, NO_COLOR);
        return model;
    }

    /**
     * faceSourceIds is private; it holds, for each face, the index path back to the face it came
     * from in the source models.
     */
    static int[] sourcePath(Model3D model, int face) throws Exception {
        Field field = Model3D.class.getDeclaredField("faceSourceIds");
        field.setAccessible(true);
        return ((int[][]) field.get(model))[face];
    }

    @Test
    void buildsMergesCopiesAndSplitsModels() throws Exception {
        Model3D small = new Model3D(2, 1);
        // A repeated position returns its existing index, and once the capacity of 2 is full a new
        // position gives -1 and adds nothing.
        assertEquals(0, small.findOrAddVertex(1, 2, 3));
        assertEquals(0, small.findOrAddVertex(1, 2, 3));
        assertEquals(1, small.findOrAddVertex(4, 5, 6));
        assertEquals(-1, small.findOrAddVertex(7, 8, 9));
        assertEquals(2, small.vertexCount);

        // the two triangles share one corner
        Model3D first = triangle(0, 0, 0);
        // Its first corner (100, 0, 0) equals the second corner of first, so merging keeps 3 + 3 -
        // 1 = 5 vertices.
        Model3D second = triangle(100, 0, 0);
        Model3D merged = new Model3D(new Model3D[] {first, second}, 2);
        assertEquals(2, merged.faceCount);
        assertEquals(5, merged.vertexCount);
        int corner = merged.faceVertexIndices[1][0];
        assertEquals(merged.faceVertexIndices[0][1], corner);
        assertEquals(200, merged.baseX[merged.faceVertexIndices[1][1]]);
        // A merged face's path is its model's place in the array, then its face index there.
        // Nesting puts the outer index in front, so nested face 2 (merged face 1, from second) is
        // 1, 1, 0.
        assertArrayEquals(new int[] {0, 0}, sourcePath(merged, 0));
        assertArrayEquals(new int[] {1, 0}, sourcePath(merged, 1));
        Model3D nested = new Model3D(new Model3D[] {triangle(0, 0, 500), merged}, 2);
        assertArrayEquals(new int[] {1, 1, 0}, sourcePath(nested, 2));

        // a copy bakes the pending transform and keeps the faces
        second.translate(0, 7, 0);
        Model3D copy = second.copy();
        assertEquals(3, copy.vertexCount);
        assertEquals(7, copy.baseY[0]);
        assertArrayEquals(new int[] {0}, sourcePath(copy, 0));
        copy.baseY[0] = 99;
        assertEquals(7, second.baseY[0]);

        // faces go to the cell of their centre: (300, 130) with 128-unit tiles and 4 columns is
        // cell 2 + 1 * 4
        Model3D grid = new Model3D(6, 2);
        grid.addFace(3, new int[] {grid.addVertex(250, 0, 100), grid.addVertex(350, 0, 100), grid.addVertex(300, 0, 190)}, 1, 2);
        grid.addFace(3, new int[] {grid.addVertex(0, 0, 0), grid.addVertex(20, 0, 0), grid.addVertex(10, 0, 30)}, 3, 4);
        Model3D[] cells = grid.split(0, 0, 128, 128, 4, 8, 100, false);
        assertEquals(8, cells.length);
        assertEquals(1, cells[6].faceCount);
        assertEquals(1, cells[0].faceCount);
        assertEquals(1, cells[6].faceTexU[0]);
        assertEquals(300, cells[6].baseX[cells[6].faceVertexIndices[0][2]]);
        // A cell's screen arrays are sized to the vertices it received, here 3.
        assertEquals(3, cells[6].screenX.length);
        for (int cell : new int[] {1, 2, 3, 4, 5, 7})
            assertEquals(0, cells[cell].faceCount);

        // a cell, which keeps no source paths, copies with each face as its own source
        Model3D cellCopy = cells[6].copy();
        assertEquals(1, cellCopy.faceCount);
        assertArrayEquals(new int[] {0}, sourcePath(cellCopy, 0));

        // a cell capped at three vertices keeps the first face and leaves out the one that does not fit
        Model3D[] capped = grid.split(0, 0, 1024, 1024, 1, 1, 3, false);
        assertEquals(1, capped[0].faceCount);
        assertEquals(1, capped[0].faceTexU[0]);
    }

    @Test
    void transformsAndLightsAModel() {
        Model3D model = triangle(100, 0, 0);
        // The offset goes into pointX and the bounds but not into baseX. The corners x 100..200
        // and z 0..100 become x 110..210 and z up to 130.
        model.translate(10, 20, 30);
        model.updateTransform();
        assertEquals(110, model.pointX[0]);
        assertEquals(20, model.pointY[0]);
        assertEquals(110, model.minX);
        assertEquals(210, model.maxX);
        assertEquals(130, model.maxZ);
        assertEquals(100, model.baseX[0]);

        // a quarter turn about Y takes (100, 0, 0) to (0, 0, -100), then the offset applies
        model.setRotation(0, 64, 0);
        model.updateTransform();
        assertEquals(10, model.pointX[0]);
        assertEquals(-70, model.pointZ[0]);
        assertEquals(-170, model.minZ);

        // commitTransform writes the points into the base arrays and leaves no transform pending,
        // so a new updateTransform reproduces the same points.
        model.commitTransform();
        assertEquals(10, model.baseX[0]);
        assertEquals(-70, model.baseZ[0]);
        model.updateTransform();
        assertEquals(10, model.pointX[0]);
        assertEquals(-70, model.pointZ[0]);

        // the triangle faces along Y: its normal is 256 long and its brightness follows the light
        assertEquals(0, model.faceNormalX[0]);
        assertEquals(256, Math.abs(model.faceNormalY[0]));
        model.setLightDirection(0, 10, 0);
        int lit = model.faceColor[0];
        assertEquals(128, Math.abs(lit));
        // faceColor is reset to 0 so the next call relights the face flat; the opposite light then
        // gives the negated value.
        model.faceColor[0] = 0;
        model.setLightDirection(0, -10, 0);
        assertEquals(-lit, model.faceColor[0]);

        // a smooth face is lit per vertex
        model.faceColor[0] = NO_COLOR;
        model.setLightDirection(0, 10, 0);
        assertEquals(lit, model.faceBrightness[0]);
        assertEquals(NO_COLOR, model.faceColor[0]);

        // a frozen model is not relit
        Model3D frozen = new Model3D(3, 1, false, false, true, false, false);
        frozen.addFace(3, new int[] {frozen.addVertex(0, 0, 0), frozen.addVertex(100, 0, 0), frozen.addVertex(0, 0, 100)}, 0, 0);
        frozen.updateTransform();
        frozen.setLightDirection(0, 10, 0);
        assertEquals(0, frozen.faceColor[0]);
    }

    @Test
    void projectsForACameraAndCullsAgainstTheClipBox() {
        // The clip box lives in static Renderer fields, so it is set here instead of being
        // inherited from other tests.
        Renderer.clipLeft = -1000;
        Renderer.clipRight = 1000;
        Renderer.clipTop = -1000;
        Renderer.clipBottom = 1000;
        Renderer.clipNear = 0;
        Renderer.clipFar = 5000;
        Model3D model = triangle(100, 50, 1000);
        // With the camera at the origin and unrotated, screenX is x and cameraZ is z. Projection
        // shifts by 9 and divides by depth: (100 << 9) / 1000 = 51. Vertex 2 sits 100 further
        // away, at 1100.
        model.project(0, 0, 0, 0, 0, 0, 9, 10);
        assertTrue(model.visible);
        assertEquals(100, model.screenX[0]);
        assertEquals(1000, model.cameraZ[0]);
        assertEquals((100 << 9) / 1000, model.projectedX[0]);
        assertEquals((50 << 9) / 1000, model.projectedY[0]);
        assertEquals((50 << 9) / 1100, model.projectedY[2]);

        // a camera turned a quarter about Y sees the point on its depth axis; a point nearer than
        // nearZ keeps the unscaled value
        model.project(0, 0, 0, 0, 256, 0, 9, 10);
        assertEquals(1000, model.screenX[0]);
        assertEquals(-100, model.cameraZ[0]);
        assertEquals(1000 << 9, model.projectedX[0]);

        // A depth of 1000 lies past a far plane of 500, so the model is culled; clipFar is then
        // put back.
        Renderer.clipFar = 500;
        model.project(0, 0, 0, 0, 0, 0, 9, 10);
        assertFalse(model.visible);
        Renderer.clipFar = 5000;
    }
}
