package game;

import unnamed.Phone;

/**
 * Starts story play as a player does, a new game in the first slot at the first difficulty, and
 * runs the loading of the given stage type until play begins.
 */
public final class Play {
    /** GameMain's state. */
    static int mainState() {
        return ((Integer) Phone.get(GameMain.instance, "state")).intValue();
    }

    /** The title menu's screen. */
    static int screen() {
        return ((Integer) Phone.get(Phone.get(GameMain.instance, "titleScreen"), "screen")).intValue();
    }

    /**
     * Goes back to the title first, so a game left running by an earlier test class does not carry
     * over.
     */
    public static Game stage(int type) {
        Phone.start();
        toTitle();
        Phone.toMainMenu();
        Phone.select(1);
        if (screen() == 7) {
            Phone.select(1);
        }
        if (GameMain.hasAnySlot()) {
            Phone.select(8);
        }
        Phone.select(1);
        Phone.select(1);
        if (screen() == 38) {
            Phone.select(8);
            Phone.select(1);
        }
        Phone.press(1);
        // Set before playing() runs the loading frames, so this is the stage those frames load.
        StageManager.setStageType(type);
        return playing();
    }

    /**
     * From story play, back to the title through the pause menu's main menu entry.
     */
    static void toTitle() {
        Game game = (Game) Phone.get(GameMain.instance, "game");
        if (game != null) {
            // State 1 first, so key 2 opens the pause menu whatever state the game was left in.
            game.setState(1);
            Phone.press(2);
            for (int i = 0; i < 3; i++) {
                Phone.press(8);
            }
            Phone.press(1);
            Phone.press(8);
            Phone.press(1);
        }
    }

    /**
     * Runs frames until the stage that Game is loading plays.
     */
    static Game playing() {
        Game game = (Game) Phone.get(GameMain.instance, "game");
        // At most 40 frames; the game is returned even if it is still loading.
        for (int i = 0; i < 40 && game.getState() != 1; i++) {
            Phone.frames(1);
        }
        return game;
    }
}
