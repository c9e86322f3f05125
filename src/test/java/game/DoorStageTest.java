package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import unnamed.Phone;
import unnamed.Viewport;

/**
 * Stage 4 as a player meets it: the crumbling floors of the descent, the scene at the shut door
 * (the kind-35 object), the switch that starts the shuttle whose ride opens the door, the states
 * kept over a retry, and the clear by spawns 3 and 5 and the end point.
 */
public class DoorStageTest {
    /**
     * The first enemy with the phase; failing that, the test fails with the phase in its message.
     */
    static Entity mechanism(int phase) {
        for (int i = 0; i < StageManager.enemies.size(); i++) {
            Entity entity = (Entity) StageManager.enemies.elementAt(i);
            if (entity.phase == phase) {
                return entity;
            }
        }
        throw new AssertionError("no mechanism " + phase);
    }

    static int script() {
        return ((Entity) Phone.get(StageManager.class, "stageScript")).getState();
    }

    @Test
    public void aCrumblingFloorHoldsThePlayerAWhileThenDropsIt() {
        Play.stage(4);
        Player player = StageManager.player;
        player.setPosition(396, 390);
        Phone.frames(10);
        // Within 1 pixel, standing on the floor in state 0.
        assertEquals(398, player.posY, 1);
        assertEquals(0, player.getState());
        // 35 frames later the floor, mechanism 100, is in state 1 and the player has fallen past
        // 420.
        Phone.frames(35);
        assertEquals(1, mechanism(100).getState());
        assertTrue(player.posY > 420);
    }

    @Test
    public void theDoorShowsTheSwitchAndTheShuttleItStartsOpensTheDoorForGood() {
        Play.stage(4);
        Player player = StageManager.player;
        Entity door = mechanism(108);
        // The hint shown as the player drops in starts the timer.
        for (int i = 0; i < 100 && script() != 0; i++) {
            Phone.frames(1);
        }
        assertTrue(!StageManager.timerStopped);
        // At the shut door the scene walks the player back onto the shuttle and pans to the switch.
        player.setPosition(620, 1032);
        Phone.hold(32, 3);
        assertEquals(5, StageManager.weatherEffect.getStatus());
        // The smallest scroll seen shows the view panned fully to the left edge.
        int left = Integer.MAX_VALUE;
        for (int i = 0; i < 300 && script() != 37; i++) {
            Phone.frames(1);
            left = Math.min(left, Viewport.scroll.x);
        }
        assertEquals(37, script());
        assertEquals(0, left);
        assertTrue(player.posX > 516 && player.posX < 536);
        assertEquals(2, door.getState());
        // The door tile is 255 while shut and 0 once open.
        assertEquals(255, StageManager.getTile(27, 41));
        // The air swing trips the switch; the shuttle moves and its first ride opens the door.
        player.setPosition(56, 1032);
        Phone.press(4);
        Phone.press(64);
        Phone.frames(3);
        Entity shuttle = mechanism(109);
        assertEquals(3, mechanism(110).getState());
        assertEquals(3, shuttle.getState());
        Phone.frames(40);
        player.setPosition(shuttle.posX, 1032);
        Phone.frames(20);
        assertEquals(3, door.getState());
        assertEquals(0, StageManager.getTile(27, 41));
        assertEquals(1032, player.posY, 1);
        // Saved and retried, the switch, the shuttle and the door are as they were.
        StageManager.saveStageState();
        // loseLife with 3 lives rebuilds the mechanisms as new objects that keep the saved states.
        StageManager.lives = 3;
        StageManager.loseLife();
        assertTrue(mechanism(108) != door);
        assertEquals(3, mechanism(108).getState());
        assertEquals(3, mechanism(109).getState());
        assertEquals(3, mechanism(110).getState());
        assertEquals(0, StageManager.getTile(27, 41));
    }

    @Test
    public void aLongFallCostsNinetyNineThenFiftyAStepAndNeverHeals() {
        Play.stage(4);
        Player player = StageManager.player;
        player.setPosition(600, 1250);
        player.reset();
        for (int i = 0; i < 80 && !player.isOnGround(); i++) {
            Phone.frames(1);
        }
        assertEquals(1728, player.posY);
        // 500 - 99 - 3 * 50 = 251 on landing.
        assertEquals(500 - 99 - 3 * 50, player.health);
    }

    @Test
    public void theShuttleWaitsAtEveryStop() {
        Play.stage(4);
        Entity shuttle = mechanism(109);
        shuttle.setState((byte) 3);
        int stops = 0;
        int wait = 0;
        for (int i = 0; i < 700; i++) {
            Phone.frames(1);
            // States 73 and 74 are the waits; each must last exactly frameDelay frames.
            if (shuttle.getState() == 73 || shuttle.getState() == 74) {
                wait++;
            } else if (wait > 0) {
                assertEquals(GameMain.frameDelay, wait);
                stops++;
                wait = 0;
            }
        }
        // At least 4 stops in 700 frames.
        assertTrue(stops >= 4);
    }

    @Test
    public void resumedFromTheSlotTheShutDoorOpensAtOnce() {
        Play.stage(4);
        StageManager.player.setPosition(600, 1032);
        Play.toTitle();
        Phone.toMainMenu();
        Phone.select(1);
        // Screen 7 does not always appear; one more select passes it when it does.
        if (Play.screen() == 7) {
            Phone.select(1);
        }
        Phone.select(1);
        Phone.press(1);
        Play.playing();
        assertTrue(StageManager.levelComplete);
        assertEquals(600, StageManager.player.posX);
        Phone.hold(32, 5);
        assertEquals(20, StageManager.weatherEffect.getStatus());
        for (int i = 0; i < 100 && script() != 3; i++) {
            Phone.frames(1);
        }
        assertEquals(3, mechanism(108).getState());
    }

    @Test
    public void spawnsThreeAndFiveAndThenTheEndPointClearTheStage() {
        Game game = Play.stage(4);
        Player player = StageManager.player;
        player.setPosition(1136, 1728);
        player.hitProof = true;
        Phone.frames(5);
        assertEquals(1, game.getState());
        for (int i = 0; i < StageManager.sprites.size(); i++) {
            Actor actor = (Actor) StageManager.sprites.elementAt(i);
            if (actor.phase == 3 || actor.phase == 5) {
                // A hit of the actor's whole health kills it.
                actor.receiveHit(actor.health);
            }
        }
        for (int i = 0; i < 60 && game.getState() == 1; i++) {
            Phone.frames(1);
        }
        assertEquals(23, game.getState());
    }
}
