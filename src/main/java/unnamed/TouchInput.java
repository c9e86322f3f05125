package unnamed;

/**
 * A tap on the screen, counted for the frame after it, like a key press in Input.
 */
public final class TouchInput
{
    private static boolean tapped;
    private static boolean nextTapped;

    public static boolean isTapped() {
        return tapped;
    }

    /**
     * Locked together with nextFrame, so a tap that comes between its read and its clear is kept
     * for the following frame.
     */
    static synchronized void tap() {
        nextTapped = true;
    }

    static synchronized void nextFrame() {
        tapped = nextTapped;
        nextTapped = false;
    }
}
