/*
 * Runs the game's top-level flow as a state machine. setState switches the state and prepares
 * resources for it, update moves the current state on each frame from input and loading results,
 * and paint draws it, then overlays the corner effect sprites and an optional version label. enter
 * starts at the sound prompt (10), which leads to the opening (5), the blinking press screen (6),
 * a slide (7) and the title (2); requestStart leads to loading (8) and then play (3); the ending
 * (11) may lead to name entry (12); pause leads to 13. Progress, three save slots and the ranking
 * table live in static arrays, which are persisted through ResourceLoader records.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import unnamed.Graphics;
import unnamed.Image;
import unnamed.Input;
import unnamed.MusicManager;
import unnamed.RandomUtil;
import unnamed.ResourceLoader;
import unnamed.Sfx;
import unnamed.Sprite;
import unnamed.SpriteData;

public final class GameMain implements com.sega.mobile.framework.a, GameLoop {
    /**
     * Set by the constructor, so it refers to the GameMain built most recently.
     */
    public static GameMain instance;
    private String version = "0";
    /**
     * Set by setVersion; when true, paint draws "V" plus version near the top right.
     */
    private boolean showVersion;
    Game game;
    private GameScreen titleScreen;
    private int state;
    /**
     * The state that a key press in the pause state (13) returns to; pause records it.
     */
    private int previousState;
    /**
     * Becomes true when state 6 is entered, which switches enter from first-time loading to the
     * title path.
     */
    private boolean loaded;
    public static boolean isFirstRun = false;
    public static boolean skipIntro = false;
    public static String[] texts = null;
    /**
     * Three save slots, each null when empty; all three are written together as one record.
     */
    public static int[][] slotData = new int[][]{null, null, null};
    /**
     * Ten progress ints: index 1 holds themeIndex, and indexes 3 and 4 are read as unlock flags.
     */
    public static int[] saveData = null;
    /**
     * Data for the current run: saveSlotData copies it into the current slot, and the ranking code
     * reads index 8 as the score and index 5 as the level.
     */
    public static int[] tempData = null;
    /**
     * Four ranking entries of three character codes each, filled from nameChars when a score is
     * placed.
     */
    public static int[][] rankScores = null;
    public static int[] rankTypes = null;
    public static int[] rankLevels = null;
    /**
     * Row 0 holds the four ranked scores in the same order as rankScores and rankLevels; name
     * entry shifts these arrays together.
     */
    public static int[][] rankThresholds = null;
    /**
     * saveRankings appends these four values as 0 or 1 after rankLevels; loadRankings stops
     * reading before them.
     */
    private static boolean[] flags = new boolean[4];
    public static int currentSlot = 0;
    /**
     * Index into the GameConfig percentage tables used by scaleWidth and scaleHeight.
     */
    public static int sizeLevel = 0;
    private BattleScene loadingScreen;
    public static int stage = 0;
    private EndingScreen endingScreen;
    private Image nameArrowImage;
    public int tipTextId;
    private OpeningScene opening;
    private int blinkTimer = 0;
    private boolean blinkOn = false;
    public static boolean startRequested = false;
    // Set once a title menu's opening animation has ended, which lets the menu take keys.
    public static boolean skipDrawPass = false;
    // The story scene shown before the next stage: its index, whether it waits, and whether the
    // one of this stage change has been shown.
    public static int storyIndex = 0;
    public static boolean storyPending = false;
    public static boolean storyShown = false;
    /**
     * Three character codes for name entry, each kept between 65 and 90 by update, and reset to 65
     * whenever state 12 is entered.
     */
    private static int[] nameChars = {65, 65, 65};
    /**
     * Position of the edited character; update wraps it within 0 to 2.
     */
    private byte nameCursor = 0;
    public int score;
    public static boolean musicOn = false;
    public static boolean sfxOn = false;
    public static int themeIndex = 0;
    private Image charaImage;
    private Image readImage;
    private Sprite dialogSprite;
    private Image arrowImageOff;
    /**
     * Typing state for drawScrollText: scrollLine is the first visible line, textIndex the line
     * being revealed, and charIndex the number of characters shown so far.
     */
    private int scrollLine = 0;
    private int textIndex = 0;
    private int charIndex = 0;
    private Image backgroundImage;
    public Image buttonImage;
    private Image pressImage;
    public Image[] opImages = null;
    /**
     * Y position of buttonImage: it starts at 80 in state 6 and falls by 2 each frame in state 7.
     */
    private int slideY;
    /**
     * Set by requestExit; exit does nothing until it is true.
     */
    private boolean pendingExit;
    /**
     * getFrameTime divides 1000 by this value, so 16 gives 62 ms.
     */
    public static byte frameDelay = 16;
    /**
     * Effect ids drawn at the left and right bottom corners; 0 means none, and mapEffect turns
     * other ids into sprite indexes.
     */
    private static int leftEffect = 0;
    private static int rightEffect = 0;
    private static byte padding = 0;
    public static boolean effectsEnabled = true;
    public static Sprite[] sprites;
    private static SpriteData spriteSheet;
    public byte phase;
    private MainMidlet midlet;
    public static int lastIndex = -1;
    /**
     * The isKey helpers AND each key with this mask; -1 keeps every bit.
     */
    public static int keyMask = -1;
    /**
     * Scroll state shared by loadText, drawLines and scrollText; scrollOffset is the first of the
     * five visible lines.
     */
    private static int scrollOffset = 0;
    private static int lineCount = 0;
    public static boolean canScrollUp = false;
    public static boolean scrollable = false;
    /**
     * Wrapped lines, shared by the loading tip (state 8) and by loadText, so each overwrites the
     * other's text.
     */
    public static String lines[] = null;
    private static int currentTextId = 0;
    /**
     * Index 0 is drawLines' x position, 1 the wrap width for loadText, and 2 the wrap width for
     * loading tips, which drawScrollText also uses to center them.
     */
    public static final int[] layoutWidths = {6, 228, 180, 141};

    /**
     * Treats the table entry as a percentage with truncating division: a value of 50 with an entry
     * of 120 gives 60.
     */
    public static int scaleWidth(int value) {
        return (value * GameConfig.DISTANCES[sizeLevel]) / 100;
    }

    /**
     * Same percentage scaling as scaleWidth, taken from the DURATIONS table.
     */
    public static int scaleHeight(int value) {
        return (value * GameConfig.DURATIONS[sizeLevel]) / 100;
    }

    /**
     * On the first call, loads the progress record or the defaults, moves to the sound prompt and
     * plays the current cue; once loaded, it only switches the title screen to screen 15, and only
     * while in state 2.
     */
    public final void enter() {
        if (!loaded) {
            try {
                byte[] data = ResourceLoader.readResource("x24c");
                if (data == null) {
                    resetProgress();
                } else {
                    InputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    String savedData = dis.readUTF();
                    // A stored count of 0 makes parseInts return null, so the next line throws,
                    // and the catch falls back to the defaults.
                    saveData = parseInts(savedData);
                    themeIndex = saveData[1];
                    dis.close();
                }
            } catch (Exception e) {
                // A damaged record is read as no record.
                resetProgress();
            }

            setState(10);
            GameUtils.playCue(themeIndex);
        } else if (2 == state) {
            titleScreen.setScreen(15);
        }
    }

    /**
     * Writes the rankScores rows, rankTypes, the rankThresholds rows, rankLevels and then flags,
     * all as raw ints; loadRankings reads them in the same order, so any change to this layout
     * must be made in both. Failures are swallowed.
     */
    public static void saveRankings() {
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bao);
            for (int i = 0; i < rankScores.length; i++) {
                for (int j = 0; j < 3; j++) {
                    dos.writeInt(rankScores[i][j]);
                }
            }
            for (int i = 0; i < rankTypes.length; i++) {
                dos.writeInt(rankTypes[i]);
            }
            for (int i = 0; i < rankThresholds.length; i++) {
                for (int j = 0; j < rankThresholds[i].length; j++) {
                    dos.writeInt(rankThresholds[i][j]);
                }
            }
            for (int i = 0; i < rankLevels.length; i++) {
                dos.writeInt(rankLevels[i]);
            }
            for (int i = 0; i < flags.length; i++) {
                dos.writeInt(flags[i] ? 1 : 0);
            }
            // DataOutputStream writes straight through to the byte array, so the bytes are
            // complete before close is called.
            ResourceLoader.writeResource("y23b", bao.toByteArray());
            dos.close();
        } catch (Exception e) {}
    }

    /**
     * Default table: four entries with scores 40000 to 10000 in row 0 of rankThresholds and names
     * built from the codes 65 to 68.
     */
    public static void resetRankings() {
        rankScores = new int[][]{{65, 65, 65}, {66, 66, 66}, {67, 67, 67}, {68, 68, 68}};
        rankTypes = new int[]{1, 0, 0, 1};
        rankLevels = new int[]{1, 1, 0, 2};
        rankThresholds = new int[][]{{40000, 30000, 20000, 10000}, {4000, 3000, 2000, 1000}};
    }

    /**
     * Reads the ranking record in the order saveRankings writes it; a missing record or any read
     * error replaces everything with the defaults.
     */
    private static void loadRankings() {
        try {
            byte[] data = ResourceLoader.readResource("y23b");
            if (data != null) {
                InputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // Sizes are fixed here rather than taken from the data, so a shorter resource ends
                // in an exception, and the default rankings are taken instead.
                rankScores = new int[4][];
                for (int i = 0; i < rankScores.length; i++) {
                    rankScores[i] = new int[3];
                    for (int j = 0; j < 3; j++) {
                        rankScores[i][j] = dis.readInt();
                    }
                }
                rankTypes = new int[4];
                for (int i = 0; i < rankTypes.length; i++) {
                    rankTypes[i] = dis.readInt();
                }
                rankThresholds = new int[2][];
                for (int i = 0; i < rankThresholds.length; i++) {
                    rankThresholds[i] = new int[4];
                    for (int j = 0; j < rankThresholds[i].length; j++) {
                        rankThresholds[i][j] = dis.readInt();
                    }
                }
                rankLevels = new int[4];
                for (int i = 0; i < rankLevels.length; i++) {
                    rankLevels[i] = dis.readInt();
                }
                dis.close();
            } else {
                resetRankings();
            }
        } catch (Exception e) {
            resetRankings();
        }
    }

    /**
     * Copies tempData into the current slot, allocating the slot only when it is empty, then
     * rewrites all three slots as UTF strings made by joinInts. A reused slot must be at least as
     * long as tempData, otherwise arraycopy throws, the exception is swallowed and nothing is
     * written.
     */
    public static void saveSlotData() {
        try {
            if (slotData[currentSlot] == null) {
                slotData[currentSlot] = new int[tempData.length];
            }
            System.arraycopy(tempData, 0, slotData[currentSlot], 0, tempData.length);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bao);
            for (int i = 0; i < slotData.length; i++) {
                dos.writeUTF(joinInts(slotData[i]));
            }
            ResourceLoader.writeResource("x22a", bao.toByteArray());
            dos.close();
        } catch (Exception e) {}
    }

    /**
     * Stores saveData as one joinInts string in the progress record; errors are swallowed.
     */
    public static void saveProgress() {
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bao);
            String savedData = joinInts(saveData);
            dos.writeUTF(savedData);
            ResourceLoader.writeResource("x24c", bao.toByteArray());
            dos.close();
        } catch (Exception e) {}
    }

    public static boolean isUnlockedOne() {
        // Needs saveData to be loaded first (enter does this) and to have at least five elements.
        return saveData[3] == 1;
    }

    public static boolean isUnlockedTwo() {
        return saveData[4] == 1;
    }

    /**
     * Empties the current slot and rewrites the slot record; joinInts writes the empty slot as
     * "0|", which parseInts reads back as null.
     */
    public static void clearSlot() {
        try {
            slotData[currentSlot] = null;
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bao);
            for (int i = 0; i < slotData.length; i++) {
                dos.writeUTF(joinInts(slotData[i]));
            }
            ResourceLoader.writeResource("x22a", bao.toByteArray());
            dos.close();
        } catch (Exception e) {}
    }

    public static boolean hasAnySlot() {
        if (slotData != null) {
            for (int i = 0; i < slotData.length; i++) {
                if (slotData[i] != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the array before indexing, so out-of-range indexes return false instead of throwing.
     */
    public static boolean hasSlot(int index) {
        return slotData != null && index >= 0 && index < 3 && slotData[index] != null;
    }

    /**
     * Ten zeros with index 1 set to 1, so a fresh start uses theme 1.
     */
    private static void resetProgress() {
        saveData = new int[10];
        saveData[1] = 1;
        themeIndex = saveData[1];
    }

    // Parses "count|v1|v2|...|"; a count of 0 yields null.
    private static int[] parseInts(String str) {
        if (str == null || str.equals("")) {
            return null;
        }
        // Trace for "3|5|0|7|": count 3, then values 5, 0 and 7. Each value needs a trailing "|";
        // without it indexOf returns -1 and substring throws.
        int count = 0;
        int pos = 0;
        int end = str.indexOf("|", pos);
        String countStr = str.substring(pos, end);
        pos = end + 1;
        count = Integer.parseInt(countStr);
        if (count == 0) {
            return null;
        }
        int[] result = new int[count];
        for (int i = 0; i < result.length; i++) {
            end = str.indexOf("|", pos);
            String val = str.substring(pos, end);
            pos = end + 1;
            result[i] = Integer.parseInt(val);
        }
        return result;
    }

    /**
     * {5, 7} gives "2|5|7|" and null gives "0|", both in the format that parseInts reads.
     */
    private static String joinInts(int[] values) {
        String result = "";
        if (values == null) {
            return "0|" + result;
        }
        result = result + values.length + "|";
        for (int i = 0; i < values.length; i++) {
            result = result + values[i] + "|";
        }
        return result;
    }

    public static void resetSlots() {
        slotData = new int[3][];
        slotData[0] = null;
        slotData[1] = null;
        slotData[2] = null;
        tempData = null;
    }

    /**
     * Reads one UTF string per slot; a missing record clears all slots, and a read error is
     * swallowed, leaving the slots already read in place.
     */
    private void loadSlots() {
        try {
            byte[] data = ResourceLoader.readResource("x22a");
            if (data == null) {
                resetSlots();
            } else {
                InputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < slotData.length; i++) {
                    slotData[i] = parseInts(dis.readUTF());
                }
                dis.close();
            }
        } catch (Exception e) {}
    }

    public static void drawTextById(Graphics g, int id, int x, int y, int anchor) {
        // Only ids 1 to 92 are drawn, matching the 93 strings loaded from /text.bin; id 0 is
        // skipped.
        if (id > 0 && id < 93) {
            drawText(g, texts[id], x, y, anchor);
        }
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (text != null) {
            g.drawString(text, x, y, anchor);
        }
    }

    /**
     * Records the state and does each state's one-time setup. update assigns state directly in a
     * few places, which skips this setup.
     */
    public final void setState(int newState) {
        state = newState;

        switch (state) {
            case 2:
                if (titleScreen == null) {
                    titleScreen = new GameScreen(this);
                    titleScreen.loadImages();
                }
                // Returning to the title saves the game and drops it, so the next setState(3)
                // builds a new Game.
                titleScreen.setScreen(0);
                if (game != null) {
                    Game.save();
                    game = null;
                }
                break;
            case 3:
                if (game == null) {
                    game = new Game(this, titleScreen);
                }
                break;
            case 4:
                ResourceLoader.clearCache();
                break;
            // Reads the 93 text strings; a read error is swallowed and leaves the strings already
            // read in place.
            case 5:
                opening = new OpeningScene();
                try {
                    InputStream resStream = ResourceLoader.open("/text.bin");
                    DataInputStream dataIn = new DataInputStream(resStream);
                    texts = new String[93];
                    for (int i = 0; i < texts.length; i++) {
                        texts[i] = dataIn.readUTF();
                    }
                    dataIn.close();
                } catch (Exception e) {}
                GameUtils.playMusic(0, true);
                break;
            case 6:
                // Setting loaded makes later enter calls take the title path instead of
                // loading again.
                loaded = true;
                loadOpImages();
                if (pressImage == null) {
                    pressImage = Image.load(ResourceLoader.open("/ui/press.png"));
                }
                // Start position of the button image slide that state 7 animates.
                slideY = 80;
                loadSprites();
                break;
            case 7:
                break;
            case 8:
                // Frees the opening images before the loading assets are built; BattleScene's
                // second argument is true only on a first run at stage 0.
                releaseImages();
                loadingScreen = new BattleScene(stage, stage == 0 && isFirstRun);
                loadImages();
                tipTextId = RandomUtil.nextBetween(75, 92);
                // Picks a random tip and wraps it to layoutWidths[2]; resetScroll restarts the
                // typing effect for it.
                lines = GameUtils.wrapText(texts[tipTextId], layoutWidths[2]);
                resetScroll();
                StageManager.stageKind = 3;
                break;
            case 11:
                MusicManager.stopCurrent();
                endingScreen = new EndingScreen();
                break;
            case 12:
                nameChars[0] = 65;
                nameChars[1] = 65;
                nameChars[2] = 65;
                nameCursor = 0;
                nameArrowImage = Image.load(ResourceLoader.open("/ui/arw0.png"));
                break;
        }
    }

    /**
     * Entering loading through this method sets startRequested.
     */
    public final void requestStart() {
        startRequested = true;
        setState(8);
    }

    public final void update() {
        GameMain gm;

        switch (state) {
            case 2:
                titleScreen.update();
                break;
            case 3:
                game.update();
                break;
            case 5:
                // A key press skips only while the engine is not ready; in both cases the
                // opening's resources are released and state 6 begins.
                boolean skipped = !opening.engine.isReady()
                                && Input.wasPressed(2113);
                boolean ready = opening.engine.isReady();
                if (skipped || ready) {
                    if (opening.atlas != null) {
                        opening.atlas.release();
                        opening.atlas = null;
                    }
                    if (opening.engine != null) {
                        opening.engine.release();
                        opening.engine = null;
                        // Collects garbage right after the engine is released, before the next
                        // screen loads its images.
                        System.gc();
                    }
                    if (opening.sprites != null) {
                        for (int i = 0; i < opening.sprites.length; i++) {
                            opening.sprites[0] = null;
                        }
                        opening.sprites = null;
                    }
                    opening = null;
                    setState(6);
                } else {
                    opening.update();
                }
                break;
            case 6:
                // Toggles blinkOn every 10 frames; paint uses blinkTimer within each half-cycle to
                // fade the press image.
                blinkTimer++;
                if (blinkTimer >= 10) {
                    blinkOn = !blinkOn;
                    blinkTimer = 0;
                }
                if (Input.wasPressed(2113)) {
                    pressImage = null;
                    setState(7);
                }
                break;
            case 7:
                // From 80, falling by 2 reaches 44 on the 18th frame; the image is then set to 46
                // and the title begins.
                slideY -= 2;
                if (slideY <= 44) {
                    slideY = 46;
                    setState(2);
                }
                break;
            case 8:
                // Advances loading by one step per frame; when loading is done, the loading images
                // are dropped and state is assigned directly to 2 or 3, so setState's setup for
                // those states does not run here.
                setEffects(0, 0);
                boolean done = loadingScreen.loadStep();
                if (done) {
                    unloadImages();
                    ResourceLoader.returnTo(loadingScreen);
                    if (skipIntro) {
                        state = 2;
                    } else {
                        state = 3;
                    }
                    StageManager.stageKind = 3;
                }
                break;
            case 10:
                gm = this;
                // Stays in this state until Sfx reports a cue of 1 (sound on) or 2 (sound off);
                // the key presses before that only toggle Sfx.
                int cmd = Sfx.pollCue();
                if (Input.wasPressed(2113)) {
                    Sfx.enable();
                } else if (Input.wasPressed(2)) {
                    Sfx.disable();
                }
                boolean changed = false;
                if (cmd == 1) {
                    Sfx.enable();
                    changed = true;
                    musicOn = true;
                    sfxOn = true;
                } else if (cmd == 2) {
                    Sfx.disable();
                    changed = true;
                    musicOn = false;
                    sfxOn = false;
                }
                if (changed) {
                    MusicManager.setEnabled(musicOn);
                    MusicManager.setSfxEnabled(sfxOn);
                }
                // Once a choice is made, the slots and rankings are loaded, the theme is read back
                // from saveData, and the opening starts.
                if (changed) {
                    gm.loadSlots();
                    loadRankings();
                    themeIndex = saveData[1];
                    gm.setState(5);
                }
                break;
            case 11:
                // After the ending finishes, name entry is shown only if the run's score reaches
                // at least one ranked score.
                boolean finished = endingScreen.update();
                if (finished) {
                    endingScreen.dispose();
                    endingScreen = null;
                    boolean hasNewScore = false;
                    // Example with the defaults: a score of 15000 reaches 10000, so name entry
                    // follows; 9000 reaches none, so the title follows.
                    for (int i = 0; i < rankThresholds[0].length; i++) {
                        if (tempData[8] >= rankThresholds[0][i]) {
                            hasNewScore = true;
                            break;
                        }
                    }
                    if (!hasNewScore) {
                        setState(2);
                        titleScreen.reloadImages();
                        GameUtils.playMusic(0, true);
                    } else {
                        setState(12);
                    }
                }
                break;
            case 12:
                setEffects(27, 0);
                gm = this;
                if (Input.wasPressed(2113)) {
                    // Walks up from the lowest entry, shifting entries down until the score sits in place.
                    boolean hasNewScore = false;
                    // Trace with scores {40000, 30000, 20000, 10000} and 25000: i=3 writes 25000
                    // to the last place; i=2 moves 20000 down and writes 25000 at 2; i=1 and i=0
                    // are higher and stay. The result is {40000, 30000, 25000, 20000}.
                    for (int i = rankThresholds[0].length - 1; i >= 0; i--) {
                        if (tempData[8] >= rankThresholds[0][i]) {
                            hasNewScore = true;
                            if (i < rankThresholds[0].length - 1) {
                                rankThresholds[0][i + 1] = rankThresholds[0][i];
                                rankLevels[i + 1] = rankLevels[i];
                                for (int j = 0; j < rankScores[i + 1].length; j++) {
                                    rankScores[i + 1][j] = rankScores[i][j];
                                }
                            }
                            rankThresholds[0][i] = tempData[8];
                            rankLevels[i] = tempData[5];
                            for (int j = 0; j < nameChars.length; j++) {
                                rankScores[i][j] = nameChars[j];
                            }
                        }
                    }
                    if (hasNewScore) {
                        saveRankings();
                    }
                    nameArrowImage = null;
                    gm.setState(2);
                    gm.titleScreen.reloadImages();
                    GameUtils.playMusic(0, true);
                } else if (Input.wasPressed(260)) {
                    // Up and down cycle the letter through 65 to 90: one step below 65 wraps to
                    // 90, and one above 90 wraps to 65.
                    nameChars[gm.nameCursor]--;
                    if (nameChars[gm.nameCursor] < 65) {
                        nameChars[gm.nameCursor] = 90;
                    }
                } else if (Input.wasPressed(16392)) {
                    nameChars[gm.nameCursor]++;
                    if (nameChars[gm.nameCursor] > 90) {
                        nameChars[gm.nameCursor] = 65;
                    }
                } else if (Input.wasPressed(4128)) {
                    // The cursor wraps across the three characters: right from 2 goes to 0, and
                    // left from 0 goes to 2.
                    gm.nameCursor++;
                    gm.nameCursor = gm.nameCursor == 3 ? (byte)0 : gm.nameCursor;
                } else if (Input.wasPressed(1040)) {
                    gm.nameCursor--;
                    gm.nameCursor = gm.nameCursor < 0 ? (byte)2 : gm.nameCursor;
                }
                break;
            case 13:
                // Any key returns to the paused state; the title screen is stopped, loading
                // resumes without music, and other states resume the last music.
                boolean anyPressed = Input.wasPressed(-1);
                if (anyPressed) {
                    state = previousState;
                    if (state == 2) {
                        titleScreen.stop();
                    } else if (state != 8) {
                        MusicManager.resumeLast();
                    }
                }
                break;
        }
    }

    /**
     * Stops music; during play the game handles its own pause, otherwise the current state is kept
     * and state 13 begins. The guard stops a second pause from overwriting previousState with 13.
     */
    public final void pause() {
        GameMain gm = this;
        MusicManager.stopCurrent();
        if (gm.state == 3) {
            gm.game.stop();
        } else if (gm.state != 13) {
            gm.previousState = gm.state;
            gm.state = 13;
        }
    }

    /**
     * releaseImages clears backgroundImage, so the loading background is loaded again here
     * together with the loading art and the dialog sprite.
     */
    public final void loadImages() {
        releaseImages();
        String prefix = "/load/";
        if (charaImage == null) {
            charaImage = Image.load(ResourceLoader.open(prefix + "chara" + ".png"));
        }
        if (readImage == null) {
            readImage = Image.load(ResourceLoader.open(prefix + "read" + ".png"));
        }
        SpriteData sd = new SpriteData();
        sd.load("/d/dlg.dat", null, null);
        dialogSprite = new Sprite(sd);
        dialogSprite.setAnimation(6);
        String opPrefix = "/op/pictures/";
        if (backgroundImage == null) {
            backgroundImage = Image.load(ResourceLoader.open(opPrefix + 2 + ".png"));
        }
    }

    /**
     * Expects loadImages to have run first, since dialogSprite is released without a null check.
     */
    public final void unloadImages() {
        charaImage = null;
        readImage = null;
        dialogSprite.release();
        dialogSprite = null;
    }

    /**
     * offset is the load progress in percent; the upper character region is clipped to 111 -
     * 111*offset/100 pixels, so at 50 it shows 56 rows, and from 100 on it is not drawn.
     */
    public final void paintProgress(Graphics g, int offset) {
        GameUtils.fillScreen(g, 0x000000);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 58, 36);
        }
        short dialogY = GameConfig.VIEW_H;
        g.drawRegion(charaImage, 0, 111, 120, 111, 0, 120, 160, 3);
        if (offset < 100) {
            g.setClip(0, 105, GameConfig.VIEW_W, 111 - 111 * offset / 100);
            g.drawRegion(charaImage, 0, 0, 120, 111, 0, 120, 160, 3);
            g.setClip(0, 0, GameConfig.VIEW_W, GameConfig.VIEW_H);
        }
        dialogSprite.draw(g, 0, dialogY);
        g.drawImage(readImage, 31, 232, 0);
    }

    public final void resetScroll() {
        scrollLine = 0;
        textIndex = 0;
        charIndex = 0;
    }

    /**
     * Reveals four characters per call and moves on once a line is complete; a 10-character line
     * finishes on the third call (charIndex 4, 8, then 12 ≥ 9). At most two lines show, and
     * scrollLine moves up when a third line begins.
     */
    public final void drawScrollText(Graphics g, String[] lines) {
        if (lines != null) {
            g.setColor(0x85, 0x4e, 0x77);
            g.setFont(0);
            int lineHeight = g.getFontHeight() + 2;
            if (textIndex < lines.length) {
                charIndex += 4;
                if (charIndex >= lines[textIndex].length() - 1) {
                    charIndex = 0;
                    textIndex++;
                    if (textIndex < lines.length && (textIndex - scrollLine) >= 2) {
                        scrollLine++;
                    }
                }
            }
            // (240 - 180) / 2 = 30 centers the 180-pixel wrap width on a 240-pixel screen.
            int x = (240 - layoutWidths[2]) / 2;
            for (int i = scrollLine; i <= textIndex && i <= scrollLine + 1; i++) {
                if (textIndex > i) {
                    g.drawString(lines[i], x, 255 + (i - scrollLine)
                      * lineHeight, 20);
                } else if (charIndex > 0) {
                    // charIndex stays below the line length minus 1, so charIndex + 1 characters
                    // are always available.
                    g.drawString(lines[i].substring(0, charIndex + 1), x, 255
                      + (i - scrollLine) * lineHeight, 20);
                }
            }
        }
    }

    public final void paint(Graphics g) {
        GameMain gm;

        switch (state) {
            case 2:
                titleScreen.render(g);
                break;
            case 3:
                GameUtils.fillScreen(g, 0x000000);
                game.render(g);
                break;
            case 5:
                GameUtils.fillScreen(g, 0x101010);
                if (opening != null) {
                    opening.render(g);
                    // Draws text 12 at the bottom of the screen over the opening.
                    GameUtils.drawText(g, texts[12], 0, 0xffffff, 0, GameConfig.VIEW_H, 36);
                }
                break;
            case 6:
            case 7:
                paintBackground(g);
                if (state == 6) {
                    g.setColor(0xff0000);
                    g.save();
                    // Alpha runs from 0 up to 216 while blinkOn is true and from 255 down to 39
                    // while it is false, as blinkTimer goes from 0 to 9.
                    g.setAlpha(blinkOn ? blinkTimer * 24 : 255 - blinkTimer * 24);
                    g.drawImage(pressImage, GameConfig.HALF_VIEW_W, 222, 17);
                    g.restore();
                }
                break;
            case 8:
                paintProgress(g, loadingScreen.getLoadProgress());
                drawScrollText(g, lines);
                setEffects(0, 0);
                break;
            case 10:
                Sfx.draw(g, 240, 320);
                break;
            case 11:
                endingScreen.render(g);
                break;
            case 12:
                gm = this;
                GameUtils.fillScreen(g, 0x000000);
                g.setColor(255, 186, 0);
                g.setFont(2);
                GameUtils.drawText(g, "Please Input Your Name", 0, 0xffba00,
                  GameConfig.HALF_VIEW_W, 80, 17);
                g.setFont(0);
                g.setColor(0xffffff);
                // Centers three 28-pixel cells: startX is 42 pixels left of the middle, and each
                // character sits 14 pixels into its cell.
                int startX = GameConfig.HALF_VIEW_W - nameChars.length * 28 / 2;
                for (int i = 0; i < nameChars.length; i++) {
                    g.drawString("" + (char) nameChars[i], startX + i * 28 + 14, 180, 33);
                }
                // millis >> 8 changes every 256 ms, so the underline shows for 256 ms out of every
                // 768.
                if ((System.currentTimeMillis() >> 8) % 3 == 0) {
                    g.drawLine(startX + gm.nameCursor * 28 + 8, 180,
                      startX + (gm.nameCursor + 1) * 28 - 8, 180);
                }
                g.setColor(102, 102, 102);
                g.drawRegion(gm.nameArrowImage, 0, 0, 5, 3, 0,
                  startX - 2, 167, 0);
                g.drawRegion(gm.nameArrowImage, 0, 3, 5, 3, 0,
                  startX - 2, 175, 0);
                break;
            case 13:
                GameUtils.fillScreen(g, 0xffffff);
                GameUtils.drawText(g, "Pause", 0, 0, 120, 128, 17);
                g.drawString("Please Press Any Key", 120, 180, 17);
                setEffects(0, 0);
                break;
        }

        // The corner effects are drawn after every state, so they sit on top; states 8 and 13
        // clear them each frame, and state 12 sets effect 27 on the left.
        gm = this;
        short effectY = GameConfig.VIEW_H;
        if (effectsEnabled || EffectPlayer.enabled) {
            if (leftEffect != 0) {
                sprites[mapEffect(leftEffect)].draw(g, 0, effectY);
            }
            if (rightEffect != 0) {
                sprites[mapEffect(rightEffect)].draw(g, GameConfig.VIEW_W, effectY);
            }
        }

        if (showVersion) {
            GameUtils.drawText(g, "V" + version, 0, 0xffffff, GameConfig.VIEW_W - 100,
              60, 24);
        }
    }

    /**
     * Background for states 6 and 7, with buttonImage centered at the current slide position.
     */
    public final void paintBackground(Graphics g) {
        GameUtils.fillScreen(g, 0);
        g.drawImage(backgroundImage, 0, 0, 0);
        g.drawImage(buttonImage, GameConfig.HALF_VIEW_W, slideY, 17);
    }

    /**
     * Also detaches arrowImageOff from the shared sprite sheet, so the sprites stop holding that
     * image while the loading screen is up.
     */
    private void releaseImages() {
        buttonImage = null;
        backgroundImage = null;
        arrowImageOff = null;
        if (spriteSheet != null) {
            spriteSheet.setImage(0, null);
        }
        if (opImages != null) {
            opImages[0] = null;
            opImages[1] = null;
            opImages = null;
        }
    }

    /**
     * Loads only the images that are missing, then gives the sprite sheet its arrow image again.
     */
    public final void loadOpImages() {
        String prefix = "/op/pictures/";
        if (arrowImageOff == null) {
            arrowImageOff = Image.load(ResourceLoader.open("/ui/arrow_0.png"));
        }
        if (backgroundImage == null) {
            backgroundImage = Image.load(ResourceLoader.open(prefix + 2 + ".png"));
        }
        if (buttonImage == null) {
            buttonImage = Image.load(ResourceLoader.open(prefix + 8 + ".png"));
        }
        if (spriteSheet != null) {
            spriteSheet.setImage(0, arrowImageOff);
        }
        if (opImages == null) {
            opImages = new Image[2];
            opImages[0] = Image.load(ResourceLoader.open("/op/pictures/14.png"));
            opImages[1] = Image.load(ResourceLoader.open("/end/pictures/21.png"));
        }
    }

    /**
     * Acts only after requestExit: it saves a running game and then shuts down through Sfx with
     * the midlet.
     */
    public final void exit() {
        GameMain gm = this;
        if (gm.pendingExit) {
            if (gm.game != null) {
                Game.save();
            }
            Sfx.shutdown(gm.midlet);
        }
    }

    public final void requestExit() {
        MusicManager.stopCurrent();
        pendingExit = true;
        ResourceLoader.clearCache();
    }

    /**
     * Integer division: a frameDelay of 16 gives 62.
     */
    public final int getFrameTime() {
        return 1000 / frameDelay;
    }

    public static void setEffects(int left, int right) {
        leftEffect = left;
        rightEffect = right;
    }

    /**
     * Builds 20 sprites over one shared sheet; sprites 17 to 19 keep the sheet's default settings.
     */
    private void loadSprites() {
        sprites = new Sprite[20];
        spriteSheet = new SpriteData();
        spriteSheet.load("/ui/arrow.dat", null, new int[]{0, 1, 2, 3, 4, 5, 6});
        spriteSheet.setImage(0, arrowImageOff);
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Sprite(spriteSheet);
        }
        sprites[0].setSequence(0);
        sprites[0].setAnimation(0);
        sprites[0].setLooping(true);
        sprites[1].setSequence(1);
        sprites[1].setAnimation(7);
        sprites[2].setSequence(1);
        sprites[2].setAnimation(2);
        sprites[3].setSequence(1);
        sprites[3].setAnimation(1);
        sprites[4].setSequence(1);
        sprites[4].setAnimation(3);
        sprites[4].setLooping(true);
        sprites[5].setSequence(1);
        sprites[5].setAnimation(5);
        sprites[5].setLooping(true);
        sprites[6].setSequence(2);
        sprites[6].setAnimation(0);
        sprites[16].setSequence(2);
        sprites[16].setAnimation(2);
        sprites[7].setSequence(2);
        sprites[7].setAnimation(3);
        sprites[7].setLooping(true);
        sprites[8].setSequence(2);
        sprites[8].setAnimation(4);
        sprites[9].setSequence(1);
        sprites[9].setAnimation(0);
        // Sprites 10 to 15 take animations 0 to 5 of sequence 3, the targets of mapEffect.
        for (int i = 10; i <= 15; i++) {
            sprites[i].setSequence(3);
            sprites[i].setAnimation(i - 10);
            sprites[i].setLooping(false);
        }
    }

    /**
     * Maps the six effect ids to sprites 10 to 15; any other id gives -1.
     */
    private static byte mapEffect(int id) {
        byte result;
        switch (id) {
            case 12:
                result = 15;
                break;
            case 27:
                result = 10;
                break;
            case 37:
                result = 12;
                break;
            case 38:
                result = 13;
                break;
            case 54:
                result = 14;
                break;
            case 74:
                result = 11;
                break;
            default:
                result = -1;
        }
        return result;
    }

    /**
     * Plays sprite 6 one frame per call; when it finishes, the corner effects are turned back on
     * and phase 0 resumes.
     */
    public final void paintIntro(Graphics g) {
        sprites[6].draw(g, 0, 0);
        sprites[6].update();
        if (sprites[6].isFinished()) {
            effectsEnabled = true;
            setPhase((byte)0);
        }
    }

    /**
     * Phase 1 rewinds sprite 6 and hides the corner effects until paintIntro finishes it.
     */
    public final void setPhase(byte phase) {
        this.phase = phase;
        if (phase == 1) {
            sprites[6].setFrame(0);
            effectsEnabled = false;
        }
    }

    public final boolean isPhaseStart() {
        return 0 == phase;
    }

    public GameMain(MainMidlet midlet) {
        instance = this;
        this.midlet = midlet;
    }

    public static boolean isAnyKeyPressed(int key) {
        // True if the masked key is either held or newly pressed this frame.
        return isKeyHeld(key) || isKeyTapped(key);
    }

    public static boolean isKeyHeld(int key) {
        return Input.isHeld(key & keyMask);
    }

    public static boolean isKeyTapped(int key) {
        return Input.wasPressed(key & keyMask);
    }

    public static boolean isKeyReleased(int key) {
        return Input.wasReleased(key & keyMask);
    }

    /**
     * Any of the three listed version strings hides the label; any other version shows it.
     */
    public final void setVersion(String version) {
        this.version = version;
        showVersion = true;
        if (version.equals("1.0.0") || version.equals("1.0") || version.equals("0.9.0")) {
            showVersion = false;
        }
    }

    /**
     * Draws up to five lines from scrollOffset, 25 pixels apart starting at y 122; text 55 is
     * centered at x 120 instead of being left-aligned at layoutWidths[0].
     */
    public static void drawLines(Graphics g) {
        g.setFont(0);
        g.setColor(0);
        int x = layoutWidths[0];
        int anchor = 20;
        if (currentTextId == 55) {
            x = 120;
            anchor = 17;
        }
        for (int i = 0; i < 5 && scrollOffset + i < lines.length; i++) {
            drawText(g, lines[scrollOffset + i], x,
              120 + i * 25 + 2, anchor);
        }
    }

    /**
     * Drops the previous lines and wraps the new text, with text 55 wrapped to 240 pixels;
     * scrollable starts true only when there are more than five lines.
     */
    public final void loadText(int id) {
        canScrollUp = false;
        scrollable = true;
        scrollOffset = 0;
        lineCount = 0;
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                lines[i] = null;
            }
            lines = null;
        }
        currentTextId = id;
        lines = GameUtils.wrapText(texts[currentTextId],
          currentTextId == 55 ? 240 : layoutWidths[1]);
        if (lines != null) {
            lineCount = lines.length;
        }
        if (lineCount <= 5) {
            scrollable = false;
        }
    }

    public static void scrollText() {
        // Held keys move one line per call, and moving up stops at 0.
        if (Input.isHeld(260)) {
            scrollOffset = --scrollOffset < 0 ? 0 : scrollOffset;
        } else if (Input.isHeld(16392)) {
            // Keeps five lines visible: with 8 lines the offset stops at 3; a short page stays at 0.
            scrollOffset = ++scrollOffset + 5 >= lineCount ? Math.max(lineCount - 5, 0) : scrollOffset;
        }
        // These flags report whether lines exist above and below the five shown.
        canScrollUp = scrollOffset != 0;
        scrollable = scrollOffset + 5 < lineCount;
    }

    /**
     * Cycles through the volume cues, wrapping to 0, and saves the choice as saveData[1].
     */
    public static void nextTheme() {
        themeIndex++;
        if (themeIndex >= GameUtils.soundIds.length) {
            themeIndex = 0;
        }
        GameUtils.playCue(themeIndex);
        saveData[1] = themeIndex;
        // Saved at once, so the choice is read back as themeIndex by enter on the next run.
        saveProgress();
    }
}
