package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A stage's tile map: the tile code of every cell, which the stage's collision tests read, two
 * layers of tile pictures, the spawn points, the items and the event tables.
 * <p>
 * load(prefix) reads &lt;prefix&gt;.map and the tile pictures &lt;prefix&gt;_tiles.png, a grid
 * of tileWidth x tileHeight tiles numbered from 0 left to right, then top to bottom. The .map file,
 * as DataInputStream reads it (big-endian; u1 is an unsigned byte, s1 a signed byte, s2 a signed
 * short, UTF a u2 length then modified UTF-8):
 * <pre>
 * s2 tileWidth, s2 tileHeight        pixels
 * s2 columns, s2 rows
 * columns x rows times s2 tile code  column by column: column 0 from row 0 down, then column 1...
 * columns x rows times u1 back tile  same order; the picture drawn under the sprites, 255 for none
 * columns x rows times u1 front tile same order; the picture drawn over the sprites, 255 for none
 * u1 spawnCount
 * spawnCount times, an Attributes:   UTF name, s1 kind, s1 radius, s1 flags, s1 range, s1 mode,
 *                                    s2 width, s2 offsetX, s2 offsetY, s2 height, s2 angle
 * u1 itemCount
 * itemCount times, an ItemSpawn:     s2 type, s2 x, s2 y
 * u1 effectCount                     0 leaves effects null
 * effectCount times, a CellTable:    s1 cellCount, s1 version, cellCount times a Cell (s1 kind,
 *                                    then unless kind is -1: s2 index, s1 count)
 * </pre>
 */
public final class Screen
{
    /**
     * These are static, so all Screens share one tile size, and each load sets it for all of them.
     */
    public static int tileWidth;
    public static int tileHeight;
    public int columns;
    public int rows;
    public short[][] tiles;
    public Attributes[] spawns;
    public ItemSpawn[] items;
    public DataSet effects;
    // Tile picture numbers, [column][row], 255 for none.
    private short[][] back;
    private short[][] front;
    private Image tileImage;

    public final void load(final String prefix) throws Exception {
        // open gives null for a missing file, and the first read on it then throws.
        final DataInputStream input = new DataInputStream(ResourceLoader.open(prefix + ".map"));
        tileWidth = input.readShort();
        tileHeight = input.readShort();
        this.columns = input.readShort();
        this.rows = input.readShort();
        // The arrays are [column][row], which matches the column-by-column order of the file.
        this.tiles = new short[this.columns][this.rows];
        for (int c = 0; c < this.columns; c++) {
            for (int r = 0; r < this.rows; r++) {
                this.tiles[c][r] = input.readShort();
            }
        }
        this.back = this.readLayer(input);
        this.front = this.readLayer(input);
        // The counts are unsigned bytes, so a map has at most 255 spawns, items and tables.
        this.spawns = new Attributes[input.readUnsignedByte()];
        for (int i = 0; i < this.spawns.length; i++) {
            final Attributes spawn = new Attributes();
            spawn.name = input.readUTF();
            spawn.kind = input.readByte();
            spawn.radius = input.readByte();
            spawn.flags = input.readByte();
            spawn.range = input.readByte();
            spawn.mode = input.readByte();
            spawn.width = input.readShort();
            spawn.offsetX = input.readShort();
            spawn.offsetY = input.readShort();
            spawn.height = input.readShort();
            spawn.angle = input.readShort();
            this.spawns[i] = spawn;
        }
        this.items = new ItemSpawn[input.readUnsignedByte()];
        for (int i = 0; i < this.items.length; i++) {
            final ItemSpawn item = new ItemSpawn();
            item.type = input.readShort();
            item.x = input.readShort();
            item.y = input.readShort();
            this.items[i] = item;
        }
        // effects is assigned only when the count is above 0. With 0 it keeps its previous value,
        // which is null on a new Screen or after unload.
        final int effectCount = input.readUnsignedByte();
        if (effectCount > 0) {
            this.effects = new DataSet();
            this.effects.tables = new CellTable[effectCount];
            for (int i = 0; i < effectCount; i++) {
                this.effects.tables[i] = new CellTable();
                this.effects.tables[i].read(input);
            }
        }
        input.close();
        // Image.load gives null for a missing or bad picture, so load does not fail on it.
        // drawLayer, however, reads tileImage.
        this.tileImage = Image.load(ResourceLoader.open(prefix + "_tiles.png"));
    }

