package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.Phone;

/**
 * The final battle, stage 9, as a player meets it: the dragon, a life lost to it, then its twins,
 * then the second act the script plays out, and the ending once the fade is over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the last one ends in the ending, off the menus
public class FinalBattleTest {
    private static final int LEFT = 16;
    private static final int FIRE = 64;

    private static BattleStage script() {
        // Read from the field on every call, so a script replaced mid-test would be seen.
        return (BattleStage) Phone.get(StageManager.class, "stageScript");
    }

    // Runs frames until the script reaches the state; the frames it took.
    private static int until(int state) {
        int frames = 0;
        while (script().getState() != state) {
            // The cap turns a state that never comes into a failure instead of a hang.
            assertTrue("no state " + state, frames++ < 1000);
            Phone.frames(1);
        }
        return frames;
    }

    // Deals a shooter blows of its whole health until one counts: a guarding one takes none.
    private static void defeat(Shooter shooter) {
        // At most 50 frames; a guarding shooter keeps its health until a blow counts.
        for (int i = 0; i < 50 && shooter.health > 0; i++) {
            shooter.receiveHit(shooter.health);
            Phone.frames(1);
        }
    }

    private static Shooter dragon() {
        return (Shooter) Phone.get(script(), "player");
    }

    @Test
    public void theDragonAndItsTwinsAreBeatenThenTheSecondActPlaysAndTheEndingFollowsTheFade() {
        Game game = Play.stage(9);
        Player player = StageManager.player;
        until(84);
        Shooter dragon = dragon();
        int health = dragon.health;
        // Thirty to the left and facing right, direction 2, so the shot meets the dragon.
        player.setPosition(dragon.posX - 30, dragon.posY);
        player.setDirection((byte) 2);
        Phone.press(FIRE);
        Phone.frames(4);
        assertTrue(dragon.health < health);
        // A life lost brings the player back into the same fight.
        BattleStage script = script();
        int lives = ((Byte) Phone.get(StageManager.class, "lives")).intValue();
        // Cleared so that the damage lands.
        player.hitProof = false;
        player.handleDamage(player.health);
        // Waits up to 100 frames for the respawn to give health back.
        for (int i = 0; i < 100 && player.health <= 0; i++) {
            Phone.frames(1);
        }
        assertEquals(lives - 1, ((Byte) Phone.get(StageManager.class, "lives")).intValue());
        // The same script object: the fight goes on rather than starting over.
        assertSame(script, script());
        assertEquals(84, script.getState());
        assertTrue(StageManager.sprites.contains(dragon));
        // Thirty frames to land before the dragon is beaten.
        Phone.frames(30);
        assertTrue(player.isOnGround());
        defeat(dragon);
        // The player walks to the centre on its own, then has the keys back for the twins.
        until(74);
        // Within 7 pixels of the centre.
        assertEquals(StageManager.stageWidth / 2, player.posX, 7);
        until(75);
        assertEquals(0, player.getActionMode());
        assertEquals(2, StageManager.sprites.size());
        // Held before the first twin is beaten, since that may shift the vector's indices.
        Shooter twin = (Shooter) StageManager.sprites.elementAt(1);
        defeat((Shooter) StageManager.sprites.elementAt(0));
        defeat(twin);
        until(85);
        assertEquals(23, game.getState());
        // Key 1 leaves the clear state 23 for the second act.
        Phone.press(1);
        // The second act walks the player to the right edge whatever the keys.
        until(92);
        // Fifty frames of Left still leave the player past 880.
        Phone.hold(LEFT, 50);
        assertTrue(player.posX > 880);
        until(103);
        int frames = 0;
        while (Play.mainState() == 3 && frames++ < 100) {
            Phone.frames(1);
        }
        assertEquals(11, Play.mainState());
        // The fade takes exactly 15 frames before the ending, state 11.
        assertEquals(15, frames);
    }

    @Test
    public void aTwinDefeatedInTheAirStaysDown() {
        Play.stage(9);
        until(84);
        defeat(dragon());
        until(75);
        // Keeps the player alive while the twin is in the air.
        StageManager.player.hitProof = true;
        Shooter twin = (Shooter) StageManager.sprites.elementAt(0);
        // A hundred pixels up puts the twin in the air, state 30.
        twin.setPosition(twin.posX, twin.posY - 100);
        Phone.frames(2);
        assertEquals(30, twin.getState());
        defeat(twin);
        // Sixty frames to fall and settle in state 9 on the ground.
        Phone.frames(60);
        assertEquals(9, twin.getState());
        assertTrue(twin.isOnGround());
    }
}
