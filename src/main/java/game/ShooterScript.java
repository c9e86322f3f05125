package game;

/**
 * The stage-3 (shooter) script: when the boss (the sprite of width 10) appears, the stage-3
 * ground stops scrolling (StageManager.scrollEnabled) for the fight, and the script is done.
 */
final class ShooterScript extends StageScript {
    public void onAiTick() {
        // Moving to state 1 ends the search, so scrolling is switched off only once: on the first
        // tick a width-10 sprite is in the list.
        if (this.getState() == 0 && GameUtils.isNotEmpty(StageManager.sprites)) {
            for (int index = 0; index < StageManager.sprites.size(); ++index) {
                if (((Entity) StageManager.sprites.elementAt(index)).width == 10) {
                    StageManager.scrollEnabled = false;
                    this.setState((byte) 1);
                    break;
                }
            }
        }
    }
}
