/*
 * Entity that starts in state 0, counts as finished once its state is anything else, and never
 * loops.
 */
package game;

class StageScript extends Entity {
    public StageScript() {
        this.setState((byte) 0);
    }

    @Override
    public final boolean isFinished() {
        if (this.getState() != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isLooping() {
        return false;
    }
}
