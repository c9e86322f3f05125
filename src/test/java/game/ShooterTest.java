package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.Phone;

/**
 * The shooter stage 3 as story play runs it: the side player's shots, the boss, the clear and the
 * player's death.
 */
public class ShooterTest {
    private static final int FIRE = 64;
    /**
     * Shared by all tests; each one starts with restart(), so none depends on the order they run
     * in.
     */
    private static Game game;

    @BeforeClass
    public static void play() {
        game = Play.stage(3);
    }

    // The stage from its start, as a retry rebuilds it.
    private static ShooterPlayer restart() {
        // State 1 first, so a test that ended the stage or killed the player does not carry over
        // into the reload.
        game.setState(1);
        StageManager.reloadStage();
        return StageManager.sidePlayer;
    }

    private static int score() {
        return ((Integer) Phone.get(StageManager.class, "totalScore")).intValue();
    }

    private static BossMonster boss() {
        for (int i = 0; i < StageManager.sprites.size(); i++) {
            if (StageManager.sprites.elementAt(i) instanceof BossMonster) {
                return (BossMonster) StageManager.sprites.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void theShotsKillTheDronesAndTheGhosts() throws Exception {
        ShooterPlayer player = restart();
        // In line with the first drone (20 health), which comes in at y 40 + 48: two shots kill it
        // and score its kill once, the shots that reach it while it dies too.
        player.setPosition(30, 88);
        int score = score();
        Phone.frames(16);
        Phone.hold(FIRE, 20);
        Phone.frames(30);
        assertEquals(score + GameMain.scaleHeight(20), score());
        assertFalse(StageManager.sprites.elementAt(0) instanceof ShooterEnemy
                && ((ShooterEnemy) StageManager.sprites.elementAt(0)).posY == 88);

        // A ghost drops 24 pixels into the line of fire.
        Ghost ghost = new Ghost(150, 64, 0);
        StageManager.addSprite(ghost);
        Phone.hold(FIRE, 30);
        assertTrue(ghost.health <= 0);
        assertFalse(StageManager.sprites.contains(ghost));
    }

    @Test
    public void theBossEnragesAndItsDeathEndsEveryOtherSprite() {
        restart();
        // No drone waves come in, so every shot goes to the boss.
        ShooterStage.enemies.removeAllElements();
        BossMonster boss = new BossMonster(150, 142, (byte) 8, 150);
        StageManager.addSprite(boss);
        // Set just above a fifth of its maximum; the 12 frames of fire must then enrage it.
        boss.health = boss.maxHealth / 5 + 10;
        Phone.hold(FIRE, 12);
        assertTrue(((Boolean) Phone.get(boss, "enraged")).booleanValue());

        Ghost ghost = new Ghost(220, 250, 0);
        StageManager.addSprite(ghost);
        boss.health = 5;
        Phone.hold(FIRE, 4);
        assertTrue(boss.isDead());
        for (int i = 0; i < StageManager.sprites.size(); i++) {
            Actor actor = (Actor) StageManager.sprites.elementAt(i);
            assertTrue(actor == boss || actor.isDead());
        }
        // A dying boss takes no more shots, then falls off the screen.
        assertNull(boss.getTiles());
        int health = boss.health;
        Phone.hold(FIRE, 40);
        assertEquals(health, boss.health);
        assertFalse(StageManager.sprites.contains(boss));
    }

    @Test
    public void aBossEnragedDuringAVolleySweepsItsArm() {
        // Enough health that the player lives through the boss's volleys.
        restart().health = 100000;
        ShooterStage.enemies.removeAllElements();
        BossMonster boss = new BossMonster(150, 142, (byte) 8, 150);
        StageManager.addSprite(boss);
        // Its first volley runs with the arm idle (mode 2); the shots enrage it then.
        Phone.frames(GameMain.frameDelay + 2);
        assertEquals(2, ((Byte) Phone.get(boss, "attackPhase")).byteValue());
        boss.health = boss.maxHealth / 5 + 10;
        Phone.hold(FIRE, 12);
        assertTrue(((Boolean) Phone.get(boss, "enraged")).booleanValue());
        // 80 frames for the arm to leave mode 2 once enraged.
        Phone.frames(80);
        assertTrue(((Byte) Phone.get(boss, "animMode")).byteValue() != 2);
    }

    @Test
    public void theStageIsClearedOnceTheBossHasFallen() {
        restart().health = 100000;
        // Up to 400 frames for the boss to come in; assertNotNull fails if it never does.
        for (int i = 0; i < 400 && boss() == null; i++) {
            Phone.frames(1);
        }
        BossMonster boss = boss();
        assertNotNull(boss);
        assertEquals(1, game.getState());

        boss.health = 1;
        Phone.hold(FIRE, 20);
        // The stage-3 ground stopped scrolling for the fight.
        assertFalse(StageManager.scrollEnabled);
        // Up to 100 frames for the stage to leave play; it must end in state 23 with no sprites
        // left.
        for (int i = 0; i < 100 && game.getState() == 1; i++) {
            Phone.frames(1);
        }
        assertEquals(23, game.getState());
        assertEquals(0, StageManager.sprites.size());
    }

    @Test
    public void losingAllHealthCostsALife() {
        ShooterPlayer player = restart();
        int lives = StageManager.lives;
        // Health 1, so the ghost added next to it starts the death (state 4) within two frames.
        player.health = 1;
        StageManager.addSprite(new Ghost(30, 142, 0));
        Phone.frames(2);
        assertEquals(4, player.getState());
        // Waits out the death, at most 40 frames, then checks the respawn: one life fewer, state
        // 0, health refilled and the eight enemies back.
        for (int i = 0; i < 40 && player.getState() == 4; i++) {
            Phone.frames(1);
        }
        assertEquals(lives - 1, StageManager.lives);
        assertEquals(0, player.getState());
        assertEquals(GameConfig.SPAWN_INTERVALS[GameMain.sizeLevel], player.health);
        assertEquals(8, ShooterStage.enemies.size());
    }
}
