package game;

/**
 * The map kind-35 object (one, in stage 4) that hosts the stage-4 EventScript: in state 2 the
 * player can trigger it, and onDeath activates it. Only the members its callers use; its play is
 * written with the stage mechanisms.
 */
final class EventBlock extends Enemy2 {
    public EventBlock(int x, int y, byte dir) {
        super(GameUtils.identity(x), GameUtils.identity(y), dir);
        this.width = 35;
    }
}
