package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import unnamed.Phone;

public class StartTest {
    @Test
    public void theSoundPromptThenTheSkippedOpeningLeadToTheTitle() {
        Phone.start();
        assertEquals(10, Play.mainState());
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
}
