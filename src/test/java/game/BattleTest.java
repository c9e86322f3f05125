/*
 * Walks the battle scene from the menus through loading, its intro dialog, lane play, pause,
 * defeat and results, reading and setting private fields through Phone.get and Phone.set. The
 * static battle field is set by each load(), and state() and get() read from it. Every test ends
 * back at the stage select, so the next test can start from the same place. The helper at() sets a
 * track's clock directly, so a note is judged at an exact time offset.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.MusicManager;
import unnamed.Phone;
import unnamed.ResourceLoader;
import unnamed.SceneCanvas;

public class BattleTest {
    // The keys of lanes 0, 1 and 2: left, fire, right.
    private static final int[] LANE = {16, 64, 32};
    static BattleScene battle;

    @BeforeClass
    public static void phone() {
        Phone.start();
        Phone.toMainMenu();
        // saveData[4] is set once, before any test runs.
        GameMain.saveData[4] = 1;
    }

    static int state() {
        return ((Integer) Phone.get(battle, "state")).intValue();
    }

    static int get(String field) {
        return ((Integer) Phone.get(battle, field)).intValue();
    }

    // From the main menu through the mode select and the 100-kill stage select into the stage's
    // loading screen.
    private static void selectStage(int stage) {
        Phone.toMainMenu();
        Phone.select(1);
        Phone.select(8);
        Phone.select(1);
        // Screen 15 must be on show before the stage is picked with key 8.
        assertEquals(15, Play.screen());
        for (int i = 0; i < stage; i++) {
            Phone.select(8);
        }
        Phone.press(1);
        assertEquals(8, Phone.get(GameMain.instance, "state"));
    }

    // Runs the loading screen until the battle takes over.
    static void load() {
        // SceneCanvas only applies a queued scene at the start of a frame, so frames run until its
        // current scene is a BattleScene.
        while (!(Phone.get(SceneCanvas.class, "current") instanceof BattleScene)) {
            Phone.frames(1);
        }
        battle = (BattleScene) Phone.get(SceneCanvas.class, "current");
    }

    // Runs the battle, closing its intro dialog once all lines are shown, until the state.
    static void runTo(int wanted) {
        // After 1000 frames the assertion fails. In state 3, fire (64) is pressed only once
        // dialogDone reports that every line is on show.
        for (int i = 0; i < 1000 && state() != wanted; i++) {
            if (state() == 3 && ((Boolean) Phone.get(battle, "dialogDone")).booleanValue()) {
                Phone.press(64);
            } else {
                Phone.frames(1);
            }
        }
        assertEquals(wanted, state());
    }

    private void play(int stage) {
        selectStage(stage);
        load();
        runTo(5);
    }

    private Object track() {
        // The track played is the one chosen by BattleScene's static trackIndex.
        return ((Object[]) Phone.get(battle, "tracks"))[((Integer) Phone.get(BattleScene.class, "trackIndex")).intValue()];
    }

    // Note k of track t is at 25000 + 5000k (3 s + 0.6 s each, in units of 120 us), lane (k + t) % 3.
    private void at(int note, int offset, int keys) {
        // No music plays here, so the tests move the track's clock themselves.
        MusicManager.stopCurrent();
        // For example, at(2, 1200, ...) sets the clock to 25000 + 10000 + 1200 = 36200.
        Phone.set(track(), "currentTime", Integer.valueOf(25000 + 5000 * note + offset));
        Phone.press(keys);
    }

    private static void backToTheStageSelect() {
        // After up to 200 frames, the asserts below report where the game stopped.
        for (int i = 0; i < 200 && !(Play.screen() == 15 && GameMain.skipDrawPass); i++) {
            Phone.frames(1);
        }
        assertEquals(GameMain.instance, Phone.get(SceneCanvas.class, "current"));
        assertEquals(15, Play.screen());
    }

    private static void quit() {
        // Key 2 opens the pause (state 11), and a second press of key 2 leaves the battle.
        Phone.press(2);
        assertEquals(11, state());
        Phone.press(2);
        backToTheStageSelect();
    }

    @Test
    public void eachStageLoadsWithATipThenTheIntroDialogAndQuitsToTheStageSelect() {
        for (int stage = 0; stage < 3; stage++) {
            selectStage(stage);
            int tip = ((Integer) Phone.get(GameMain.instance, "tipTextId")).intValue();
            // Tip ids lie between 75 and 92, and the tip's text is shown wrapped to
            // layoutWidths[2].
            assertTrue(tip >= 75 && tip <= 92);
            assertArrayEquals(GameUtils.wrapText(GameMain.texts[tip], GameMain.layoutWidths[2]), GameMain.lines);
            load();
            assertEquals(stage, get("stage"));
            // The palette-patched lane images find their base picture.
            for (Object image : (Object[]) Phone.get(battle, "enemyImages")) {
                assertNotNull(image);
            }
            runTo(3);
            runTo(5);
            quit();
        }
    }

    @Test
    public void aLaneHitInTheWindowIsGradedByHowCloseItIs() {
        play(0);
        at(0, 100, LANE[0]);
        at(1, -600, LANE[1]);
        at(2, 1200, LANE[2]);
        // Offsets of 100, -600 and 1200 each land in a different grade, and the last slot, the
        // misses, stays at 0.
        assertArrayEquals(new int[]{1, 1, 1, 0}, (int[]) Phone.get(battle, "hitCounts"));
        assertEquals(30 + 2 + 1, get("health"));
        assertEquals(3, get("combo"));
        assertEquals(3, get("killCount"));
        quit();
    }

    @Test
    public void aWrongLaneOrAMissedNoteCostsHealthAndTheCombo() {
        play(0);
        at(0, 0, LANE[0]);
        at(1, 0, LANE[2]);
        // An exact hit on note 0 raises health from 30 to 32, and the wrong lane on note 1 takes
        // 10 away.
        assertEquals(32 - 10, get("health"));
        assertEquals(0, get("combo"));
        // Pressing no key 2200 past note 2 misses it for another 10, so slot 3 counts both the
        // wrong lane and the miss.
        at(2, 2200, 0);
        assertEquals(22 - 10, get("health"));
        assertEquals(2, ((int[]) Phone.get(battle, "hitCounts"))[3]);
        quit();
    }

    @Test
    public void aSecondTrackOfAnotherTempoMovesItsNotesAtThatTempo() {
        play(0);
        // Track 1's timeScale is set before the 34 notes of track 0 are played, so after one more
        // frame the battle is on track 1.
        Phone.set(((Object[]) Phone.get(battle, "tracks"))[1], "timeScale", Integer.valueOf(240));
        for (int note = 0; note < 34; note++) {
            at(note, 0, LANE[note % 3]);
        }
        Phone.frames(1);
        assertEquals(1, Phone.get(BattleScene.class, "trackIndex"));
        // Twice the tempo of the first track: half the approach time, half the frame step.
        assertEquals(12500, get("approachTime"));
        assertEquals(266, get("frameStep"));
        quit();
    }

    @Test
    public void retryFromThePauseStartsWithAThirdOfTheHealth() {
        play(1);
        Phone.press(2);
        assertEquals(11, state());
        Phone.press(1);
        assertEquals(1, state());
        assertEquals(10, get("health"));
        runTo(5);
        quit();
    }

    @Test
    public void defeatAtNoHealthEndsInTheResults() {
        play(2);
        // At 10 health, one missed note drops it to 0, and the battle goes to state 6 and then to
        // the results (10).
        Phone.set(battle, "health", Integer.valueOf(10));
        at(0, 2200, 0);
        Phone.frames(1);
        assertEquals(6, state());
        runTo(10);
        Phone.frames(10);
        Phone.press(1);
        backToTheStageSelect();
    }

    @Test
    public void aPlayedStageScoresIntoTheHundredKillRanking() throws Exception {
        play(1);
        boolean banner = false;
        for (int t = 0; t < 3; t++) {
            for (int note = 0; note < 34; note++) {
                at(note, 0, LANE[(note + t) % 3]);
                banner |= get("hundredFrame") > 0;
            }
            Phone.frames(1);
        }
        assertTrue(banner);
        // Three tracks of 34 notes give 102 kills; hundredFrame is checked after every note so
        // that the banner past 100 is caught.
        assertEquals(102, get("killCount"));
        runTo(10);
        // Each kill scores 200 and 80 in the first two parts: 20400 + 8160 = 28560.
        int total = 102 * 200 + 102 * 80;
        assertArrayEquals(new int[]{102 * 200, 102 * 80, 0, 0, 0}, BattleScene.scoreParts);
        assertEquals(total, StageManager.scoreBreakdown[4]);
        assertEquals(total, GameMain.rankThresholds[1][0]);
        assertEquals(1, GameMain.rankTypes[0]);
        // Saved: the record holds 12 name letters, 4 types, then the story and 100-kill scores.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readResource("y23b")));
        // The first type must read 1; after 7 more four-byte values comes the 100-kill total.
        saved.skipBytes(12 * 4);
        assertEquals(1, saved.readInt());
        saved.skipBytes(7 * 4);
        assertEquals(total, saved.readInt());
        // The results panel opens, and OK closes it.
        Phone.frames(10);
        assertEquals(1, Game.dialogState);
        Phone.press(1);
        backToTheStageSelect();
    }

    @Test
    public void withMusicOffTheBattleAsksToEnableAudio() {
        GameMain.musicOn = false;
        selectStage(0);
        load();
        runTo(12);
        Phone.frames(10);
        assertEquals(1, Game.dialogState);
        // Key 32 moves the choice and key 1 confirms it.
        Phone.press(32);
        Phone.press(1);
        runTo(5);
        // No keeps the music setting but plays the battle's music at volume 0.
        assertFalse(GameMain.musicOn);
        assertTrue(((Boolean) Phone.get(MusicManager.class, "enabled")).booleanValue());
        assertEquals(0, Phone.get(MusicManager.class, "volume"));
        quit();
        assertFalse(((Boolean) Phone.get(MusicManager.class, "enabled")).booleanValue());
        // Music settings are static, so they are put back for the other tests.
        GameMain.musicOn = true;
        MusicManager.setEnabled(true);
    }

    @Test
    public void soundsThatCannotPlayDoNotHoldUpTheQueue() {
        MusicManager.queueSound("/au/4.wav");
        Phone.frames(1);
        // After a sound that plays, a path with no file must not stay in the queue.
        MusicManager.queueSound("/au/none.wav");
        Phone.frames(3);
        assertTrue(((Vector) Phone.get(MusicManager.class, "queue")).isEmpty());
    }
}
