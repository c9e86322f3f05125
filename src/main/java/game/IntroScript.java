package game;

import unnamed.Screen;

/**
 * The stage-0 intro script. The player walks in frozen (StageManager's setup); once it is in, the
 * walk stops and event 0 tells what to do, then the player is free and must fell the trunk
 * (TrunkLevel, three blows) that stands in its way, and the stage is cleared at the right end of
 * the map. The trunk's cells carry the mark 8194, which stops a walk but holds nothing up; they
 * are emptied when it falls.
 * <p>
 * States: 0 walking in, 1 the event, 2 the trunk stands, 3 the way is open, 4 cleared.
 */
final class IntroScript extends StageScript {
    private Player player;
    /** Where the walk in stops, and how far before the right end the stage is cleared. */
    private static final int WALK_IN_X = 96;
    private static final int EXIT_MARGIN = 40;

    /**
     * The trunk's mark runs from its cell down to the ground, so that it stands in the way.
     */
    public IntroScript(Player player) {
        this.player = player;
        // The column and the first row come from fogLayer's pixel position divided by the tile
        // size.
        int column = StageManager.fogLayer.posX / Screen.tileWidth;
        for (int row = StageManager.fogLayer.posY / Screen.tileHeight; row < StageManager.tileMap.rows
                && (StageManager.tileMap.tiles[column][row] & 255) != 255; row++) {
            StageManager.tileMap.tiles[column][row] = 8194;
        }
    }

    public final void onAiTick() {
        switch (this.getState()) {
            case 0:
                if (this.player.posX >= WALK_IN_X) {
                    this.player.resetActionMode();
                    // Zeroing the speed stops the player where it crossed 96 instead of letting it
                    // slide on.
                    this.player.velocityX = 0;
                    // Without a weather effect, state 1 passes on the next tick.
                    if (StageManager.weatherEffect != null) {
                        StageManager.weatherEffect.start(0);
                    }
                    this.setState((byte) 1);
                }
                break;
            case 1:
                if (StageManager.weatherEffect == null || StageManager.weatherEffect.getStatus() == -1) {
                    this.player.setFrozen(false);
                    this.player.blockAttack(false);
                    StageManager.setHudFlags(-1);
                    this.setState((byte) 2);
                }
                break;
            case 2:
                if (!StageManager.fogLayer.isStanding()) {
                    for (int column = 0; column < StageManager.tileMap.columns; column++) {
                        for (int row = 0; row < StageManager.tileMap.rows; row++) {
                            // Only cells holding exactly 8194 are emptied, wherever they are on
                            // the map.
                            if (StageManager.tileMap.tiles[column][row] == 8194) {
                                StageManager.tileMap.tiles[column][row] = 0;
                            }
                        }
                    }
                    this.setState((byte) 3);
                }
                break;
            case 3:
                // For a map 640 pixels wide, the stage is cleared at x 600.
                if (this.player.posX >= StageManager.tileMap.getWidth() - EXIT_MARGIN) {
                    StageManager.screenManager.setState(23);
                    // State 4 has no case, so the screen state is set only once.
                    this.setState((byte) 4);
                }
                break;
        }
    }
}
