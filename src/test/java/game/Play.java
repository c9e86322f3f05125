package game;

import unnamed.Phone;

/**
 * Starts story play as a player does, a new game in the first slot at the first difficulty, and
 * runs the loading of the given stage type until play begins.
 */
public final class Play {
    public static Game stage(int type) {
        Phone.start();
        Phone.toMainMenu();
        Phone.select(1);
        Phone.select(1);
        Phone.select(1);
        Phone.press(1);
        StageManager.setStageType(type);
        Game game = (Game) Phone.get(GameMain.instance, "menuScreen");
        for (int i = 0; i < 40 && game.getState() != 1; i++) {
            Phone.frames(1);
        }
        return game;
    }
}
