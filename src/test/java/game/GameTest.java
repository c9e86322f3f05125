/*
 * Covers the flow around stages rather than any single stage. It checks the slot saved on a new
 * game, the tally after a clear and what carries into the next stage, and the story battle between
 * stages 2 and 3. It also checks time over, game over, and quitting to the title and continuing.
 * The tests reach private state through Phone.get and Phone.set and through static StageManager
 * and GameMain fields. They read the first slot back from resource x22a as one pipe-separated UTF
 * string.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;
import unnamed.Phone;
import unnamed.ResourceLoader;

public class GameTest {
    // The first slot as the record store holds it.
    private static String[] savedSlot() throws Exception {
        // split takes a regular expression, so the pipe must be escaped to split on a literal
        // pipe.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readResource("x22a")));
        return in.readUTF().split("\\|");
    }

    @Test
    public void aNewGameLoadsTheFirstStageAndSavesItsSlot() throws Exception {
        Game game = Play.stage(1);
        assertEquals(1, game.getState());
        String[] slot = savedSlot();
        assertEquals("31", slot[0]);
        assertEquals("1", slot[1]);
        // Slot field 8, which gameOverReturnsToTheTitle expects to read 0 after a game over, reads
        // 3 on a new game.
        assertEquals("3", slot[8]);
    }

    @Test
    public void aClearedStageShowsItsTallyThenTheNextStageKeepsTheScoreAndStartsWhole() {
        Game game = Play.stage(1);
        // Adding 500 kill points means the tally total in scoreBreakdown[5] must be at least 500.
        StageManager.addKillScore(500);
        // Saved hurt, as quitting saves, then healed before the clear: the next stage starts whole.
        Player player = StageManager.player;
        player.health = 100;
        Game.save();
        player.health = player.maxHealth;
        // Forcing state 23 takes the clear path directly, and three frames let the tally settle.
        game.setState(23);
        Phone.frames(3);
        assertEquals(23, game.getState());
        int total = StageManager.scoreBreakdown[5];
        assertTrue(total >= 500);
        // The confirm key leaves the tally. Stage 2 must then start in state 1, with tempData[0]
        // at 2 and tempData[8] equal to the tally. The player's health must be full even though
        // the save held 100.
        Phone.press(1);
        Play.playing();
        assertEquals(1, game.getState());
        assertEquals(2, StageManager.getStageType());
        assertEquals(2, GameMain.tempData[0]);
        assertEquals(total, GameMain.tempData[8]);
        assertEquals(player.maxHealth, StageManager.player.health);
    }

    @Test
    public void theStoryBattleComesBeforeStageThreeThenPlayGoesOn() {
        Game game = Play.stage(2);
        game.setState(23);
        Phone.frames(2);
        Phone.press(1);
        // After stage 2 is cleared, the confirm key leads to main state 8, with GameMain.stage at
        // 0 and isFirstRun set.
        assertEquals(8, Play.mainState());
        assertEquals(0, GameMain.stage);
        assertTrue(GameMain.isFirstRun);
        // This wait has no frame cap, so a story that never leaves main state 8 hangs the test.
        while (Play.mainState() == 8) {
            Phone.frames(1);
        }
        Phone.frames(1);
        assertTrue(Phone.get(unnamed.SceneCanvas.class, "current") instanceof BattleScene);
        // Handing control back to GameMain.instance ends the battle scene, after which stage 3
        // loads in state 1 and isUnlockedTwo holds.
        ResourceLoader.returnTo(GameMain.instance);
        Phone.frames(1);
        Play.playing();
        assertEquals(1, game.getState());
        assertEquals(3, StageManager.getStageType());
        assertTrue(GameMain.isUnlockedTwo());
        // The pause menu's markers have their picture again.
        Object sheet = Phone.get(GameMain.class, "spriteSheet");
        assertTrue(((Object[]) Phone.get(sheet, "images"))[0] != null);
    }

    @Test
    public void timeOverCostsALifeAndGivesTheFullTimeAgain() {
        Game game = Play.stage(1);
        // Setting startTick one tick short of the time limit makes a single frame run the time
        // out, which gives state 32.
        Phone.set(StageManager.class, "startTick", Integer.valueOf(StageManager.getTimeLimit() - 1));
        Phone.frames(1);
        assertEquals(32, game.getState());
        // Two frame delays plus two frames later play resumes in state 1, lives drop from 3 to 2,
        // and tempData[6] is back to 0.
        Phone.frames(2 * GameMain.frameDelay + 2);
        assertEquals(1, game.getState());
        assertEquals(2, StageManager.lives);
        assertEquals(0, GameMain.tempData[6]);
    }

    @Test
    public void gameOverReturnsToTheTitle() {
        Game game = Play.stage(1);
        // With no lives left, loseLife goes to state 21 instead of a retry, and four frame delays
        // later the title shows with the slot's field 8 at 0.
        StageManager.lives = 0;
        StageManager.loseLife();
        assertEquals(21, game.getState());
        Phone.frames(4 * GameMain.frameDelay);
        assertEquals(2, Play.mainState());
        assertEquals(0, GameMain.slotData[0][8]);
    }

    // From play, to the title, which saves, and back into the saved slot.
    private static Game quitAndContinue() {
        Play.toTitle();
        assertEquals(2, Play.mainState());
        Phone.toMainMenu();
        Phone.select(1);
        // When screen 7 shows, one extra select is needed. Either way, the next select must reach
        // screen 36, and key 1 starts the slot.
        if (Play.screen() == 7) {
            Phone.select(1);
        }
        Phone.select(1);
        assertEquals(36, Play.screen());
        Phone.press(1);
        return Play.playing();
    }

    @Test
    public void continueResumesTheSavedSlot() {
        Play.stage(2);
        Game game = quitAndContinue();
        assertEquals(1, game.getState());
        assertEquals(2, StageManager.getStageType());
    }

    @Test
    public void quittingWhileThePlayerFallsToDeathKeepsTheLastSave() {
        Play.stage(1);
        Phone.frames(30);
        Player player = StageManager.player;
        // A point 150 below the map's height puts the player in state 18. Quitting and continuing
        // must then bring back the last save, with 3 lives and health above 0.
        player.setPosition(player.posX, StageManager.tileMap.getHeight() + 150);
        Phone.frames(3);
        assertEquals(18, player.getState());
        Game game = quitAndContinue();
        Phone.frames(4 * GameMain.frameDelay);
        assertEquals(1, game.getState());
        assertEquals(3, StageManager.lives);
        assertTrue(StageManager.player.health > 0);
    }
}
