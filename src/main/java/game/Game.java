package game;

import unnamed.Graphics;
import unnamed.Input;
import unnamed.MusicManager;

/**
 * The in-game screen manager of story play, which GameMain runs in state 3: it loads the stage
 * step by step, plays it through StageManager, pauses it, and handles time over, game over and
 * stage clear with the score tally, then the next stage. Before the stage types in storyStages a
 * story battle is fought: the rhythm battle of the same index.
 * <p>
 * Its state is one of StageManager's (1 play, 17 after a scripted scene, 21 game over, 22 the
 * start of play, 23 stage clear, 32 time over) or its own: -4 loading, 40 paused, 41 a
 * confirmation, 42 a story battle under way, 43 the controls page.
 */
final class Game implements GameLoop {
    /** The story's stage types in order; a save slot's stage index points into it. */
    static byte[] stageOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /** The stage types that a story battle comes before; the battle's stage is the index. */
    static byte[] storyStages = {3, 6, 9};
    /** The shared dialog box: 0 opening, 1 open, 2 closing, 3 closed. */
    static int dialogState = 3;
    // The open part of the dialog box, 0 to DIALOG_STEPS.
    private static int dialogStep;
    private static final int DIALOG_STEPS = 6;
    private static Game current;
    GameMain main;
    private GameScreen titleScreen;
    private int state;
    private int timer;
    private int cursor;
    private int[] menu;
    private int pausedState;

    Game(GameMain main, GameScreen titleScreen) {
        this.main = main;
        this.titleScreen = titleScreen;
        // Kept so that the static save can reach the running screen manager.
        current = this;
        StageManager.setScreenManager(this);
    }

    /**
     * Saves the run to its slot, unless it is over, no stage is loaded or the player is dying.
     */
    static void save() {
        if (current != null && current.state != 21 && StageManager.getActivePlayer() != null
                && StageManager.getActivePlayer().health > 0) {
            StageManager.saveStageState();
        }
    }

    /**
     * -4 loads the stage type the menu set, from its first step.
     */
    void show(int screen) {
        // Reset before the state change, so -4 loads from the first step and not from where an
        // earlier load stopped.
        StageManager.loadStep = 0;
        setState(screen);
    }

    void setState(int state) {
        this.state = state;
        // Every state change restarts the timer. The states that act on timer == 1 do so on the
        // first update after they are entered, because update counts before it switches.
        timer = 0;
    }

    int getState() {
        return state;
    }

    /**
     * The phone interrupts play: the pause menu opens.
     */
    void stop() {
        // Only the play states pause. pausedState holds which one, so resuming returns to it.
        if (state == 1 || state == 17 || state == 22) {
            pausedState = state;
            openMenu(40, tileCodes);
        }
    }

    private void openMenu(int state, int[] items) {
        setState(state);
        menu = items;
        cursor = 0;
    }

    void update() {
        timer++;
        switch (state) {
            case -4:
                StageManager.runLoadStep();
                if (StageManager.getProgressPercent() >= 100) {
                    // Once loading is complete, the slot's stage index is recorded and saved.
                    GameMain.tempData[0] = StageManager.findStageIndex(StageManager.getStageType());
                    GameMain.saveSlotData();
                    // Stage music is track 7 plus the stage type, which is 7 to 16 for types 0 to
                    // 9.
                    GameUtils.playMusic(7 + StageManager.getStageType(), true);
                    setState(22);
                }
                break;
            case 22:
                StageManager.tick();
                // StageManager.tick may change the state itself, so play starts only if the state
                // is still 22. READY shows for the first frameDelay updates.
                if (state == 22 && timer > GameMain.frameDelay) {
                    setState(1);
                }
                break;
            case 17:
                setState(1);
                // fall through
            case 1:
                if (GameMain.isKeyTapped(2)) {
                    stop();
                } else {
                    StageManager.tick();
                }
                break;
            case 32:
                // Time over holds for twice frameDelay. After that, loseLife is called on each
                // update until the state leaves 32.
                if (timer > 2 * GameMain.frameDelay) {
                    StageManager.loseLife();
                }
                break;
            case 21:
                if (timer == 1) {
                    GameUtils.playMusic(1, false);
                }
                // GAME OVER shows for three frameDelay periods before the title.
                if (timer > 3 * GameMain.frameDelay) {
                    toTitle();
                }
                break;
            case 23:
                if (timer == 1) {
                    StageManager.updateScoreBreakdown();
                    GameUtils.playMusic(2, false);
                }
                if (Input.wasPressed(2113)) {
                    clearStage();
                }
                break;
            case 40:
            case 41:
                updateMenu();
                break;
            case 43:
                GameMain.scrollText();
                if (Input.wasPressed(2)) {
                    openMenu(40, tileCodes);
                }
                break;
            case 42:
                // Back from the story battle: the stage it came before is loaded.
                GameMain.storyShown = true;
                GameMain.saveData[4] = 1;
                GameMain.saveProgress();
                nextStage();
                break;
        }
    }

