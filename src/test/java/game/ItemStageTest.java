package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import unnamed.Phone;

/**
 * Stage 1 is cleared by its three counted items: then its end point sends the player walking
 * off the right edge.
 */
public class ItemStageTest {
    @Test
    public void threeItemsOpenTheEndPoint() {
        Game game = Play.stage(1);
        Player player = StageManager.player;
        Phone.frames(10);
        player.setPosition(2265, 288);
        // With no items taken, standing on the end point leaves action mode 0.
        Phone.frames(3);
        assertEquals(0, player.getActionMode());
        // The three counted items, by position; each one taken raises the level by one.
        int[][] items = {{240, 240}, {768, 216}, {1440, 192}};
        for (int i = 0; i < items.length; i++) {
            player.setPosition(items[i][0], items[i][1]);
            Phone.frames(2);
        }
        assertEquals(3, StageManager.level);
        player.setPosition(2265, 288);
        // At most 40 frames for the walk off to clear the stage.
        for (int i = 0; i < 40 && game.getState() == 1; i++) {
            player.hitProof = true;
            Phone.frames(1);
        }
        assertEquals(23, game.getState());
    }
}
