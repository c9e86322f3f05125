package game;

/**
 * Something with a single update step.
 */
public interface Updatable {

    /**
     * Performs one update step.
     */
    void update();
}
