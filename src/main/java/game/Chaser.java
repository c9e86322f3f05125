package game;

/**
 * Base of the shooter-stage flyers that steer themselves (Ghost). It is a Body, so a defeat ends
 * it through its onReachLimit; the subclass drives its own movement in onAiTick.
 */
abstract class Chaser extends Body {
    /**
     * kind is passed on as Body's travel angle.
     */
    Chaser(int x, int y, int kind) {
        super(x, y, kind);
    }
}
