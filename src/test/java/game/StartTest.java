/*
 * Runs the game from launch. One test walks from the sound prompt through the skipped opening to
 * the title; the other relaunches over a cut-short progress record and expects the same values as
 * with no record.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import unnamed.Phone;
import unnamed.ResourceLoader;

public class StartTest {
    @Test
    public void theSoundPromptThenTheSkippedOpeningLeadToTheTitle() {
        Phone.start();
        assertEquals(10, Play.mainState());
        // Key 2 answers the sound prompt with no, turning off both music and effects.
        Phone.press(2);
        assertFalse(GameMain.musicOn || GameMain.sfxOn);
        Phone.frames(5);
        assertEquals(5, Play.mainState());
        Phone.press(1);
        assertEquals(6, Play.mainState());
        Phone.press(1);
        assertEquals(7, Play.mainState());
        Phone.frames(20);
        assertEquals(2, Play.mainState());
        Object title = Phone.get(GameMain.instance, "titleScreen");
        assertEquals(0, Phone.get(title, "screen"));
        Phone.frames(60);
        assertEquals(1, Phone.get(title, "screen"));
    }

    @Test
    public void aProgressRecordCutShortIsReadAsNoRecord() {
        Phone.start();
        // The game launched again over a record that ends inside its text.
        ResourceLoader.writeResource("x24c", new byte[]{0, 20, '1', '0', '|', '0', '|', '2', '|'});
        relaunch();
        Phone.press(2);
        Phone.frames(5);
        assertEquals(5, Play.mainState());
        // themeIndex 1 and a ten-entry saveData are the values expected when there is no usable
        // record.
        assertEquals(1, GameMain.themeIndex);
        assertEquals(10, GameMain.saveData.length);
        // As the first launch again, with no record.
        ResourceLoader.verify("x24c");
        relaunch();
    }

    private static void relaunch() {
        // Clearing saveData and the private loaded flag makes enter read the record store again
        // and show the sound prompt, state 10.
        GameMain.saveData = null;
        Phone.set(GameMain.instance, "loaded", Boolean.FALSE);
        GameMain.instance.enter();
        assertEquals(10, Play.mainState());
    }
}
