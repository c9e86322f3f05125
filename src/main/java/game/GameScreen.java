/*
 * Runs the front-end menu screens: each frame update reads Input for the current screen number and
 * render draws that screen. Moving between screens always goes through setScreen. It stores the
 * old cursor in savedCursors under the old screen's number, runs setup for the new screen, then
 * sets the cursor to 0, so callers restore a row afterwards. The update-side int tables hold
 * target screens or negative action codes, with the last entry as the back target. The render-side
 * tables hold text indices, with the title index last. loadImages must run before render.
 * GameMain.skipDrawPass, which render also writes, gates most input.
 */
package game;

import unnamed.Graphics;
import unnamed.Image;
import unnamed.Input;
import unnamed.MusicManager;
import unnamed.ResourceLoader;
import unnamed.Sfx;

public final class GameScreen implements GameLoop, GameConfig {
    private GameMain main;
    /**
     * Screen or action code chosen last; it is set just before most setScreen calls, and the text
     * screens set it inside setScreen too.
     */
    private int pendingState;
    /**
     * Number of the current screen; it starts at 0, the splash, which update leaves for screen 1.
     */
    private int screen;
    private boolean started = false;
    private boolean hasSaves = false;

    /**
     * Cursor row kept per screen number. setScreen writes the entry for the screen being left, and
     * back handling reads the entry for the screen being entered. The highest screen used, 43,
     * fits in the 50 entries.
     */
    private byte[] savedCursors = new byte[50];
    /**
     * Counts update calls on the splash; render screen 0 turns it into the fade-in alpha.
     */
    private int frame = 0;

    /**
     * Only the first five slots are filled from IMAGE_NAMES. Index 0 is the menu strip on screen
     * 1, 1 the background tile, 2 the image drawn at the bottom centre, and 3 the scroll arrows.
     */
    private Image[] images;
    /**
     * Font 0 draws titles, font 1 the selected row and font 2 the other rows. A font that fails to
     * load stays null.
     */
    private BitmapFont[] fonts;
    private static String[] IMAGE_NAMES = {"mm","bg_tile","sega","arw1","sel"};

    /**
     * Column headings for renderOptions: entries 0 and 1 are always drawn, entry 2 only on screen
     * 33, then entry 3 on screen 33 or entry 4 on screen 34.
     */
    private String[] labels = {"Rank", "Score", "Difficulty", "Player", "Stage"};

    private int cursor;
    /**
     * Zero means the strip cell size has not been measured yet; render screen 1 fills both cell
     * fields on first use.
     */
    private int cellHeight = 0;
    private int cellWidth = 0;
    /**
     * Cursor at the moment of the last setScreen, before the reset to 0. The back branches on
     * screens 1 and 19 read it.
     */
    private int prevCursor;

    /**
     * Created on the first entry to screen 1. Render screen 1 reads its arrays, so it must exist
     * before that screen is drawn.
     */
    private SpriteField animator;

    /**
     * Starting lives indexed by the size level, which is the row chosen on screen 39. Row 1, for
     * example, gives 2 lives in tempData[7], and screen 3 later shows that value as "Life X".
     */
    public static final byte[] DEFAULT_LIVES = {3, 2, 1};

    /**
     * Text index for the title of the scrolling-text screens, set in setScreen.
     */
    private byte titleTextId;

    /**
     * Targets for screen 1: the first six entries are the selectable rows and the final -1 means
     * there is no back target. Update swaps the 7 for 14 when isUnlockedTwo is false.
     */
    private static int[] MENU_ORDER = {
        7, 16, 9, 11, 12, 13, -1
    };

    /**
     * Screen 39 rows when isUnlockedOne is false: each -6 starts a new game with the size level
     * equal to the row, and the last 3 is the back target. OPTIONS_B adds a third row.
     */
    private static int[] OPTIONS_A = {
        -6, -6, 3
    };

    private static int[] OPTIONS_B = {
        -6, -6, -6, 3
    };

    /**
     * Text indices that render draws for screen 39, with the title last. Each table matches the
     * length of its OPTIONS table, so rows line up with the cursor.
     */
    private static int[] STAGE_ENTRIES_A = {
        56, 57, 63
    };

    private static int[] STAGE_ENTRIES_B = {
        56, 57, 58, 63
    };

    /**
     * Screen 7 targets: the rows lead to screens 14 and 15, and back leads to 1.
     */
    private static int[] CONTINUE_MENU = {
        14, 15, 1
    };

    /**
     * Text indices drawn for screen 7: two rows and title 64.
     */
    private static int[] SETTINGS_MENU = {
        6, 7, 64
    };

    /**
     * Screen 14 targets when a save slot exists: row 0 goes to slot loading on screen 36 and row 1
     * goes to screen 3. Update rewrites the last entry, the back target, on every frame.
     */
    private static int[] SETTINGS_MENU_HARD = {
        36, 3, 7
    };

    /**
     * Screen 14 targets when no slot exists: a single row to screen 3, plus a back entry that is
     * rewritten each frame.
     */
    private static int[] SAVE_MENU = {
        3, 7
    };

    /**
     * Text indices drawn for screen 14 with saves, two rows under title 6; SAVE_MENU_ALT is the
     * one-row version without saves.
     */
    private static int[] SAVE_MENU_HARD = {
        4, 3, 6
    };

    private static int[] SAVE_MENU_ALT = {
        3, 6
    };

    /**
     * Screen 16 targets: the two ranking screens 33 and 34, and back to 1.
     */
    private static int[] TITLE_MENU = {
        33, 34, 1
    };

    private static int[] DIFFICULTY_MENU = {
        6, 7, 11
    };

    /**
     * Screen 9 targets: screens 19 and 20, and back to 1.
     */
    private static int[] STAGE_ROW = {
        19, 20, 1
    };

