package game;

/**
 * The side-view player of the shooter stages (stage types 3 and 8). Only the members its callers
 * use; its play is written with the shooter stages.
 */
final class ShooterPlayer extends Entity {
    public ShooterPlayer(int x, int y) {
        super(x, y);
    }
}
