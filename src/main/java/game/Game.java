package game;

import unnamed.Graphics;

/**
 * The in-game screen manager of story play, which GameMain runs in state 3: it loads and plays
 * the stages through StageManager. Only the members its callers use; story play is written with
 * the story issue.
 */
final class Game {
    /** The story's stage types in order; a save slot's stage index points into it. */
    static byte[] stageOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /** The stage types that a story scene comes before. */
    static byte[] storyStages = {};
    /** The shared dialog box: 0 opening, 1 open, 2 closing, 3 closed. */
    static int dialogState;
    GameMain sharedData;
    private GameScreen titleScreen;
    private int state;

    Game(GameMain main, GameScreen titleScreen) {
        this.sharedData = main;
        this.titleScreen = titleScreen;
    }

    static void save() {
    }

    static void openDialog() {
        dialogState = 0;
    }

    static void drawFrame(Graphics g) {
    }

    static void endFrame() {
    }

    static void drawPanel(Graphics g) {
    }

    static void drawFlash(Graphics g) {
    }

    void show(int screen) {
    }

    void update() {
    }

    void render(Graphics g) {
    }

    void stop() {
    }

    void setState(int state) {
        this.state = state;
    }

    int getState() {
        return state;
    }
}