    /**
     * renderMenu layout for screen 10: rows 13 and 9, title 54, then message text 15. The same
     * four-part layout is used by EXIT_ROW, GOAL_ROW and LOCK_ROW.
     */
    private static int[] PLAYER_ROW = {
        13, 9, 54, 15
    };

    /**
     * Screen 20, handled by handleMenuBack: row 0 returns to screen 9 with its saved row, row 1
     * runs action -4 to reset rankings and slots, and back goes to 1.
     */
    private static int[] LIFE_ROW = {
        9, -4, 1
    };

    /**
     * Screen 10: its only row and its back entry both lead to screen 1.
     */
    private static int[] BACK_ROW = {
        1, 1
    };

    /**
     * Screen 11 targets: the three text screens 28 to 30, and back to 1.
     */
    private static int[] SOUND_ROW = {
        28, 29, 30, 1
    };

    private static int[] RANK_ROW = {
        31, 25, 16
    };

    private static int[] EXIT_ROW = {
        13, 9, 16, 51
    };

    /**
     * Screen 38: row 0 goes to 3, row 1 runs action -5 to clear the slot and choose a new game,
     * and back goes to 3.
     */
    private static int[] TOGGLE_ROW = {
        3, -5, 3
    };

    private static int[] GOAL_ROW = {
        13, 9, 54, 44
    };

    /**
     * Screen 13: row 0 goes to 1, row 1 runs action -1 to reset music and exit, and back goes to
     * 1.
     */
    private static int[] TIME_ROW = {
        1, -1, 1
    };

    private static int[] LOCK_ROW = {
        13, 9, 16, 52
    };

    /**
     * Screen 15: all three rows enter screen 41, which starts play at GameMain.stage equal to the
     * chosen row; back goes to 7.
     */
    private static int[] PAUSE_ROW = {
        41, 41, 41, 7
    };

    /**
     * Text indices drawn for screen 15: three rows and title 65.
     */
    private static int[] BACKGROUND_FILLS = {
        67, 68, 69, 65
    };
    public GameScreen(GameMain main) {
        this.main = main;
    }

