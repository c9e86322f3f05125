/*
 * Drives the title menus through the emulator as a player would. Each test returns to the main
 * menu through open, presses key masks with Phone.select, and then reads the menu's private screen
 * and the GameMain statics it changed. All tests share one emulator and one GameMain, so a test
 * puts back any static it altered.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.Graphics;
import unnamed.Phone;
import unnamed.ResourceLoader;

public class MenuTest {
    /**
     * Key masks as Phone.press and Phone.select take them; each is a separate bit.
     */
    private static final int UP = 4;
    private static final int DOWN = 8;
    private static final int YES = 1;
    private static final int BACK = 2;

    /**
     * Starts the emulator once and reaches the main menu, which answers the sound prompt and skips
     * the opening on the way.
     */
    @BeforeClass
    public static void phone() {
        Phone.start();
        Phone.toMainMenu();
    }

    private static Object title() {
        return Phone.get(GameMain.instance, "titleScreen");
    }

    private static int cursor() {
        return ((Integer) Phone.get(title(), "cursor")).intValue();
    }

    // From the main menu, moves to the entry and opens it.
    private static void open(int entry) {
        Phone.toMainMenu();
        // Steps down one entry per select until the cursor sits on the wanted one, so entry must
        // be a value the cursor reaches or the loop does not end.
        while (cursor() != entry) {
            Phone.select(DOWN);
        }
        Phone.select(YES);
    }

    @Test
    public void theMainMenuOpensEachEntry() {
        // The screen number that each entry from 0 to 5 opens, in entry order.
        int[] screens = {14, 16, 9, 11, 12, 13};
        for (int entry = 0; entry < screens.length; entry++) {
            open(entry);
            assertEquals(screens[entry], Play.screen());
        }
    }

    @Test
    public void theModeSelectOpensOnceUnlocked() {
        // Cleared before the assertion, so a failing check still leaves later tests with the value
        // at 0.
        GameMain.saveData[4] = 1;
        open(0);
        GameMain.saveData[4] = 0;
        assertEquals(7, Play.screen());
    }

    @Test
    public void rankingsShowTheStoryAndHundredKillTables() {
        open(1);
        Phone.select(YES);
        assertEquals(33, Play.screen());
        Phone.select(BACK);
        Phone.select(DOWN);
        Phone.select(YES);
        assertEquals(34, Play.screen());
    }

    @Test
    public void soundSettingsToggleAndTheVolumeIsSavedAndReadBack() throws Exception {
        assertTrue(GameMain.musicOn && GameMain.sfxOn);
        open(2);
        Phone.select(YES);
        assertEquals(19, Play.screen());
        Phone.select(YES);
        assertFalse(GameMain.musicOn);
        Phone.select(DOWN);
        Phone.select(YES);
        assertFalse(GameMain.sfxOn);
        Phone.select(DOWN);
        // themeIndex cycles through 0, 1 and 2, so from 2 a select gives 0; the saved record is
        // read back with readUTF, and its third '|'-separated field must match.
        int volume = GameMain.themeIndex;
        Phone.select(YES);
        assertEquals((volume + 1) % 3, GameMain.themeIndex);
        byte[] record = ResourceLoader.readResource("x24c");
        String saved = new DataInputStream(new ByteArrayInputStream(record)).readUTF();
        assertEquals(String.valueOf(GameMain.themeIndex), saved.split("\\|")[2]);
    }

    @Test
    public void deleteAllDataEmptiesTheRecords() {
        // Writes a slot and the rankings so both records exist, and sets saveData[3], so the
        // deletion has something to clear.
        GameMain.tempData = new int[31];
        GameMain.saveSlotData();
        GameMain.saveRankings();
        GameMain.saveData[3] = 1;
        assertNotNull(ResourceLoader.readResource("x22a"));
        open(2);
        Phone.select(DOWN);
        Phone.select(YES);
        assertEquals(20, Play.screen());
        Phone.select(DOWN);
        Phone.select(YES);
        assertNull(ResourceLoader.readResource("x22a"));
        assertNull(ResourceLoader.readResource("y23b"));
        assertEquals(0, GameMain.saveData[3]);
        assertFalse(GameMain.hasAnySlot());
    }

    @Test
    public void aHelpTopicShowsItsPageAndAboutItsPage() {
        open(3);
        Phone.select(DOWN);
        Phone.select(YES);
        assertEquals(29, Play.screen());
        assertArrayEquals(GameUtils.wrapText(GameMain.texts[22], GameMain.layoutWidths[1]), GameMain.lines);
        // A page of five lines or fewer does not scroll, and Down leaves it as it is.
        Phone.hold(DOWN, 3);
        assertEquals(29, Play.screen());
        assertFalse(GameMain.scrollable);
        open(4);
        // The about page wraps at a fixed width of 240, not at a layoutWidths entry.
        assertArrayEquals(GameUtils.wrapText(GameMain.texts[55], 240), GameMain.lines);
    }

    @Test
    public void aLinkWiderThanALineBreaksOnlyWhereItsLineIsFull() {
        String about = GameMain.texts[55];
        String link = "http://www.example.com/mobile/games/ninja/index.html";
        // The '|' starts a new line, so "Visit us at" is the first line and the link, wider than
        // 240, must split.
        GameMain.texts[55] = "Visit us at|" + link;
        open(4);
        // Restored right after opening, since the wrapped lines are already in GameMain.lines;
        // later tests see the original text even if an assertion fails.
        GameMain.texts[55] = about;
        String[] lines = GameMain.lines;
        assertEquals(3, lines.length);
        assertEquals("Visit us at", lines[0]);
        assertEquals(link, lines[1] + lines[2]);
        // Together these show a greedy split: the second line fits in 240, and one more character
        // from the third line would exceed it.
        assertTrue(Graphics.textWidth(0, lines[1]) <= 240);
        assertTrue(Graphics.textWidth(0, lines[1] + lines[2].charAt(0)) > 240);
    }

    @Test
    public void exitAsksFirstThenEnds() {
        open(5);
        Phone.select(YES);
        assertEquals(1, Play.screen());
        assertFalse((Boolean) Phone.get(GameMain.instance, "pendingExit"));
        open(5);
        Phone.select(DOWN);
        Phone.select(YES);
        assertTrue((Boolean) Phone.get(GameMain.instance, "pendingExit"));
        // Reset so that later tests run with no exit requested.
        Phone.set(GameMain.instance, "pendingExit", Boolean.FALSE);
    }

    @Test
    public void anInterruptPausesUntilAKey() {
        Phone.toMainMenu();
        // pause moves GameMain to state 13, which holds through frames until a key, here Up,
        // brings back state 2 on screen 1.
        GameMain.instance.pause();
        assertEquals(13, Phone.get(GameMain.instance, "state"));
        Phone.frames(3);
        assertEquals(13, Phone.get(GameMain.instance, "state"));
        Phone.press(UP);
        assertEquals(2, Phone.get(GameMain.instance, "state"));
        assertEquals(1, Play.screen());
    }
}
