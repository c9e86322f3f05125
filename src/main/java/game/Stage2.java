package game;

/**
 * The stage-7 (fly mode) script. Only the members its callers use; its play is written with the
 * platform stages.
 */
final class Stage2 extends IdleAction {
    private Player3 player;

    public Stage2(Player3 player) {
        this.player = player;
    }
}