    /**
     * Handles one frame of input for the current screen. Most list screens delegate to handleMenu
     * or handleMenuBack, and those ignore keys while GameMain.skipDrawPass is false.
     */
    public final void update() {
        switch (screen) {
            case 0:
                GameMain.skipDrawPass = false;
                // Render fades the splash in with alpha 20 + 46 * frame, capped at 255; frame 6
                // gives 296, so it is fully opaque from then on.
                frame++;
                // The splash ends when sprite 1 finishes animation 0. Otherwise animation 0 starts
                // and plays.
                if (GameMain.sprites[1].isFinished()) {
                    if (GameMain.sprites[1].getAnimation() == 0) {
                        setScreen(1);
                        GameMain.skipDrawPass = true;
                        return;
                    }
                    GameMain.sprites[1].setAnimation(0);
                } else if (GameMain.sprites[1].getAnimation() == 0 && GameMain.sprites[1].getFrame() == 2) {
                    GameUtils.playSfx(4);
                    return;
                }
                break;
                case 1: {
                    int[] menu = MENU_ORDER;
                    if (GameMain.skipDrawPass) {
                        if (Input.wasPressed(260)) {
                            // Wraps back one row over the six selectable entries; for example,
                            // cursor 0 becomes (0 + 5) % 6 = 5.
                            cursor = (cursor + menu.length - 2) % (menu.length - 1);
                            // Sprite 2 plays animation 2 for moving back and animation 1 for
                            // moving forward. Clearing skipDrawPass makes render play that
                            // transition and blocks input until render sets the flag again when it
                            // finishes.
                            GameMain.sprites[2].setAnimation(2);
                            GameMain.skipDrawPass = false;
                        } else if (Input.wasPressed(16392)) {
                            cursor = (cursor + 1) % (menu.length - 1);
                            GameMain.sprites[2].setAnimation(1);
                            GameMain.skipDrawPass = false;
                        } else if (Input.wasPressed(2113)) {
                            pendingState = menu[cursor];
                            if (7 == pendingState && !GameMain.isUnlockedTwo()) {
                                pendingState = 14;
                            }
                            setScreen(pendingState);
                            main.setPhase((byte) 1);
                        } else if (Input.wasPressed(2) && menu[menu.length - 1] != -1) {
                            pendingState = menu[menu.length - 1];
                            int savedCursor = prevCursor;
                            setScreen(pendingState);
                            cursor = savedCursor;
                        }
                    }
                    // The decorative sprite field advances every frame, including while input is
                    // blocked.
                    if (animator != null) {
                        animator.update();
                    }
                   GameMain.setEffects(27, 0);
                    return;
                }
                case 3:
                   GameMain.setEffects(27, 38);
                    if (GameMain.skipDrawPass) {
                        if (Input.wasPressed(260)) {
                            // The slot list always has three rows, so the wrap uses a fixed
                            // modulus of 3.
                            cursor = (cursor + 3 - 1) % 3;
                            resetCursor();
                        } else if (Input.wasPressed(16392)) {
                            cursor = (cursor + 1) % 3;
                            resetCursor();
                        } else if (Input.wasPressed(2113)) {
                            GameMain.currentSlot = cursor;
                            // An empty slot leads to the new-game options on screen 39, and an
                            // occupied slot leads to screen 38. The cursor is set to 0 before
                            // setScreen, so the row saved for screen 3 in that branch is 0.
                            if (!GameMain.hasSlot(cursor)) {
                                cursor = 0;
                                pendingState = 39;
                                main.setPhase((byte) 1);
                                setScreen(pendingState);
                            } else {
                                pendingState = 38;
                                setScreen(pendingState);
                                main.setPhase((byte) 1);
                            }
                        } else if (Input.wasPressed(2)) {
                            pendingState = 14;
                            setScreen(pendingState);
                            main.setPhase((byte) 1);
                        }
                    }
                    return;
                    case 7:
                       handleMenu(CONTINUE_MENU);
                       GameMain.setEffects(27, 38);
                        return;
                        case 9:
                           GameMain.setEffects(27, 38);
                            handleMenu(STAGE_ROW);
                            break;
                            case 10:
                               handleMenuBack(BACK_ROW);
                               GameMain.setEffects(27, 38);
                                return;
                                case 11:
                                   GameMain.setEffects(27, 38);
                                    handleMenu(SOUND_ROW);
                                    return;
                                    case 12:
                                    case 28:
                                    case 29:
                                    case 30:
                                       // The text scrolls every frame, but leaving needs the back
                                       // key. Screen 12 returns to 1 and screens 28 to 30 return
                                       // to 11.
                                       GameMain.scrollText();
                                        if (Input.wasPressed(2)) {
                                            setScreen(screen == 12 ? 1 : 11);
                                            main.setPhase((byte) 1);
                                            // setScreen has already changed screen, so this
                                            // restores the row that was saved for the destination.
                                            cursor = savedCursors[screen];
                                        }
                                       GameMain.setEffects(0, 38);
                                        return;
                                        case 13:
                                           handleMenuBack(TIME_ROW);
                                           GameMain.setEffects(27, 38);
                                            return;
                                            case 14:
                                               GameMain.setEffects(27, 38);
                                                // Recomputed every frame and kept in a field,
                                                // because render screen 14 uses it to pick the
                                                // matching text table.
                                                hasSaves = GameMain.hasAnySlot();
                                                int[] menu = SAVE_MENU;
                                                if (hasSaves) {
                                                    menu = SETTINGS_MENU_HARD;
                                                }
                                                // The back target of the shared table is rewritten
                                                // every frame: 7 when isUnlockedTwo is true,
                                                // otherwise 1.
                                                menu[menu.length - 1] = 7;
                                                if (!GameMain.isUnlockedTwo()) {
                                                    menu[menu.length - 1] = 1;
                                                }
                                                handleMenu(menu);
                                                return;
                                                case 15:
                                                   handleMenu(PAUSE_ROW);
                                                   GameMain.setEffects(27, 38);
                                                    return;
                                                    case 16:
                                                       GameMain.setEffects(27, 38);
                                                        handleMenu(TITLE_MENU);
                                                        return;
                                                        case 19:
                                                           GameMain.setEffects(27, 38);
                                                            if (GameMain.skipDrawPass) {
                                                                if (Input.wasPressed(260)) {
                                                                    // Rows come from GameLoop.SOUND_MENU without its
                                                                    // last entry, using the same wrap as handleMenu.
                                                                    cursor = (cursor + GameLoop.SOUND_MENU.length - 2) % (GameLoop.SOUND_MENU.length - 1);
                                                                    resetCursor();
                                                                } else if (Input.wasPressed(16392)) {
                                                                    cursor = (cursor + 1) % (GameLoop.SOUND_MENU.length - 1);
                                                                    resetCursor();
                                                                } else if (Input.wasPressed(2)) {
                                                                    pendingState = 9;
                                                                    int savedCursor = prevCursor;
                                                                    setScreen(pendingState);
                                                                    cursor = savedCursor;
                                                                    main.setPhase((byte) 1);
                                                                    // This later assignment leaves the cursor at the row
                                                                    // saved for screen 9, replacing the prevCursor value
                                                                    // set just above.
                                                                    cursor = savedCursors[screen];
                                                                } else if (Input.wasPressed(2113)) {
                                                                    int item = GameLoop.SOUND_MENU[cursor];
                                                                    if (item == -105) {
                                                                        // Flips the music flag and passes the new value on.
                                                                        // Turning it off stops the current track, and
                                                                        // turning it on restarts track 0.
                                                                        MusicManager.setEnabled(GameMain.musicOn = !GameMain.musicOn);
                                                                        if (!GameMain.musicOn) {
                                                                            MusicManager.stopCurrent();
                                                                        } else {
                                                                            GameUtils.playMusic(0, true);
                                                                        }
                                                                    } else if (item == -106) {
                                                                        MusicManager.setSfxEnabled(GameMain.sfxOn = !GameMain.sfxOn);
                                                                    } else {
                                                                        // Any entry other than the two toggle codes steps to
                                                                        // the next theme, and renderSettings shows it as
                                                                        // texts[34 + themeIndex].
                                                                        GameMain.nextTheme();
                                                                    }
                                                                }
                                                            }
                                                            return;
                                                            case 20:
                                                               GameMain.setEffects(27, 38);
                                                                handleMenuBack(LIFE_ROW);
                                                                return;
                                                                case 33:
                                                                case 34:
                                                                   GameMain.setEffects(0, 38);
                                                                    // The ranking screens only listen for back, which
                                                                    // returns to screen 16.
                                                                    if (GameMain.skipDrawPass && Input.wasPressed(2)) {
                                                                        setScreen(16);
                                                                        main.setPhase((byte) 1);
                                                                        resetCursor();
                                                                    }
                                                                    break;
                                                                    case 36:
                                                                       GameMain.setEffects(27, 38);
                                                                        // Unlike the other list screens, the input here is
                                                                        // not gated by skipDrawPass.
                                                                        if (Input.wasPressed(260)) {
                                                                            cursor = (cursor + 3 - 1) % 3;
                                                                            resetCursor();
                                                                        } else if (Input.wasPressed(16392)) {
                                                                            cursor = (cursor + 1) % 3;
                                                                            resetCursor();
                                                                        } else if (Input.wasPressed(2113)) {
                                                                            // Confirm on an empty slot does nothing. An occupied
                                                                            // slot becomes current and action -7 copies it and
                                                                            // starts play.
                                                                            if (GameMain.hasSlot(cursor)) {
                                                                                GameMain.currentSlot = cursor;
                                                                                runAction(-7);
                                                                            }
                                                                        } else if (Input.wasPressed(2)) {
                                                                            pendingState = 14;
                                                                            setScreen(pendingState);
                                                                            main.setPhase((byte) 1);
                                                                        }
                                                                        return;
                                                                        case 38:
                                                                           GameMain.setEffects(27, 38);
                                                                            handleMenuBack(TOGGLE_ROW);
                                                                            return;
                                                                            case 39:
                                                                               GameMain.setEffects(27, 38);
                                                                                handleMenu(GameMain.isUnlockedOne() ? OPTIONS_B : OPTIONS_A);
                                                                                return;
case 43: {
    GameMain.setEffects(0, 0);

    // On the exit screen, music is stopped, the confirm or cancel key pressed this frame switches
    // sound effects on or off, and the exit request is sent on every update, whatever was pressed.
    if (MusicManager.isActive()) {
        MusicManager.stopCurrent();
    }

    boolean confirm = Input.wasPressed(2113);
    boolean cancel  = Input.wasPressed(2);

    if (confirm) {
        Sfx.enable();
    } else if (cancel) {
        Sfx.disable();
    }

    main.requestExit();
    return;
}
                                                                                default:
                                                                                    return;
        }
    }

