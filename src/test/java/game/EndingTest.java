/*
 * Checks the ending and the story ranking that follows it. Each test seeds the final battle's
 * score and difficulty into GameMain.tempData, switches to main state 11, and drives the ending
 * with frames and keys. It then compares the ranking tables in memory with the 32 ints saved under
 * resource y23b. Rankings are reset at the start of each test, so the results do not depend on
 * test order.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.Phone;
import unnamed.ResourceLoader;

public class EndingTest {
    private static final int FIRE = 64;
    private static final int DOWN = 8;
    private static final int RIGHT = 32;

    @BeforeClass
    public static void phone() {
        // Runs once for the class, so both tests start from the main menu.
        Phone.start();
        Phone.toMainMenu();
    }

    // Ends the final battle with this score and difficulty, then plays the ending to its last frame.
    private static void playTheEnding(int score, int difficulty) {
        // Uses a fresh 31-slot array: slot 8 carries the score into the ending and slot 5 the
        // difficulty.
        GameMain.tempData = new int[31];
        GameMain.tempData[8] = score;
        GameMain.tempData[5] = difficulty;
        GameMain.instance.setState(11);
        Phone.frames(864);
        // A key on the frame before the last, 865, does not end it; the timeline then holds on its
        // last frame, 866, until a key does.
        Phone.press(FIRE);
        assertEquals(11, Play.mainState());
        Phone.frames(50);
        assertEquals(11, Play.mainState());
        Phone.press(FIRE);
    }

    @Test
    public void theEndingWaitsForAKeyOnItsLastFrameThenAQualifyingNameIsRankedAndSaved() {
        GameMain.resetRankings();
        playTheEnding(35000, 2);
        // 35000 lies between 40000 and 30000, so it enters as the second threshold, the old 10000
        // drops off, and main state 12 opens for the name.
        assertEquals(12, Play.mainState());
        // These keys, then key 1 to confirm, enter the name whose codes are checked below as B, C,
        // A.
        Phone.press(DOWN);
        Phone.press(RIGHT);
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(1);
        assertEquals(2, Play.mainState());
        int[] scores = {40000, 35000, 30000, 20000};
        assertArrayEquals(scores, GameMain.rankThresholds[0]);
        assertArrayEquals(new int[]{'B', 'C', 'A'}, GameMain.rankScores[1]);
        assertArrayEquals(new int[]{1, 2, 1, 0}, GameMain.rankLevels);
        // In the saved layout, indexes 16 to 19 hold the thresholds and 24 to 27 the levels. So
        // the new second entry shows as 35000 at 17 and level 2 at 25, and index 3 is the first
        // code of the second name.
        int[] saved = read();
        assertEquals(35000, saved[17]);
        assertEquals(2, saved[25]);
        assertEquals('B', saved[3]);
    }

    @Test
    public void aScoreBelowEveryThresholdGoesBackToTheTitleUnranked() {
        GameMain.resetRankings();
        GameMain.saveRankings();
        // 9999 is below the lowest threshold of 10000, so the ending goes straight back to the
        // title (main state 2) and the tables keep their reset values.
        playTheEnding(9999, 2);
        assertEquals(2, Play.mainState());
        assertArrayEquals(new int[]{40000, 30000, 20000, 10000}, GameMain.rankThresholds[0]);
        // Index 19 is the fourth threshold, which must still be the reset 10000.
        assertEquals(10000, read()[19]);
    }

    // The saved story ranking: 12 name codes, 4 types, 8 thresholds, 4 levels, 4 flags.
    private static int[] read() {
        try {
            // The 12 + 4 + 8 + 4 + 4 fields make 32 big-endian ints, read in order.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readResource("y23b")));
            int[] values = new int[32];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            return values;
        } catch (Exception e) {
            // Any read failure, including a resource with fewer than 32 ints, fails the test with
            // the cause attached.
            throw new AssertionError(e);
        }
    }
}
