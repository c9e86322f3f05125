package unnamed;

/**
 * Integer math for the game: angles in steps of which HALF_TURN make half a turn, and fixed-point
 * numbers with SHIFT fraction bits, as sin and cos return them.
 */
public final class MathUtil
{
    public static final int HALF_TURN = 2048;
    public static final int SHIFT = 8;

    public static int abs(final int value) {
        return value < 0 ? -value : value;
    }

    public static int min(final int a, final int b) {
        return a < b ? a : b;
    }

    public static int max(final int a, final int b) {
        return a > b ? a : b;
    }

    public static int sign(final int value) {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    /**
     * The sine of the angle as a fixed-point number: 0 gives 0, HALF_TURN / 2 gives 1.
     */
    public static int sin(final int angle) {
        return (int) Math.floor(Math.sin(angle * Math.PI / HALF_TURN) * (1 << SHIFT) + 0.5);
    }

    public static int cos(final int angle) {
        return sin(angle + (HALF_TURN >> 1));
    }

    /**
     * A whole number as a fixed-point one.
     */
    public static int toFixed(final int value) {
        return value << SHIFT;
    }

    /**
     * A fixed-point number to the nearest whole one.
     */
    public static int round(final int fixed) {
        return (fixed + (1 << (SHIFT - 1))) >> SHIFT;
    }
}