    // After the tally: the score is kept, and the next stage loads, unless a story battle comes
    // first. Stage 9 has its second act after its tally, so it goes back to play.
    private void clearStage() {
        // Index 5 of the breakdown is the Total row of the tally.
        GameMain.tempData[8] = StageManager.scoreBreakdown[5];
        if (StageManager.getStageType() == 9) {
            GameMain.saveData[3] = 1;
            GameMain.saveProgress();
            setState(22);
            return;
        }
        for (int i = 15; i < 31; i++) {
            GameMain.tempData[i] = 0;
        }
        GameMain.tempData[6] = 0;
        nextStage();
    }

    private void nextStage() {
        StageManager.advanceToNextStage();
        if (!GameMain.storyPending) {
            StageManager.saveWeaponState();
            setState(-4);
        } else {
            GameMain.storyPending = false;
            GameMain.stage = GameMain.storyIndex;
            GameMain.isFirstRun = GameMain.storyIndex == 0;
            GameMain.skipIntro = false;
            setState(42);
            main.requestStart();
        }
    }

    private void toTitle() {
        StageManager.unloadStage();
        main.setState(2);
        titleScreen.reloadImages();
        GameUtils.playMusic(0, true);
    }

    private void updateMenu() {
        // The pause menu offers all but its last entry, and the confirmation all but its last two.
        // So tileCodes gives five items and stepCodes gives two (13 and 9).
        int items = menu.length - (state == 40 ? 1 : 2);
        if (Input.wasPressed(260)) {
            // Adding items - 1 instead of subtracting 1 keeps the sum non-negative. With five
            // items, cursor 0 moves up to 4.
            cursor = (cursor + items - 1) % items;
        } else if (Input.wasPressed(16392)) {
            cursor = (cursor + 1) % items;
        } else if (Input.wasPressed(2)) {
            if (state == 40) {
                setState(pausedState);
            } else {
                openMenu(40, tileCodes);
            }
        } else if (Input.wasPressed(2113)) {
            int item = menu[cursor];
            if (item == 40) {
                setState(pausedState);
            } else if (item == 31) {
                // The assignment flips the flag and passes the new value on.
                MusicManager.setEnabled(GameMain.musicOn = !GameMain.musicOn);
            } else if (item == 19) {
                main.loadText(22);
                setState(43);
            } else if (item == 41) {
                openMenu(41, stepCodes);
            } else if (item == 42) {
                openMenu(41, stepCodesAlt);
            } else if (item == 13) {
                openMenu(40, tileCodes);
            } else if (menu == stepCodes) {
                save();
                toTitle();
            } else {
                main.requestExit();
            }
        }
    }

