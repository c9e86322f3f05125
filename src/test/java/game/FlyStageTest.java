package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import unnamed.Phone;

/**
 * Stage 7, the flying stage: once the player stands on the craft it flies, the scene scrolls and
 * carries the player on; a Hazard ahead strikes a player who stays on the deck, lifts one struck
 * again while still blinking onto its top, and after four of them the craft stops and the stage
 * is cleared.
 */
public class FlyStageTest {
    @Test
    public void theCraftFliesPastFourHazardsAndTheStageIsCleared() {
        Game game = Play.stage(7);
        Player player = StageManager.player;
        Phone.frames(2);
        assertEquals(4, StageManager.flyOffset);
        assertEquals(0, player.flyState);
        assertTrue(!StageManager.timerStopped);
        int x = player.posX;
        Phone.frames(10);
        // Ten frames at a fly offset of 4 carry the player 40 pixels.
        assertEquals(x + 40, player.posX);
        boolean struck = false;
        boolean lifted = false;
        // Stops once the stage leaves play, state 1, or after 1500 frames.
        for (int i = 0; i < 1500 && game.getState() == 1; i++) {
            Phone.frames(1);
            // A strike counts only at y 264, and a lift only at y 216 after a strike, so the order
            // matters.
            struck |= player.health < 500 && player.posY == 264;
            lifted |= struck && player.posY == 216;
        }
        assertTrue(struck && lifted);
        assertEquals(23, game.getState());
        assertEquals(1, player.flyState);
        // The offset falls to 0 once the craft stops.
        assertEquals(0, StageManager.flyOffset);
    }
}
