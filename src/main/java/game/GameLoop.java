package game;

/**
 * The menu tables shared by the title menus and the pause menu of story play.
 */
public interface GameLoop {
    /**
     * The half-view sizes are narrowed to short, so GameConfig must keep them within short range.
     */
    static final short CENTER_X = GameConfig.HALF_VIEW_W;
    static final short groundY = GameConfig.HALF_VIEW_H;
    static final int[] SOUND_MENU = new int[]{-105, -106, -107, 9};
    static final int[] SETTINGS_ITEMS = new int[]{28, 29, 30, 16};
    static final int[] tileRow = new int[]{-1, 9, 10, 11, 12, -1};
    static final int[] offsetsD = new int[]{13, 14, 15, 2};
    /**
     * These are item codes that Game.updateMenu acts on. The pause menu shows all but the last
     * one, 39.
     */
    static final int[] tileCodes = new int[]{40, 31, 19, 41, 42, 39};
    static final int[] offsetsF = new int[]{2, -2, 2};
    /**
     * stepCodes and stepCodesAlt differ only in their last entry. Game tells them apart by
     * reference, so they must stay separate arrays.
     */
    static final int[] stepCodes = new int[]{13, 9, 54, 43};
    static final int[] bounceSteps = new int[]{2, -3, 2};
    static final int[] stepCodesAlt = new int[]{13, 9, 54, 44};
    static final int[] STAGE_ITEMS = new int[]{18, 19, 20, 17};
    /**
     * Touch rectangles, five ints a row with x and y first; the fifth is the Input key mask.
     */
    static final int[][] rectTable = new int[][]{{0, 246, 79, 70, 1040}, {127, 220, 113, 80, 4128}, {80, 149, 50, 71, 260}, {79, 284, 48, 76, 16392}, {0, 149, 79, 70, 128}, {130, 149, 73, 73, 512}};
}