    private short[][] readLayer(final DataInputStream input) throws IOException {
        final short[][] layer = new short[this.columns][this.rows];
        for (int c = 0; c < this.columns; c++) {
            for (int r = 0; r < this.rows; r++) {
                // The value is kept as a short, so the none marker stays 255 rather than the -1 a
                // byte would give.
                layer[c][r] = (short) input.readUnsignedByte();
            }
        }
        return layer;
    }

    /**
     * Drops the map; its size reads 0 until the next load.
     */
    public final void unload() {
        this.columns = 0;
        this.rows = 0;
        this.tiles = null;
        this.back = null;
        this.front = null;
        this.spawns = null;
        this.items = null;
        this.effects = null;
        this.tileImage = null;
    }

    /**
     * The map's width in pixels.
     */
    public final int getWidth() {
        // For example, 30 columns of 16-pixel tiles give 480.
        return this.columns * tileWidth;
    }

    /**
     * The map's height in pixels.
     */
    public final int getHeight() {
        return this.rows * tileHeight;
    }

    /**
     * Draws the back layer's area (sx, sy, w, h), in map pixels, at (dx, dy) on the screen, and
     * nothing outside that rectangle.
     */
    public final void drawRegion(final Graphics g, final int dx, final int dy, final int sx, final int sy,
                                 final int w, final int h) {
        g.save();
        // setClip replaces the caller's clip rather than narrowing it, and the save/restore pair
        // brings the caller's clip back.
        g.setClip(dx, dy, w, h);
        // The origin dx-sx puts map pixel sx at dx. The range includes the tiles cut by the edges:
        // sx 20 and w 100 with 16-pixel tiles give columns 1 to (20+99)/16 = 7.
        this.drawLayer(g, this.back, dx - sx, dy - sy, sx / tileWidth, sy / tileHeight,
            (sx + w - 1) / tileWidth, (sy + h - 1) / tileHeight);
        g.restore();
    }

    /**
     * Draws the front layer with the map scrolled to (x, y); the tiles off the screen are clipped
     * away by the phone.
     */
    public final void drawAt(final Graphics g, final int x, final int y) {
        // Every cell is drawn on each call.
        this.drawLayer(g, this.front, -x, -y, 0, 0, this.columns - 1, this.rows - 1);
    }

    // Draws the cells from (firstColumn, firstRow) to (lastColumn, lastRow) that are on the map,
    // with the map's top left corner at (x, y).
    private void drawLayer(final Graphics g, final short[][] layer, final int x, final int y, final int firstColumn,
                           final int firstRow, final int lastColumn, final int lastRow) {
        // For example, a 128-pixel-wide picture of 16-pixel tiles has 8 tiles per row, so tile 19
        // is taken from (48, 32).
        final int perRow = this.tileImage.getWidth() / tileWidth;
        // The range is clamped to the map, and a range entirely off the map draws nothing.
        for (int c = Math.max(0, firstColumn); c <= Math.min(this.columns - 1, lastColumn); c++) {
            for (int r = Math.max(0, firstRow); r <= Math.min(this.rows - 1, lastRow); r++) {
                final int tile = layer[c][r];
                if (tile != 255) {
                    g.drawRegion(this.tileImage, tile % perRow * tileWidth, tile / perRow * tileHeight, tileWidth,
                        tileHeight, 0, x + c * tileWidth, y + r * tileHeight, 20);
                }
            }
        }
    }
}
