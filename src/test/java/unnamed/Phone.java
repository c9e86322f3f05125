package unnamed;

import java.lang.reflect.Field;
import org.microemu.app.Headless;

/**
 * Starts the phone emulator once for the tests, with no display, running the game's MIDlet, so
 * that lcdui images and record stores work. The loop's own thread is then stopped and the tests
 * run its frames one by one, pressing keys between them.
 */
public final class Phone
{
    /**
     * One emulator per JVM: every test class calls start(), only the first launches it.
     */
    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            started = true;
            // The system class loader makes the MIDlet's classes the ones the tests use, so both
            // share GameMain's statics.
            Headless.main(new String[]{"--usesystemclassloader", "game.MainMidlet"});
            // Stops the loop's thread and gives it time to end, so frames run only when the tests
            // call them.
            SceneCanvas.quit();
            try {
                Thread.sleep(300);
            }
            catch (InterruptedException ex) {}
        }
    }

    public static void frames(final int count) {
        for (int i = 0; i < count; i++) {
            SceneCanvas.frame();
        }
    }

    /**
     * Presses the keys of the mask and runs the frame that sees the press, then lets them go.
     */
    public static void press(final int mask) {
        // Down before the frame so it sees the press; up after, so the next frame sees the
        // release.
        Input.keyDown(mask);
        SceneCanvas.frame();
        Input.keyUp(mask);
    }

    /**
     * Holds the keys of the mask down for the given frames, then lets them go.
     */
    public static void hold(final int mask, final int count) {
        Input.keyDown(mask);
        frames(count);
        Input.keyUp(mask);
    }

    /**
     * Presses the keys, then runs frames until the menu takes keys again.
     */
    public static void select(final int mask) {
        press(mask);
        // At most 100 frames; returns even if the menu never takes keys.
        for (int i = 0; i < 100 && !game.GameMain.skipDrawPass; i++) {
            SceneCanvas.frame();
        }
    }

    /**
     * From wherever the game is, answers the sound prompt with yes, skips the opening and goes
     * back through the menus to the main menu.
     */
    public static void toMainMenu() {
        final Object main = game.GameMain.instance;
        for (int i = 0; i < 500; i++) {
            final int state = ((Integer) get(main, "state")).intValue();
            // At the title: done once it shows screen 1 and takes keys; any other screen goes back
            // with key 2.
            if (state == 2) {
                if (((Integer) get(get(main, "titleScreen"), "screen")).intValue() == 1
                    && game.GameMain.skipDrawPass) {
                    return;
                }
                select(2);
            }
            else if (state == 7) {
                // The opening is left to run out on its own.
                frames(1);
            }
            else {
                // Any other state gets key 1: yes at the sound prompt, a skip in the opening.
                press(1);
            }
        }
        // 500 steps without reaching the main menu fail the test.
        throw new AssertionError("no main menu");
    }

    /**
     * The colour the emulator's screen shows at a point.
     */
    public static int pixel(final int x, final int y) {
        final int[] pixel = new int[1];
        ((javax.microedition.lcdui.Image) get(get(get(SceneCanvas.class, "canvas"), "screen"), "image")).getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    private static Field field(final Object owner, final String name) throws Exception {
        // getDeclaredField sees only that class's own fields, none inherited.
        final Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * A private field of the object, or a static one of the class, for what the tests check.
     */
    public static Object get(final Object owner, final String name) {
        try {
            // For a static field the owner passed is ignored.
            return field(owner, name).get(owner);
        }
        catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    public static void set(final Object owner, final String name, final Object value) {
        try {
            field(owner, name).set(owner, value);
        }
        catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
