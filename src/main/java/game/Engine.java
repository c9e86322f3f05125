package game;

import unnamed.Graphics;
import unnamed.Image;
import unnamed.ResourceLoader;

/**
 * Plays a cut-scene timeline (an Timeline) frame by frame: the opening and the ending. Each frame
 * draws the pictures of the items whose frames cover it; on its last frame the timeline holds.
 */
final class Engine {
    private final Timeline atlas;
    private final int lastFrame;
    private Image[] pictures;
    private int frame;

    Engine(Timeline atlas) {
        this.atlas = atlas;
        // The last frame is frameCount - 1. With a frameCount of 0 or 1, the timeline starts on
        // its last frame, so isReady is true at once.
        lastFrame = atlas.frameCount - 1;
    }

    /**
     * Loads the pictures the items name as the directory's numbered files, n.png.
     */
    void loadDirectory(String directory) {
        int count = 0;
        for (int i = 0; i < atlas.items.length; i++) {
            // The list is sized to the largest picture index plus one, so indices 0, 2 and 5 give
            // six paths. Any index no item names stays null, and load skips it.
            count = Math.max(count, atlas.items[i][2] + 1);
        }
        String[] paths = new String[count];
        for (int i = 0; i < atlas.items.length; i++) {
            paths[atlas.items[i][2]] = directory + "/" + atlas.items[i][2] + ".png";
        }
        load(paths);
    }

    /**
     * Loads the pictures the items name by their index in this list.
     */
    void load(String[] imagePaths) {
        pictures = new Image[imagePaths.length];
        for (int i = 0; i < imagePaths.length; i++) {
            if (imagePaths[i] != null) {
                pictures[i] = Image.load(ResourceLoader.open(imagePaths[i]));
            }
        }
    }

    int getFrame() {
        return frame;
    }

    void tick() {
        // The frame stops at lastFrame, so the last frame keeps being drawn on every later render.
        if (frame < lastFrame) {
            frame++;
        }
    }

    void render(Graphics g) {
        for (int i = 0; i < atlas.items.length; i++) {
            short[] item = atlas.items[i];
            // Item fields are: first frame, last frame (inclusive), picture index, x and y.
            if (frame >= item[0] && frame <= item[1]) {
                g.drawImage(pictures[item[2]], item[3], item[4], 0);
            }
        }
    }

    void release() {
        pictures = null;
    }

    /**
     * True once the timeline has reached its last frame.
     */
    boolean isReady() {
        return frame >= lastFrame;
    }
}