    /**
     * Music resumes unless the exit screen is showing.
     */
    public final void stop() {
        if (screen != 43) {
            MusicManager.resumeLast();
        }
    }

    public final void loadImages() {
        // The array has room for 16 images, but only the names in IMAGE_NAMES are loaded, from
        // "/ui/<name>.png".
        images = new Image[16];
        for (int i = 0; i < IMAGE_NAMES.length; i++) {
            images[i] = Image.load(ResourceLoader.open(new StringBuffer().append("/ui/").append(IMAGE_NAMES[i]).append(".png")
            	    .toString()));
        }
        loadFonts();
    }

    private void loadFonts() {
        fonts = new BitmapFont[3];
        // Loads "/ui/font0.bmf" to "/ui/font2.bmf"; an exception leaves that font null, and the
        // next draw with it would fail.
        for (int i = 0; i < fonts.length; i++) {
        	try {
            fonts[i] = new BitmapFont(new StringBuffer().append("/ui/font").append(i).append(".bmf").toString());
        		} catch (Exception ex) {}
        }
    }

    /**
     * Reloads images 0 and 2, which resetState clears when a game starts, and has main reload its
     * op images.
     */
    public final void reloadImages() {
        images[0] = Image.load(ResourceLoader.open(new StringBuffer().append("/ui/").append(IMAGE_NAMES[0]).append(".png")
        	    .toString()));
        images[2] = Image.load(ResourceLoader.open(new StringBuffer().append("/ui/").append(IMAGE_NAMES[2]).append(".png")
        	    .toString()));
        main.loadOpImages();
    }

