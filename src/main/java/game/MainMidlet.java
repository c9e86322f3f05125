package game;

import javax.microedition.midlet.MIDlet;
import unnamed.SceneCanvas;

/**
 * The program the phone starts: it makes the game's main scene and runs it in the loop.
 */
public final class MainMidlet extends MIDlet {
    private GameMain main;

    protected void startApp() {
        // startApp runs again after every pause, so the null check keeps the game from being built
        // and started a second time.
        if (main == null) {
            main = new GameMain(this);
            String version = getAppProperty("MIDlet-Version");
            if (version != null) {
                main.setVersion(version);
            }
            SceneCanvas.start(this, main);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SceneCanvas.quit();
    }
}
