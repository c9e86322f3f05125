/*
 * Sets GameMain up as story play does for its first battle, runs the battle to state 4 and pauses
 * it. It then checks that each of three tutorial steps ignores a wrong lane key and advances on
 * the right one.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import unnamed.Phone;

public class StoryBattleTest {
    @Test
    public void theFirstStoryBattleTeachesEachLaneFirst() {
        Phone.start();
        Phone.toMainMenu();
        // As story play starts its first battle.
        GameMain.instance.setState(3);
        GameMain.instance.game.setState(42);
        GameMain.stage = 0;
        GameMain.isFirstRun = true;
        GameMain.skipIntro = false;
        GameMain.instance.requestStart();
        BattleTest.load();
        BattleTest.runTo(4);
        // An interrupt pauses it until a key.
        BattleTest.battle.pause();
        assertEquals(13, BattleTest.state());
        Phone.press(8);
        assertEquals(4, BattleTest.state());
        byte[] lanes = {0, 2, 1};
        int[] keys = {16, 64, 32};
        for (int step = 0; step < 3; step++) {
            while (!((Boolean) Phone.get(BattleTest.battle, "tutorialWaiting")).booleanValue()) {
                Phone.frames(1);
            }
            // The wrong key belongs to the next lane. At step 0, lane 0, keys[1] (64) leaves
            // tutorialStep at 0, and keys[0] (16) then moves it to 1.
            Phone.press(keys[(lanes[step] + 1) % 3]);
            assertEquals(step, BattleTest.get("tutorialStep"));
            Phone.press(keys[lanes[step]]);
            assertEquals(step + 1, BattleTest.get("tutorialStep"));
        }
        BattleTest.runTo(5);
    }
}