    /**
     * Draws the current screen. Screens that show lists first check main.phase, and while it is 1
     * they paint main's intro instead.
     */
    public final void render(Graphics g) {
        switch (screen) {
            case 0: {
                renderFrame(g);
                g.resetClip();
                // The fade starts at alpha 20 and adds 46 per update frame; for example, frame 3
                // gives 158.
                int alpha = 20 + 46 * frame;
                g.setAlpha(alpha >= 255 ? 255 : alpha);
                GameMain.sprites[1].draw(g, 0, -12);
                // Drawing and then advancing sprite 1 here is what moves the splash animation that
                // update checks with isFinished.
                GameMain.sprites[1].update();
                g.resetState();
                g.drawImage(images[2], GameConfig.HALF_VIEW_W, GameConfig.VIEW_H - 2, 33);
                return;
            }
            case 1: {
                renderFrame(g);
                // While skipDrawPass is false, sprite 2's transition plays. When it finishes, the
                // flag is set back and sprite 1's animation 0 restarts, and setting the flag
                // re-enables menu input in update.
                if (!GameMain.skipDrawPass) {
                    GameMain.sprites[2].draw(g, 0, -12);
                    GameMain.sprites[2].update();
                    boolean finished = GameMain.sprites[2].isFinished();
                    if (GameMain.sprites[2].getFrame() == 2) {
                        GameUtils.playSfx(4);
                    }
                    if (finished) {
                        GameMain.skipDrawPass = true;
                        GameMain.sprites[1].setAnimation(0);
                        GameMain.sprites[1].setPaused(false);
                    }
                } else {
                    GameMain.sprites[1].draw(g, 0, -12);
                    GameMain.sprites[1].update();
                    boolean finished;
                    if (finished = GameMain.sprites[1].isFinished()) {
                        GameMain.skipDrawPass = true;
                    }
                }
                if (GameMain.skipDrawPass) {
                    if (cellHeight == 0) {
                        // Image 0 is a vertical strip with one cell per selectable MENU_ORDER
                        // entry. Six entries give a cell height of height/6. This is computed
                        // lazily once.
                        cellHeight = images[0].getHeight() / (MENU_ORDER.length - 1);
                        cellWidth = images[0].getWidth();
                    }
                    // Copies the cell for the current row from the strip. With a 120-pixel strip,
                    // for example, cells are 20 high and cursor 2 reads from y 40.
                    g.drawRegion(images[0], 0, cursor * cellHeight, cellWidth, cellHeight, 0, GameLoop.CENTER_X, 228, 17);
                }
                Graphics gfx = g;
                GameScreen gs = this;
                // aux is cleared before the drawing and incremented after it, so it is 1 after
                // each frame.
                gs.animator.aux = 0;
                switch (gs.animator.state) {
                    case 0: {
                        // Entries 5 to 9 use 16x16 cells from opImages[1]. The clip shows one
                        // cell, and shifting the image left by frames[i] << 4 selects the column;
                        // frame 3, for example, shifts it 48 pixels.
                        for (int i = 5; i < 10; i++) {
                            if (gs.animator.alive[i]) {
                                gfx.setClip(gs.animator.xs[i] - 8, gs.animator.ys[i], 16, 16);
                                Image sprite = gs.main.opImages[1];
                                gfx.drawImage(sprite, gs.animator.xs[i] - (gs.animator.frames[i] << 4) - 8, gs.animator.ys[i], 20);
                            }
                        }
                        // Entries 0 to 4 use 34x32 cells from opImages[0] and are drawn after the
                        // small ones, so they appear on top.
                        for (int i = 0; i < 5; i++) {
                            if (gs.animator.alive[i]) {
                                gfx.setClip(gs.animator.xs[i] - 17, gs.animator.ys[i], 34, 32);
                                Image sprite = gs.main.opImages[0];
                                gfx.drawImage(sprite, gs.animator.xs[i] - gs.animator.frames[i] * 34 - 17, gs.animator.ys[i], 20);
                            }
                        }
                        break;
                    }
                    default: {
                        for (int i = 5; i < 10; i++) {
                            if (gs.animator.alive[i]) {
                                gfx.setClip(gs.animator.xs[i] - 8, gs.animator.ys[i], 16, 16);
                                Image sprite = gs.main.opImages[1];
                                gfx.drawImage(sprite, gs.animator.xs[i] - (gs.animator.frames[i] << 4) - 8, gs.animator.ys[i], 20);
                            }
                        }
                        for (int i = 0; i < 5; i++) {
                            if (gs.animator.alive[i]) {
                                gfx.setClip(gs.animator.xs[i] - 17, gs.animator.ys[i], 34, 32);
                                Image sprite = gs.main.opImages[0];
                                gfx.drawImage(sprite, gs.animator.xs[i] - gs.animator.frames[i] * 34 - 17, gs.animator.ys[i], 20);
                            }
                        }
                        break;
                    }
                }
                gs.animator.aux++;
                // Restores a full 240x320 clip after the per-cell clips.
                gfx.setClip(0, 0, 240, 320);
                // Sprites 4 and 5 appear only once no transition is playing.
                if (GameMain.skipDrawPass) {
                    GameMain.sprites[4].draw(g, GameLoop.CENTER_X, 208);
                    GameMain.sprites[4].update();
                    GameMain.sprites[5].draw(g, GameLoop.CENTER_X, 262);
                    GameMain.sprites[5].update();
                }
                g.drawImage(images[2], GameConfig.HALF_VIEW_W, GameConfig.VIEW_H - 2, 33);
                return;
            }
case 3:
case 36: {
    drawBackground(g);

    if (main.phase == 1) {
        main.paintIntro(g);
        return;
    }

    GameMain.sprites[16].draw(g, 0, 0);
    drawTitle(g, 66);
    g.setFont(0);

    // Three slot rows use texts 70 to 72. The selected row uses font 1, shifted one pixel right.
    for (int i = 0; i < 3; i++) {
        BitmapFont font = fonts[i == cursor ? 1 : 2];
        String text = GameMain.texts[70 + i];
        font.drawText(g, text, CENTER_X + (i == cursor ? 1 : 0), 124 + i * 25 + 1 - 5, 17);
    }

    // The cursor sprite sits 22 pixels below the row's base; for example, cursor 1 puts it at y
    // 171.
    int y = 124 + cursor * 25 + 28 - 6;
    GameMain.sprites[8].draw(g, CENTER_X + 1, y);
    GameMain.sprites[8].update();

    g.setColor(0);

    if (GameMain.slotData[cursor] == null) {
        g.drawString("No Data", CENTER_X, 241, 33);
    } else {
        // Slot record fields: 0 is the stage, 7 the lives, 5 the size level that picks texts 56
        // onward, and 8 the score. Action -6 fills fields 7 and 5 the same way.
        int stage = GameMain.slotData[cursor][0];
        int life = GameMain.slotData[cursor][7];
        int packIndex = GameMain.slotData[cursor][5];
        int score = GameMain.slotData[cursor][8];

        String stageInfo = "Stage " + stage + "  Life X" + life + "    " + GameMain.texts[56 + packIndex];
        g.drawString(stageInfo, 1, 216, 36);

        String scoreInfo = "" + score;
        g.drawString(new StringBuffer().append("Score ").append(scoreInfo).toString(), 1, 241, 36);
    }

    return;
}
            case 7:
                drawBackground(g);
                renderStageRow(g, SETTINGS_MENU, cursor);
                return;
            case 9:
                drawBackground(g);
                renderStageRow(g, RANK_ROW, cursor);
                return;
            case 10:
                drawBackground(g);
                renderMenu(g, PLAYER_ROW, cursor);
                return;
            case 11:
                drawBackground(g);
                renderStageRow(g, GameLoop.STAGE_ITEMS, cursor);
                return;
                case 28:
                case 29:
                case 30:
                case 12:
                    drawBackground(g);
                    if (main.phase == 1) {
                        main.paintIntro(g);
                        return;
                    }
                    GameMain.sprites[16].draw(g, 0, 0);
                    // The scrolling text is drawn first, then the arrows and title on top.
                    GameMain.drawLines(g);
                    renderOverlay(g);
                    drawTitle(g, titleTextId);
                    return;
                case 13:
                    drawBackground(g);
                    renderMenu(g, GOAL_ROW, cursor);
                    return;
                    case 14:
                        drawBackground(g);
                        // The same hasSaves that update set for screen 14 chooses the matching
                        // rendered list.
                        renderStageRow(g, hasSaves ? SAVE_MENU_HARD : SAVE_MENU_ALT, cursor);
                        return;
                        case 15:
                            drawBackground(g);
                            renderStageRow(g, BACKGROUND_FILLS, cursor);
                            return;
                            case 16:
                                drawBackground(g);
                                renderStageRow(g, DIFFICULTY_MENU, cursor);
                                return;
                                case 19:
                                    drawBackground(g);
                                    renderSettings(g, GameLoop.SETTINGS_ITEMS, cursor);
                                    return;
                                    case 20:
                                        drawBackground(g);
                                        renderMenu(g, LOCK_ROW, cursor);
                                        return;
                                        case 33:
                                        case 34:
                                            drawBackground(g);
                                            renderOptions(g);
                                            return;
                                            case 38:
                                                drawBackground(g);
                                                renderMenu(g, EXIT_ROW, cursor);
                                                return;
                                                case 39:
                                                    drawBackground(g);
                                                    // Uses the same isUnlockedOne test as update screen
                                                    // 39, so the drawn rows match the selectable ones.
                                                    renderStageRow(g, GameMain.isUnlockedOne() ? STAGE_ENTRIES_B : STAGE_ENTRIES_A, cursor);
                                                    return;
                                                    default:
                                                        return;
        }
    }

