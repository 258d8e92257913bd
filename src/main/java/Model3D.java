/*
 * Model3D holds an indexed polygon mesh of vertex coordinates and faces, where each face is a list
 * of vertex indices with front and back colours. A model can be built empty, read from a binary
 * byte array, read from a base-64 text resource, or merged from other models. Translation,
 * rotation, scale and shear are kept as pending settings. updateTransform applies them from the
 * base arrays into the point arrays when dirtyState asks for it, then recomputes bounds, normals
 * and lighting. project moves the transformed points into camera space and divides by depth, and
 * split sorts faces into per-cell models on an x/z grid.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Invariants: vertexCount never exceeds maxVertices and faceCount never exceeds maxFaces. Array
 * entries past the counts are stale and are overwritten by later adds.
 */
public class Model3D {

    public boolean visible;
    public boolean shaded;
    public boolean transparent;
    public boolean doubleSided;
    /**
     * When set, allocate points the point arrays at the base arrays, so a write to one is seen in
     * the other.
     */
    private boolean sharedVertices;
    /**
     * When set, allocate skips the per-face bound arrays, and computeBounds skips filling them.
     * Together with frozen it also skips the normal arrays.
     */
    public boolean flatShaded;
    /**
     * When set, every lighting method and computeFaceBrightness return without touching colours or
     * brightness. setLightingWithReset and setViewLight still update viewScale and viewDistance
     * first.
     */
    public boolean frozen;
    /**
     * When set, allocate leaves faceRenderFlags and faceExtraData null, and addFaceTo does not
     * copy extra data.
     */
    public boolean untextured;
    /**
     * When set, the five screen arrays stay null until allocateScreen is called. project writes
     * into them, so they must exist before it runs.
     */
    public boolean noScreenCoords;
    /**
     * Despite the name, this array is sized by maxVertices and indexed by vertex, as setFaceAlpha
     * and addFaceTo use it.
     */
    public byte[] faceTransparency;
    public byte[] faceRenderFlags;
    private static byte[] encodeTable = new byte[64];
    public int vertexCount;
    public int faceCount;
    public int userTag;
    public int dirtyState; // 0 = up to date, 1 = full transform pending, 2 = copy base vertices only
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int minZ;
    public int maxZ;
    public int groupId;
    private int precision;
    /**
     * Sentinel value. A face whose faceColor equals it is lit per vertex, and any other faceColor
     * is replaced by a flat brightness. The loaders also store it in place of the file value 32767
     * in faceTexU and faceTexV.
     */
    private int noColor;
    public int maxVertices;
    private int maxFaces;
    private int offsetX;
    private int offsetY;
    private int offsetZ;
    private int angleX;
    private int angleY;
    private int angleZ;
    private int scaleX;
    private int scaleY;
    private int scaleZ;
    private int shearXY;
    private int shearXZ;
    private int shearYX;
    private int shearYZ;
    private int shearZX;
    private int shearZY;
    /**
     * Transform level from 0 to 4, set by updateTransformType. updateTransform applies every step
     * whose level is at or below this one.
     */
    private int transformType;
    private int lightX;
    private int lightY;
    private int lightZ;
    /**
     * Integer length of the light vector (lightX, lightY, lightZ), used in the brightness divisor.
     */
    private int lightMagnitude;
    /**
     * Multiplied by lightMagnitude and shifted right by 8 to give the brightness divisor in
     * computeFaceBrightness.
     */
    protected int viewDistance;
    protected int viewScale;
    /**
     * Read cursor shared by all readEncodedInt calls. It must be set back to 0 whenever a new
     * buffer is read.
     */
    private int readPos;
    private int readBase;
    /**
     * Largest extent along one axis of any single face, not of the whole model.
     */
    private int maxRadius;
    public int[] screenX;
    public int[] screenY;
    public int[] cameraZ;
    public int[] projectedX;
    public int[] projectedY;
    /**
     * Indexed by vertex. It holds the per-vertex brightness for smooth-lit faces, written by
     * computeFaceBrightness.
     */
    public int[] faceBrightness;
    public int[] faceVertexCount;
    /**
     * faceTexU and faceTexV hold each face's front and back colour, as addFace stores them.
     */
    public int[] faceTexU;
    public int[] faceTexV;
    public int[] faceSortKey;
    /**
     * computeNormals sets this to -1 for each face. The copy paths carry it over unchanged.
     */
    public int[] faceTag;
    /**
     * noColor marks a face lit per vertex. Any other value is overwritten with the face's flat
     * brightness on each lighting pass.
     */
    public int[] faceColor;
    /**
     * Normals are scaled so that their length is about 256; see computeNormals.
     */
    public int[] faceNormalX;
    public int[] faceNormalY;
    public int[] faceNormalZ;
    public int[] faceExtraData;
    private static int[] trigTable = new int[512]; // 256 sin + 256 cos, scale 32768
    private static int[] fineTrigTable = new int[2048]; // 1024 sin + 1024 cos, scale 32768
    /**
     * Maps a byte value to its digit value 0..63. Bytes that are not digits map to 0.
     */
    private static int[] decodeTable;
    /**
     * The base arrays hold untransformed coordinates. The point arrays receive the transformed
     * copy on each full update.
     */
    public int[] baseX;
    public int[] baseY;
    public int[] baseZ;
    public int[] pointX;
    public int[] pointY;
    public int[] pointZ;
    /**
     * Per-face axis-aligned bounds in transformed space. They exist only when flatShaded is false.
     */
    private int[] faceMinX;
    private int[] faceMaxX;
    private int[] faceMinY;
    private int[] faceMaxY;
    private int[] faceMinZ;
    private int[] faceMaxZ;
    /**
     * Each row is the array passed to addFace, kept by reference.
     */
    public int[][] faceVertexIndices;
    /**
     * Per-face path of indices back to the faces this one came from, through loads and merges.
     */
    private int[][] faceSourceIds;

    /**
     * Creates an empty model with room for the given counts. Each face's source path starts as its
     * own index, so face 3 gets [3].
     */
    public Model3D(int maxVertices, int maxFaces) {
        dirtyState = 1;
        visible = true;
        shaded = true;
        transparent = false;
        doubleSided = false;
        groupId = -1;
        sharedVertices = false;
        flatShaded = false;
        frozen = false;
        untextured = false;
        noScreenCoords = false;
        precision = 4;
        noColor = 12345678;
        maxRadius = 12345678;
        lightX = 180;
        lightY = 155;
        lightZ = 95;
        lightMagnitude = 256;
        viewDistance = 512;
        viewScale = 32;
        allocate(maxVertices, maxFaces);
        faceSourceIds = new int[maxFaces][1];
        int index = 0;
        while(index < maxFaces) {
            faceSourceIds[index][0] = index;
            index++;
            if(Settings.abortFlag != 0)
                break;
        }
    }

