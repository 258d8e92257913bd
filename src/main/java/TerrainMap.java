/*
 * Holds a 96-by-96 tile area made of four 48-by-48 sectors, loaded from archive data or a raw
 * file, and turns it into renderable models, a minimap image and per-tile movement flags. setTile
 * drives a rebuild: release drops old models, rebuildRegion calls loadSector for the four
 * quadrants and then builds ground, wall and roof meshes through the shared scratch terrainModel,
 * and the result is handed to the renderer in 64 pieces. Wall and object placement sets bits in
 * tileFlags. findPath runs a breadth-first search over those bits, and flagRegion and markTileRect
 * write the same bits back into the ground pieces as per-vertex alpha. The sector planes,
 * shadeValues and tileFlags are shared state that every stage reads, so a primary rebuild must run
 * before walls, flag painting or pathing use them.
 */
import java.io.IOException;

public class TerrainMap
{
	/**
	 * Each byte plane here, and modelIndices, holds four 48-by-48 quadrants of the 96-by-96 area,
	 * indexed by quadrant and then localX * 48 + localY; loadSector fills one quadrant of every
	 * plane per call, and the getters map a global tile to its quadrant.
	 */
	byte heights[][];
	byte lightmap[][];
	byte overlayTypes[][];
	byte groundTypes[][];
	byte textures[][];
	byte levels[][];
	byte objectIds[][];
	Renderer renderer;
	/**
	 * Ground pieces from a primary rebuild, 64 of them; markTileRect and paintTile treat them as
	 * an 8-by-8 grid of 12-tile chunks, index chunkX + chunkY * 8.
	 */
	Model3D[] wallModels;
	/**
	 * Per layer, the roof pieces built in the last stage of rebuildRegion.
	 */
	Model3D floorModels[][];
	/**
	 * Per layer, the wall pieces built from the texture, overlay and diagonal model-index planes.
	 */
	Model3D roofModels[][];
	/**
	 * Scratch model reused by each stage of rebuildRegion; it is reset before every stage and
	 * split into pieces at the end of it.
	 */
	Model3D terrainModel;
	Settings surface;
	final int width = 96;
	final int height = 96;
	/**
	 * Sentinel colour: a tile half whose colour equals it gets no face, and it is passed to
	 * addFace as the colour of the side that is not drawn.
	 */
	final int noValue = 12345678;
	final int tileSize = 128;
	/**
	 * Indexed by ground face number: vertexY receives the face's tile x and vertexX its tile y.
	 */
	int[] vertexX;
	int[] vertexY;
	int[] palette;
	/**
	 * findPath scratch grid: 0 means unvisited, otherwise the code of the step that reached the
	 * tile, which the walk-back reverses.
	 */
	int[][] visited;
	/**
	 * Per-tile wall and object codes: 1..255 is a diagonal from (x,y) to (x+1,y+1), 12001..12255
	 * the other diagonal, and values from 48001 upward are object ids offset by 48001.
	 */
	int[][] modelIndices;
	/**
	 * Corner heights copied from getLight during a primary rebuild, then raised by the wall and
	 * roof stages; during those stages 80000 is added as a marker to corners already raised, and
	 * it is removed before rebuildRegion returns.
	 */
	int[][] shadeValues;
	/**
	 * Movement bits per tile: 1, 2, 4 and 8 are walls on the edges toward lower y, lower x, higher
	 * y and higher x; 0x10 and 0x20 are the two diagonals; 0x40 blocks the whole tile;
	 * rebuildRegion also sets 0x80 for object type 2.
	 */
	int[][] tileFlags;
	/**
	 * When primaryArchive is non-null, loadSector reads compressed data from these arrays;
	 * otherwise it reads a fixed-size raw file.
	 */
	byte[] primaryArchive;
	byte[] secondaryArchive;
	byte[] fallbackArchive;
	byte[] backupArchive;
	/**
	 * When set, release also asks the renderer to clear its cache.
	 */
	boolean rebuildPending;
	boolean needsRebuild;
	/**
	 * When set, the wall stage also builds walls whose extraFlagsC entry is nonzero.
	 */
	boolean forceRedraw;
	int viewDistance;
	private static String strings[];
	static
	{
		// Each string is XOR-masked with a five-byte repeating key
		String encoded[] = { "", "", "", "", "", "" };
		String decoded[] = new String[6];
		for (int n = 0; n < encoded.length; n++)
		{
			char chars[] = encoded[n].toCharArray();
			for (int pos = 0; pos < chars.length; pos++)
			{
				// The key byte depends only on the character position modulo 5, so the same
				// position in every string is masked with the same value.
				int key;
				switch (pos % 5)
				{
				case 0:
					key = 17;
					break;
				case 1:
					key = 9;
					break;
				case 2:
					key = 47;
					break;
				case 3:
					key = 7;
					break;
				default:
					key = 82;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			// The interned results fill strings: entries 0 to 4 are joined onto sector file names
			// in loadSector, and entry 5 is the message of the exception rebuildRegion throws.
			decoded[n] = (new String(chars)).intern();
		}
		strings = decoded;
	}

	/**
	 * Allocates every plane at the sizes the indexing relies on, 4 quadrants of 2304 tiles and 96
	 * by 96 grids, and fills the 256-entry minimap palette in four bands of 64 shades.
	 */
	public TerrainMap(Renderer renderer, Settings surface)
	{
		heights = new byte[4][2304];
		visited = new int[width][height];
		vertexX = new int[18432];
		forceRedraw = false;
		viewDistance = 750;
		lightmap = new byte[4][2304];
		overlayTypes = new byte[4][2304];
		modelIndices = new int[4][2304];
		rebuildPending = true;
		palette = new int[256];
		groundTypes = new byte[4][2304];
		wallModels = new Model3D[64];
		shadeValues = new int[width][height];
		vertexY = new int[18432];
		floorModels = new Model3D[4][64];
		textures = new byte[4][2304];
		roofModels = new Model3D[4][64];
		tileFlags = new int[width][height];
		needsRebuild = false;
		levels = new byte[4][2304];
		objectIds = new byte[4][2304];
		this.renderer = renderer;
		this.surface = surface;
		int i;
		// Band 0 runs from white toward green; for example i = 63 gives red 3, green 255 - 110 =
		// 145, blue 3. Ground type values from loadSector are used directly as palette indexes.
		for (i = 0; i < 64; i++)
		{
			palette[i] = Renderer.packRgb(255 - i * 4, 255 - ((int) (i * 1.75D)), 255 - i * 4);
		}

		for (i = 0; i < 64; i++)
		{
			palette[i + 64] = Renderer.packRgb(i * 3, 144, 0);
		}

		for (i = 0; i < 64; i++)
		{
			palette[i + 128] = Renderer.packRgb(192 - (int) (i * 1.5D), 144 - (int) (i * 1.5D), 0);
		}

		for (i = 0; i < 64; i++)
		{
			palette[i + 192] = Renderer.packRgb(96 - (int) (i * 1.5D), 48 + (int) (i * 1.5D), 0);
		}
	}

	/**
	 * Finds the first vertex of ground chunk (chunkX, chunkY) sitting at the world corner of tile
	 * (tileX, tileY) and sets its face alpha; the comparison uses world coordinates, so it matches
	 * only in the chunk containing that corner, and nothing happens if no vertex matches.
	 */
	public void paintTile(int chunkX, int chunkY, int tileX, int tileY, int value)
	{
		Model3D model = wallModels[chunkX + chunkY * 8];
		for (int vertex = 0; vertex < model.vertexCount; vertex++)
		{
			if (model.baseX[vertex] == tileX * tileSize && model.baseZ[vertex] == tileY * tileSize)
			{
				model.setFaceAlpha(vertex, value);
				return;
			}
		}
	}

	/**
	 * Maps the tile to its quadrant: x and y below 48 give quadrant 0, x only at 48 or more gives
	 * 1, y only gives 2, both give 3. For example (60, 70) becomes quadrant 3, local (12, 22),
	 * index 12 * 48 + 22 = 598. Out-of-range tiles read as 0.
	 */
	public int getLevel(int x, int y)
	{
		if (x >= 0 && x < width && y >= 0 && y < height)
		{
			int sector = 0;
			if (x >= 48 && y < 48)
			{
				sector = 1;
				x -= 48;
			}
			if (x < 48 && y >= 48)
			{
				sector = 2;
				y -= 48;
			}
			if (x >= 48 && y >= 48)
			{
				sector = 3;
				x -= 48;
				y -= 48;
			}
			// The byte is returned without masking, so it keeps its sign.
			return levels[sector][x * 48 + y];
		}
		else
		{
			return 0;
		}
	}

	/**
	 * True when any of the four tiles that meet at corner (x, y) has a roof type above 0; the roof
	 * stage uses it to decide whether a corner lies on the roof's outer edge.
	 */
	public boolean isBlocked(int x, int y)
	{
		return (getSlope(x, y) > 0) || (getSlope(x - 1, y) > 0) || (getSlope(x - 1, y - 1) > 0) || (getSlope(x, y - 1) > 0);
	}

	/**
	 * For each corner in the inclusive rectangle, checks whether any wall or blocking flag touches
	 * it and writes 35 or 0 into the ground vertex there through markTileRect.
	 */
	public void flagRegion(int x, int y, int sizeX, int sizeY)
	{
		// Needs a one-tile margin because the loop reads the tiles at tx - 1 and ty - 1 and runs
		// up to x + sizeX inclusive.
		if (x < 1 || y < 1 || x + sizeX >= width || y + sizeY >= height)
		{
			return;
		}
		for (int tx = x; tx <= x + sizeX; tx++)
		{
			for (int ty = y; ty <= y + sizeY; ty++)
			{
				// Each mask selects the bits of one of the four tiles around corner (tx, ty) that
				// touch that corner: for the tile itself the lower-x and lower-y edges and the
				// 0x20 diagonal, for its lower-x neighbour the higher-x and lower-y edges and the
				// 0x10 diagonal, and so on; 0x40 counts in all four.
				if ((getTileFlags(tx, ty) & 0x63) != 0 || (getTileFlags(tx - 1, ty) & 0x59) != 0 || (getTileFlags(tx, ty - 1) & 0x56) != 0 || (getTileFlags(tx - 1, ty - 1) & 0x6c) != 0)
				{
					markTileRect(tx, ty, 35);
				}
				else
				{
					markTileRect(tx, ty, 0);
				}
			}
		}
	}

	/**
	 * Returns the stored byte read as 0..255 and multiplied by 3, which is the terrain height used
	 * by the meshes, getHeightAt and shadeValues. For example a stored byte of 128 gives 384.
	 */
	public int getLight(int x, int y)
	{
		if (x >= 0 && x < width && y >= 0 && y < height)
		{
			int sector = 0;
			if (x >= 48 && y < 48)
			{
				sector = 1;
				x -= 48;
			}
			if (x < 48 && y >= 48)
			{
				sector = 2;
				y -= 48;
			}
			if (x >= 48 && y >= 48)
			{
				sector = 3;
				x -= 48;
				y -= 48;
			}
			return (lightmap[sector][x * 48 + y] & 0xff) * 3;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Reads the texture plane as 0..255; a nonzero value t selects wall entry t - 1 along the
	 * tile's lower-y edge.
	 */
	public int getTexture(int x, int y)
	{
		if (x >= 0 && x < width && y >= 0 && y < height)
		{
			int sector = 0;
			if (x >= 48 && y < 48)
			{
				sector = 1;
				x -= 48;
			}
			if (x < 48 && y >= 48)
			{
				sector = 2;
				y -= 48;
			}
			if (x >= 48 && y >= 48)
			{
				sector = 3;
				x -= 48;
				y -= 48;
			}
			return textures[sector][x * 48 + y] & 0xff;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Marks the tiles covered by object id at (x, y). Its footprint comes from keyFlagsB and
	 * keyFlagsC, and keyFlagsD chooses between blocking each covered tile and placing a
	 * single-sided wall. Afterwards the ground flags around the footprint are repainted.
	 */
	public void setTileFlags(int x, int y, int id)
	{
		if (x < 0 || y < 0 || x >= 95 || y >= 95)
		{
			return;
		}
		if (ObfuscatedTables.keyFlagsD[id] != 1 && ObfuscatedTables.keyFlagsD[id] != 2)
		{
			return;
		}
		int lvl = getLevel(x, y);
		int sizeX;
		int sizeY;
		// Levels 0 and 4 keep the footprint as stored and the other levels swap width and depth.
		// For example, sizes 2 by 1 at level 2 cover 1 tile in x and 2 in y.
		if (lvl == 0 || lvl == 4)
		{
			sizeX = ObfuscatedTables.keyFlagsB[id];
			sizeY = ObfuscatedTables.keyFlagsC[id];
		}
		else
		{
			sizeX = ObfuscatedTables.keyFlagsC[id];
			sizeY = ObfuscatedTables.keyFlagsB[id];
		}
		for (int tx = x; tx < x + sizeX; tx++)
		{
			for (int ty = y; ty < y + sizeY; ty++)
			{
				// keyFlagsD value 1 blocks each covered tile outright. Value 2 places a wall on
				// one edge chosen by the level (0, 2, 4 or 6) and mirrors it onto the neighbour
				// across that edge, so findPath sees it from both sides.
				if (ObfuscatedTables.keyFlagsD[id] == 1)
				{
					tileFlags[tx][ty] |= 0x40;
				}
				else if (lvl == 0)
				{
					tileFlags[tx][ty] |= 2;
					if (tx > 0)
						addFlag(tx - 1, ty, 8);
				}
				else if (lvl == 2)
				{
					tileFlags[tx][ty] |= 4;
					if (ty < 95)
						addFlag(tx, ty + 1, 1);
				}
				else if (lvl == 4)
				{
					tileFlags[tx][ty] |= 8;
					if (tx < 95)
						addFlag(tx + 1, ty, 2);
				}
				else if (lvl == 6)
				{
					tileFlags[tx][ty] |= 1;
					if (ty > 0)
						addFlag(tx, ty - 1, 4);
				}
			}

		}

		// Runs after all the bits are set, so the painted ground corners reflect the whole
		// footprint.
		flagRegion(x, y, sizeX, sizeY);
	}

	/**
	 * Drops every reference to the ground, wall and roof pieces before a rebuild and requests a
	 * garbage collection.
	 */
	public void release()
	{
		if (rebuildPending)
		{
			renderer.clearCache();
		}
		for (int i = 0; i < 64; i++)
		{
			wallModels[i] = null;
			for (int j = 0; j < 4; j++)
				floorModels[j][i] = null;

			for (int j = 0; j < 4; j++)
				roofModels[j][i] = null;

		}

		System.gc();
	}

	public void addFlag(int x, int y, int flag)
	{
		tileFlags[x][y] |= flag;
	}

	/**
	 * Subtracting from 0xffff clears the given bit and also every bit above 15. For example, flag
	 * 4 gives the mask 0xfffb.
	 */
	public void removeFlag(int x, int y, int flag)
	{
		tileFlags[x][y] &= 0xffff - flag;
	}

	/**
	 * Breadth-first search from (startX, startY) to any tile in the inclusive rectangle
	 * minX..maxX, minY..maxY. pathX and pathY first serve as a circular queue and then hold the
	 * result. Returns -1 when no tile is reached. Otherwise it returns the number of waypoints
	 * written: the reached tile first, then each tile where the direction changes, going back
	 * toward the start; the start itself is not written.
	 */
	public int findPath(int startX, int startY, int minX, int minY, int maxX, int maxY, int pathX[], int pathY[], boolean reachAdjacent)
	{
		for (int tx = 0; tx < width; tx++)
		{
			for (int ty = 0; ty < height; ty++)
				visited[tx][ty] = 0;

		}

		int tail = 0;
		int head = 0;
		int x = startX;
		int y = startY;
		// Any nonzero value marks the start as visited; the walk-back stops on reaching the start,
		// so this code is never used as a step.
		visited[startX][startY] = 99;
		pathX[tail] = startX;
		pathY[tail++] = startY;
		// The queue wraps at the length of the caller's arrays, so their size limits how many
		// tiles can be waiting at once.
		int size = pathX.length;
		boolean found = false;
		while (head != tail)
		{
			x = pathX[head];
			y = pathY[head];
			head = (head + 1) % size;
			if (x >= minX && x <= maxX && y >= minY && y <= maxY)
			{
				found = true;
				break;
			}
			// When reachAdjacent is set, the search also stops next to the rectangle, but only
			// when the neighbour inside it has no wall on the edge shared with the current tile.
			if (reachAdjacent)
			{
				if (x > 0 && x - 1 >= minX && x - 1 <= maxX && y >= minY && y <= maxY && (tileFlags[x - 1][y] & 8) == 0)
				{
					found = true;
					break;
				}
				if (x < 95 && x + 1 >= minX && x + 1 <= maxX && y >= minY && y <= maxY && (tileFlags[x + 1][y] & 2) == 0)
				{
					found = true;
					break;
				}
				if (y > 0 && x >= minX && x <= maxX && y - 1 >= minY && y - 1 <= maxY && (tileFlags[x][y - 1] & 4) == 0)
				{
					found = true;
					break;
				}
				if (y < 95 && x >= minX && x <= maxX && y + 1 >= minY && y + 1 <= maxY && (tileFlags[x][y + 1] & 1) == 0)
				{
					found = true;
					break;
				}
			}
			// Each straight step is refused when the target tile has a wall on the edge facing the
			// current tile, a diagonal, or the block bit. The stored code records the direction
			// travelled (2 for a step to lower x, 8 for higher x, 1 for lower y, 4 for higher y),
			// and the walk-back reverses it.
			if (x > 0 && visited[x - 1][y] == 0 && (tileFlags[x - 1][y] & 0x78) == 0)
			{
				pathX[tail] = x - 1;
				pathY[tail] = y;
				tail = (tail + 1) % size;
				visited[x - 1][y] = 2;
			}
			if (x < 95 && visited[x + 1][y] == 0 && (tileFlags[x + 1][y] & 0x72) == 0)
			{
				pathX[tail] = x + 1;
				pathY[tail] = y;
				tail = (tail + 1) % size;
				visited[x + 1][y] = 8;
			}
			if (y > 0 && visited[x][y - 1] == 0 && (tileFlags[x][y - 1] & 0x74) == 0)
			{
				pathX[tail] = x;
				pathY[tail] = y - 1;
				tail = (tail + 1) % size;
				visited[x][y - 1] = 1;
			}
			if (y < 95 && visited[x][y + 1] == 0 && (tileFlags[x][y + 1] & 0x71) == 0)
			{
				pathX[tail] = x;
				pathY[tail] = y + 1;
				tail = (tail + 1) % size;
				visited[x][y + 1] = 4;
			}
			// A diagonal step needs both orthogonal tiles it passes to be enterable and the
			// diagonal tile free of the two walls facing the move. Its code combines the two
			// straight codes, for example 3 = 1 | 2 for a step to lower x and lower y.
			if (x > 0 && y > 0 && (tileFlags[x][y - 1] & 0x74) == 0 && (tileFlags[x - 1][y] & 0x78) == 0 && (tileFlags[x - 1][y - 1] & 0x7c) == 0 && visited[x - 1][y - 1] == 0)
			{
				pathX[tail] = x - 1;
				pathY[tail] = y - 1;
				tail = (tail + 1) % size;
				visited[x - 1][y - 1] = 3;
			}
			if (x < 95 && y > 0 && (tileFlags[x][y - 1] & 0x74) == 0 && (tileFlags[x + 1][y] & 0x72) == 0 && (tileFlags[x + 1][y - 1] & 0x76) == 0 && visited[x + 1][y - 1] == 0)
			{
				pathX[tail] = x + 1;
				pathY[tail] = y - 1;
				tail = (tail + 1) % size;
				visited[x + 1][y - 1] = 9;
			}
			if (x > 0 && y < 95 && (tileFlags[x][y + 1] & 0x71) == 0 && (tileFlags[x - 1][y] & 0x78) == 0 && (tileFlags[x - 1][y + 1] & 0x79) == 0 && visited[x - 1][y + 1] == 0)
			{
				pathX[tail] = x - 1;
				pathY[tail] = y + 1;
				tail = (tail + 1) % size;
				visited[x - 1][y + 1] = 6;
			}
			if (x < 95 && y < 95 && (tileFlags[x][y + 1] & 0x71) == 0 && (tileFlags[x + 1][y] & 0x72) == 0 && (tileFlags[x + 1][y + 1] & 0x73) == 0 && visited[x + 1][y + 1] == 0)
			{
				pathX[tail] = x + 1;
				pathY[tail] = y + 1;
				tail = (tail + 1) % size;
				visited[x + 1][y + 1] = 12;
			}
		}
		if (!found)
		{
			return -1;
		}
		// Walk back to the start, keeping only the points where the direction changes
		head = 0;
		pathX[head] = x;
		pathY[head++] = y;
		// Starts from the reached tile, which is recorded first. Each later point is recorded only
		// when the step code differs from the previous one, so straight runs collapse to their end
		// points.
		int direction = visited[x][y];
		int lastDirection = direction;
		while (x != startX || y != startY)
		{
			if (direction != lastDirection)
			{
				lastDirection = direction;
				pathX[head] = x;
				pathY[head++] = y;
			}
			// Reverses the step: bit 2 means the tile was entered moving to lower x, so stepping
			// back is x + 1. Bits 1 and 4 work the same way for y.
			if ((direction & 2) != 0)
				x++;
			else if ((direction & 8) != 0)
				x--;
			if ((direction & 1) != 0)
				y++;
			else if ((direction & 4) != 0)
				y--;
			direction = visited[x][y];
		}
		return head;
	}

	/**
	 * Paints the 3-by-3 minimap cell of tile (x, y) as two triangles: colorA covers six pixels and
	 * colorB three. Diagonal 0 and 1 mirror the split, and any other value draws nothing. Both
	 * colours come from the renderer and are darkened first.
	 */
	public void drawCornerShading(int x, int y, int diagonal, int colorA, int colorB)
	{
		int px = x * 3;
		int py = y * 3;
		int shadeA = renderer.getColor(colorA);
		int shadeB = renderer.getColor(colorB);
		// Clearing the lowest bit of each channel before shifting halves all three channels
		// without bits moving between them. For example 0xFF8040 becomes 0xFE8040 and then
		// 0x7F4020.
		shadeA = (shadeA & 0xfefefe) >> 1;
		shadeB = (shadeB & 0xfefefe) >> 1;
		if (diagonal == 0)
		{
			surface.fillRun(px, py, 3, shadeA);
			surface.fillRun(px, py + 1, 2, shadeA);
			surface.fillRun(px, py + 2, 1, shadeA);
			surface.fillRun(px + 2, py + 1, 1, shadeB);
			surface.fillRun(px + 1, py + 2, 2, shadeB);
			return;
		}
		if (diagonal == 1)
		{
			surface.fillRun(px, py, 3, shadeB);
			surface.fillRun(px + 1, py + 1, 2, shadeB);
			surface.fillRun(px + 2, py + 2, 1, shadeB);
			surface.fillRun(px, py + 1, 1, shadeA);
			surface.fillRun(px, py + 2, 2, shadeA);
		}
	}

	/**
	 * Loads the four sectors around (x, y) for the layer and builds its meshes. A primary call
	 * also rebuilds the ground mesh, tileFlags, the minimap and shadeValues. Every call rebuilds
	 * the wall pieces into roofModels[layer] and the roof pieces into floorModels[layer].
	 * Non-primary calls reuse the wallModels and shadeValues left by the last primary call.
	 */
	public void rebuildRegion(int x, int y, int layer, boolean primaryLayer)
	{
		// Picks the sector grid line nearest to x and y, so the loaded 96-tile area is centred on
		// it. For example x = 60 gives (84) / 48 = 1, and sectors 0 and 1 fill the left and right
		// halves.
		int sectorX = (x + 24) / 48;
		int sectorY = (y + 24) / 48;
		loadSector(sectorX - 1, sectorY - 1, layer, 0);
		loadSector(sectorX, sectorY - 1, layer, 1);
		loadSector(sectorX - 1, sectorY, layer, 2);
		loadSector(sectorX, sectorY, layer, 3);
		computeWalls();
		if (terrainModel == null)
		{
			terrainModel = new Model3D(18688, 18688, true, true, false, false, true);
		}
		if (primaryLayer)
		{
			surface.clear();
			for (int tx = 0; tx < width; tx++)
			{
				for (int ty = 0; ty < height; ty++)
				{
					// Flags are rebuilt from scratch below, so any flags set by earlier calls to
					// setTileFlags or setOccupied are lost and must be reapplied afterwards.
					tileFlags[tx][ty] = 0;
				}

			}

			terrainModel.reset();
			for (int tx = 0; tx < width; tx++)
			{
				for (int ty = 0; ty < height; ty++)
				{
					// One vertex per tile corner, 96 by 96 in tx-major order. The height is the
					// negated terrain height, but it drops to 0 when any of the four tiles
					// touching the corner holds an object of type 4.
					int vertexHeight = -getLight(tx, ty);
					if (getObjectId(tx, ty, layer) > 0 && ObfuscatedTables.rangeStartB[getObjectId(tx, ty, layer) - 1] == 4)
					{
						vertexHeight = 0;
					}
					if (getObjectId(tx - 1, ty, layer) > 0 && ObfuscatedTables.rangeStartB[getObjectId(tx - 1, ty, layer) - 1] == 4)
					{
						vertexHeight = 0;
					}
					if (getObjectId(tx, ty - 1, layer) > 0 && ObfuscatedTables.rangeStartB[getObjectId(tx, ty - 1, layer) - 1] == 4)
					{
						vertexHeight = 0;
					}
					if (getObjectId(tx - 1, ty - 1, layer) > 0 && ObfuscatedTables.rangeStartB[getObjectId(tx - 1, ty - 1, layer) - 1] == 4)
					{
						vertexHeight = 0;
					}
					int vertex = terrainModel.findOrAddVertex(tx * tileSize, vertexHeight, ty * tileSize);
					// Gives each ground vertex a random alpha between -5 and 4, since the int
					// value of Math.random() * 10 is 0..9.
					terrainModel.setFaceAlpha(vertex, (int) (Math.random() * 10D) - 5);
				}

			}

			// Only 95 by 95 tiles get faces, because each tile uses the corners at tx + 1 and ty +
			// 1.
			for (int tx = 0; tx < 95; tx++)
			{
				for (int ty = 0; ty < 95; ty++)
				{
					int groundType = getGroundType(tx, ty);
					int colorA = palette[groundType];
					int colorB = colorA;
					int baseColor = colorA;
					int diagonal = 0;
					// Layers 1 and 2 start with no base colour, so only tiles holding an object
					// produce ground faces there.
					if (layer == 1 || layer == 2)
					{
						colorA = noValue;
						colorB = noValue;
						baseColor = noValue;
					}
					if (getObjectId(tx, ty, layer) > 0)
					{
						int objectId = getObjectId(tx, ty, layer);
						// Object tiles take their colour from rangeStartA. Type 4 overrides it
						// with 1, or 31 for object id 12, and that colour is not the one used by
						// the raised quads built in the next pass.
						int objectType = ObfuscatedTables.rangeStartB[objectId - 1];
						int passability = getPassability(tx, ty, layer);
						colorA = colorB = ObfuscatedTables.rangeStartA[objectId - 1];
						if (objectType == 4)
						{
							colorA = 1;
							colorB = 1;
							if (objectId == 12)
							{
								colorA = 31;
								colorB = 31;
							}
						}
						// For type 5 with a diagonal model index (1..23999), the first matching
						// pair of neighbour floor colours, where neither is noValue, decides which
						// half takes the neighbour colour and along which diagonal the tile
						// splits.
						if (objectType == 5)
						{
							if (getModelIndex(tx, ty) > 0 && getModelIndex(tx, ty) < 24000)
							{
								if ((getFloorColor(tx - 1, ty, layer, baseColor) != noValue) && (getFloorColor(tx, ty - 1, layer, baseColor) != noValue))
								{
									colorA = getFloorColor(tx - 1, ty, layer, baseColor);
									diagonal = 0;
								}
								else if ((getFloorColor(tx + 1, ty, layer, baseColor) != noValue) && (getFloorColor(tx, ty + 1, layer, baseColor) != noValue))
								{
									colorB = getFloorColor(tx + 1, ty, layer, baseColor);
									diagonal = 0;
								}
								else if ((getFloorColor(tx + 1, ty, layer, baseColor) != noValue) && (getFloorColor(tx, ty - 1, layer, baseColor) != noValue))
								{
									colorB = getFloorColor(tx + 1, ty, layer, baseColor);
									diagonal = 1;
								}
								else if ((getFloorColor(tx - 1, ty, layer, baseColor) != noValue) && (getFloorColor(tx, ty + 1, layer, baseColor) != noValue))
								{
									colorA = getFloorColor(tx - 1, ty, layer, baseColor);
									diagonal = 1;
								}
							}
						}
						else if (objectType != 2 || getModelIndex(tx, ty) > 0 && getModelIndex(tx, ty) < 24000)
						{
							// When the passability on both sides of a corner differs from this
							// tile's, the half toward that corner takes the base colour. Checks
							// run in the order lower-left pair, upper-right pair, then the two
							// mixed pairs, and the first match wins.
							if (getPassability(tx - 1, ty, layer) != passability && getPassability(tx, ty - 1, layer) != passability)
							{
								colorA = baseColor;
								diagonal = 0;
							}
							else if (getPassability(tx + 1, ty, layer) != passability && getPassability(tx, ty + 1, layer) != passability)
							{
								colorB = baseColor;
								diagonal = 0;
							}
							else if (getPassability(tx + 1, ty, layer) != passability && getPassability(tx, ty - 1, layer) != passability)
							{
								colorB = baseColor;
								diagonal = 1;
							}
							else if (getPassability(tx - 1, ty, layer) != passability && getPassability(tx, ty + 1, layer) != passability)
							{
								colorA = baseColor;
								diagonal = 1;
							}
						}
						// Object properties also feed the movement flags: a nonzero rangeStartC
						// blocks the tile, and type 2 sets 0x80.
						if (ObfuscatedTables.rangeStartC[objectId - 1] != 0)
						{
							tileFlags[tx][ty] |= 0x40;
						}
						if (ObfuscatedTables.rangeStartB[objectId - 1] == 2)
						{
							tileFlags[tx][ty] |= 0x80;
						}
					}
					drawCornerShading(tx, ty, diagonal, colorA, colorB);
					// Sums the height changes over the tile's corners, and the sum is 0 when the
					// corners lie on a plane. For example corner heights 0 at x = tx and 6 at x =
					// tx + 1 give 6 - 6 + 0 - 0 = 0, so one quad is enough. Any other sum, or two
					// different half colours, splits the tile into triangles.
					int light = getLight(tx + 1, ty + 1) - getLight(tx + 1, ty) + getLight(tx, ty + 1) - getLight(tx, ty);
					if (colorA != colorB || light != 0)
					{
						// Split the tile into two triangles along the chosen diagonal
						int first[] = new int[3];
						int second[] = new int[3];
						// Vertex indexes rely on the ground vertices having been added above in
						// tx-major order, so corner (tx, ty) is vertex tx * 96 + ty. For example
						// tile (2, 3) uses 195, 291 for (3, 3) and 196 for (2, 4).
						if (diagonal == 0)
						{
							if (colorA != noValue)
							{
								first[0] = ty + tx * height + height;
								first[1] = ty + tx * height;
								first[2] = ty + tx * height + 1;
								int face = terrainModel.addFace(3, first, noValue, colorA);
								// Records which tile each face belongs to, and tags the face with
								// 200000 plus its own index.
								vertexY[face] = tx;
								vertexX[face] = ty;
								terrainModel.faceExtraData[face] = 200000 + face;
							}
							if (colorB != noValue)
							{
								second[0] = ty + tx * height + 1;
								second[1] = ty + tx * height + height + 1;
								second[2] = ty + tx * height + height;
								int face = terrainModel.addFace(3, second, noValue, colorB);
								vertexY[face] = tx;
								vertexX[face] = ty;
								terrainModel.faceExtraData[face] = 200000 + face;
							}
						}
						else
						{
							if (colorA != noValue)
							{
								first[0] = ty + tx * height + 1;
								first[1] = ty + tx * height + height + 1;
								first[2] = ty + tx * height;
								int face = terrainModel.addFace(3, first, noValue, colorA);
								vertexY[face] = tx;
								vertexX[face] = ty;
								terrainModel.faceExtraData[face] = 200000 + face;
							}
							if (colorB != noValue)
							{
								second[0] = ty + tx * height + height;
								second[1] = ty + tx * height;
								second[2] = ty + tx * height + height + 1;
								int face = terrainModel.addFace(3, second, noValue, colorB);
								vertexY[face] = tx;
								vertexX[face] = ty;
								terrainModel.faceExtraData[face] = 200000 + face;
							}
						}
					}
					else if (colorA != noValue)
					{
						// A flat, single-coloured tile becomes one quad with corners in the order
						// (tx+1,ty), (tx,ty), (tx,ty+1), (tx+1,ty+1).
						int quad[] = new int[4];
						quad[0] = ty + tx * height + height;
						quad[1] = ty + tx * height;
						quad[2] = ty + tx * height + 1;
						quad[3] = ty + tx * height + height + 1;
						int face = terrainModel.addFace(4, quad, noValue, colorA);
						vertexY[face] = tx;
						vertexX[face] = ty;
						terrainModel.faceExtraData[face] = 200000 + face;
					}
				}

			}

			// Second ground pass over the inner tiles. Tiles with type 4 objects, and their four
			// straight neighbours, get an extra quad at the full terrain height in the object's
			// colour; new corner vertices are added where needed.
			for (int tx = 1; tx < 95; tx++)
			{
				for (int ty = 1; ty < 95; ty++)
				{
					int objectId = getObjectId(tx, ty, layer);
					if (objectId > 0 && ObfuscatedTables.rangeStartB[objectId - 1] == 4)
					{
						int color = ObfuscatedTables.rangeStartA[objectId - 1];
						int v0 = terrainModel.findOrAddVertex(tx * tileSize, -getLight(tx, ty), ty * tileSize);
						int v1 = terrainModel.findOrAddVertex((tx + 1) * tileSize, -getLight(tx + 1, ty), ty * tileSize);
						int v2 = terrainModel.findOrAddVertex((tx + 1) * tileSize, -getLight(tx + 1, ty + 1), (ty + 1) * tileSize);
						int v3 = terrainModel.findOrAddVertex(tx * tileSize, -getLight(tx, ty + 1), (ty + 1) * tileSize);
						int quad[] = new int[4];
						quad[0] = v0;
						quad[1] = v1;
						quad[2] = v2;
						quad[3] = v3;
						int face = terrainModel.addFace(4, quad, color, noValue);
						vertexY[face] = tx;
						vertexX[face] = ty;
						terrainModel.faceExtraData[face] = 200000 + face;
						drawCornerShading(tx, ty, 0, color, color);
						// A type 4 tile has its quad already, so the neighbour checks are skipped.
						continue;
					}
					// Tiles with a type 3 object get no quad from neighbouring type 4 objects.
					if (getObjectId(tx, ty, layer) > 0 && ObfuscatedTables.rangeStartB[getObjectId(tx, ty, layer) - 1] == 3)
					{
						continue;
					}
					// One quad is added for each of the four neighbours that holds a type 4
					// object, so a tile can receive up to four overlapping quads.
					if (getObjectId(tx, ty + 1, layer) > 0 && ObfuscatedTables.rangeStartB[getObjectId(tx, ty + 1, layer) - 1] == 4)
					{
						int color = ObfuscatedTables.rangeStartA[getObjectId(tx, ty + 1, layer) - 1];
						int v0 = terrainModel.findOrAddVertex(tx * tileSize, -getLight(tx, ty), ty * tileSize);
						int v1 = terrainModel.findOrAddVertex((tx + 1) * tileSize, -getLight(tx + 1, ty), ty * tileSize);
						int v2 = terrainModel.findOrAddVertex((tx + 1) * tileSize, -getLight(tx + 1, ty + 1), (ty + 1) * tileSize);
						int v3 = terrainModel.findOrAddVertex(tx * tileSize, -getLight(tx, ty + 1), (ty + 1) * tileSize);
						int quad[] = new int[4];
						quad[0] = v0;
						quad[1] = v1;
						quad[2] = v2;
						quad[3] = v3;
						int face = terrainModel.addFace(4, quad, color, noValue);
						vertexY[face] = tx;
						vertexX[face] = ty;
						terrainModel.faceExtraData[face] = 200000 + face;
						drawCornerShading(tx, ty, 0, color, color);
					}
					if (getObjectId(tx, ty - 1, layer) > 0 && ObfuscatedTables.rangeStartB[getObjectId(tx, ty - 1, layer) - 1] == 4)
					{
						int color = ObfuscatedTables.rangeStartA[getObjectId(tx, ty - 1, layer) - 1];
						int v0 = terrainModel.findOrAddVertex(tx * tileSize, -getLight(tx, ty), ty * tileSize);
						int v1 = terrainModel.findOrAddVertex((tx + 1) * tileSize, -getLight(tx + 1, ty), ty * tileSize);
						int v2 = terrainModel.findOrAddVertex((tx + 1) * tileSize, -getLight(tx + 1, ty + 1), (ty + 1) * tileSize);
						int v3 = terrainModel.findOrAddVertex(tx * tileSize, -getLight(tx, ty + 1), (ty + 1) * tileSize);
						int quad[] = new int[4];
						quad[0] = v0;
						quad[1] = v1;
						quad[2] = v2;
						quad[3] = v3;
						int face = terrainModel.addFace(4, quad, color, noValue);
						vertexY[face] = tx;
						vertexX[face] = ty;
						terrainModel.faceExtraData[face] = 200000 + face;
						drawCornerShading(tx, ty, 0, color, color);
					}
					if (getObjectId(tx + 1, ty, layer) > 0 && ObfuscatedTables.rangeStartB[getObjectId(tx + 1, ty, layer) - 1] == 4)
					{
						int color = ObfuscatedTables.rangeStartA[getObjectId(tx + 1, ty, layer) - 1];
						int v0 = terrainModel.findOrAddVertex(tx * tileSize, -getLight(tx, ty), ty * tileSize);
						int v1 = terrainModel.findOrAddVertex((tx + 1) * tileSize, -getLight(tx + 1, ty), ty * tileSize);
						int v2 = terrainModel.findOrAddVertex((tx + 1) * tileSize, -getLight(tx + 1, ty + 1), (ty + 1) * tileSize);
						int v3 = terrainModel.findOrAddVertex(tx * tileSize, -getLight(tx, ty + 1), (ty + 1) * tileSize);
						int quad[] = new int[4];
						quad[0] = v0;
						quad[1] = v1;
						quad[2] = v2;
						quad[3] = v3;
						int face = terrainModel.addFace(4, quad, color, noValue);
						vertexY[face] = tx;
						vertexX[face] = ty;
						terrainModel.faceExtraData[face] = 200000 + face;
						drawCornerShading(tx, ty, 0, color, color);
					}
					if (getObjectId(tx - 1, ty, layer) > 0 && ObfuscatedTables.rangeStartB[getObjectId(tx - 1, ty, layer) - 1] == 4)
					{
						int color = ObfuscatedTables.rangeStartA[getObjectId(tx - 1, ty, layer) - 1];
						int v0 = terrainModel.findOrAddVertex(tx * tileSize, -getLight(tx, ty), ty * tileSize);
						int v1 = terrainModel.findOrAddVertex((tx + 1) * tileSize, -getLight(tx + 1, ty), ty * tileSize);
						int v2 = terrainModel.findOrAddVertex((tx + 1) * tileSize, -getLight(tx + 1, ty + 1), (ty + 1) * tileSize);
						int v3 = terrainModel.findOrAddVertex(tx * tileSize, -getLight(tx, ty + 1), (ty + 1) * tileSize);
						int quad[] = new int[4];
						quad[0] = v0;
						quad[1] = v1;
						quad[2] = v2;
						quad[3] = v3;
						int face = terrainModel.addFace(4, quad, color, noValue);
						vertexY[face] = tx;
						vertexX[face] = ty;
						terrainModel.faceExtraData[face] = 200000 + face;
						drawCornerShading(tx, ty, 0, color, color);
					}
				}

			}

			// Lights the ground mesh and cuts it into 64 pieces, which later markTileRect calls
			// address by chunk.
			terrainModel.setLightingWithReset(true, 40, 48, -50, -10, -50);
			wallModels = terrainModel.split(0, 0, 1536, 1536, 8, 64, 233, false);
			for (int i = 0; i < 64; i++)
			{
				renderer.drawModel(wallModels[i]);
			}

			// shadeValues start from the plain terrain heights; the wall and roof stages then
			// raise them.
			for (int tx = 0; tx < width; tx++)
			{
				for (int ty = 0; ty < height; ty++)
				{
					shadeValues[tx][ty] = getLight(tx, ty);
				}

			}

		}
		// Wall stage, run for every layer. Each wall is a vertical quad along one tile edge or
		// diagonal, built from shadeValues heights. Primary calls also set the wall's movement
		// bits and draw it on the minimap.
		terrainModel.reset();
		int wallColor = 0x606060;
		for (int tx = 0; tx < 95; tx++)
		{
			for (int ty = 0; ty < 95; ty++)
			{
				int texture = getTexture(tx, ty);
				// Texture t > 0 is a wall along the lower-y edge, from (tx,ty) to (tx+1,ty). Its
				// movement bits are set only when extraFlagsB is nonzero.
				if (texture > 0 && (ObfuscatedTables.extraFlagsC[texture - 1] == 0 || forceRedraw))
				{
					addQuad(terrainModel, texture - 1, tx, ty, tx + 1, ty);
					if (primaryLayer && ObfuscatedTables.extraFlagsB[texture - 1] != 0)
					{
						tileFlags[tx][ty] |= 1;
						if (ty > 0)
							addFlag(tx, ty - 1, 4);
					}
					if (primaryLayer)
					{
						surface.fillRun(tx * 3, ty * 3, 3, wallColor);
					}
				}
				// Overlay walls run along the lower-x edge, from (tx,ty) to (tx,ty+1), and mirror
				// bit 8 onto the lower-x neighbour.
				int overlay = getOverlayType(tx, ty);
				if (overlay > 0 && (ObfuscatedTables.extraFlagsC[overlay - 1] == 0 || forceRedraw))
				{
					addQuad(terrainModel, overlay - 1, tx, ty, tx, ty + 1);
					if (primaryLayer && ObfuscatedTables.extraFlagsB[overlay - 1] != 0)
					{
						tileFlags[tx][ty] |= 2;
						if (tx > 0)
							addFlag(tx - 1, ty, 8);
					}
					if (primaryLayer)
					{
						surface.fillRunAlt(tx * 3, ty * 3, 3, wallColor);
					}
				}
				// Index 1..11999 selects entry index - 1 as a diagonal from (tx,ty) to
				// (tx+1,ty+1); 12001..23999 selects entry index - 12001 on the other diagonal. An
				// index of exactly 12000, or an object index, builds nothing here.
				int modelIndex = getModelIndex(tx, ty);
				if (modelIndex > 0 && modelIndex < 12000 && (ObfuscatedTables.extraFlagsC[modelIndex - 1] == 0 || forceRedraw))
				{
					addQuad(terrainModel, modelIndex - 1, tx, ty, tx + 1, ty + 1);
					if (primaryLayer && ObfuscatedTables.extraFlagsB[modelIndex - 1] != 0)
					{
						tileFlags[tx][ty] |= 0x20;
					}
					if (primaryLayer)
					{
						surface.plot(tx * 3, ty * 3, wallColor);
						surface.plot(tx * 3 + 1, ty * 3 + 1, wallColor);
						surface.plot(tx * 3 + 2, ty * 3 + 2, wallColor);
					}
				}
				if (modelIndex > 12000 && modelIndex < 24000 && (ObfuscatedTables.extraFlagsC[modelIndex - 12001] == 0 || forceRedraw))
				{
					addQuad(terrainModel, modelIndex - 12001, tx + 1, ty, tx, ty + 1);
					if (primaryLayer && ObfuscatedTables.extraFlagsB[modelIndex - 12001] != 0)
					{
						tileFlags[tx][ty] |= 0x10;
					}
					if (primaryLayer)
					{
						surface.plot(tx * 3 + 2, ty * 3, wallColor);
						surface.plot(tx * 3 + 1, ty * 3 + 1, wallColor);
						surface.plot(tx * 3, ty * 3 + 2, wallColor);
					}
				}
			}

		}

		// The minimap is handed over only after the ground and wall pixels of a primary call are
		// drawn.
		if (primaryLayer)
		{
			surface.drawImage(viewDistance - 1, 0, 0, 285, 285);
		}
		terrainModel.setLightingWithReset(false, 60, 24, -50, -10, -50);
		roofModels[layer] = terrainModel.split(0, 0, 1536, 1536, 8, 64, 338, true);
		for (int i = 0; i < 64; i++)
		{
			renderer.drawModel(roofModels[layer][i]);
		}

		// Raises the corner height at both ends of every wall, built or not, to the wall top plus
		// the 80000 marker, so roofs rest on the walls.
		for (int tx = 0; tx < 95; tx++)
		{
			for (int ty = 0; ty < 95; ty++)
			{
				int texture = getTexture(tx, ty);
				if (texture > 0)
				{
					addShadow(texture - 1, tx, ty, tx + 1, ty);
				}
				int overlay = getOverlayType(tx, ty);
				if (overlay > 0)
				{
					addShadow(overlay - 1, tx, ty, tx, ty + 1);
				}
				int modelIndex = getModelIndex(tx, ty);
				if (modelIndex > 0 && modelIndex < 12000)
				{
					addShadow(modelIndex - 1, tx, ty, tx + 1, ty + 1);
				}
				if (modelIndex > 12000 && modelIndex < 24000)
				{
					addShadow(modelIndex - 12001, tx + 1, ty, tx, ty + 1);
				}
			}

		}

		// Level the corners of each roof tile to the highest surrounding wall
		for (int tx = 1; tx < 95; tx++)
		{
			for (int ty = 1; ty < 95; ty++)
			{
				int roofType = getSlope(tx, ty);
				if (roofType > 0)
				{
					int x0 = tx;
					int y0 = ty;
					int x1 = tx + 1;
					int y1 = ty;
					int x2 = tx + 1;
					int y2 = ty + 1;
					int x3 = tx;
					int y3 = ty + 1;
					int maxHeight = 0;
					int h0 = shadeValues[x0][y0];
					int h1 = shadeValues[x1][y1];
					int h2 = shadeValues[x2][y2];
					int h3 = shadeValues[x3][y3];
					// Marked corners lose the marker before the comparison, so the maximum is
					// taken over real heights.
					if (h0 > 80000)
					{
						h0 -= 80000;
					}
					if (h1 > 80000)
					{
						h1 -= 80000;
					}
					if (h2 > 80000)
					{
						h2 -= 80000;
					}
					if (h3 > 80000)
					{
						h3 -= 80000;
					}
					if (h0 > maxHeight)
					{
						maxHeight = h0;
					}
					if (h1 > maxHeight)
					{
						maxHeight = h1;
					}
					if (h2 > maxHeight)
					{
						maxHeight = h2;
					}
					if (h3 > maxHeight)
					{
						maxHeight = h3;
					}
					if (maxHeight >= 80000)
					{
						maxHeight -= 80000;
					}
					// Each unmarked corner of a roofed tile is lifted to the highest wall top
					// around it, and each marked corner keeps its own wall top. For example
					// corners 30, 80222, 80222 and 36 all become 222.
					if (h0 < 80000)
					{
						shadeValues[x0][y0] = maxHeight;
					}
					else
					{
						shadeValues[x0][y0] -= 80000;
					}
					if (h1 < 80000)
					{
						shadeValues[x1][y1] = maxHeight;
					}
					else
					{
						shadeValues[x1][y1] -= 80000;
					}
					if (h2 < 80000)
					{
						shadeValues[x2][y2] = maxHeight;
					}
					else
					{
						shadeValues[x2][y2] -= 80000;
					}
					if (h3 < 80000)
					{
						shadeValues[x3][y3] = maxHeight;
					}
					else
					{
						shadeValues[x3][y3] -= 80000;
					}
				}
			}

		}

		// Roof stage: one face or face pair per tile with a roof type above 0, with height and
		// colour taken from bindingA and bindingB.
		terrainModel.reset();
		for (int tx = 1; tx < 95; tx++)
		{
			for (int ty = 1; ty < 95; ty++)
			{
				int roofType = getSlope(tx, ty);
				if (roofType <= 0)
				{
					continue;
				}
				int x0 = tx;
				int y0 = ty;
				int x1 = tx + 1;
				int y1 = ty;
				int x2 = tx + 1;
				int y2 = ty + 1;
				int x3 = tx;
				int y3 = ty + 1;
				int ax = tx * tileSize;
				int az = ty * tileSize;
				int bx = ax + tileSize;
				int cz = az + tileSize;
				int dx = ax;
				int bz = az;
				int cx = bx;
				int dz = cz;
				int h0 = shadeValues[x0][y0];
				int h1 = shadeValues[x1][y1];
				int h2 = shadeValues[x2][y2];
				int h3 = shadeValues[x3][y3];
				int roofHeight = ObfuscatedTables.bindingA[roofType - 1];
				// A corner is raised by the roof height only when all four tiles around it are
				// roofed. The marker makes sure a corner shared by several roof tiles is raised
				// only once.
				if (isSolid(x0, y0) && h0 < 80000)
				{
					h0 += roofHeight + 80000;
					shadeValues[x0][y0] = h0;
				}
				if (isSolid(x1, y1) && h1 < 80000)
				{
					h1 += roofHeight + 80000;
					shadeValues[x1][y1] = h1;
				}
				if (isSolid(x2, y2) && h2 < 80000)
				{
					h2 += roofHeight + 80000;
					shadeValues[x2][y2] = h2;
				}
				if (isSolid(x3, y3) && h3 < 80000)
				{
					h3 += roofHeight + 80000;
					shadeValues[x3][y3] = h3;
				}
				if (h0 >= 80000)
				{
					h0 -= 80000;
				}
				if (h1 >= 80000)
				{
					h1 -= 80000;
				}
				if (h2 >= 80000)
				{
					h2 -= 80000;
				}
				if (h3 >= 80000)
				{
					h3 -= 80000;
				}
				// Pull roof edges outwards where no neighbouring roof continues
				int overhang = 16;
				// Each corner moves 16 units outward on every axis where the next corner touches
				// no roof. For example an isolated roof tile at (10, 10) gets ax = 1280 - 16 =
				// 1264, while bx moves to the right by 16.
				if (!isBlocked(x0 - 1, y0))
				{
					ax -= overhang;
				}
				if (!isBlocked(x0 + 1, y0))
				{
					ax += overhang;
				}
				if (!isBlocked(x0, y0 - 1))
				{
					az -= overhang;
				}
				if (!isBlocked(x0, y0 + 1))
				{
					az += overhang;
				}
				if (!isBlocked(x1 - 1, y1))
				{
					bx -= overhang;
				}
				if (!isBlocked(x1 + 1, y1))
				{
					bx += overhang;
				}
				if (!isBlocked(x1, y1 - 1))
				{
					bz -= overhang;
				}
				if (!isBlocked(x1, y1 + 1))
				{
					bz += overhang;
				}
				if (!isBlocked(x2 - 1, y2))
				{
					cx -= overhang;
				}
				if (!isBlocked(x2 + 1, y2))
				{
					cx += overhang;
				}
				if (!isBlocked(x2, y2 - 1))
				{
					cz -= overhang;
				}
				if (!isBlocked(x2, y2 + 1))
				{
					cz += overhang;
				}
				if (!isBlocked(x3 - 1, y3))
				{
					dx -= overhang;
				}
				if (!isBlocked(x3 + 1, y3))
				{
					dx += overhang;
				}
				if (!isBlocked(x3, y3 - 1))
				{
					dz -= overhang;
				}
				if (!isBlocked(x3, y3 + 1))
				{
					dz += overhang;
				}
				int roofColor = ObfuscatedTables.bindingB[roofType - 1];
				// Heights are negated because the meshes place higher terrain at more negative y.
				int ay = -h0;
				int by = -h1;
				int cy = -h2;
				int dy = -h3;
				// Above a diagonal wall, a tile with no roof on the matching diagonal neighbour
				// gets only the triangle on one side of that diagonal.
				if (getModelIndex(tx, ty) > 12000 && getModelIndex(tx, ty) < 24000 && getSlope(tx - 1, ty - 1) == 0)
				{
					int face[] = new int[3];
					face[0] = terrainModel.findOrAddVertex(cx, cy, cz);
					face[1] = terrainModel.findOrAddVertex(dx, dy, dz);
					face[2] = terrainModel.findOrAddVertex(bx, by, bz);
					terrainModel.addFace(3, face, roofColor, noValue);
					continue;
				}
				if (getModelIndex(tx, ty) > 12000 && getModelIndex(tx, ty) < 24000 && getSlope(tx + 1, ty + 1) == 0)
				{
					int face[] = new int[3];
					face[0] = terrainModel.findOrAddVertex(ax, ay, az);
					face[1] = terrainModel.findOrAddVertex(bx, by, bz);
					face[2] = terrainModel.findOrAddVertex(dx, dy, dz);
					terrainModel.addFace(3, face, roofColor, noValue);
					continue;
				}
				if (getModelIndex(tx, ty) > 0 && getModelIndex(tx, ty) < 12000 && getSlope(tx + 1, ty - 1) == 0)
				{
					int face[] = new int[3];
					face[0] = terrainModel.findOrAddVertex(dx, dy, dz);
					face[1] = terrainModel.findOrAddVertex(ax, ay, az);
					face[2] = terrainModel.findOrAddVertex(cx, cy, cz);
					terrainModel.addFace(3, face, roofColor, noValue);
					continue;
				}
				if (getModelIndex(tx, ty) > 0 && getModelIndex(tx, ty) < 12000 && getSlope(tx - 1, ty + 1) == 0)
				{
					int face[] = new int[3];
					face[0] = terrainModel.findOrAddVertex(bx, by, bz);
					face[1] = terrainModel.findOrAddVertex(cx, cy, cz);
					face[2] = terrainModel.findOrAddVertex(ax, ay, az);
					terrainModel.addFace(3, face, roofColor, noValue);
					continue;
				}
				// When opposite edges lie level, the roof is a single quad. The vertex order
				// differs between the two cases so that the level edges line up.
				if (ay == by && cy == dy)
				{
					int face[] = new int[4];
					face[0] = terrainModel.findOrAddVertex(ax, ay, az);
					face[1] = terrainModel.findOrAddVertex(bx, by, bz);
					face[2] = terrainModel.findOrAddVertex(cx, cy, cz);
					face[3] = terrainModel.findOrAddVertex(dx, dy, dz);
					terrainModel.addFace(4, face, roofColor, noValue);
					continue;
				}
				if (ay == dy && by == cy)
				{
					int face[] = new int[4];
					face[0] = terrainModel.findOrAddVertex(dx, dy, dz);
					face[1] = terrainModel.findOrAddVertex(ax, ay, az);
					face[2] = terrainModel.findOrAddVertex(bx, by, bz);
					face[3] = terrainModel.findOrAddVertex(cx, cy, cz);
					terrainModel.addFace(4, face, roofColor, noValue);
					continue;
				}
				// Otherwise the tile is split into two triangles: along a-c when a roof continues
				// at (tx-1, ty-1) or (tx+1, ty+1), and along b-d when neither does.
				boolean splitOtherWay = true;
				if (getSlope(tx - 1, ty - 1) > 0)
					splitOtherWay = false;
				if (getSlope(tx + 1, ty + 1) > 0)
					splitOtherWay = false;
				if (!splitOtherWay)
				{
					int first[] = new int[3];
					first[0] = terrainModel.findOrAddVertex(bx, by, bz);
					first[1] = terrainModel.findOrAddVertex(cx, cy, cz);
					first[2] = terrainModel.findOrAddVertex(ax, ay, az);
					terrainModel.addFace(3, first, roofColor, noValue);
					int second[] = new int[3];
					second[0] = terrainModel.findOrAddVertex(dx, dy, dz);
					second[1] = terrainModel.findOrAddVertex(ax, ay, az);
					second[2] = terrainModel.findOrAddVertex(cx, cy, cz);
					terrainModel.addFace(3, second, roofColor, noValue);
					continue;
				}
				int first[] = new int[3];
				first[0] = terrainModel.findOrAddVertex(ax, ay, az);
				first[1] = terrainModel.findOrAddVertex(bx, by, bz);
				first[2] = terrainModel.findOrAddVertex(dx, dy, dz);
				terrainModel.addFace(3, first, roofColor, noValue);
				int second[] = new int[3];
				second[0] = terrainModel.findOrAddVertex(cx, cy, cz);
				second[1] = terrainModel.findOrAddVertex(dx, dy, dz);
				second[2] = terrainModel.findOrAddVertex(bx, by, bz);
				terrainModel.addFace(3, second, roofColor, noValue);
			}

		}

		terrainModel.setLightingWithReset(true, 50, 50, -50, -10, -50);
		floorModels[layer] = terrainModel.split(0, 0, 1536, 1536, 8, 64, 169, true);
		for (int i = 0; i < 64; i++)
		{
			renderer.drawModel(floorModels[layer][i]);
		}

		// The first roof piece must exist after the split; otherwise the rebuild fails with a
		// RuntimeException.
		if (floorModels[layer][0] == null)
			throw new RuntimeException(strings[5]);
		// Removes any remaining markers so shadeValues hold plain heights for the next wall or
		// roof stage.
		for (int tx = 0; tx < width; tx++)
		{
			for (int ty = 0; ty < height; ty++)
			{
				if (shadeValues[tx][ty] >= 80000)
				{
					shadeValues[tx][ty] -= 80000;
				}
			}

		}

	}

	/**
	 * Reads the per-tile roof type from the heights plane. It is not masked, so a byte above 127
	 * reads as negative and fails every > 0 test.
	 */
	public int getSlope(int x, int y)
	{
		if (x >= 0 && x < width && y >= 0 && y < height)
		{
			int sector = 0;
			if (x >= 48 && y < 48)
			{
				sector = 1;
				x -= 48;
			}
			if (x < 48 && y >= 48)
			{
				sector = 2;
				y -= 48;
			}
			if (x >= 48 && y >= 48)
			{
				sector = 3;
				x -= 48;
				y -= 48;
			}
			return heights[sector][x * 48 + y];
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Sets the movement bits of a wall placed on one side of tile (x, y): 0 for the lower-y edge,
	 * 1 for the lower-x edge, 2 and 3 for the two diagonals. Only wall ids whose extraFlagsB entry
	 * is 1 count, and the corner paint is refreshed afterwards.
	 */
	public void setOccupied(int x, int y, int side, int id)
	{
		if (x < 0 || y < 0 || x >= 95 || y >= 95)
		{
			return;
		}
		if (ObfuscatedTables.extraFlagsB[id] == 1)
		{
			if (side == 0)
			{
				tileFlags[x][y] |= 1;
				if (y > 0)
					addFlag(x, y - 1, 4);
			}
			if (side == 1)
			{
				tileFlags[x][y] |= 2;
				if (x > 0)
					addFlag(x - 1, y, 8);
			}
			if (side == 2)
			{
				tileFlags[x][y] |= 0x10;
			}
			if (side == 3)
			{
				tileFlags[x][y] |= 0x20;
			}
			flagRegion(x, y, 1, 1);
		}
	}

	/**
	 * Rebuilds everything for the area around (x, y) on the given layer. On layer 0 it also builds
	 * the wall and roof pieces for layers 1 and 2.
	 */
	public void setTile(int x, int y, int layer)
	{
		release();
		int sectorX = (x + 24) / 48;
		int sectorY = (y + 24) / 48;
		rebuildRegion(x, y, layer, true);
		if (layer == 0)
		{
			rebuildRegion(x, y, 1, false);
			rebuildRegion(x, y, 2, false);
			// Rebuilding layers 1 and 2 overwrote the shared sector planes, so layer 0 is loaded
			// again to keep the getters, pathing and heights on the ground layer.
			loadSector(sectorX - 1, sectorY - 1, layer, 0);
			loadSector(sectorX, sectorY - 1, layer, 1);
			loadSector(sectorX - 1, sectorY, layer, 2);
			loadSector(sectorX, sectorY, layer, 3);
			computeWalls();
		}
	}

	/**
	 * True only when all four tiles around corner (x, y) are roofed, meaning the corner lies
	 * inside a roof.
	 */
	public boolean isSolid(int x, int y)
	{
		return (getSlope(x, y) > 0) && (getSlope(x - 1, y) > 0) && (getSlope(x - 1, y - 1) > 0) && (getSlope(x, y - 1) > 0);
	}

	/**
	 * Lifts both wall end corners to their terrain height plus the wall height from extraFlagsA,
	 * and adds the 80000 marker. For example ground 30 with wall height 192 becomes 80222. Corners
	 * already marked keep their first value.
	 */
	public void addShadow(int id, int x0, int y0, int x1, int y1)
	{
		int wallHeight = ObfuscatedTables.extraFlagsA[id];
		if (shadeValues[x0][y0] < 80000)
		{
			shadeValues[x0][y0] += 80000 + wallHeight;
		}
		if (shadeValues[x1][y1] < 80000)
		{
			shadeValues[x1][y1] += 80000 + wallHeight;
		}
	}

	/**
	 * Returns -1 for no object, 1 for an object of type 2 and 0 for any other object.
	 * rebuildRegion compares these values between neighbours.
	 */
	public int getPassability(int x, int y, int layer)
	{
		int objectId = getObjectId(x, y, layer);
		if (objectId == 0)
		{
			return -1;
		}
		return ObfuscatedTables.rangeStartB[objectId - 1] == 2 ? 1 : 0;
	}

	public int getObjectId(int x, int y, int layer)
	{
		if (x >= 0 && x < width && y >= 0 && y < height)
		{
			int sector = 0;
			if (x >= 48 && y < 48)
			{
				sector = 1;
				x -= 48;
			}
			if (x < 48 && y >= 48)
			{
				sector = 2;
				y -= 48;
			}
			if (x >= 48 && y >= 48)
			{
				sector = 3;
				x -= 48;
				y -= 48;
			}
			return objectIds[sector][x * 48 + y] & 0xff;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Interpolates the terrain height at world position (x, y) on one of the two triangles of its
	 * 128-unit tile. Positions outside tiles 0..94 give 0.
	 */
	public int getHeightAt(int x, int y)
	{
		int tileX = x >> 7;
		int tileY = y >> 7;
		int offsetX = x & 0x7f;
		int offsetY = y & 0x7f;
		if (tileX < 0 || tileY < 0 || tileX >= 95 || tileY >= 95)
		{
			return 0;
		}
		int base;
		int deltaX;
		// The tile is split along the diagonal where offsetX + offsetY = 128. For example x = 1300
		// and y = 650 give tile (10, 5) with offsets (20, 10), which uses the triangle at the
		// tile's own corner. With heights 30, 42 to the right and 36 below, the result is 30 + 12
		// * 20 / 128 + 6 * 10 / 128 = 31.
		if (offsetX <= tileSize - offsetY)
		{
			base = getLight(tileX, tileY);
			deltaX = getLight(tileX + 1, tileY) - base;
			int deltaY = getLight(tileX, tileY + 1) - base;
			return base + (deltaX * offsetX) / tileSize + (deltaY * offsetY) / tileSize;
		}
		else
		{
			base = getLight(tileX + 1, tileY + 1);
			deltaX = getLight(tileX, tileY + 1) - base;
			int deltaY = getLight(tileX + 1, tileY) - base;
			offsetX = tileSize - offsetX;
			offsetY = tileSize - offsetY;
			return base + (deltaX * offsetX) / tileSize + (deltaY * offsetY) / tileSize;
		}
	}

	/**
	 * Stores only the low byte of id in the object plane. Out-of-range tiles are ignored.
	 */
	public void setObjectId(int x, int y, int id)
	{
		if (x < 0 || x >= width || y < 0 || y >= height)
		{
			return;
		}
		int sector = 0;
		if (x >= 48 && y < 48)
		{
			sector = 1;
			x -= 48;
		}
		if (x < 48 && y >= 48)
		{
			sector = 2;
			y -= 48;
		}
		if (x >= 48 && y >= 48)
		{
			sector = 3;
			x -= 48;
			y -= 48;
		}
		objectIds[sector][x * 48 + y] = (byte) id;
	}

	/**
	 * Reads the ground-type byte as 0..255; rebuildRegion uses it directly as the minimap palette
	 * index.
	 */
	public int getGroundType(int x, int y)
	{
		if (x >= 0 && x < width && y >= 0 && y < height)
		{
			int sector = 0;
			if (x >= 48 && y < 48)
			{
				sector = 1;
				x -= 48;
			}
			if (x < 48 && y >= 48)
			{
				sector = 2;
				y -= 48;
			}
			if (x >= 48 && y >= 48)
			{
				sector = 3;
				x -= 48;
				y -= 48;
			}
			return groundTypes[sector][x * 48 + y] & 0xff;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Fills quadrant (0 to 3) of every plane from the file for sector (sectorX, sectorY) on the
	 * layer. If the main file is missing, or loading throws IOException, the quadrant gets default
	 * values.
	 */
	public void loadSector(int sectorX, int sectorY, int layer, int quadrant)
	{
		// Layer digit followed by two-digit sector numbers. For example layer 0, sector (50, 51)
		// gives "05051".
		String name = "" + layer + (sectorX / 10) + (sectorX % 10) + (sectorY / 10) + (sectorY % 10);
		try
		{
			// Compressed path: an optional height-and-ground file with a fallback archive, a
			// required main file, and an optional object file. All come from the archive byte
			// arrays.
			if (primaryArchive != null)
			{
				byte data[] = Archive.loadFile(name + strings[3], 0, primaryArchive);
				if (data == null && fallbackArchive != null)
				{
					data = Archive.loadFile(name + strings[3], 0, fallbackArchive);
				}
				if (data != null && data.length > 0)
				{
					// Run-length encoded values, stored as column-wise deltas
					int offset = 0;
					int last = 0;
					int tile = 0;
					// Run-length coding: a byte below 128 is a literal value, and a byte b of 128
					// or more repeats the last literal b - 128 times.
					while (tile < 2304)
					{
						int value = data[offset++] & 0xff;
						if (value < 128)
						{
							lightmap[quadrant][tile++] = (byte) value;
							last = value;
						}
						if (value >= 128)
						{
							for (int n = 0; n < value - 128; n++)
							{
								lightmap[quadrant][tile++] = (byte) last;
							}

						}
					}
					// The literals are deltas summed modulo 128 down each column, starting at 64,
					// and stored doubled. For example deltas 0 and 2 give 64 and 66, stored as 128
					// and 132.
					last = 64;
					for (int column = 0; column < 48; column++)
					{
						for (int row = 0; row < 48; row++)
						{
							last = lightmap[quadrant][row * 48 + column] + last & 0x7f;
							lightmap[quadrant][row * 48 + column] = (byte) (last * 2);
						}

					}

					last = 0;
					for (tile = 0; tile < 2304;)
					{
						int value = data[offset++] & 0xff;
						if (value < 128)
						{
							groundTypes[quadrant][tile++] = (byte) value;
							last = value;
						}
						if (value >= 128)
						{
							for (int n = 0; n < value - 128; n++)
							{
								groundTypes[quadrant][tile++] = (byte) last;
							}

						}
					}

					// The ground plane uses the same run-length and column-delta coding, starting
					// from 35, so ground types are even values up to 254.
					last = 35;
					for (int column = 0; column < 48; column++)
					{
						for (int row = 0; row < 48; row++)
						{
							last = groundTypes[quadrant][row * 48 + column] + last & 0x7f;
							groundTypes[quadrant][row * 48 + column] = (byte) (last * 2);
						}

					}

				}
				else
				{
					// Without this file the quadrant keeps flat height 0 and ground type 0.
					for (int tile = 0; tile < 2304; tile++)
					{
						lightmap[quadrant][tile] = 0;
						groundTypes[quadrant][tile] = 0;
					}

				}
				data = Archive.loadFile(name + strings[0], 0, secondaryArchive);
				if (data == null && backupArchive != null)
				{
					data = Archive.loadFile(name + strings[0], 0, backupArchive);
				}
				if (data == null || data.length == 0)
				{
					// A missing main file goes to the catch block, which fills the whole quadrant
					// with defaults.
					throw new IOException();
				}
				int offset = 0;
				for (int tile = 0; tile < 2304; tile++)
				{
					overlayTypes[quadrant][tile] = data[offset++];
				}

				for (int tile = 0; tile < 2304; tile++)
				{
					textures[quadrant][tile] = data[offset++];
				}

				for (int tile = 0; tile < 2304; tile++)
				{
					modelIndices[quadrant][tile] = data[offset++] & 0xff;
				}

				// A nonzero byte in this plane replaces the tile's index with value + 12000, which
				// marks the other diagonal direction.
				for (int tile = 0; tile < 2304; tile++)
				{
					int value = data[offset++] & 0xff;
					if (value > 0)
					{
						modelIndices[quadrant][tile] = value + 12000;
					}
				}

				// For roof types and levels, a byte of 128 or more writes b - 128 zeros instead of
				// repeating the last value.
				int tile = 0;
				while (tile < 2304)
				{
					int value = data[offset++] & 0xff;
					if (value < 128)
					{
						heights[quadrant][tile++] = (byte) value;
					}
					if (value >= 128)
					{
						for (int n = 0; n < value - 128; n++)
						{
							heights[quadrant][tile++] = 0;
						}

					}
				}
				// Object ids repeat the last literal, as the height and ground planes do.
				int lastObject = 0;
				for (tile = 0; tile < 2304;)
				{
					int value = data[offset++] & 0xff;
					if (value < 128)
					{
						objectIds[quadrant][tile++] = (byte) value;
						lastObject = value;
					}
					if (value >= 128)
					{
						for (int n = 0; n < value - 128; n++)
						{
							objectIds[quadrant][tile++] = (byte) lastObject;
						}

					}
				}

				tile = 0;
				while (tile < 2304)
				{
					int value = data[offset++] & 0xff;
					if (value < 128)
					{
						levels[quadrant][tile++] = (byte) value;
					}
					if (value >= 128)
					{
						for (int n = 0; n < value - 128; n++)
						{
							levels[quadrant][tile++] = 0;
						}

					}
				}
				// Optional object file. A literal v sets the tile's index to v + 48000, and a byte
				// b of 128 or more skips b - 128 tiles, leaving them as they are.
				data = Archive.loadFile(name + strings[4], 0, secondaryArchive);
				if (data != null && data.length > 0)
				{
					int extraOffset = 0;
					int extraTile = 0;
					while (extraTile < 2304)
					{
						int value = data[extraOffset++] & 0xff;
						if (value < 128)
						{
							modelIndices[quadrant][extraTile++] = value + 48000;
						}
						else
						{
							extraTile += value - 128;
						}
					}
				}
			}
			else
			{
				// Raw layout: nine planes of 2304 tiles, with the model index taking two bytes,
				// for 9 * 2304 = 20736 bytes in all.
				byte data[] = new byte[20736];
				Archive.loadFileInto(strings[2] + name + strings[1], data, 20736);
				int value = 0;
				int offset = 0;
				for (int tile = 0; tile < 2304; tile++)
				{
					// The addition happens before the mask, so this is a running byte sum: each
					// stored byte is the change from the previous tile.
					value = value + data[offset++] & 0xff;
					lightmap[quadrant][tile] = (byte) value;
				}

				value = 0;
				for (int tile = 0; tile < 2304; tile++)
				{
					value = value + data[offset++] & 0xff;
					groundTypes[quadrant][tile] = (byte) value;
				}

				for (int tile = 0; tile < 2304; tile++)
				{
					overlayTypes[quadrant][tile] = data[offset++];
				}

				for (int tile = 0; tile < 2304; tile++)
				{
					textures[quadrant][tile] = data[offset++];
				}

				for (int tile = 0; tile < 2304; tile++)
				{
					// Two bytes, high byte first. For example 0x2E, 0xE1 gives 46 * 256 + 225 =
					// 12001.
					modelIndices[quadrant][tile] = ((data[offset] & 0xff) * 256) + (data[offset + 1] & 0xff);
					offset += 2;
				}

				for (int tile = 0; tile < 2304; tile++)
				{
					heights[quadrant][tile] = data[offset++];
				}

				for (int tile = 0; tile < 2304; tile++)
				{
					objectIds[quadrant][tile] = data[offset++];
				}

				for (int tile = 0; tile < 2304; tile++)
					levels[quadrant][tile] = data[offset++];

			}
		}
		catch (IOException ex)
		{
			// Defaults for a missing main file. Layer 0 gets object byte -6, which getObjectId
			// reads as 250 and computeWalls then converts; layer 3 gets 8.
			for (int tile = 0; tile < 2304; tile++)
			{
				lightmap[quadrant][tile] = 0;
				groundTypes[quadrant][tile] = 0;
				overlayTypes[quadrant][tile] = 0;
				textures[quadrant][tile] = 0;
				modelIndices[quadrant][tile] = 0;
				heights[quadrant][tile] = 0;
				objectIds[quadrant][tile] = 0;
				if (layer == 0)
				{
					objectIds[quadrant][tile] = -6;
				}
				if (layer == 3)
				{
					objectIds[quadrant][tile] = 8;
				}
				levels[quadrant][tile] = 0;
			}

		}
	}

	/**
	 * Places a model for each object index (48001..59999) found in tiles 0..93. Each placement
	 * sets the object's movement flags and hands a lit, positioned copy of models[keyFlagsA[id]]
	 * to the renderer.
	 */
	public void buildModels(Model3D models[])
	{
		for (int x = 0; x < 94; x++)
		{
			for (int y = 0; y < 94; y++)
			{
				if (getModelIndex(x, y) <= 48000 || getModelIndex(x, y) >= 60000)
				{
					continue;
				}
				int id = getModelIndex(x, y) - 48001;
				int lvl = getLevel(x, y);
				int sizeX;
				int sizeY;
				if (lvl == 0 || lvl == 4)
				{
					sizeX = ObfuscatedTables.keyFlagsB[id];
					sizeY = ObfuscatedTables.keyFlagsC[id];
				}
				else
				{
					sizeX = ObfuscatedTables.keyFlagsC[id];
					sizeY = ObfuscatedTables.keyFlagsB[id];
				}
				setTileFlags(x, y, id);
				Model3D model = models[ObfuscatedTables.keyFlagsA[id]].copyWithFlags(false, true, false, false);
				// Centres the model on its footprint in world units. For example x = 10 and sizeX
				// = 2 give (10 + 10 + 2) * 128 / 2 = 1408.
				int centerX = ((x + x + sizeX) * tileSize) / 2;
				int centerY = ((y + y + sizeY) * tileSize) / 2;
				model.translate(centerX, -getHeightAt(centerX, centerY), centerY);
				model.setRotation(0, getLevel(x, y) * 32, 0);
				renderer.drawModel(model);
				model.setViewLight(48, 48, -50, -10, -50);
				if (sizeX > 1 || sizeY > 1)
				{
					// Clear the other tiles covered by this object
					for (int tx = x; tx < x + sizeX; tx++)
					{
						for (int ty = y; ty < y + sizeY; ty++)
						{
							// Clears the object's index on the other tiles it covers, so the scan
							// does not place it again from them. The tile at (x, y) keeps its
							// index.
							if ((tx > x || ty > y) && getModelIndex(tx, ty) - 48001 == id)
							{
								int localX = tx;
								int localY = ty;
								int sector = 0;
								if (localX >= 48 && localY < 48)
								{
									sector = 1;
									localX -= 48;
								}
								if (localX < 48 && localY >= 48)
								{
									sector = 2;
									localY -= 48;
								}
								if (localX >= 48 && localY >= 48)
								{
									sector = 3;
									localX -= 48;
									localY -= 48;
								}
								modelIndices[sector][localX * 48 + localY] = 0;
							}
						}

					}

				}
			}

		}

	}

	/**
	 * Sets the value on every ground chunk that holds corner (x, y). Corners on a 12-tile chunk
	 * border also exist in the chunk before it, so x = 12 paints chunks 1 and 0. For x = 0, (x -
	 * 1) / 12 truncates to 0, so no second chunk is painted.
	 */
	public void markTileRect(int x, int y, int value)
	{
		int chunkX = x / 12;
		int chunkY = y / 12;
		int prevChunkX = (x - 1) / 12;
		int prevChunkY = (y - 1) / 12;
		paintTile(chunkX, chunkY, x, y, value);
		if (chunkX != prevChunkX)
			paintTile(prevChunkX, chunkY, x, y, value);
		if (chunkY != prevChunkY)
			paintTile(chunkX, prevChunkY, x, y, value);
		if (chunkX != prevChunkX && chunkY != prevChunkY)
			paintTile(prevChunkX, prevChunkY, x, y, value);
	}

	/**
	 * Reverses setOccupied: it clears the same side bits, including the mirrored neighbour bit,
	 * and then refreshes the corner paint.
	 */
	public void clearOccupied(int x, int y, int side, int id)
	{
		if (x < 0 || y < 0 || x >= 95 || y >= 95)
		{
			return;
		}
		if (ObfuscatedTables.extraFlagsB[id] == 1)
		{
			if (side == 0)
			{
				tileFlags[x][y] &= 0xfffe;
				if (y > 0)
					removeFlag(x, y - 1, 4);
			}
			if (side == 1)
			{
				tileFlags[x][y] &= 0xfffd;
				if (x > 0)
					removeFlag(x - 1, y, 8);
			}
			if (side == 2)
			{
				tileFlags[x][y] &= 0xffef;
			}
			if (side == 3)
			{
				tileFlags[x][y] &= 0xffdf;
			}
			flagRegion(x, y, 1, 1);
		}
	}

	/**
	 * Replaces every layer-0 object of id 250 in the loaded area. A tile in column 47 or row 47
	 * becomes 9 when the tile across the quadrant boundary is neither 250 nor 2; every other 250
	 * tile becomes 2. Column 47 is checked before row 47.
	 */
	public void computeWalls()
	{
		for (int x = 0; x < width; x++)
		{
			for (int y = 0; y < height; y++)
			{
				if (getObjectId(x, y, 0) != 250)
				{
					continue;
				}
				if (x == 47 && getObjectId(x + 1, y, 0) != 250 && getObjectId(x + 1, y, 0) != 2)
				{
					setObjectId(x, y, 9);
				}
				else if (y == 47 && getObjectId(x, y + 1, 0) != 250 && getObjectId(x, y + 1, 0) != 2)
				{
					setObjectId(x, y, 9);
				}
				else
				{
					setObjectId(x, y, 2);
				}
			}

		}

	}

	public int getOverlayType(int x, int y)
	{
		if (x >= 0 && x < width && y >= 0 && y < height)
		{
			int sector = 0;
			if (x >= 48 && y < 48)
			{
				sector = 1;
				x -= 48;
			}
			if (x < 48 && y >= 48)
			{
				sector = 2;
				y -= 48;
			}
			if (x >= 48 && y >= 48)
			{
				sector = 3;
				x -= 48;
				y -= 48;
			}
			return overlayTypes[sector][x * 48 + y] & 0xff;
		}
		else
		{
			return 0;
		}
	}

	public int getModelIndex(int x, int y)
	{
		if (x >= 0 && x < width && y >= 0 && y < height)
		{
			int sector = 0;
			if (x >= 48 && y < 48)
			{
				sector = 1;
				x -= 48;
			}
			if (x < 48 && y >= 48)
			{
				sector = 2;
				y -= 48;
			}
			if (x >= 48 && y >= 48)
			{
				sector = 3;
				x -= 48;
				y -= 48;
			}
			return modelIndices[sector][x * 48 + y];
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Returns the colour of the object on the tile, or defaultColor when the tile is empty.
	 * rebuildRegion compares the result with noValue, which an empty tile matches only when
	 * defaultColor is noValue.
	 */
	public int getFloorColor(int x, int y, int layer, int defaultColor)
	{
		int objectId = getObjectId(x, y, layer);
		if (objectId == 0)
		{
			return defaultColor;
		}
		else
		{
			return ObfuscatedTables.rangeStartA[objectId - 1];
		}
	}

	/**
	 * Adds a vertical wall quad from corner (x0, y0) to corner (x1, y1), rising wallHeight above
	 * the current shadeValues heights. The front and back colours come from the wall entry id.
	 */
	public void addQuad(Model3D model, int id, int x0, int y0, int x1, int y1)
	{
		// Paints both end corners with 40 in the ground pieces, so a primary rebuild must have
		// built wallModels before this runs.
		markTileRect(x0, y0, 40);
		markTileRect(x1, y1, 40);
		int wallHeight = ObfuscatedTables.extraFlagsA[id];
		int frontColor = ObfuscatedTables.extraOffsetA[id];
		int backColor = ObfuscatedTables.extraOffsetB[id];
		int px0 = x0 * tileSize;
		int pz0 = y0 * tileSize;
		int px1 = x1 * tileSize;
		int pz1 = y1 * tileSize;
		int v0 = model.findOrAddVertex(px0, -shadeValues[x0][y0], pz0);
		int v1 = model.findOrAddVertex(px0, -shadeValues[x0][y0] - wallHeight, pz0);
		int v2 = model.findOrAddVertex(px1, -shadeValues[x1][y1] - wallHeight, pz1);
		int v3 = model.findOrAddVertex(px1, -shadeValues[x1][y1], pz1);
		int quad[] = new int[4];
		quad[0] = v0;
		quad[1] = v1;
		quad[2] = v2;
		quad[3] = v3;
		int face = model.addFace(4, quad, frontColor, backColor);
		// Walls whose extraFlagsC entry is 5 are tagged with 30000 + id; every other wall is
		// tagged 0.
		if (ObfuscatedTables.extraFlagsC[id] == 5)
		{
			model.faceExtraData[face] = 30000 + id;
		}
		else
		{
			model.faceExtraData[face] = 0;
		}
	}

	/**
	 * Tiles outside the grid read as 0, which lets flagRegion look one tile past the edge.
	 */
	public int getTileFlags(int x, int y)
	{
		if (x < 0 || y < 0 || x >= width || y >= height)
		{
			return 0;
		}
		else
		{
			return tileFlags[x][y];
		}
	}

	/**
	 * Reverses setTileFlags for object id at (x, y), using the same footprint and level rules,
	 * then refreshes the corner paint. The level is read again here, so the result matches
	 * setTileFlags only if the tile's level is unchanged since then.
	 */
	public void clearFlag(int x, int y, int id)
	{
		if (x < 0 || y < 0 || x >= 95 || y >= 95)
		{
			return;
		}
		if (ObfuscatedTables.keyFlagsD[id] != 1 && ObfuscatedTables.keyFlagsD[id] != 2)
		{
			return;
		}
		int lvl = getLevel(x, y);
		int sizeX;
		int sizeY;
		if (lvl == 0 || lvl == 4)
		{
			sizeX = ObfuscatedTables.keyFlagsB[id];
			sizeY = ObfuscatedTables.keyFlagsC[id];
		}
		else
		{
			sizeX = ObfuscatedTables.keyFlagsC[id];
			sizeY = ObfuscatedTables.keyFlagsB[id];
		}
		for (int tx = x; tx < x + sizeX; tx++)
		{
			for (int ty = y; ty < y + sizeY; ty++)
			{
				if (ObfuscatedTables.keyFlagsD[id] == 1)
				{
					tileFlags[tx][ty] &= 0xffbf;
				}
				else if (lvl == 0)
				{
					tileFlags[tx][ty] &= 0xfffd;
					if (tx > 0)
						removeFlag(tx - 1, ty, 8);
				}
				else if (lvl == 2)
				{
					tileFlags[tx][ty] &= 0xfffb;
					if (ty < 95)
						removeFlag(tx, ty + 1, 1);
				}
				else if (lvl == 4)
				{
					tileFlags[tx][ty] &= 0xfff7;
					if (tx < 95)
						removeFlag(tx + 1, ty, 2);
				}
				else if (lvl == 6)
				{
					tileFlags[tx][ty] &= 0xfffe;
					if (ty > 0)
						removeFlag(tx, ty - 1, 4);
				}
			}

		}

		flagRegion(x, y, sizeX, sizeY);
	}
}
