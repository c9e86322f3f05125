package unnamed;

import com.sega.mobile.framework.a;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The loop: a full-screen canvas that runs the current scene once every frame time, update then
 * paint into a 240x320 picture that the canvas shows, and feeds the keys and taps to Input and
 * TouchInput. A frame holds the class lock, so nothing else runs the scene meanwhile.
 */
public final class SceneCanvas extends Canvas implements Runnable
{
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;

    private static SceneCanvas canvas;
    private static a current;
    private static a next;
    private static boolean quitting;
    /**
     * The frames are painted into this picture, which paint copies to the canvas.
     */
    private final Image screen = Image.createBlank(WIDTH, HEIGHT);

    private SceneCanvas() {
        this.setFullScreenMode(true);
    }

    /**
     * Shows the canvas on the MIDlet's display and starts the loop on the scene.
     */
    public static void start(final MIDlet midlet, final a scene) {
        MusicManager.init();
        canvas = new SceneCanvas();
        Display.getDisplay(midlet).setCurrent(canvas);
        current = scene;
        quitting = false;
        // enter runs on the calling thread before the loop starts, so the first frame already has
        // an entered scene.
        scene.enter();
        new Thread(canvas).start();
    }

    static synchronized void switchTo(final a scene) {
        // Only the last switch asked for before a frame takes effect. A scene it replaces gets
        // neither enter nor exit.
        next = scene;
    }

    /**
     * Ends the loop after the frame it is in; the scene is then left through its exit().
     */
    public static synchronized void quit() {
        quitting = true;
    }

    public final void run() {
        while (true) {
            final long start = System.currentTimeMillis();
            int frameTime;
            // The quit test and the frame share one lock. A quit or switch asked for during a
            // frame is therefore seen at the next one.
            synchronized (SceneCanvas.class) {
                if (quitting) {
                    current.exit();
                    return;
                }
                frame();
                frameTime = current.getFrameTime();
            }
            // This must stay outside the lock. paint takes the lock on the event thread, and
            // serviceRepaints waits for paint, so holding the lock here would block both threads.
            this.repaint();
            this.serviceRepaints();
            try {
                // The sleep takes up the rest of the frame time and is at least 1 ms even when a
                // frame overran. For example, a 50 ms frame time with 30 ms of work sleeps 20 ms.
                Thread.sleep(Math.max(1, frameTime - (System.currentTimeMillis() - start)));
            }
            catch (InterruptedException ex) {}
        }
    }

    /**
     * One frame: a pending scene switch, the input of the frame, the scene's update, the music,
     * then the scene's paint.
     */
    static synchronized void frame() {
        if (next != null) {
            final a old = current;
            current = next;
            next = null;
            // The old scene's exit runs before the new scene's enter.
            old.exit();
            current.enter();
        }
        // Input advances before update, so wasPressed in update sees the events since the last
        // frame.
        Input.nextFrame();
        TouchInput.nextFrame();
        current.update();
        MusicManager.update();
        // A new Graphics every frame means that alpha, tint, clip, font and the save stack start
        // fresh each frame.
        current.paint(canvas.screen.getGraphics());
    }

    protected final void paint(final javax.microedition.lcdui.Graphics g) {
        synchronized (SceneCanvas.class) {
            // lcdui treats anchor 0 as TOP|LEFT.
            g.drawImage(this.screen.image, 0, 0, 0);
        }
    }

    protected final void keyPressed(final int keyCode) {
        Input.keyDown(this.keyMask(keyCode));
    }

    protected final void keyReleased(final int keyCode) {
        Input.keyUp(this.keyMask(keyCode));
    }

    protected final void pointerPressed(final int x, final int y) {
        TouchInput.tap();
    }

    protected final void hideNotify() {
        synchronized (SceneCanvas.class) {
            // pause runs under the lock, so it never falls in the middle of a frame.
            current.pause();
        }
        MusicManager.suspend();
    }

    protected final void showNotify() {
        MusicManager.resume();
    }

    // The phone's key code as the bit Input uses; soft keys are -6 and -7.
    private int keyMask(final int keyCode) {
        // KEY_NUM1 to KEY_NUM9 are consecutive codes, so digit n gives bit 6+n; for example, 5
        // gives 1 << 11. 0 gets bit 16 below.
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            return 1 << (6 + keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case -6:
                return 1;
            case -7:
                return 2;
            case KEY_NUM0:
                return 1 << 16;
            case KEY_STAR:
                return 1 << 17;
            case KEY_POUND:
                return 1 << 18;
        }
        try {
            // getGameAction throws for a code that is not a valid key. That code, like any
            // unmatched key, gives 0, which no mask matches.
            switch (this.getGameAction(keyCode)) {
                case UP:
                    return 4;
                case DOWN:
                    return 8;
                case LEFT:
                    return 16;
                case RIGHT:
                    return 32;
                case FIRE:
                    return 64;
            }
        }
        catch (IllegalArgumentException ex) {}
        return 0;
    }
}
