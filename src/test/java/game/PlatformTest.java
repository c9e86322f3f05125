/*
 * Plays stage 1 with the platform player through the emulator. play loads the stage once, standAt
 * and near place the player before each step, and the tests hold keys or run frames and then read
 * the player and the StageManager statics. The tests share one stage and player, so changes to
 * health, weapon levels and items carry into later tests.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.Phone;

/**
 * The platform player in stage 1, as a player meets it: keys move, swing and switch, the enemies
 * strike back, souls and items are taken, a life is lost.
 */
public class PlatformTest {
    private static final int UP = 4;
    private static final int RIGHT = 32;
    private static final int FIRE = 64;
    private static final int NEXT_WEAPON = 512;
    private static Player player;

    @BeforeClass
    public static void play() {
        Play.stage(1);
        player = StageManager.player;
        Phone.frames(20);
    }

    // Puts the player on the floor of stage 1's start, facing right, safe for a while.
    private static void standAt(int x) {
        // y 336 is the floor height the walk test lands on again; the two frames let the new
        // position take effect before the caller checks anything.
        player.setPosition(x, 336);
        player.setDirection((byte) 2);
        player.hitProof = true;
        player.invulnerableTimer = 0;
        Phone.frames(2);
    }

    // The first live actor of the type near x, the player standing there.
    private static Actor near(int x, Class type) {
        standAt(x);
        for (int i = 0; i < StageManager.sprites.size(); i++) {
            Actor actor = (Actor) StageManager.sprites.elementAt(i);
            // Only a live actor of the type within 200 pixels of x counts, so a dead guard left
            // from an earlier test is skipped.
            if (type.isInstance(actor) && !actor.isDead() && Math.abs(actor.posX - x) < 200) {
                return actor;
            }
        }
        throw new AssertionError("no " + type);
    }

    private static Vector shots() {
        return (Vector) Phone.get(StageManager.class, "playerBullets");
    }

    @Test
    public void thePlayerWalksJumpsAndLandsOnTheFloor() {
        standAt(40);
        Phone.hold(RIGHT, 5);
        // Five held frames at 7 pixels each: 40 + 35 = 75.
        assertEquals(40 + 5 * 7, player.posX);
        Phone.hold(UP, 4);
        assertTrue(player.posY < 336 - 60);
        Phone.frames(30);
        assertTrue(player.isOnGround());
        assertEquals(336, player.posY);
    }

    @Test
    public void swingsKillAGuardWhoseSoulsLevelTheMatchingWeapon() {
        Actor guard = near(250, Guard.class);
        // Each round reads the guard's position anew, steps to 30 pixels left of it and swings;
        // the test fails after 20 rounds.
        for (int i = 0; i < 20 && !guard.isDead(); i++) {
            standAt(guard.posX - 30);
            Phone.press(FIRE);
            Phone.frames(8);
        }
        assertTrue(guard.isDead());
        // Fifteen souls of team 0 make weapon 0's first level; each counts once.
        StageManager.weaponLevels[0] = 0;
        for (int i = 0; i < 15; i++) {
            StageManager.addParticle(new Soul(player.posX, player.posY - 20, player, (byte) 0, false));
        }
        Phone.frames(3);
        assertEquals(1, StageManager.weaponLevels[0]);
    }

    @Test
    public void eachWeaponWithALevelFiresItsShot() throws Exception {
        StageManager.weaponLevels[0] = 1;
        StageManager.weaponLevels[1] = 1;
        StageManager.weaponLevels[2] = 1;
        Class[] fired = {Missile.class, Wave.class, FlashEffect.class};
        Actor target = near(650, Guard.class);
        for (int weapon = 0; weapon < 3; weapon++) {
            // Presses the switch key once per frame until getWeaponType reports the wanted weapon.
            while (player.getWeaponType() != weapon) {
                Phone.press(NEXT_WEAPON);
            }
            // Refilled each round so the one guard survives all three shots; the shot's class is
            // read from the private playerBullets list three frames after the press.
            target.health = 1000;
            standAt(target.posX - 30);
            Phone.press(FIRE);
            Phone.frames(3);
            assertTrue(fired[weapon].isInstance(shots().lastElement()));
            Phone.frames(10);
        }
    }

    @Test
    public void itemsAreTakenOnceAndTheHealthBoxStaysOpen() {
        int level = StageManager.level;
        int items = StageManager.droppedItems.size();
        // At 240,240 an item raises StageManager.level by one and leaves the dropped list. The
        // health box at 1000 raises health from 100 to 300 but stays in the list, and three more
        // frames on it add nothing.
        player.setPosition(240, 240);
        Phone.frames(3);
        assertEquals(level + 1, StageManager.level);
        assertEquals(items - 1, StageManager.droppedItems.size());
        player.health = 100;
        standAt(1000);
        assertEquals(300, player.health);
        assertEquals(items - 1, StageManager.droppedItems.size());
        Phone.frames(3);
        assertEquals(300, player.health);
    }

    @Test
    public void aDogHoldsThePlayerUntilTheFireKeyShakesItOff() {
        player.setPosition(1590, 312);
        // hitProof and health are reset every frame so the player can be caught without dying, for
        // up to 200 frames, until state 40.
        for (int i = 0; i < 200 && player.getState() != 40; i++) {
            player.hitProof = false;
            player.health = 500;
            Phone.frames(1);
        }
        assertEquals(40, player.getState());
        assertTrue(player.hasTarget);
        Phone.press(FIRE);
        Phone.frames(3);
        assertFalse(player.hasTarget);
        assertEquals(-1, GameMain.keyMask);
    }

    @Test
    public void aDeathCostsALifeAndTheStageStartsAgain() {
        int lives = StageManager.lives;
        standAt(600);
        player.hitProof = false;
        // 10000 damage puts the player in state 18. After 2 × frameDelay + 2 frames a life is
        // gone, and the player is back at x 40 with health from SPAWN_INTERVALS for the current
        // sizeLevel.
        player.handleDamage(10000);
        assertEquals(18, player.getState());
        Phone.frames(2 * GameMain.frameDelay + 2);
        assertEquals(lives - 1, StageManager.lives);
        assertEquals(GameConfig.SPAWN_INTERVALS[GameMain.sizeLevel], player.health);
        assertEquals(40, player.posX);
    }
}
