/*
 * Drives stage 2 through the shared Play and Phone helpers. Each test loads the stage, steps
 * frames or simulated key presses, and then checks the player, the sprites, the scene status or
 * the game state. Every wait is bounded by a frame or try count, so a stage that never reaches the
 * expected state fails an assertion instead of hanging.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import unnamed.Phone;
import unnamed.Viewport;

/**
 * Stage 2 is cleared by killing the four spawns (6 to 9) on its top floor, then reaching its end
 * point; the scene on the top floor plays its event on the way.
 */
public class ClimbStageTest {
    @Test
    public void aNewStartWalksInFromTheLeftThenTakesKeys() {
        Play.stage(2);
        Player player = StageManager.player;
        // Waits up to 60 frames for the walk-in to hand control back, which shows as action mode
        // 0. The assertion after the loop catches a walk-in that never ends.
        for (int i = 0; i < 60 && player.getActionMode() != 0; i++) {
            Phone.frames(1);
        }
        assertEquals(0, player.getActionMode());
        assertFalse(StageManager.timerStopped);
        // Holding key 32 for three frames once control is back must leave posY at 2160.
        Phone.hold(32, 3);
        assertEquals(2160, player.posY);
    }

    @Test
    public void theSnakeAndTheMonsterGetUpAfterTheSwingsThrowThem() {
        Play.stage(2);
        Player player = StageManager.player;
        Phone.frames(60);
        for (int i = 0; i < StageManager.sprites.size(); i++) {
            Object sprite = StageManager.sprites.elementAt(i);
            if (!(sprite instanceof SnakeEnemy || sprite instanceof Monster)) {
                continue;
            }
            Actor enemy = (Actor) sprite;
            // The health is high enough that the swings throw the enemy rather than kill it.
            // hitProof keeps the player unhurt while it stands beside the enemy.
            enemy.health = 1000;
            player.hitProof = true;
            boolean thrown = false;
            // Makes up to 20 tries. Each try puts the player 30 to the left of the enemy facing
            // direction 2, swings with key 64, and watches three frames for state 9.
            for (int t = 0; t < 20 && !thrown; t++) {
                player.setPosition(enemy.posX - 30, enemy.posY);
                player.setDirection((byte) 2);
                Phone.press(64);
                for (int f = 0; f < 3 && !thrown; f++) {
                    Phone.frames(1);
                    thrown = enemy.getState() == 9;
                }
            }
            assertTrue(thrown);
            Phone.frames(60);
            // Sixty frames after the throw, the enemy must have left state 9.
            assertTrue(enemy.getState() != 9);
        }
    }

    @Test
    public void theFourGuardsOfTheTopAndTheEndPointClearTheStage() {
        Game game = Play.stage(2);
        Player player = StageManager.player;
        player.setPosition(460, 312);
        Phone.frames(3);
        assertEquals(14, StageManager.weatherEffect.getStatus());
        // Once the top floor's figure appears, the ledge under the player is still drawn.
        assertEquals(0x3c6e78, Phone.pixel(player.posX - Viewport.scroll.x, player.posY + 10 - Viewport.scroll.y));
        // Key 1 advances the scene until the weather effect reports -1. The loop is capped at 400
        // presses.
        for (int i = 0; i < 400 && StageManager.weatherEffect.getStatus() != -1; i++) {
            Phone.press(1);
        }
        // Each pass picks the last living sprite with phase 6 to 9 and puts the player 30 to its
        // left on the floor at y 312. It then swings and waits 8 frames. The loop ends early once
        // no such sprite is left.
        for (int tries = 0; tries < 60; tries++) {
            Actor guard = null;
            for (int i = 0; i < StageManager.sprites.size(); i++) {
                Actor actor = (Actor) StageManager.sprites.elementAt(i);
                if (actor.phase >= 6 && actor.phase <= 9 && !actor.isDead()) {
                    guard = actor;
                }
            }
            if (guard == null) {
                break;
            }
            player.setPosition(guard.posX - 30, 312);
            player.setDirection((byte) 2);
            player.hitProof = true;
            Phone.press(64);
            Phone.frames(8);
        }
        player.setPosition(366, 312);
        // At x 366 on the top floor, key 1 is pressed while the game stays in state 1, and the
        // game must reach state 23.
        for (int i = 0; i < 10 && game.getState() == 1; i++) {
            Phone.press(1);
        }
        assertEquals(23, game.getState());
    }
}