    /**
     * Empty model with chosen storage flags. Source paths stay null, and merge then gives each
     * face its own index as its path.
     */
    public Model3D(int maxVertices, int maxFaces, boolean sharedVertices, boolean flatShaded, boolean frozen, boolean untextured, boolean noScreenCoords) {
        dirtyState = 1;
        visible = true;
        shaded = true;
        transparent = false;
        doubleSided = false;
        groupId = -1;
        this.sharedVertices = false;
        this.flatShaded = false;
        this.frozen = false;
        this.untextured = false;
        this.noScreenCoords = false;
        precision = 4;
        noColor = 12345678;
        maxRadius = 12345678;
        lightX = 180;
        lightY = 155;
        lightZ = 95;
        lightMagnitude = 256;
        viewDistance = 512;
        viewScale = 32;
        // The flags must be stored before allocate, because allocate reads them to decide which
        // optional arrays to create.
        this.sharedVertices = sharedVertices;
        this.flatShaded = flatShaded;
        this.frozen = frozen;
        this.untextured = untextured;
        this.noScreenCoords = noScreenCoords;
        allocate(maxVertices, maxFaces);
    }

    /**
     * Binary layout: vertex count and face count as unsigned shorts, then all x, all y and all z
     * values as signed shorts. After that come the per-face vertex counts as bytes, front colours,
     * back colours, one shading byte per face, and finally the vertex indices.
     */
    public Model3D(byte[] src, int offset, boolean unused) {
        int abortFlag = Settings.abortFlag;
        dirtyState = 1;
        visible = true;
        shaded = true;
        transparent = false;
        doubleSided = false;
        groupId = -1;
        sharedVertices = false;
        flatShaded = false;
        frozen = false;
        untextured = false;
        noScreenCoords = false;
        precision = 4;
        noColor = 12345678;
        maxRadius = 12345678;
        lightX = 180;
        lightY = 155;
        lightZ = 95;
        lightMagnitude = 256;
        viewDistance = 512;
        viewScale = 32;
        int vertexCount = Archive.readUnsignedShort(src, offset);
        offset += 2;
        int faceCount = Archive.readUnsignedShort(src, offset);
        offset += 2;
        // This path has no duplicate merging. Vertices are written straight into the base arrays,
        // and vertexCount is set once all three axes are read.
        allocate(vertexCount, faceCount);
        faceSourceIds = new int[faceCount][1];
        int i = 0;
        while(i < vertexCount) {
            baseX[i] = Archive.readShort(src, offset);
            offset += 2;
            i++;
            if(abortFlag != 0)
                break;
        }
        i = 0;
        while(i < vertexCount) {
            baseY[i] = Archive.readShort(src, offset);
            offset += 2;
            i++;
            if(abortFlag != 0)
                break;
        }
        i = 0;
        while(i < vertexCount) {
            baseZ[i] = Archive.readShort(src, offset);
            offset += 2;
            i++;
            if(abortFlag != 0)
                break;
        }
        this.vertexCount = vertexCount;
        i = 0;
        while(i < faceCount) {
            // Counts are read as unsigned bytes, so a face has 0..255 vertices.
            faceVertexCount[i] = src[offset++] & 0xff;
            i++;
            if(abortFlag != 0)
                break;
        }
        // 32767 marks a face side without a value
        for(i = 0; i < faceCount; i++) {
            faceTexU[i] = Archive.readShort(src, offset);
            offset += 2;
            if(abortFlag != 0)
                break;
            if(faceTexU[i] == 32767)
                faceTexU[i] = noColor;
        }
        for(i = 0; i < faceCount; i++) {
            faceTexV[i] = Archive.readShort(src, offset);
            offset += 2;
            if(abortFlag != 0)
                break;
            if(faceTexV[i] == 32767)
                faceTexV[i] = noColor;
        }
        for(i = 0; i < faceCount; i++) {
            // A shading byte of 0 gives faceColor 0, which later becomes a flat brightness. Any
            // other value gives noColor, which means per-vertex lighting.
            int type = src[offset++] & 0xff;
            if(type == 0) {
                faceColor[i] = 0;
                if(abortFlag != 0)
                    faceColor[i] = noColor;
            } else {
                faceColor[i] = noColor;
            }
            if(abortFlag != 0)
                break;
        }
        // vertex indices are single bytes for small models, shorts otherwise
        for(i = 0; i < faceCount; i++) {
            faceVertexIndices[i] = new int[faceVertexCount[i]];
            if(abortFlag != 0)
                return;
            for(int v = 0; v < faceVertexCount[i]; v++) {
                // The choice rests on the file's vertex count. For example, 200 vertices gives one
                // byte per index, while 300 vertices gives two bytes each.
                if(vertexCount < 256) {
                    faceVertexIndices[i][v] = src[offset++] & 0xff;
                    if(abortFlag != 0) {
                        faceVertexIndices[i][v] = Archive.readUnsignedShort(src, offset);
                        offset += 2;
                    }
                } else {
                    faceVertexIndices[i][v] = Archive.readUnsignedShort(src, offset);
                    offset += 2;
                }
                if(abortFlag != 0)
                    break;
            }
            if(abortFlag != 0)
                break;
        }
        // faceCount is published only after all index rows are filled. The second dirtyState write
        // keeps a full transform pending.
        this.faceCount = faceCount;
        dirtyState = 1;
    }

