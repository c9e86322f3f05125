package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A sprite sheet read from a .dat file and shared by the sprites that play it: image slots, a pool
 * of frames, and sequences of animations.
 * <p>
 * A frame is the pieces of image it draws and up to two box layers, layer 0 the body boxes and
 * layer 1 the attack boxes. An animation is a list of steps, each showing one frame of the pool
 * for some ticks. A sprite selects a sequence, then one of its animations, then a step.
 * <p>
 * The file, as DataInputStream reads it (big-endian; u1 is an unsigned byte, s1 a signed byte, s2
 * a signed short; positions are pixels from the point the sprite is drawn at):
 * <pre>
 * u1 imageCount                     slot k is the picture &lt;path without ".dat"&gt;_k.png
 * s2 frameCount
 * frameCount times, a frame:
 *   u1 pieceCount
 *   pieceCount times: s2 slot, s2 sx, s2 sy, s2 w, s2 h, s2 dx, s2 dy
 *                                   the w x h region at (sx, sy) of the slot's picture, with its
 *                                   top left corner drawn at (dx, dy)
 *   u1 layerCount                   0, 1 or 2
 *   layerCount times: u1 boxCount, then boxCount times s2 x, s2 y, s2 w, s2 h
 * u1 sequenceCount
 * sequenceCount times, a sequence:
 *   u1 animationCount
 *   animationCount times, an animation (a CellTable):
 *     s1 stepCount
 *     s1 version                    not used; write 1
 *     stepCount times, a step (a Cell):
 *       s1 kind                     -1 is a blank step: nothing follows, it draws nothing for one
 *                                   tick; write 0 for any other step
 *       s2 frame                    index in the frame pool
 *       s1 ticks                    how long the step shows (0 counts as 1)
 * </pre>
 */
public final class SpriteData
{
    Image[] images;
    // [frame][piece] = {slot, sx, sy, w, h, dx, dy}
    short[][][] pieces;
    // [frame][layer][box] = {x, y, w, h}
    short[][][][] boxes;
    // One set per sequence: its tables are the animations and their cells the steps.
    DataSet[] sequences;

    // Where lcdui transforms 0 to 7 send a point (x, y): x' = a*x + b*y, y' = c*x + d*y.
    private static final int[][] TURNS = {
        {1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, 1}, {-1, 0, 0, -1},
        {0, 1, 1, 0}, {0, -1, 1, 0}, {0, 1, -1, 0}, {0, -1, -1, 0}
    };

    /**
     * Reads the sheet. Only the sequences listed in sequenceList and the image slots listed in
     * imageList are kept; a null list keeps all of them, an empty one none. A read error leaves
     * the sheet as far as it was read.
     */
    public final void load(final String path, final int[] sequenceList, final int[] imageList) {
        try
        {
            final DataInputStream input = new DataInputStream(ResourceLoader.open(path));
            // The last four characters are cut whatever they are. Example: "/s/hero.dat" gives
            // pictures "/s/hero_0.png", "/s/hero_1.png", and so on.
            final String base = path.substring(0, path.length() - ".dat".length());
            this.images = new Image[input.readUnsignedByte()];
            for (int k = 0; k < this.images.length; k++) {
                // A slot not listed stays null, so its pieces are skipped when drawn until a
                // picture is set.
                if (listed(imageList, k)) {
                    this.images[k] = Image.load(ResourceLoader.open(base + "_" + k + ".png"));
                }
            }
            // The count is a signed short; a negative one throws, and the load stops there.
            final int frameCount = input.readShort();
            this.pieces = new short[frameCount][][];
            this.boxes = new short[frameCount][][][];
            for (int f = 0; f < frameCount; f++) {
                // The reads follow the file's order exactly: piece count and 7 shorts per piece,
                // then layer count and the boxes of each layer.
                this.pieces[f] = readShorts(input, input.readUnsignedByte(), 7);
                this.boxes[f] = new short[input.readUnsignedByte()][][];
                for (int layer = 0; layer < this.boxes[f].length; layer++) {
                    this.boxes[f][layer] = readShorts(input, input.readUnsignedByte(), 4);
                }
            }
            this.sequences = new DataSet[input.readUnsignedByte()];
            for (int s = 0; s < this.sequences.length; s++) {
                final DataSet sequence = new DataSet();
                sequence.tables = new CellTable[input.readUnsignedByte()];
                // Every animation is read, even for a sequence that is not kept, so the stream
                // stays in step with the file.
                for (int a = 0; a < sequence.tables.length; a++) {
                    sequence.tables[a] = new CellTable();
                    sequence.tables[a].read(input);
                }
                // A sequence not kept stays null; a sprite that selects it fails when it next
                // reads its steps.
                if (listed(sequenceList, s)) {
                    this.sequences[s] = sequence;
                }
            }
            input.close();
        }
        catch (Exception ex) {}
    }

    private static boolean listed(final int[] list, final int index) {
        // Null keeps everything, while an empty list matches no index and keeps nothing.
        if (list == null) {
            return true;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] == index) {
                return true;
            }
        }
        return false;
    }

    private static short[][] readShorts(final DataInputStream input, final int count, final int width)
            throws IOException {
        // A count of 0 gives an empty array: a frame with no pieces, or a layer with no boxes.
        final short[][] records = new short[count][width];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < width; j++) {
                records[i][j] = input.readShort();
            }
        }
        return records;
    }

    /**
     * Sets the picture of a slot for every sprite of this sheet; null empties the slot.
     */
    public final void setImage(final int slot, final Image image) {
        // The sheet's pictures are shared, so this changes every sprite without its own picture in
        // that slot.
        this.images[slot] = image;
    }

    /**
     * The index of the last step of an animation.
     */
    public final int getLastFrame(final int sequence, final int animation) {
        return this.sequences[sequence].tables[animation].cells.length - 1;
    }

    /**
     * Box number index of a box layer of the frame shown at a step of an animation, turned by an
     * lcdui transform around the sprite's point and moved to (x, y), as {x, y, w, h}. The last
     * argument is not read; callers pass 0.
     */
    public final short[] getBox(final int sequence, final int animation, final int step, final int layer,
                                final int x, final int y, final int transform, final int index, final int unused) {
        // This reads the frame of the given step, not the one a sprite has on show.
        final short[] box = this.boxes[this.sequences[sequence].tables[animation].cells[step].index][layer][index];
        return place(box[0], box[1], box[2], box[3], transform, x, y);
    }

    /**
     * The rectangle (x, y, w, h), taken from the sprite's point, as the lcdui transform turns it
     * around that point, then moved to (px, py).
     */
    static short[] place(final int x, final int y, final int w, final int h, final int transform,
                         final int px, final int py) {
        // The transform must be 0 to 7; any other value throws.
        final int[] t = TURNS[transform];
        // The corners (x, y) and (x + w, y + h) after the turn.
        final int x1 = t[0] * x + t[1] * y;
        final int y1 = t[2] * x + t[3] * y;
        final int x2 = t[0] * (x + w) + t[1] * (y + h);
        final int y2 = t[2] * (x + w) + t[3] * (y + h);
        // The casts to short wrap any value outside -32768 to 32767.
        return new short[]{(short) (px + Math.min(x1, x2)), (short) (py + Math.min(y1, y2)),
            (short) Math.abs(x2 - x1), (short) Math.abs(y2 - y1)};
    }

    /**
     * Drops the pictures and frames; the sheet cannot be drawn after this.
     */
    public final void release() {
        this.images = null;
        this.pieces = null;
        this.boxes = null;
        this.sequences = null;
    }
}
