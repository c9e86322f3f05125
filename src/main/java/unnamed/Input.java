package unnamed;

/**
 * The keys as bit masks: bit 0 the left soft key, bit 1 the right one, bits 2 to 6 up, down,
 * left, right and fire, digit n bit 6+n, then 0, * and #. A mask of -1 asks for any key. A press
 * counts for the one frame after it happened, a release likewise.
 */
public final class Input
{
    /**
     * held changes as soon as a key event comes in; pressed and released change only at nextFrame.
     */
    private static int held;
    private static int pressed;
    private static int released;
    /**
     * These gather the events between frames. A key that goes down and up within one frame reads
     * as both pressed and released, but not as held.
     */
    private static int nextPressed;
    private static int nextReleased;

    public static boolean isHeld(final int mask) {
        return (held & mask) != 0;
    }

    public static boolean wasPressed(final int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean wasReleased(final int mask) {
        return (released & mask) != 0;
    }

    /**
     * Forgets every key, held ones too, until they are pressed again.
     */
    public static synchronized void reset() {
        held = 0;
        pressed = 0;
        released = 0;
        nextPressed = 0;
        nextReleased = 0;
    }

    static synchronized void keyDown(final int mask) {
        held |= mask;
        nextPressed |= mask;
    }

    static synchronized void keyUp(final int mask) {
        held &= ~mask;
        nextReleased |= mask;
    }

    /**
     * The presses and releases since the last frame become this frame's.
     */
    static synchronized void nextFrame() {
        // The value is replaced rather than ORed in, so a press lasts exactly one frame.
        pressed = nextPressed;
        released = nextReleased;
        nextPressed = 0;
        nextReleased = 0;
    }
}