    /**
     * Loads a text model through Archive.open. A three-digit header gives the body length, and the
     * body is a run of readEncodedInt values. A read failure leaves an empty model whose face and
     * vertex arrays were never allocated.
     */
    public Model3D(String file) {
        int abortFlag = Settings.abortFlag;
        dirtyState = 1;
        visible = true;
        shaded = true;
        transparent = false;
        doubleSided = false;
        groupId = -1;
        sharedVertices = false;
        flatShaded = false;
        frozen = false;
        untextured = false;
        noScreenCoords = false;
        precision = 4;
        noColor = 12345678;
        maxRadius = 12345678;
        lightX = 180;
        lightY = 155;
        lightZ = 95;
        lightMagnitude = 256;
        viewDistance = 512;
        viewScale = 32;
        int modelSize = 0;
        InputStream stream = null;
        byte src[] = null;
        try {
            stream = Archive.open(file);
            stream = new DataInputStream(stream);
            src = new byte[3];
            readPos = 0;
            readBase = 0;
            int read;
            // read may return fewer bytes than asked for, so each loop keeps reading until the
            // buffer is full. A negative count means the stream ended early.
            for(int off = 0; off < 3; off += read) {
                read = stream.read(src, off, 3 - off);
                if(read < 0)
                    throw new EOFException();
                if(abortFlag != 0)
                    break;
            }

            // The header's three digits, decoded as a signed value, are the size of the body in
            // bytes.
            modelSize = readEncodedInt(src);
            src = new byte[modelSize];
            // A new buffer is about to be parsed, so the shared cursor goes back to the start.
            readPos = 0;
            readBase = 0;
            int loaded;
            for(int off = 0; off < modelSize; off += loaded) {
                loaded = stream.read(src, off, modelSize - off);
                if(loaded < 0)
                    throw new EOFException();
                if(abortFlag != 0)
                    break;
            }

            stream.close();
        }
        catch(IOException e) {
            if(stream != null)
                try {
                    stream.close();
                }
                catch(IOException ignored) {
                }
            // On failure both counts are zero and allocate has not run. Methods that loop over the
            // counts do nothing, but the arrays themselves are null.
            vertexCount = 0;
            faceCount = 0;
            return;
        }
        int vCount = readEncodedInt(src);
        int fCount = readEncodedInt(src);
        allocate(vCount, fCount);
        faceSourceIds = new int[fCount][];
        int i = 0;
        // findOrAddVertex merges vertices with the same coordinates, so vertexCount can end up
        // lower than vCount.
        while(i < vCount) {
            int x = readEncodedInt(src);
            int y = readEncodedInt(src);
            int z = readEncodedInt(src);
            findOrAddVertex(x, y, z);
            i++;
            if(abortFlag != 0)
                break;
        }
        for(i = 0; i < fCount; i++) {
            int numVerts = readEncodedInt(src);
            int frontColor = readEncodedInt(src);
            int backColor = readEncodedInt(src);
            int sourceCount = readEncodedInt(src);
            // These two are read once per face, so the values from the last face are the ones
            // kept.
            viewDistance = readEncodedInt(src);
            viewScale = readEncodedInt(src);
            int smooth = readEncodedInt(src);
            // A fresh array is made for each face because addFace keeps it by reference.
            int indices[] = new int[numVerts];
            if(abortFlag != 0)
                return;
            for(int v = 0; v < numVerts; v++) {
                indices[v] = readEncodedInt(src);
                if(abortFlag != 0)
                    break;
            }

            int sources[] = new int[sourceCount];
            for(int s = 0; s < sourceCount; s++) {
                sources[s] = readEncodedInt(src);
                if(abortFlag != 0)
                    break;
            }

            int faceIndex = addFace(numVerts, indices, frontColor, backColor);
            faceSourceIds[i] = sources;
            // smooth works like the binary shading byte: 0 gives flat lighting and anything else
            // gives noColor.
            if(smooth == 0) {
                faceColor[faceIndex] = 0;
                if(abortFlag != 0)
                    faceColor[faceIndex] = noColor;
            } else {
                faceColor[faceIndex] = noColor;
            }
            if(abortFlag != 0)
                break;
        }

        dirtyState = 1;
    }

    /**
     * Merges the first count models with chosen storage flags. Source paths are not recorded, so
     * faceSourceIds stays null. noScreenCoords stays false, so the screen arrays are allocated.
     */
    public Model3D(Model3D models[], int count, boolean sharedVertices, boolean flatShaded, boolean frozen, boolean untextured) {
        dirtyState = 1;
        visible = true;
        shaded = true;
        transparent = false;
        doubleSided = false;
        groupId = -1;
        this.sharedVertices = false;
        this.flatShaded = false;
        this.frozen = false;
        this.untextured = false;
        this.noScreenCoords = false;
        precision = 4;
        noColor = 12345678;
        maxRadius = 12345678;
        lightX = 180;
        lightY = 155;
        lightZ = 95;
        lightMagnitude = 256;
        viewDistance = 512;
        viewScale = 32;
        // As in the flag constructor, the flags are set before merge so that its call to allocate
        // sees them.
        this.sharedVertices = sharedVertices;
        this.flatShaded = flatShaded;
        this.frozen = frozen;
        this.untextured = untextured;
        merge(models, count, false);
    }

    /**
     * Merges the first count models with default flags and records a source path for each face.
     */
    public Model3D(Model3D models[], int count) {
        dirtyState = 1;
        visible = true;
        shaded = true;
        transparent = false;
        doubleSided = false;
        groupId = -1;
        sharedVertices = false;
        flatShaded = false;
        frozen = false;
        untextured = false;
        noScreenCoords = false;
        precision = 4;
        noColor = 12345678;
        maxRadius = 12345678;
        lightX = 180;
        lightY = 155;
        lightZ = 95;
        lightMagnitude = 256;
        viewDistance = 512;
        viewScale = 32;
        merge(models, count, true);
    }

    /**
     * Creates all arrays for the given capacity and resets both counts and the transform. Any
     * earlier mesh data held by this object is dropped.
     */
    private void allocate(int maxVertices, int maxFaces) {
        baseX = new int[maxVertices];
        baseY = new int[maxVertices];
        baseZ = new int[maxVertices];
        faceBrightness = new int[maxVertices];
        faceTransparency = new byte[maxVertices];
        faceVertexCount = new int[maxFaces];
        faceVertexIndices = new int[maxFaces][];
        faceTexU = new int[maxFaces];
        faceTexV = new int[maxFaces];
        faceColor = new int[maxFaces];
        faceTag = new int[maxFaces];
        faceSortKey = new int[maxFaces];
        if(!noScreenCoords) {
            screenX = new int[maxVertices];
            screenY = new int[maxVertices];
            cameraZ = new int[maxVertices];
            projectedX = new int[maxVertices];
            projectedY = new int[maxVertices];
        }
        if(!untextured) {
            faceRenderFlags = new byte[maxFaces];
            faceExtraData = new int[maxFaces];
        }
        if(sharedVertices) {
            pointX = baseX;
            pointY = baseY;
            pointZ = baseZ;
            if(Settings.abortFlag != 0) {
                pointX = new int[maxVertices];
                pointY = new int[maxVertices];
                pointZ = new int[maxVertices];
            }
        } else {
            pointX = new int[maxVertices];
            pointY = new int[maxVertices];
            pointZ = new int[maxVertices];
        }
        // Normals are needed unless the model is both frozen and flatShaded. That is the same case
        // in which computeNormals returns early.
        if(!frozen || !flatShaded) {
            faceNormalX = new int[maxFaces];
            faceNormalY = new int[maxFaces];
            faceNormalZ = new int[maxFaces];
        }
        if(!flatShaded) {
            faceMinX = new int[maxFaces];
            faceMaxX = new int[maxFaces];
            faceMinY = new int[maxFaces];
            faceMaxY = new int[maxFaces];
            faceMinZ = new int[maxFaces];
            faceMaxZ = new int[maxFaces];
        }
        // Scale and shear value 256 means 1.0 in the 8-bit fixed point used by applyScale and
        // applyShear, so this is the identity transform.
        faceCount = 0;
        vertexCount = 0;
        this.maxVertices = maxVertices;
        this.maxFaces = maxFaces;
        offsetZ = 0;
        offsetY = 0;
        offsetX = 0;
        angleZ = 0;
        angleY = 0;
        angleX = 0;
        scaleZ = 256;
        scaleY = 256;
        scaleX = 256;
        shearZY = 256;
        shearZX = 256;
        shearYZ = 256;
        shearYX = 256;
        shearXZ = 256;
        shearXY = 256;
        transformType = 0;
    }

