package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import unnamed.Phone;

public class StartTest {
    private static int state() {
        return ((Integer) Phone.get(GameMain.instance, "state")).intValue();
    }

    @Test
    public void theSoundPromptThenTheSkippedOpeningLeadToTheTitle() {
        Phone.start();
        assertEquals(10, state());
        Phone.press(2);
        assertFalse(GameMain.musicOn || GameMain.sfxOn);
        Phone.frames(5);
        assertEquals(5, state());
        Phone.press(1);
        assertEquals(6, state());
        Phone.press(1);
        assertEquals(7, state());
        Phone.frames(20);
        assertEquals(2, state());
        Object title = Phone.get(GameMain.instance, "titleScreen");
        assertEquals(0, Phone.get(title, "screen"));
        Phone.frames(60);
        assertEquals(1, Phone.get(title, "screen"));
    }
}
