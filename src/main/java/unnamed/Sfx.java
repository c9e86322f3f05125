package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The phone's own prompt that asks whether to play sound, and the way out of the program.
 */
public final class Sfx
{
    // 0 while unanswered, 1 for yes, 2 for no.
    private static int answer;

    /**
     * The answer given since the last call: 0 none, 1 yes, 2 no.
     */
    public static int pollCue() {
        // Reading clears the answer, so each one reaches a single caller and a second poll before
        // the next answer returns 0.
        final int cue = answer;
        answer = 0;
        return cue;
    }

    public static void enable() {
        answer = 1;
    }

    public static void disable() {
        answer = 2;
    }

    public static void draw(final Graphics g, final int width, final int height) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.setFont(1);
        g.drawString("Enable sound?", width / 2, height / 2, 17 | 32);
        // The two choices sit 2 pixels in from the bottom left and bottom right corners.
        g.drawString("Yes", 2, height - 2, 4 | 32);
        g.drawString("No", width - 2, height - 2, 8 | 32);
    }

    public static void shutdown(final MIDlet midlet) {
        midlet.notifyDestroyed();
    }
}
