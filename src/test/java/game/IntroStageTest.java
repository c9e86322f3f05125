/*
 * Plays stage 0 with simulated keys. One test follows the scripted path to the clear; the other
 * swaps every scene text for one ending in a blank line and checks that the scene still closes.
 * The swapped labels are put back in a finally block, so later tests see the real text.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import unnamed.Phone;

/**
 * Stage 0 is cleared by its script: the player walks in, is told what to do, fells the trunk in
 * its way with three blows and walks out at the right end.
 */
public class IntroStageTest {
    @Test
    public void theTrunkFallsToThreeBlowsAndTheWayOutClearsTheStage() {
        Game game = Play.stage(0);
        Player player = StageManager.player;
        // Key 1 is pressed until the scene reports -1 and the player has walked in to at least x
        // 96.
        for (int i = 0; i < 600 && (StageManager.weatherEffect.getStatus() != -1 || player.posX < 96); i++) {
            Phone.press(1);
        }
        // Holds right one frame at a time until status flag 2 is set, setting hitProof again each
        // frame. The player must stop at x 663, where three swings follow.
        for (int i = 0; i < 200 && (player.statusFlags & 2) == 0; i++) {
            Phone.hold(32, 1);
            player.hitProof = true;
        }
        assertEquals(663, player.posX);
        for (int blow = 0; blow < 3; blow++) {
            Phone.press(64);
            Phone.frames(8);
        }
        for (int i = 0; i < 100 && game.getState() == 1; i++) {
            Phone.hold(32, 1);
            player.hitProof = true;
        }
        assertEquals(23, game.getState());
    }

    @Test
    public void aLineThatEndsInABlankLineStillClosesOnTheConfirmKey() {
        Play.stage(0);
        EffectPlayer.prepare();
        // The clone keeps the real labels, so that they can be restored even if the loop throws.
        String[] lines = (String[]) EffectPlayer.labels.clone();
        for (int i = 0; i < lines.length; i++) {
            EffectPlayer.labels[i] = "Look out!|Behind you!| ";
        }
        try {
            for (int i = 0; i < 600 && StageManager.weatherEffect.getStatus() != -1; i++) {
                Phone.press(1);
            }
        } finally {
            EffectPlayer.labels = lines;
        }
        assertEquals(-1, StageManager.weatherEffect.getStatus());
    }
}
