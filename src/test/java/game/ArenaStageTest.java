/*
 * Plays stage type 6 through Play.stage and drives the phone frame by frame, placing the player
 * directly instead of walking there, then checks the view's scroll, screen pixels or the game's
 * state. Each test sets hitProof before running frames so that enemies cannot end the run early.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import unnamed.Phone;
import unnamed.Viewport;

/**
 * Stage type 6 repeats its arena to the right, each copy with its enemies and items; nine items
 * start the climb up the marked points and out of the top, which clears it.
 */
public class ArenaStageTest {
    @Test
    public void theArenaIsDrawnOnItsFloorAsTheViewScrolls() {
        Play.stage(6);
        StageManager.player.setPosition(800, 288);
        Phone.frames(20);
        assertTrue(Viewport.scroll.x > 0);
        // Map row 295 is turned into a screen row by taking off the vertical scroll; the floor
        // colour must be there.
        assertEquals(0x404058, Phone.pixel(20, 295 - Viewport.scroll.y));
    }

    @Test
    public void nearTheLeftEdgeTheViewGoesOnIntoTheArenaStart() {
        Play.stage(6);
        StageManager.player.setPosition(40, 288);
        Phone.frames(20);
        assertTrue(Viewport.scroll.x < 0);
        // With a negative scroll, map x 150 lands to the right of screen x 150.
        assertEquals(0x643c3c, Phone.pixel(150 - Viewport.scroll.x, 200 - Viewport.scroll.y));
    }

    @Test
    public void nineItemsAndTheClimbOutOfTheTopClearTheStage() {
        Game game = Play.stage(6);
        Player player = StageManager.player;
        int[][] items = {{180, 192}, {408, 120}, {636, 48}};
        // Arena copies sit 960 pixels apart, so round 1 puts the first item point at (1140, 192);
        // the loop stops once the level counter reads 9 or after five copies.
        for (int round = 0; StageManager.level < 9 && round < 5; round++) {
            for (int i = 0; i < items.length; i++) {
                player.setPosition(items[i][0] + round * 960, items[i][1]);
                player.hitProof = true;
                Phone.frames(2);
            }
        }
        assertTrue(StageManager.targetMarker != null);
        // Up to 20 tries, each pressing key bit 1, holding a key and running 20 frames, while the
        // state stays 1; the test expects state 23 once the stage is cleared.
        for (int i = 0; i < 20 && game.getState() == 1; i++) {
            player.hitProof = true;
            Phone.press(1);
            Phone.hold(4, 8);
            Phone.frames(20);
        }
        assertEquals(23, game.getState());
    }
}