    /**
     * Sizes the screen arrays to the current vertexCount, not maxVertices. Call it after the model
     * is filled.
     */
    public void allocateScreen() {
        screenX = new int[vertexCount];
        screenY = new int[vertexCount];
        cameraZ = new int[vertexCount];
        projectedX = new int[vertexCount];
        projectedY = new int[vertexCount];
    }

    /**
     * Only the counters are cleared. The arrays keep their contents and later adds overwrite them.
     */
    public void reset() {
        faceCount = 0;
        vertexCount = 0;
    }

    /**
     * Drops the last faces and vertices by lowering the counts, clamped at zero. For example,
     * shrink(3, 0) with faceCount 2 leaves faceCount at 0.
     */
    public void shrink(int faceDec, int vertexDec) {
        faceCount -= faceDec;
        if(faceCount < 0)
            faceCount = 0;
        vertexCount -= vertexDec;
        if(vertexCount < 0)
            vertexCount = 0;
    }

    /**
     * Sizes storage to the sum of the source counts, then copies every face. Vertices are merged
     * through findOrAddVertex, so shared corners collapse and the final vertexCount can be below
     * the allocation. Only faceCount, vertexCount and the listed per-face arrays of each source
     * are read.
     */
    public void merge(Model3D[] models, int count, boolean tagSources) {
        int abortFlag = Settings.abortFlag;
        int faceCount = 0;
        int vertexCount = 0;
        for(int i = 0; i < count; i++) {
            faceCount += models[i].faceCount;
            vertexCount += models[i].vertexCount;
            if(abortFlag != 0)
                break;
        }

        allocate(vertexCount, faceCount);
        if(tagSources) {
            faceSourceIds = new int[faceCount][];
        }
        for(int i = 0; i < count; i++) {
            Model3D model = models[i];
            // This bakes each source's pending transform into that source's own base arrays and
            // resets its transform, so the source models are changed by the merge.
            model.commitTransform();
            // The view and light settings are overwritten by each source in turn, so the last
            // model's values stay.
            viewScale = model.viewScale;
            viewDistance = model.viewDistance;
            lightX = model.lightX;
            lightY = model.lightY;
            lightZ = model.lightZ;
            lightMagnitude = model.lightMagnitude;
            if(abortFlag != 0)
                return;
            for(int face = 0; face < model.faceCount; face++) {
                int numFaceVerts = model.faceVertexCount[face];
                int faceVertexIndex[] = new int[numFaceVerts];
                int modelVertexIndex[] = model.faceVertexIndices[face];
                if(abortFlag != 0)
                    break;
                for(int vert = 0; vert < model.faceVertexCount[face]; vert++) {
                    faceVertexIndex[vert] = findOrAddVertex(model.baseX[modelVertexIndex[vert]], model.baseY[modelVertexIndex[vert]], model.baseZ[modelVertexIndex[vert]]);
                    if(abortFlag != 0)
                        break;
                }

                // The front and back colours are carried over in the two addFace slots, and
                // colour, tag and sort key are copied straight after.
                int newFaceIndex = addFace(model.faceVertexCount[face], faceVertexIndex, model.faceTexU[face], model.faceTexV[face]);
                faceColor[newFaceIndex] = model.faceColor[face];
                faceTag[newFaceIndex] = model.faceTag[face];
                faceSortKey[newFaceIndex] = model.faceSortKey[face];
                if(tagSources) {
                    // With more than one source, each face's source-id path is prefixed with the
                    // model's index in the array, so faces can be traced back through nested
                    // merges. A single source keeps its path unchanged. A source that keeps no
                    // paths gives each face its own index as its path.
                    int sourceIds[] = model.faceSourceIds != null ? model.faceSourceIds[face] : new int[] {face};
                    if(count > 1) {
                        // prefix the source ids with the index of the merged model
                        faceSourceIds[newFaceIndex] = new int[sourceIds.length + 1];
                        faceSourceIds[newFaceIndex][0] = i;
                        for(int s = 0; s < sourceIds.length; s++) {
                            faceSourceIds[newFaceIndex][s + 1] = sourceIds[s];
                            if(abortFlag != 0)
                                break;
                        }

                    } else {
                        faceSourceIds[newFaceIndex] = new int[sourceIds.length];
                        for(int s = 0; s < sourceIds.length; s++) {
                            faceSourceIds[newFaceIndex][s] = sourceIds[s];
                            if(abortFlag != 0)
                                break;
                        }

                    }
                }
                if(abortFlag != 0)
                    break;
            }

            if(abortFlag != 0)
                break;
        }

        dirtyState = 1;
    }

    /**
     * Linear search for an exact duplicate before appending, so shared corners get one vertex
     * index. The cost is O(vertexCount) per call. Returns -1 when full.
     */
    public int findOrAddVertex(int x, int y, int z) {
        int abortFlag = Settings.abortFlag;
        for(int i = 0; i < vertexCount; i++) {
            if(baseX[i] == x && baseY[i] == y && baseZ[i] == z)
                return i;
            if(abortFlag != 0)
                break;
        }

        if(vertexCount >= maxVertices)
            return -1;
        baseX[vertexCount] = x;
        baseY[vertexCount] = y;
        baseZ[vertexCount] = z;
        return vertexCount++;
    }

    /**
     * Appends without looking for a duplicate, so the same point can get several indices. Returns
     * -1 when the model is full.
     */
    public int addVertex(int x, int y, int z) {
        if(vertexCount >= maxVertices) {
            return -1;
        } else {
            baseX[vertexCount] = x;
            baseY[vertexCount] = y;
            baseZ[vertexCount] = z;
            return vertexCount++;
        }
    }

    /**
     * The front and back colours are stored in faceTexU and faceTexV as they are. The vertex index
     * array is kept by reference, not copied, so the caller must not reuse it for another face.
     */
    public int addFace(int vertexCount, int vertexIndices[], int frontColor, int backColor) {
        if(faceCount >= maxFaces) {
            return -1;
        } else {
            faceVertexCount[faceCount] = vertexCount;
            faceVertexIndices[faceCount] = vertexIndices;
            faceTexU[faceCount] = frontColor;
            faceTexV[faceCount] = backColor;
            dirtyState = 1;
            return faceCount++;
        }
    }

