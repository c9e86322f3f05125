package game;

import unnamed.Graphics;

/**
 * Plays a cut-scene timeline frame by frame: the opening and the ending. Only the members its
 * callers use; the pictures and their timeline are drawn with the cut-scene player.
 */
final class Engine {
    private int frame;

    Engine(AtlasFile atlas) {
    }

    void loadDirectory(String directory) {
    }

    void load(String[] imagePaths) {
    }

    int getFrame() {
        return frame;
    }

    void tick() {
        frame++;
    }

    void render(Graphics g) {
    }

    void release() {
    }

    boolean isReady() {
        return false;
    }
}
