package game;

/**
 * Constants are initialised in textual order, and buildLayouts reads rectTable, so rectTable must
 * stay declared above layoutsReady; otherwise buildLayouts would index a null array.
 */
public interface GameLoop {
    /**
     * The half-view sizes are narrowed to short, so GameConfig must keep them within short range.
     */
    static final short CENTER_X = GameConfig.HALF_VIEW_W;
    static final short groundY = GameConfig.HALF_VIEW_H;
    static final int[] SOUND_MENU = initFrameIndexes();
    static final int[] SETTINGS_ITEMS = new int[]{28, 29, 30, 16};
    static final int[] tileRow = new int[]{-1, 9, 10, 11, 12, -1};
    static final int[] offsetsD = initOffsetsD();
    static final int[] tileCodes = new int[]{40, 31, 19, 41, 42, 39};
    static final int[] offsetsF = initOffsetsF();
    static final int[] stepCodes = new int[]{13, 9, 54, 43};
    static final int[] bounceSteps = new int[]{2, -3, 2};
    static final int[] stepCodesAlt = new int[]{13, 9, 54, 44};
    static final int[] STAGE_ITEMS = new int[]{18, 19, 20, 17};

    static int[] initFrameIndexes() {
        String[] imageNames = new String[]{"mm", "bg_tile", "sega", "arw1", "sel"};
        return new int[]{-105, -106, -107, 9};
    }
    static final int[][] rectTable = initRectTable();

    static int[] initOffsetsD() {
        int[] tileRowCopy = new int[]{-1, 9, 10, 11, 12, -1};
        return new int[]{13, 14, 15, 2};
    }
    static final boolean layoutsReady = buildLayouts();

    static int[] initOffsetsF() {
        int[] tileCodesCopy = new int[]{40, 31, 19, 41, 42, 39};
        return new int[]{2, -2, 2};
    }


    /**
     * Each returned row holds five ints, with x and y first. buildLayouts reads rows 0 to 5, so
     * the table needs at least six rows.
     */
    static int[][] initRectTable() {
        int[][] fullRects = new int[][]{{0, 310, 50, 50, 1}, {590, 310, 50, 50, 2}, {260, 310, 50, 50, 131072}, {461, 208, 92, 80, 2112}, {405, 281, 92, 80, 2112}, {549, 197, 92, 80, 2112}, {0, 222, 77, 79, 1024}, {127, 222, 115, 77, 4096}, {80, 148, 50, 71, 256}, {73, 300, 50, 71, 16384}, {0, 147, 76, 72, 128}, {130, 147, 73, 73, 512}, {280, 0, 80, 50, 2}};
        int[][] smallRects = new int[][]{{205, 261, 239, 50}, {241, 205, 168, 76}, {251, 287, 179, 70}};
        return new int[][]{{0, 246, 79, 70, 1040}, {127, 220, 113, 80, 4128}, {80, 149, 50, 71, 260}, {79, 284, 48, 76, 16392}, {0, 149, 79, 70, 128}, {130, 149, 73, 73, 512}};
    }

    // The tables built here are not kept; the method always reports success.
    static boolean buildLayouts() {
        // Each anchor is an offset from a rectTable corner plus a third value. For example, row 0
        // gives (0, 246 - 8, 3) = (0, 238, 3), and row 1 gives (127 - 19, 220 + 22, 0) = (108,
        // 242, 0).
        int[][] anchorPoints = new int[][]{{rectTable[0][0], rectTable[0][1] - 8, 3}, {rectTable[1][0] - 19, rectTable[1][1] + 22, 0}, {rectTable[2][0] - 8, rectTable[2][1] + 29, 0}, {rectTable[3][0] + 12 - 22, rectTable[3][1] + 9 - 20, 3}, {rectTable[4][0] + 24, rectTable[4][1] + 49, 2}, {rectTable[5][0] + 12, rectTable[5][1] + 47, 0}};
        int[][] platformRects = new int[][]{{461, 208, 92, 80, 2112}, {405, 281, 92, 80, 2112}, {549, 197, 92, 80, 2112}};
        // Entry n lists the menu boxes for one layout, and entry 0 is empty. The standard boxes
        // sit at HALF_VIEW_W - 75 and are 150 wide, so they are centred horizontally, and their
        // rows are 25 apart.
        int[][][] menuRects = new int[][][]{new int[0][], {{GameConfig.HALF_VIEW_W - 75, 169, 150, 25}},
                {{GameConfig.HALF_VIEW_W - 75, 144, 150, 25}, {GameConfig.HALF_VIEW_W - 75, 194, 150, 25}},
                {{GameConfig.HALF_VIEW_W - 75, 144, 150, 25}, {GameConfig.HALF_VIEW_W - 75, 169, 150, 25}, {GameConfig.HALF_VIEW_W - 75, 194, 150, 25}},
                {{GameConfig.HALF_VIEW_W - 75, 144, 150, 25}, {GameConfig.HALF_VIEW_W - 75, 169, 150, 25}, {GameConfig.HALF_VIEW_W - 75, 194, 150, 25},
                {GameConfig.HALF_VIEW_W - 75, 219, 150, 25}},
                {{GameConfig.HALF_VIEW_W - 75, 119, 150, 25}, {GameConfig.HALF_VIEW_W - 75, 144, 150, 25}, {GameConfig.HALF_VIEW_W - 75, 169, 150, 25},
                {GameConfig.HALF_VIEW_W - 75, 194, 150, 25}, {GameConfig.HALF_VIEW_W - 75, 219, 150, 25}},
                {{GameConfig.HALF_VIEW_W - 75, 169, 150, 25}, {GameConfig.HALF_VIEW_W - 75, 194, 150, 25}},
                {{GameConfig.HALF_VIEW_W - 75, 119, 150, 25}, {GameConfig.HALF_VIEW_W - 75, 144, 150, 25}, {GameConfig.HALF_VIEW_W - 75, 169, 150, 25}},
                {{234, 177, 91, 72}, {326, 177, 89, 72}},
                {{GameConfig.HALF_VIEW_W - 75, 119, 314, 25}, {GameConfig.HALF_VIEW_W - 75, 144, 314, 25}, {GameConfig.HALF_VIEW_W - 75, 169, 314, 25},
                {GameConfig.HALF_VIEW_W - 75, 194, 314, 25}, {GameConfig.HALF_VIEW_W - 75, 219, 314, 25}}, {{243, 152, 80, 72}, {330, 177, 80, 72}}};
        int[][] buttonRects = new int[][]{{GameConfig.HALF_VIEW_W - 75, 169, 150, 25}, {GameConfig.HALF_VIEW_W - 75, 194, 150, 25}};
        return true;
    }
}
