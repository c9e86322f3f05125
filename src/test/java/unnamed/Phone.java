package unnamed;

import javax.microedition.midlet.MIDlet;
import org.microemu.app.Headless;

/**
 * Starts the phone emulator once for the tests, with no display, so that lcdui images and record
 * stores work.
 */
public final class Phone
{
    private static boolean started;

    /**
     * A MIDlet that does nothing, for the tests of the runtime layer alone.
     */
    public static final class Idle extends MIDlet
    {
        protected void startApp() {}

        protected void pauseApp() {}

        protected void destroyApp(final boolean unconditional) {}
    }

    public static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--usesystemclassloader", Idle.class.getName()});
        }
    }
}
