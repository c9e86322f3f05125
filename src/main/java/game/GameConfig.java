/*
 * Shared numeric constants: a 240 by 320 view, a world of the same size, the halves of both, and
 * fixed byte, int and short tables that other code reads.
 */
package game;

public interface GameConfig {
    short VIEW_W = 240;
    short VIEW_H = 320;
    /**
     * The world is exactly one view in size, so WORLD_W is 240 and WORLD_H is 320, and the
     * half-world values equal the half-view ones.
     */
    short WORLD_W = VIEW_W;
    short WORLD_H = VIEW_H;
    /**
     * A right shift by one halves the value: 240 >> 1 = 120 for the width and 320 >> 1 = 160 for
     * the height.
     */
    short HALF_VIEW_W = (short) (VIEW_W >> 1);
    short HALF_VIEW_H = (short) (VIEW_H >> 1);
    short HALF_WORLD_W = (short) (WORLD_W >> 1);
    short HALF_WORLD_H = (short) (WORLD_H >> 1);
    byte[] SPEED_TABLE_A = new byte[]{7, 12};
    byte[] SPEED_TABLE_B = new byte[]{-28, -20, -13, -6, -4, 0};
    byte[] DECEL_TABLE = new byte[]{6};
    byte[] ACCEL_TABLE = new byte[]{-4, -4, -3, -2, -2, -1, 0};
    byte[] CURVE_A = new byte[]{-30, -25, -24, -20, -13, -9, -5, -3, 0};
    byte[] CURVE_B = new byte[]{4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9};
    byte[] CURVE_C = new byte[]{9, 10, 10, 10, 10, 10};
    byte[] CURVE_D = new byte[]{-4, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
    byte[] CURVE_E = new byte[]{4, 6, 13, 18, 24, 27, 31};
    byte[] CURVE_F = new byte[]{-13, -8, -5, -5, -4, -3, -2, -1};
    byte[] CURVE_G = new byte[]{-29, -23, -19, -13, -7, -4, -2, -2, -1};
    byte[] STEP_A = new byte[]{4, 6, 7, 8};
    byte[] STEP_B = new byte[]{4, 6, 7, 8, 9, 9};
    byte[] STEP_C = new byte[]{7, 5, 3, 1};
    byte[] STEP_D = new byte[]{8, 9, 9};
    byte[] STEP_E = new byte[]{9, 1};
    byte[] LOOKUP = new byte[]{0, 1, 7, 29, 4, 11, 0, 8, 5, 3, 46, 2, 6, 5, 7, 13, 9, 10, 27, 14, 15, 24, 19, 11, 16, 25, 34, 20, 21, 17, 1, 18, 38, 22, 23, 26, 11, 39, 42, 43, 49, 11, 27};
    /**
     * THRESHOLDS, DURATIONS, DISTANCES and SPAWN_INTERVALS each hold three entries, and
     * LANE_OFFSETS has three rows of four.
     */
    int[] THRESHOLDS = new int[]{30000, 25000, 20000};
    int[] DURATIONS = new int[]{60, 100, 120};
    int[] DISTANCES = new int[]{80, 110, 150};
    short[] SPAWN_INTERVALS = new short[]{500, 450, 400};
    short[][] LANE_OFFSETS = new short[][]{{0, 15, 25, 40}, {0, 10, 30, 45}, {0, 5, 20, 35}};
}