    /**
     * Sorts faces into cellCount models by grid cell. Rows run along z and columns along x, and
     * cell = col + row * gridCols. Both passes compute the cell the same way, so each cell's face
     * capacity matches the faces it gets. A face centre outside the grid gives an out-of-range
     * cell and an ArrayIndexOutOfBoundsException.
     */
    public Model3D[] split(int unused0, int unused1, int tileW, int tileH, int gridCols, int cellCount, int cellVertexLimit, boolean untexturedCells) {
        int abortFlag = Settings.abortFlag;
        commitTransform();
        int totalVertices[] = new int[cellCount];
        int totalFaces[] = new int[cellCount];
        for(int t = 0; t < cellCount; t++) {
            totalVertices[t] = 0;
            totalFaces[t] = 0;
            if(abortFlag != 0)
                break;
        }
        // count vertices and faces per grid cell, by face centre in x and z
        for(int i = 0; i < faceCount; i++) {
            int sumX = 0;
            int sumZ = 0;
            int vertexCount = faceVertexCount[i];
            int vi[] = faceVertexIndices[i];
            for(int t = 0; t < vertexCount; t++) {
                sumX += baseX[vi[t]];
                sumZ += baseZ[vi[t]];
                if(abortFlag != 0)
                    break;
            }
            // The face centre divided by the tile size gives the cell. For example, a triangle
            // with x values 100, 200 and 300 and tileW 128 gives 600 / 384 = 1. Java division
            // rounds toward zero, so small negative centres also land in column 0.
            int col = sumX / (vertexCount * tileW);
            int row = sumZ / (vertexCount * tileH);
            int cell = col + row * gridCols;
            totalVertices[cell] += vertexCount;
            totalFaces[cell]++;
            if(abortFlag != 0)
                break;
        }
        Model3D models[] = new Model3D[cellCount];
        for(int i = 0; i < cellCount; i++) {
            // A cell's vertex capacity is capped at cellVertexLimit. Shared vertices are counted
            // once per face here, so the cap trims only the overestimate unless a cell really is
            // over the limit; then addFaceTo leaves out the faces that do not fit.
            if(totalVertices[i] > cellVertexLimit)
                totalVertices[i] = cellVertexLimit;
            // Cells are made with sharedVertices, flatShaded, frozen and noScreenCoords all set.
            // That means no normals, no per-face bounds and no lighting changes, and the point
            // arrays alias the base arrays.
            models[i] = new Model3D(totalVertices[i], totalFaces[i], true, true, true, untexturedCells, true);
            models[i].viewDistance = viewDistance;
            models[i].viewScale = viewScale;
            if(abortFlag != 0)
                break;
        }
        for(int i = 0; i < faceCount; i++) {
            int sumX = 0;
            int sumZ = 0;
            int numFaceVerts = faceVertexCount[i];
            int faceVerts[] = faceVertexIndices[i];
            for(int t = 0; t < numFaceVerts; t++) {
                sumX += baseX[faceVerts[t]];
                sumZ += baseZ[faceVerts[t]];
                if(abortFlag != 0)
                    break;
            }
            int col = sumX / (numFaceVerts * tileW);
            int row = sumZ / (numFaceVerts * tileH);
            int cell = col + row * gridCols;
            addFaceTo(models[cell], faceVerts, numFaceVerts, i);
            if(abortFlag != 0)
                break;
        }
        // Screen arrays are created last, because noScreenCoords skipped them and allocateScreen
        // sizes them by each cell's final vertexCount.
        for(int i = 0; i < cellCount; i++) {
            if(abortFlag != 0)
                return models;
            models[i].allocateScreen();
        }
        return models;
    }

    /**
     * Copies one of this model's faces into target, merging its vertices with those already there.
     * If target runs out of vertex room, the face is skipped, but any vertices already added for
     * it stay in target.
     */
    public void addFaceTo(Model3D target, int vi[], int numFaceVerts, int sourceFaceIndex) {
        int abortFlag = Settings.abortFlag;
        int targetVertexIndices[] = new int[numFaceVerts];
        for(int k = 0; k < numFaceVerts; k++) {
            targetVertexIndices[k] = target.findOrAddVertex(baseX[vi[k]], baseY[vi[k]], baseZ[vi[k]]);
            // a full cell leaves out the face
            if(targetVertexIndices[k] < 0)
                return;
            // Brightness and transparency are stored per vertex, so they follow each vertex to its
            // new index.
            target.faceBrightness[targetVertexIndices[k]] = faceBrightness[vi[k]];
            target.faceTransparency[targetVertexIndices[k]] = faceTransparency[vi[k]];
            if(abortFlag != 0)
                break;
        }
        int face = target.addFace(numFaceVerts, targetVertexIndices, faceTexU[sourceFaceIndex], faceTexV[sourceFaceIndex]);
        // Extra data is copied only when both models allocated that array.
        if(!target.untextured && !untextured)
            target.faceExtraData[face] = faceExtraData[sourceFaceIndex];
        target.faceColor[face] = faceColor[sourceFaceIndex];
        target.faceTag[face] = faceTag[sourceFaceIndex];
        target.faceSortKey[face] = faceSortKey[sourceFaceIndex];
    }

    /**
     * Sets the view values, then resets every face colour and relights. With fullReset, faces
     * become noColor, which means per-vertex lighting; without it, faces become 0 and get a flat
     * brightness. For example, levels 10 and level 32 give viewScale 216 and viewDistance 640.
     */
    public void setLightingWithReset(boolean fullReset, int levels, int level, int x, int y, int z) {
        int abortFlag = Settings.abortFlag;
        viewScale = 256 - levels * 4;
        viewDistance = (64 - level) * 16 + 128;
        if(frozen) {
            return;
        }
        for(int i = 0; i < faceCount; i++) {
            if(abortFlag != 0)
                return;
            if(fullReset) {
                faceColor[i] = noColor;
                if(abortFlag != 0)
                    faceColor[i] = 0;
            } else {
                faceColor[i] = 0;
            }
            if(abortFlag != 0)
                break;
        }

        lightX = x;
        lightY = y;
        lightZ = z;
        // The length is truncated. The default light (180, 155, 95) gives sqrt(65450), which is
        // about 255.8, so 255.
        lightMagnitude = (int)Math.sqrt(x * x + y * y + z * z);
        computeFaceBrightness();
    }

    /**
     * Same view formulas as setLightingWithReset, but face colours keep their flat or per-vertex
     * choice.
     */
    public void setViewLight(int levels, int level, int x, int y, int z) {
        viewScale = 256 - levels * 4;
        viewDistance = (64 - level) * 16 + 128;
        if(frozen)
            return;
        lightX = x;
        lightY = y;
        lightZ = z;
        lightMagnitude = (int)Math.sqrt(x * x + y * y + z * z);
        computeFaceBrightness();
    }

    public void setLightDirection(int x, int y, int z) {
        if(frozen)
            return;
        lightX = x;
        lightY = y;
        lightZ = z;
        lightMagnitude = (int)Math.sqrt(x * x + y * y + z * z);
        computeFaceBrightness();
    }

    public void setFaceAlpha(int vi, int a) {
        faceTransparency[vi] = (byte)a;
    }