    /**
     * Image 3 holds two 11x6 arrows stacked: the lower one is drawn at the bottom when the text
     * can scroll on, and the upper one at the top when it can scroll back.
     */
    public final void renderOverlay(Graphics g) {
        if (GameMain.scrollable) {
            g.drawRegion(images[3], 0, 6, 11, 6, 0, GameLoop.CENTER_X, 251, 33);
        }
        if (GameMain.canScrollUp) {
            g.drawRegion(images[3], 0, 0, 11, 6, 0, GameLoop.CENTER_X, 113, 17);
        }
    }

    /**
     * Draws the text twice, one pixel apart, for a bolder look, always at y 143 whatever y is
     * passed.
     */
    private static void drawLabel(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, 143, anchor);
        g.drawString(text, x + 1, 143, anchor);
    }

    /**
     * Draws a four-row ranking table. Screen 33 has four columns: rank, the name from three
     * rankScores codes, texts[56 + rankLevels] and the threshold. Screen 34 has three: rank,
     * texts[67 + rankTypes] and the threshold.
     */
    private void renderOptions(Graphics g) {
        if (main.phase == 1) {
            main.paintIntro(g);
            return;
        }
        GameMain.sprites[16].draw(g, 0, 0);
        drawTitle(g, 11);
        int x1 = 40;
        int textX = GameLoop.CENTER_X;
        int x2 = 217;
        int x3 = 0;
        boolean hard;
        // Screen 33 moves the columns to fit its extra column and reads threshold row 0; screen 34
        // reads row 1.
        if (hard = screen == 33) {
            x1 = 25;
            x3 = GameLoop.CENTER_X + 1 + 27;
            x2 = 227;
            textX -= 32;
        }
        g.setFont(0);
        g.setColor(0);
        drawLabel(g, labels[0], x1, 143, 33);
        drawLabel(g, labels[1], x2 + 1, 143, 40);
        if (hard) {
            drawLabel(g, labels[2], x3 + 1, 143, 33);
        }
        drawLabel(g, labels[hard ? 3 : 4], textX + 1, 143, 33);
        int startY = 168;
        int row = 25;
        // Rows start at y 168 and are 25 pixels apart; the rank is shown as i + 1, so they read 1
        // to 4.
        for (int i = 0; i < 4; i++) {
            g.drawString("" + (i + 1), x1, startY + i * row, 33);
            g.drawString("" + GameMain.rankThresholds[hard ? 0 : 1][i], x2, startY + i * row, 40);
            String text = GameMain.texts[67 + GameMain.rankTypes[i]];
            if (hard) {
                text = "" + (char)GameMain.rankScores[i][0] + (char)GameMain.rankScores[i][1] + (char)GameMain.rankScores[i][2];
            }
            g.drawString(text, textX, startY + i * row, 33);
            if (hard) {
                g.drawString(GameMain.texts[56 + GameMain.rankLevels[i]], x3, startY + i * row, 33);
            }
        }
    }

    /**
     * Restarting the cursor sprite at frame 0 makes each move play its animation from the start.
     */
    public final void resetCursor() {
        GameMain.sprites[8].setFrame(0);
    }

    // Moves the cursor through a menu; the last entry is the back target (-1 for none).
    private void handleMenu(int[] items) {
        // Only one key is acted on per frame; each branch returns after it.
        if (!GameMain.skipDrawPass) {
            return;
        }
        if (Input.wasPressed(260)) {
            // Rows exclude the last entry. For a four-entry table, moving back from row 0 gives (0
            // + 2) % 3 = 2.
            cursor = (cursor + items.length - 2) % (items.length - 1);
            resetCursor();
            return;
        }
        if (Input.wasPressed(16392)) {
            cursor = (cursor + 1) % (items.length - 1);
            resetCursor();
            return;
        }
        if (Input.wasPressed(2113)) {
            // A negative entry reaches runAction through setScreen and does not change the screen.
            pendingState = items[cursor];
            setScreen(pendingState);
            main.setPhase((byte) 1);
            resetCursor();
            return;
        }
        if (Input.wasPressed(2) && items[items.length - 1] != -1) {
            pendingState = items[items.length - 1];
            setScreen(pendingState);
            // After setScreen, screen is the destination, so its saved row is restored.
            cursor = savedCursors[screen];
            main.setPhase((byte) 1);
            resetCursor();
        }
    }

    // Like handleMenu, but restores the saved cursor when the first entry is chosen.
    private void handleMenuBack(int[] items) {
        if (!GameMain.skipDrawPass) {
            return;
        }
        if (Input.wasPressed(260)) {
            cursor = (cursor + items.length - 2) % (items.length - 1);
            resetCursor();
            return;
        }
        if (Input.wasPressed(16392)) {
            cursor = (cursor + 1) % (items.length - 1);
            resetCursor();
            return;
        }
        if (Input.wasPressed(2113)) {
            pendingState = items[cursor];
            setScreen(pendingState);
            main.setPhase((byte) 1);
            // Other rows keep the cursor at 0, as setScreen left it.
            if (cursor == 0) {
                cursor = savedCursors[screen];
                return;
            }
        } else if (Input.wasPressed(2) && items[items.length - 1] != -1) {
            pendingState = items[items.length - 1];
            setScreen(pendingState);
            main.setPhase((byte) 1);
            cursor = savedCursors[screen];
        }
    }

    /**
     * The items hold rows, then the title index, then a message index. A message containing "|" is
     * split into two lines, and the rows move down 25 pixels.
     */
    public final void renderMenu(Graphics g, int[] items, int selected) {
        if (main.phase == 1) {
            main.paintIntro(g);
            return;
        }
        GameMain.sprites[16].draw(g, 0, 0);
        drawTitle(g, items[items.length - 2]);
        int y = 124;
        g.setFont(0);
        g.setColor(0);
        String label = GameMain.texts[items[items.length - 1]];
        if (label.indexOf("|") >= 0) {
            int bar = label.indexOf("|");
            GameMain.drawText(g, label.substring(0, bar), GameLoop.CENTER_X, 124, 17);
            GameMain.drawText(g, label.substring(bar + 1), GameLoop.CENTER_X, 149, 17);
            y += 25;
        } else {
            GameMain.drawTextById(g, items[items.length - 1], GameLoop.CENTER_X, 124, 17);
        }
        // Rows start 50 pixels below the message: at y 174 for a one-line message and at 199 for a
        // split one.
        y += 50;
        int cursorY = y + selected * 25 + 22;
        for (int i = 0; i < items.length - 2; i++) {
            BitmapFont font = fonts[i == selected ? 1 : 2];
            String text = GameMain.texts[items[i]];
            font.drawText(g, text, GameLoop.CENTER_X, y + i * 25 + 1 - 5, 17);
        }
        GameMain.sprites[8].draw(g, GameLoop.CENTER_X + 1, cursorY);
        GameMain.sprites[8].update();
    }

    private void renderFrame(Graphics g) {
        main.paintBackground(g);
    }

    /**
     * Rows are the entries before the last, capped at 5, and the last entry is the title.
     */
    public final void renderStageRow(Graphics g, int[] items, int selected) {
        if (main.phase == 1) {
            main.paintIntro(g);
            return;
        }
        GameMain.sprites[16].draw(g, 0, 0);
        int rowStep = 25;
        // The first row's y depends on the table length: 6 gives 124, 3 to 5 give 149, 2 gives 174
        // and any other length 124. Three entries, meaning two rows, are spaced 50 apart instead
        // of 25.
        int startY = items.length == 6 ? 124 : (items.length == 5 ? 149 : (items.length == 4 ? 149 : (items.length == 3 ? 149 : (items.length == 2 ? 174 : 124))));
        if (items.length == 3) {
            rowStep = 50;
        }
            // The cursor sprite goes 22 pixels below the selected row; for example, row 1 with
            // step 50 from 149 gives 221.
            int cursorY = startY + selected * rowStep + 25 - 3;
            for (int i = 0; i < items.length - 1 && i < 5; i++) {
                if (i == selected) {
                    fonts[1].drawText(g, GameMain.texts[items[i]], GameLoop.CENTER_X + 1, startY + i * rowStep + 1 - 5, 17);
                } else {
                    fonts[2].drawText(g, GameMain.texts[items[i]], GameLoop.CENTER_X, startY + i * rowStep - 4, 17);
                }
            }
            GameMain.sprites[8].draw(g, GameLoop.CENTER_X + 1, cursorY);
            GameMain.sprites[8].update();
            drawTitle(g, items[items.length - 1]);
    }

    /**
     * A negative index draws nothing. Index 15 is drawn with drawTextById in colour 255, and any
     * other index is drawn uppercased in the title font over the sprite 7 banner.
     */
    public final void drawTitle(Graphics g, int index) {
        if (index >= 0) {
            String name = GameMain.texts[index];
            String upper = name.toUpperCase();
            GameMain.sprites[7].draw(g, 0, 0);
            GameMain.sprites[7].update();
            if (index == 15) {
                g.setColor(255);
                GameMain.drawTextById(g, index, GameLoop.CENTER_X, 86, 17);
            } else {
                fonts[0].drawText(g, upper, GameLoop.CENTER_X, 86, 17);
            }
        }
    }

    public final void drawBackground(Graphics g) {
        GameUtils.fillScreen(g, 16777215);
        int tileW = images[1].getWidth();
        int tileH = images[1].getHeight();
        // One extra column and one extra row cover the partial tile at the edge; for example, 240
        // pixels with a 32-pixel tile gives 8 columns covering 256.
        int cols = GameConfig.VIEW_W / tileW + 1;
        int rows = GameConfig.VIEW_H / tileH + 1;
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                g.drawImage(images[1], i * tileW, j * tileH, 0);
            }
        }
    }

    /**
     * Each row shows a label at x 54 and a value at x 168. The selected label moves 4 pixels left
     * and other labels 1 pixel right.
     */
    public final void renderSettings(Graphics g, int[] items, int selected) {
        if (main.phase == 1) {
            main.paintIntro(g);
            return;
        }
        GameMain.sprites[16].draw(g, 0, 0);
        drawTitle(g, items[items.length - 1]);
        int startY = 149;
        int rowH = 25;
        int cursorY = startY + selected * rowH + 28 - 6;
        for (int i = 0; i < items.length - 1; i++) {
            BitmapFont font = fonts[i == selected ? 1 : 2];
            String label = GameMain.texts[items[i]];
            font.drawText(g, label, 54 + (i == selected ? -4 : 1), startY + i * rowH + 1 - 5, 20);
            String value = null;
            // Items 28 and 29 show texts 32 or 33 depending on the music and effects flags; any
            // other item shows the current theme's text.
            if (items[i] == 28) {
                value = GameMain.musicOn ? GameMain.texts[32] : GameMain.texts[33];
            } else if (items[i] == 29) {
                value = GameMain.sfxOn ? GameMain.texts[32] : GameMain.texts[33];
            } else {
                value = GameMain.texts[34 + GameMain.themeIndex];
            }
            fonts[i == selected ? 1 : 2].drawText(g, value, 168, startY + i * rowH + 1 - 5, 17);
        }
        GameMain.sprites[8].draw(g, GameLoop.CENTER_X + 1, cursorY);
        GameMain.sprites[8].update();
    }

    /**
     * Handles the negative codes from the menu tables; setScreen calls it instead of changing
     * screen.
     */
    private void runAction(int action) {
        switch (action) {
            case -1:
                MusicManager.reset();
                main.requestExit();
                return;
            case -4:
                ResourceLoader.verify("y23b");
                GameMain.resetRankings();
                ResourceLoader.verify("x22a");
                GameMain.resetSlots();
                // After the rankings and slots are reset, save entries 2 to 4 are zeroed and saved
                // before returning to screen 1.
                GameMain.saveData[2] = 0;
                GameMain.saveData[3] = 0;
                GameMain.saveData[4] = 0;
                GameMain.saveProgress();
                pendingState = 1;
                setScreen(pendingState);
                return;
            case -5:
                // The cursor is cleared before setScreen, so the row saved for screen 38 is 0 and
                // screen 39 opens on row 0.
                GameMain.clearSlot();
                cursor = 0;
                StageManager.setStageType(Game.stageOrder[0]);
                pendingState = 39;
                setScreen(pendingState);
                return;
            case -6:
                // The chosen row is the size level. A fresh 31-entry record gets that level in
                // field 5 and its starting lives in field 7, and play starts at the first stage of
                // stageOrder.
                GameMain.sizeLevel = cursor;
                GameMain.tempData = null;
                GameMain.tempData = new int[31];
                GameMain.tempData[7] = DEFAULT_LIVES[GameMain.sizeLevel];
                GameMain.tempData[5] = GameMain.sizeLevel;
                StageManager.setStageType(Game.stageOrder[0]);
                resetState();
                return;
            case -7:
                GameMain.tempData = null;
                // The slot record is copied rather than referenced, so play changes tempData
                // without touching the stored slot. slotData[currentSlot] must not be null here.
                // Case 36 checks hasSlot first.
                GameMain.tempData = new int[GameMain.slotData[GameMain.currentSlot].length];
                System.arraycopy(GameMain.slotData[GameMain.currentSlot], 0, GameMain.tempData, 0, GameMain.tempData.length);
                // Field 0 of the copied record is the stage index, used here to look up
                // stageOrder.
                cursor = GameMain.tempData[0];
                GameMain.sizeLevel = GameMain.tempData[5];
                StageManager.setStageType(Game.stageOrder[cursor]);
                resetState();
                return;
            case -3:
                Sfx.disable();
                main.requestExit();
                return;
            default:
                return;
        }
    }

    /**
     * Frees menu images 0 and 2 and the button image, which reloadImages brings back, then hands
     * control to main's state 3 and the game.
     */
    private void resetState() {
        images[0] = null;
        images[2] = null;
        main.buttonImage = null;
        MusicManager.stopCurrent();
        main.setState(3);
        main.game.show(-4);
        GameMain.skipIntro = false;
    }

    /**
     * Negative targets run an action and return at once: no cursor is saved and the screen does
     * not change.
     */
    public final void setScreen(int next) {
        if (next < 0) {
            runAction(next);
            return;
        }
        // The cursor is stored as a byte under the old screen's number before the switch.
        savedCursors[screen] = (byte) cursor;
        screen = next;
        prevCursor = cursor;
        switch (screen) {
            case 1: {
                // Sprite 1 goes to the step before the last of its animation 0.
                int choice = GameMain.sprites[1].getData().getLastFrame(1, 0);
                GameMain.sprites[1].setFrame(choice - 1);
                // The sprite field is created only once and kept across later visits.
                if (animator == null) {
                    animator = new SpriteField();
                }
                break;
            }
            case 12:
                main.loadText(55);
                pendingState = 1;
                // titleTextId holds the text index that drawTitle shows on the scrolling-text
                // screens. Screen 12 uses 26, and screens 28 to 30 use 17.
                titleTextId = 26;
                break;
            case 28:
                main.loadText(21);
                pendingState = 11;
                titleTextId = 17;
                break;
            case 29:
                main.loadText(22);
                pendingState = 11;
                titleTextId = 17;
                break;
            case 30:
                main.loadText(23);
                pendingState = 11;
                titleTextId = 17;
                break;
            case 41:
                MusicManager.stopCurrent();
                GameMain.skipIntro = true;
                // cursor still holds the chosen row here, because it is reset to 0 only after the
                // switch.
                GameMain.stage = cursor;
                GameMain.isFirstRun = false;
                main.requestStart();
                break;
            case 43:
                MusicManager.reset();
                break;
            default:
                break;
        }
        // Every screen opens on row 0; callers that need another row assign it after this call
        // returns.
        cursor = 0;
    }
}
