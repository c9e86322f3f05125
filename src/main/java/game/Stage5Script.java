package game;

/**
 * The stage-5 script. Only the members its callers use; its play is written with the platform
 * stages.
 */
final class Stage5Script extends IdleAction {
    private Player3 player;

    public Stage5Script(Player3 player) {
        this.player = player;
    }
}