    /**
     * + binds tighter than &, so the sum wraps into 0..255. For example, 250 + 10 gives 4, and a
     * result of -1 gives 255.
     */
    public void addRotation(int ax, int ay, int az) {
        angleX = angleX + ax & 0xff;
        angleY = angleY + ay & 0xff;
        angleZ = angleZ + az & 0xff;
        updateTransformType();
        dirtyState = 1;
    }

    public void setRotation(int ax, int ay, int az) {
        angleX = ax & 0xff;
        angleY = ay & 0xff;
        angleZ = az & 0xff;
        updateTransformType();
        dirtyState = 1;
    }

    /**
     * Adds to the current offset, whereas setTranslation replaces it. Both mark a full transform
     * as pending.
     */
    public void translate(int x, int y, int z) {
        offsetX += x;
        offsetY += y;
        offsetZ += z;
        updateTransformType();
        dirtyState = 1;
    }

    public void setTranslation(int x, int y, int z) {
        offsetX = x;
        offsetY = y;
        offsetZ = z;
        updateTransformType();
        dirtyState = 1;
    }

    /**
     * Picks the highest step that differs from identity. Because updateTransform runs every step
     * up to this level, a model with only an offset does no rotation work.
     */
    private void updateTransformType() {
        if(shearXY != 256 || shearXZ != 256 || shearYX != 256 || shearYZ != 256 || shearZX != 256 || shearZY != 256) {
            transformType = 4;
        } else
        if(scaleX != 256 || scaleY != 256 || scaleZ != 256) {
            transformType = 3;
        } else
        if(angleX != 0 || angleY != 0 || angleZ != 0) {
            transformType = 2;
        } else
        if(offsetX != 0 || offsetY != 0 || offsetZ != 0) {
            transformType = 1;
        } else {
            transformType = 0;
        }
    }

    private void applyTranslation(int x, int y, int z) {
        for(int i = 0; i < vertexCount; i++) {
            pointX[i] += x;
            pointY[i] += y;
            pointZ[i] += z;
            if(Settings.abortFlag != 0)
                break;
        }

    }

    /**
     * Rotates about Z, then X, then Y. Each step uses sine and cosine scaled by 32768 and shifts
     * the product right by 15. The angle indexes trigTable directly, so it must be in 0..255. The
     * new coordinate is computed into a temporary first, because the formula for the other
     * coordinate still needs the old value.
     */
    private void applyRotation(int ax, int ay, int az) {
        for(int i = 0; i < vertexCount; i++) {
            if(az != 0) {
                int sinZ = trigTable[az];
                int cosZ = trigTable[az + 256];
                int rx = pointY[i] * sinZ + pointX[i] * cosZ >> 15;
                pointY[i] = pointY[i] * cosZ - pointX[i] * sinZ >> 15;
                pointX[i] = rx;
            }
            if(ax != 0) {
                int sinX = trigTable[ax];
                int cosX = trigTable[ax + 256];
                int ry = pointY[i] * cosX - pointZ[i] * sinX >> 15;
                pointZ[i] = pointY[i] * sinX + pointZ[i] * cosX >> 15;
                pointY[i] = ry;
            }
            if(ay != 0) {
                int sinY = trigTable[ay];
                int cosY = trigTable[ay + 256];
                int rz = pointZ[i] * sinY + pointX[i] * cosY >> 15;
                pointZ[i] = pointZ[i] * cosY - pointX[i] * sinY >> 15;
                pointX[i] = rz;
            }
            if(Settings.abortFlag != 0)
                break;
        }

    }

    /**
     * Each term adds one axis times factor/256 to another. The terms run in sequence, so later
     * ones see coordinates already changed by earlier ones.
     */
    private void applyShear(int sxy, int sxz, int syx, int syz, int szx, int szy) {
        for(int i = 0; i < vertexCount; i++) {
            if(sxy != 0)
                pointX[i] += pointY[i] * sxy >> 8;
            if(sxz != 0)
                pointZ[i] += pointY[i] * sxz >> 8;
            if(syx != 0)
                pointX[i] += pointZ[i] * syx >> 8;
            if(syz != 0)
                pointY[i] += pointZ[i] * syz >> 8;
            if(szx != 0)
                pointZ[i] += pointX[i] * szx >> 8;
            if(szy != 0)
                pointY[i] += pointX[i] * szy >> 8;
            if(Settings.abortFlag != 0)
                break;
        }

    }

    /**
     * Factors are 8-bit fixed point. For example, 100 * 512 >> 8 gives 200, which doubles the
     * coordinate.
     */
    private void applyScale(int sx, int sy, int sz) {
        for(int i = 0; i < vertexCount; i++) {
            pointX[i] = pointX[i] * sx >> 8;
            pointY[i] = pointY[i] * sy >> 8;
            pointZ[i] = pointZ[i] * sz >> 8;
            if(Settings.abortFlag != 0)
                break;
        }

    }

    /**
     * Builds model bounds and maxRadius from per-face bounds over the transformed points. With no
     * faces, the ±999999 starting values remain. Each face must have at least one vertex, because
     * vi[0] seeds the face's bounds.
     */
    private void computeBounds() {
        int abortFlag = Settings.abortFlag;
        minZ = 999999;
        minY = 999999;
        minX = 999999;
        maxZ = -999999;
        maxY = -999999;
        maxX = -999999;
        maxRadius = -999999;
        for(int face = 0; face < faceCount; face++) {
            int vi[] = faceVertexIndices[face];
            int first = vi[0];
            int numVerts = faceVertexCount[face];
            int lowX = pointX[first];
            int highX = lowX;
            int lowY = pointY[first];
            int highY = lowY;
            int lowZ = pointZ[first];
            int highZ = lowZ;
            for(int v = 0; v < numVerts; v++) {
                int vertex = vi[v];
                if(abortFlag != 0)
                    break;
                // else-if is enough here: low and high start equal at the first vertex, so a value
                // cannot be both below low and above high.
                if(pointX[vertex] < lowX)
                    lowX = pointX[vertex];
                else if(pointX[vertex] > highX)
                    highX = pointX[vertex];
                if(pointY[vertex] < lowY)
                    lowY = pointY[vertex];
                else if(pointY[vertex] > highY)
                    highY = pointY[vertex];
                if(pointZ[vertex] < lowZ)
                    lowZ = pointZ[vertex];
                else if(pointZ[vertex] > highZ)
                    highZ = pointZ[vertex];
            }
            if(!flatShaded) {
                faceMinX[face] = lowX;
                faceMaxX[face] = highX;
                faceMinY[face] = lowY;
                faceMaxY[face] = highY;
                faceMinZ[face] = lowZ;
                faceMaxZ[face] = highZ;
            }
            if(highX - lowX > maxRadius)
                maxRadius = highX - lowX;
            if(highY - lowY > maxRadius)
                maxRadius = highY - lowY;
            if(highZ - lowZ > maxRadius)
                maxRadius = highZ - lowZ;
            if(lowX < minX)
                minX = lowX;
            if(highX > maxX)
                maxX = highX;
            if(lowY < minY)
                minY = lowY;
            if(highY > maxY)
                maxY = highY;
            if(lowZ < minZ)
                minZ = lowZ;
            if(highZ > maxZ)
                maxZ = highZ;
            if(abortFlag != 0)
                return;
        }

    }

