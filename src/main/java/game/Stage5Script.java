package game;

/**
 * The stage-5 script: the stage ends at the far end of its lowest floor (x 1032 and y 1028 on,
 * where a resumed run keeps its timer stopped). The player standing there stops the timer and
 * clears the stage (screen state 23).
 */
final class Stage5Script extends StageScript {
    private Player player;

    public Stage5Script(Player player) {
        this.player = player;
    }

    public final void onAiTick() {
        // The script acts only in state 0 and during play (screen state 1), with the player on the
        // ground and both coordinates past the limits, so the stage is cleared once.
        if (this.getState() == 0 && StageManager.screenManager.getState() == 1 && this.player.isOnGround()
                && this.player.posX >= GameUtils.identity(1032) && this.player.posY >= GameUtils.identity(1028)) {
            StageManager.timerStopped = true;
            StageManager.screenManager.setState(23);
            this.setState((byte) 3);
        }
    }
}
