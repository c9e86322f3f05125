/*
 * Tests stage 5's machinery through entities found by phase, using the DoorStageTest helper. Each
 * test waits for a mechanism to reach a state, places the player with setPosition, and checks
 * position, state, health or another mechanism's state. The slope test saves, then loses a life
 * with 3 left, and checks that the elevator's state and position and phase 113's state match the
 * saved ones.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import unnamed.Phone;

/**
 * Stage 5 as a player meets it: crushers, jets, the switches that send the elevators down, the
 * kind-37 lamps that show their mechanism at work, the slope kept in the slot, and the clear at
 * the far end of the lowest floor.
 */
public class MachineStageTest {
    private static Entity mechanism(int phase) {
        return DoorStageTest.mechanism(phase);
    }

    /**
     * Waits up to 300 frames, and the assertion then reports a mechanism stuck short of the state.
     */
    private static void until(Entity entity, int state) {
        for (int i = 0; i < 300 && entity.getState() != state; i++) {
            Phone.frames(1);
        }
        assertEquals(state, entity.getState());
    }

    @Test
    public void aDownCrusherStopsThePlayerAndOneLandingOnItKillsIt() {
        Play.stage(5);
        Player player = StageManager.player;
        Entity crusher = mechanism(100);
        // With crusher 100 in state 78, walking right from x 160 must stop before x 192. The
        // player is then placed at x 216 while the crusher is in state 77. Once the crusher
        // returns to 78, one more frame must leave the player in state 18.
        until(crusher, 78);
        player.setPosition(160, 240);
        Phone.hold(32, 8);
        assertTrue(player.posX < 192);
        until(crusher, 77);
        player.setPosition(216, 240);
        until(crusher, 78);
        Phone.frames(1);
        assertEquals(18, player.getState());
    }

    @Test
    public void aCrusherPlacedFacingLeftIsDrawnFacingLeft() {
        Play.stage(5);
        Entity crusher = mechanism(101);
        Phone.frames(2);
        // Crusher 101 must report direction 2 and crusher 100 direction 0.
        assertEquals(2, crusher.sprite.getDirection());
        assertEquals(0, mechanism(100).sprite.getDirection());
    }

    @Test
    public void aNewStartStandsOnTheFloorAndJumpsAtOnce() {
        Play.stage(5);
        Player player = StageManager.player;
        Phone.frames(5);
        assertEquals(240, player.posY);
        // Holding key 4 for four frames from the floor at y 240 must lift the player above y 180.
        Phone.hold(4, 4);
        assertTrue(player.posY < 180);
    }

    @Test
    public void walkingOffAShuttleOverThePitFallsAtFallingSpeed() {
        Play.stage(5);
        Player player = StageManager.player;
        // The player stands on shuttle 125 for 10 frames and then walks right for 14 frames. Off
        // the edge it must be in state 8 and below y 244.
        player.setPosition(mechanism(125).posX, 240);
        Phone.frames(10);
        Phone.hold(32, 14);
        assertEquals(8, player.getState());
        assertTrue(player.posY > 244);
    }

    @Test
    public void aFiringJetBurnsThePlayerButNotThroughItsElevator() {
        Play.stage(5);
        Player player = StageManager.player;
        Entity jet = mechanism(117);
        until(jet, 3);
        // The player is placed three frames running so that jet 117, in state 3, gets frames in
        // which to strike.
        for (int i = 0; i < 3; i++) {
            player.setPosition(1704, 420);
            Phone.frames(1);
        }
        assertTrue(player.health < 500);
        // Struck at its switch, the elevator takes the player down the shaft past the jets.
        until(jet, 2);
        player.reset();
        // Facing direction 2 at 1790, 96, the swing trips switch 110 into state 3 and sends
        // elevator 111 into state 81.
        player.setPosition(1790, 96);
        player.setDirection((byte) 2);
        Phone.frames(3);
        Phone.press(64);
        Phone.frames(3);
        Entity elevator = mechanism(111);
        Entity lamp = mechanism(130);
        assertEquals(3, mechanism(110).getState());
        assertEquals(81, elevator.getState());
        player.setPosition(1704, 240);
        until(elevator, 77);
        assertEquals(3, lamp.getState());
        boolean blocked = false;
        // While elevator 111 runs in state 77, it must pass y 380 to 410 at a moment the jet is in
        // state 2. It then ends in state 2 with the player at y 648, and lamp 130 returns to state
        // 2 one frame later.
        for (int i = 0; i < 200 && elevator.getState() == 77; i++) {
            Phone.frames(1);
            blocked |= elevator.posY > 380 && elevator.posY < 410 && jet.getState() == 2;
        }
        assertTrue(blocked);
        assertEquals(2, elevator.getState());
        assertEquals(648, player.posY);
        Phone.frames(1);
        assertEquals(2, lamp.getState());
    }

    @Test
    public void theOneWayElevatorEndsAsASlopeThatTheSlotKeeps() {
        Play.stage(5);
        Player player = StageManager.player;
        player.setPosition(630, 504);
        // Facing direction 8 at 630, 504, the swing starts elevator 112, and the player waits on
        // it at 624, 648.
        player.setDirection((byte) 8);
        Phone.frames(3);
        Phone.press(64);
        Phone.frames(2);
        player.setPosition(624, 648);
        Entity elevator = mechanism(112);
        until(elevator, 78);
        Phone.frames(2);
        assertEquals(864, elevator.posY);
        // The elevator rests in state 78 at y 864 with the player in state 21, and 30 frames of
        // walking right bring the player down to y 1032.
        assertEquals(21, player.getState());
        Phone.hold(32, 30);
        assertEquals(1032, player.posY);
        // Saving and then losing a life with 3 left reloads the stage, and the new entities must
        // match what was saved.
        StageManager.saveStageState();
        StageManager.lives = 3;
        StageManager.loseLife();
        assertEquals(78, mechanism(112).getState());
        assertEquals(864, mechanism(112).posY);
        assertEquals(3, mechanism(113).getState());
    }

    @Test
    public void theFarEndOfTheLowestFloorStopsTheTimerAndClearsTheStage() {
        Game game = Play.stage(5);
        Player player = StageManager.player;
        player.setPosition(980, 1032);
        Phone.frames(3);
        assertEquals(1, game.getState());
        // From x 980 on the lowest floor, ten frames of walking right must reach state 23 with the
        // timer stopped.
        Phone.hold(32, 10);
        assertEquals(23, game.getState());
        assertTrue(StageManager.timerStopped);
    }
}