    /**
     * Gives flat faces a brightness equal to the dot product of normal and light divided by the
     * divisor. Smooth faces get a brightness per vertex from the average normal of the smooth
     * faces around each vertex. A zero divisor from a zero light or viewDistance throws
     * ArithmeticException.
     */
    public void computeFaceBrightness() {
        int abortFlag = Settings.abortFlag;
        if(frozen)
            return;
        // With the defaults of 512 and 256 the divisor is 512. A face with normal (0, 256, 0) and
        // light (180, 155, 95) then gets 256 * 155 / 512 = 77.
        int magnitude = viewDistance * lightMagnitude >> 8;
        for(int face = 0; face < faceCount; face++) {
            if(faceColor[face] != noColor) {
                int brightness = (faceNormalX[face] * lightX + faceNormalY[face] * lightY + faceNormalZ[face] * lightZ) / magnitude;
                faceColor[face] = brightness;
            }
            if(abortFlag != 0)
                break;
        }

        int accX[] = new int[vertexCount];
        int accY[] = new int[vertexCount];
        int accZ[] = new int[vertexCount];
        int accCount[] = new int[vertexCount];
        for(int v = 0; v < vertexCount; v++) {
            accX[v] = 0;
            accY[v] = 0;
            accZ[v] = 0;
            accCount[v] = 0;
            if(abortFlag != 0)
                break;
        }

        // smooth faces add their normal to every vertex they use
        for(int f = 0; f < faceCount; f++) {
            if(faceColor[f] == noColor) {
                for(int v = 0; v < faceVertexCount[f]; v++) {
                    int vi = faceVertexIndices[f][v];
                    accX[vi] += faceNormalX[f];
                    accY[vi] += faceNormalY[f];
                    accZ[vi] += faceNormalZ[f];
                    accCount[vi]++;
                    if(abortFlag != 0)
                        break;
                }

            }
            if(abortFlag != 0)
                break;
        }

        for(int v = 0; v < vertexCount; v++) {
            if(accCount[v] > 0) {
                // The summed normals are divided by the divisor times the count, which averages
                // the faces' contributions. For example, two faces with normal 256 along y and the
                // default light give 2 * 39680 / 1024 = 77.
                int brightness = (accX[v] * lightX + accY[v] * lightY + accZ[v] * lightZ) / (magnitude * accCount[v]);
                faceBrightness[v] = brightness;
            }
            if(abortFlag != 0)
                return;
        }
    }

    /**
     * Computes each face normal as the cross product of the edges from vertex 0 to vertices 1 and
     * 2, so every face needs at least three vertices. The normal is rescaled to a length of about
     * 256, then brightness is recomputed.
     */
    public void computeNormals() {
        int abortFlag = Settings.abortFlag;
        if(frozen && flatShaded)
            return;
        for(int f = 0; f < faceCount; f++) {
            int vi[] = faceVertexIndices[f];
            int ax = pointX[vi[0]];
            int ay = pointY[vi[0]];
            int az = pointZ[vi[0]];
            int dx1 = pointX[vi[1]] - ax;
            int dy1 = pointY[vi[1]] - ay;
            int dz1 = pointZ[vi[1]] - az;
            int dx2 = pointX[vi[2]] - ax;
            int dy2 = pointY[vi[2]] - ay;
            int dz2 = pointZ[vi[2]] - az;
            int nx = dy1 * dz2 - dy2 * dz1;
            int ny = dz1 * dx2 - dz2 * dx1;
            if(abortFlag != 0)
                return;
            int nz;
            // halve the normal until it fits, so the squares below don't overflow
            for(nz = dx1 * dy2 - dx2 * dy1; nx > 8192 || ny > 8192 || nz > 8192 || nx < -8192 || ny < -8192 || nz < -8192; nz >>= 1) {
                nx >>= 1;
                ny >>= 1;
                if(abortFlag != 0)
                    break;
            }

            // The length is scaled by 256, so component * 65536 / length gives about 256 *
            // component / |n|. For example, ny 100 alone gives length 25600, and 6553600 / 25600 =
            // 256.
            int normalLength = (int)(256D * Math.sqrt(nx * nx + ny * ny + nz * nz));
            if(normalLength <= 0)
                normalLength = 1;
            faceNormalX[f] = nx * 65536 / normalLength;
            faceNormalY[f] = ny * 65536 / normalLength;
            faceNormalZ[f] = nz * 65535 / normalLength;
            faceTag[f] = -1;
            if(abortFlag != 0)
                break;
        }

        computeFaceBrightness();
    }

    /**
     * dirtyState 2 only copies the base arrays. dirtyState 1 copies, applies the transform steps,
     * then rebuilds bounds, normals and brightness. dirtyState 0 does nothing, so repeated calls
     * are cheap until something marks the model dirty.
     */
    public void updateTransform() {
        int abortFlag = Settings.abortFlag;
        if(dirtyState == 2) {
            dirtyState = 0;
            for(int i = 0; i < vertexCount; i++) {
                pointX[i] = baseX[i];
                pointY[i] = baseY[i];
                pointZ[i] = baseZ[i];
                if(abortFlag != 0)
                    return;
            }

            // These wide bounds make project's clip test pass, since no bounds were measured.
            minZ = -9999999;
            minY = -9999999;
            minX = -9999999;
            maxZ = 9999999;
            maxY = 9999999;
            maxX = 9999999;
            maxRadius = 9999999;
            return;
        }
        if(dirtyState == 1) {
            dirtyState = 0;
            for(int i = 0; i < vertexCount; i++) {
                pointX[i] = baseX[i];
                pointY[i] = baseY[i];
                pointZ[i] = baseZ[i];
                if(abortFlag != 0)
                    break;
            }

            // The steps run in the order rotation, scale, shear, then translation, so the offset
            // is added last in world units.
            if(transformType >= 2)
                applyRotation(angleX, angleY, angleZ);
            if(transformType >= 3)
                applyScale(scaleX, scaleY, scaleZ);
            if(transformType >= 4)
                applyShear(shearXY, shearXZ, shearYX, shearYZ, shearZX, shearZY);
            if(transformType >= 1)
                applyTranslation(offsetX, offsetY, offsetZ);
            computeBounds();
            computeNormals();
        }
    }

