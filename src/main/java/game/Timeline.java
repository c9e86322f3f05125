package game;

import java.io.DataInputStream;

import unnamed.ResourceLoader;

/**
 * A cut-scene's timeline file (.kti), which Engine plays. Big-endian:
 * <pre>
 *   s2 frameCount       frames 0 to frameCount-1
 *   s1 itemCount
 *   itemCount times an item: s2 first frame, s2 last frame, s1 picture, s2 x, s2 y
 * </pre>
 * An item draws its picture with its top-left corner at (x, y) on every frame from first to last.
 * The picture is the index into the list handed to Engine.load, or with Engine.loadDirectory the
 * number n of the directory's n.png.
 */
final class Timeline {
    int frameCount;
    // One row an item: first frame, last frame, picture, x, y.
    short[][] items;

    Timeline(String path) {
        try {
            DataInputStream in = new DataInputStream(ResourceLoader.open(path));
            // The frame count is a signed s2.
            frameCount = in.readShort();
            // The item count is a signed byte. A count above 127 reads as negative, the array
            // cannot be made, and items stays null.
            items = new short[in.readByte()][];
            for (int i = 0; i < items.length; i++) {
                // Java evaluates array initializers left to right, so the fields are read in file
                // order. The s1 picture is widened to a short.
                items[i] = new short[]{in.readShort(), in.readShort(), in.readByte(), in.readShort(), in.readShort()};
            }
            in.close();
        } catch (Exception e) {}
    }

    void release() {
        items = null;
    }
}
