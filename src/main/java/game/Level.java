package game;

import unnamed.Graphics;
import unnamed.Image;
import unnamed.Sprite;

/**
 * The cut-scene dialog between story stages: its texts, portrait and panel frames, shared by
 * SlidePanel and DialogText. Only the members its callers use; written with the story scenes.
 */
final class Level {
    static String[] labels;
    static Image panelImage;
    static Sprite sprite;

    static void prepare() {
    }

    static void select(int index) {
    }

    static void init() {
    }

    static int labelId(int index) {
        return index;
    }

    void drawLabel(Graphics g, int x, int y, int id, int anchor) {
    }
}
