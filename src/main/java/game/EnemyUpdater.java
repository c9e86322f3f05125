/*
 * Each update, unless the player is blocking, calls onTargetSighted only when the owner both
 * overlaps and sees its target, and calls onTargetLost otherwise.
 */
package game;

final class EnemyUpdater implements Updatable {
    private Actor owner;
    private Entity player;

    public EnemyUpdater(Actor owner) {
        this.owner = owner;
        // The player is read from owner.target once, so a later change to owner.target does not
        // reach this updater.
        this.player = owner.target;
    }

    public final void update() {
        if (!this.player.isBlocking()) {
            if (this.owner.overlaps()) {
                if (this.owner.seesTarget()) {
                    this.owner.onTargetSighted();
                } else {
                    this.owner.onTargetLost();
                }
            } else {
                this.owner.onTargetLost();
            }

        }
    }
}