    /**
     * Updates the transform, then hides the model if its bounds lie wholly outside the Renderer
     * clip box. Otherwise each point is moved relative to the camera and rotated about Z, then Y,
     * then X, using fineTrigTable angles in 0..1023. The screen arrays must already exist.
     */
    public void project(int camX, int camY, int camZ, int rotX, int rotY, int rotZ, int perspectiveShift, int nearZ) {
        int abortFlag = Settings.abortFlag;
        updateTransform();
        if(minZ > Renderer.clipFar || maxZ < Renderer.clipNear || minX > Renderer.clipRight || maxX < Renderer.clipLeft || minY > Renderer.clipBottom || maxY < Renderer.clipTop) {
            visible = false;
            return;
        }
        visible = true;
        int sinZ = 0;
        int cosZ = 0;
        int sinX = 0;
        int cosX = 0;
        int sinY = 0;
        int cosY = 0;
        if(rotZ != 0) {
            sinZ = fineTrigTable[rotZ];
            cosZ = fineTrigTable[rotZ + 1024];
        }
        if(rotY != 0) {
            sinY = fineTrigTable[rotY];
            cosY = fineTrigTable[rotY + 1024];
        }
        if(rotX != 0) {
            sinX = fineTrigTable[rotX];
            cosX = fineTrigTable[rotX + 1024];
        }
        for(int i = 0; i < vertexCount; i++) {
            int ax = pointX[i] - camX;
            int ay = pointY[i] - camY;
            int az = pointZ[i] - camZ;
            if(rotZ != 0) {
                int t = ay * sinZ + ax * cosZ >> 15;
                ay = ay * cosZ - ax * sinZ >> 15;
                ax = t;
            }
            if(rotY != 0) {
                int t = az * sinY + ax * cosY >> 15;
                az = az * cosY - ax * sinY >> 15;
                ax = t;
            }
            if(rotX != 0) {
                int t = ay * cosX - az * sinX >> 15;
                az = ay * sinX + az * cosX >> 15;
                ay = t;
            }
            // At or beyond nearZ, coordinates are shifted and divided by depth. For example, ax
            // 100, shift 9 and az 512 give 51200 / 512 = 100. Points nearer than nearZ keep the
            // shifted value without the division.
            if(az >= nearZ) {
                projectedX[i] = (ax << perspectiveShift) / az;
                if(abortFlag != 0)
                    projectedX[i] = ax << perspectiveShift;
            } else {
                projectedX[i] = ax << perspectiveShift;
            }
            if(az >= nearZ) {
                projectedY[i] = (ay << perspectiveShift) / az;
                if(abortFlag != 0)
                    projectedY[i] = ay << perspectiveShift;
            } else {
                projectedY[i] = ay << perspectiveShift;
            }
            // These three get the camera-space coordinates before the division.
            screenX[i] = ax;
            screenY[i] = ay;
            cameraZ[i] = az;
            if(abortFlag != 0)
                break;
        }

    }

    /**
     * Bakes the current transform into the base arrays and resets the transform to identity. After
     * this, the model's geometry no longer depends on the old offsets or angles.
     */
    public void commitTransform() {
        int abortFlag = Settings.abortFlag;
        updateTransform();
        for(int i = 0; i < vertexCount; i++) {
            baseX[i] = pointX[i];
            baseY[i] = pointY[i];
            baseZ[i] = pointZ[i];
            if(abortFlag != 0)
                return;
        }

        offsetX = 0;
        offsetY = 0;
        offsetZ = 0;
        angleX = 0;
        angleY = 0;
        angleZ = 0;
        scaleX = 256;
        scaleY = 256;
        scaleZ = 256;
        shearXY = 256;
        shearXZ = 256;
        shearYX = 256;
        shearYZ = 256;
        shearZX = 256;
        shearZY = 256;
        transformType = 0;
    }

    /**
     * A single-source merge with source paths kept, so each face's path is copied unchanged. Like
     * any merge, it commits this model's pending transform into its own base arrays first.
     */
    public Model3D copy() {
        Model3D models[] = new Model3D[1];
        models[0] = this;
        Model3D model = new Model3D(models, 1);
        model.userTag = userTag;
        model.doubleSided = doubleSided;
        return model;
    }

    /**
     * Unlike copy, this keeps no source paths and does not carry doubleSided over.
     */
    public Model3D copyWithFlags(boolean sharedVertices, boolean flatShaded, boolean frozen, boolean untextured) {
        Model3D models[] = new Model3D[1];
        models[0] = this;
        Model3D model = new Model3D(models, 1, sharedVertices, flatShaded, frozen, untextured);
        model.userTag = userTag;
        return model;
    }

    /**
     * Only angles and offsets are copied. Scale and shear keep this model's own values.
     */
    public void copyStateFrom(Model3D source) {
        angleX = source.angleX;
        angleY = source.angleY;
        angleZ = source.angleZ;
        offsetX = source.offsetX;
        offsetY = source.offsetY;
        offsetZ = source.offsetZ;
        updateTransformType();
        dirtyState = 1;
    }

    // reads three base-64 digits after any line breaks; 123456 stands for noColor
    public int readEncodedInt(byte data[]) {
        while(data[readPos] == 10 || data[readPos] == 13) {
            readPos++;
            if(Settings.abortFlag != 0)
                break;
        }
        int val = decodeTable[data[readPos++] & 0xff];
        val = val * 64 + decodeTable[data[readPos++] & 0xff];
        val = val * 64 + decodeTable[data[readPos++] & 0xff];
        val -= 131072;
        if(val == 0x1e240)
            val = noColor;
        return val;
    }

    static  {
        decodeTable = new int[256];
        for(int i = 0; i < 256; i++) {
            // The step of about 2π/256 means index 0..255 covers one full turn. Cosine is stored
            // 256 entries after sine, which is why callers add 256 to the angle.
            trigTable[i] = (int)(Math.sin(i * 0.02454369D) * 32768D);
            trigTable[i + 256] = (int)(Math.cos(i * 0.02454369D) * 32768D);
        }

        for(int i = 0; i < 1024; i++) {
            // The finer table uses 1024 steps per turn, with cosine 1024 entries after sine,
            // matching the offsets used in project.
            fineTrigTable[i] = (int)(Math.sin(i * 0.00613592315D) * 32768D);
            fineTrigTable[i + 1024] = (int)(Math.cos(i * 0.00613592315D) * 32768D);
        }

        // encodeTable and decodeTable are inverse maps between digit values 0..63 and byte values.
        // Only decodeTable is read in the shown code.
        for(int i = 0; i < 10; i++)
            encodeTable[i] = (byte)(48 + i);

        for(int i = 0; i < 26; i++)
            encodeTable[i + 10] = (byte)(65 + i);

        for(int i = 0; i < 26; i++)
            encodeTable[i + 36] = (byte)(97 + i);

        encodeTable[62] = -93;
        encodeTable[63] = 36;
        for(int i = 0; i < 10; i++)
            decodeTable[48 + i] = i;

        for(int i = 0; i < 26; i++)
            decodeTable[65 + i] = i + 10;

        for(int i = 0; i < 26; i++)
            decodeTable[97 + i] = i + 36;

        decodeTable[163] = 62;
        decodeTable[36] = 63;
    }
}
