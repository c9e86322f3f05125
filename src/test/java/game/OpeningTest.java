/*
 * Checks that the opening, once the sound prompt is answered with yes, runs state 5 for exactly
 * 185 frames and ends on engine frame 184 before state 6.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import unnamed.Phone;

public class OpeningTest {
    @Test
    public void theOpeningPlaysItsTimelineThenShowsThePressKeyScreen() {
        Phone.start();
        Phone.press(1);
        Phone.frames(1);
        assertEquals(5, Play.mainState());
        Object engine = Phone.get(Phone.get(GameMain.instance, "opening"), "engine");
        int frames = 0;
        // The 1000-frame cap ends the loop if the state never changes, so the test fails instead
        // of hanging.
        while (Play.mainState() == 5 && frames < 1000) {
            Phone.frames(1);
            frames++;
        }
        assertEquals(6, Play.mainState());
        // The last frame, 184, shows the banner at full strength before the press-key screen.
        assertEquals(184, Phone.get(engine, "frame"));
        assertEquals(185, frames);
    }
}