    void render(Graphics g) {
        if (state == -4) {
            g.setColor(0xffffff);
            g.drawRect(40, 200, 160, 8);
            // Multiplying before dividing keeps integer precision: 45 percent fills 72 of the 160
            // pixels.
            g.fillRect(40, 200, 160 * StageManager.getProgressPercent() / 100, 8);
            return;
        }
        if (state == 42) {
            return;
        }
        StageManager.render(g);
        g.setColor(0xffffff);
        g.setFont(2);
        if (state == 21) {
            GameMain.drawText(g, "GAME OVER", GameLoop.CENTER_X, GameConfig.HALF_VIEW_H, 33);
        } else if (state == 32) {
            GameMain.drawText(g, "TIME OVER", GameLoop.CENTER_X, GameConfig.HALF_VIEW_H, 33);
        } else if (state == 22 && timer < GameMain.frameDelay) {
            GameMain.drawText(g, "READY", GameLoop.CENTER_X, GameConfig.HALF_VIEW_H, 33);
        } else if (state == 23) {
            drawTally(g);
        } else if (state == 40) {
            titleScreen.drawBackground(g);
            titleScreen.renderStageRow(g, menu, cursor);
            GameMain.setEffects(27, 38);
        } else if (state == 41) {
            titleScreen.drawBackground(g);
            titleScreen.renderMenu(g, menu, cursor);
            GameMain.setEffects(27, 38);
        } else if (state == 43) {
            titleScreen.drawBackground(g);
            titleScreen.drawTitle(g, 19);
            GameMain.drawLines(g);
            GameMain.setEffects(0, 38);
        }
    }

    private static final String[] TALLY = {"Kill", "Bonus", "Item", "Time", "Stage", "Total"};

    private void drawTally(Graphics g) {
        g.setFont(0);
        for (int i = 0; i < TALLY.length; i++) {
            int y = 90 + i * 24;
            GameMain.drawText(g, TALLY[i], 50, y, 20);
            GameMain.drawText(g, "" + StageManager.scoreBreakdown[i], 190, y, 24);
        }
        GameMain.setEffects(27, 0);
    }

    static void openDialog() {
        dialogState = 0;
        dialogStep = 0;
    }

    /**
     * Draws the dialog box at its present opening, centred on the screen; the caller draws its
     * content over it, then endFrame moves the opening on.
     */
    static void drawFrame(Graphics g) {
        // With six steps the box grows by about 26 pixels a step. Step 3 gives 80 of 160, centred
        // on HALF_VIEW_H.
        int height = 160 * dialogStep / DIALOG_STEPS;
        g.setColor(0x000000);
        g.fillRect(20, GameConfig.HALF_VIEW_H - height / 2, 200, height);
        g.setColor(0xffffff);
        g.drawRect(20, GameConfig.HALF_VIEW_H - height / 2, 200, height);
    }

    static void endFrame() {
        // Short-circuiting moves the step only while the box is opening or closing. Opening takes
        // six calls.
        if (dialogState == 0 && ++dialogStep >= DIALOG_STEPS) {
            dialogState = 1;
        } else if (dialogState == 2 && --dialogStep <= 0) {
            dialogState = 3;
        }
    }

    /**
     * The rhythm battle's results in the dialog box: its four score parts and the total.
     */
    static void drawPanel(Graphics g) {
        drawFrame(g);
        // Content shows only once the box is fully open.
        if (dialogState == 1) {
            g.setFont(0);
            g.setColor(0xffffff);
            for (int i = 0; i < BattleScene.BONUS_TITLES.length; i++) {
                int y = 110 + i * 22;
                GameMain.drawText(g, BattleScene.BONUS_TITLES[i], 34, y, 20);
                GameMain.drawText(g, "" + BattleScene.scoreParts[i], 206, y, 24);
            }
            // The total sits on the row after the four parts, y = 110 + 88 = 198, and comes from
            // breakdown entry 4.
            GameMain.drawText(g, "" + StageManager.scoreBreakdown[4], 206, 110 + 4 * 22, 24);
        }
        endFrame();
    }

    /**
     * The white flash over the stage, fading as StageManager's flash counter runs.
     */
    static void drawFlash(Graphics g) {
        // Save and restore keep this alpha from reaching later drawing.
        g.save();
        g.setColor(0xffffff);
        // Each flash count takes 8 off the alpha: count 0 is opaque, and count 16 gives 127.
        g.setAlpha(255 - StageManager.flashCounter * 8);
        g.fillRect(0, 0, GameConfig.VIEW_W, GameConfig.VIEW_H);
        g.restore();
    }
}
