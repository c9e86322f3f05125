package game;

/**
 * The stage-0 intro script (the frozen-player scene with the trunk). Only the members its callers
 * use; its play is written with the platform stages.
 */
final class IntroScript extends IdleAction {
    private Player3 player;

    public IntroScript(Player3 player) {
        this.player = player;
    }
}
