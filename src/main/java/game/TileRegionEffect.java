package game;

/**
 * The map kind-37 object (seven, in stage 5), linked to the mechanism whose phase is linkPhase.
 * Only the members its callers use; its play is written with the stage mechanisms.
 */
final class TileRegionEffect extends Enemy2 {
    private int linkPhase;

    public TileRegionEffect(int x, int y, byte dir, int linkPhase) {
        super(GameUtils.identity(x), GameUtils.identity(y), dir);
        this.width = 37;
        this.linkPhase = linkPhase;
    }
}
