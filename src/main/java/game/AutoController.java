/*
 * Makes an Actor chase its target once per update call, with no effect while the target blocks.
 * With overlap, the pause, reach and sight checks each end the call when they apply; otherwise the
 * host snaps toward the target. Without overlap the host reports the loss and then still snaps.
 * After a successful snap, onPostMove runs.
 */
package game;

final class AutoController implements Updatable {
    private Actor host;
    private Entity player;

    public AutoController(final Actor host) {
        this.host = host;
        // The target is read once here, so later changes to host.target are not seen by update.
        this.player = host.target;
    }

    /**
     * Does nothing while the target is blocking, and the checks run in priority order: solid,
     * flying, in strike range, then move.
     */
    public final void update() {
        if (!this.player.isBlocking()) {
            if (this.host.overlaps()) {
                if (this.host.tryPause()) {
                    return;
                }
                if (this.host.isTargetInReach()) {
                    this.host.halt();
                    return;
                }
                if (this.host.seesTarget()) {
                    // Turns the host around when it faces direction 2 while right of the player,
                    // or direction 8 while left of it, before reporting the sighting.
                    if (this.host.direction == 2 && this.host.posX > this.player.posX) {
                        this.host.flipDirection();
                    } else if (this.host.direction == 8 && this.host.posX < this.player.posX) {
                        this.host.flipDirection();
                    }
                    this.host.onTargetSighted();
                    return;
                }
                if (this.host.snapToTarget()) {
                    this.host.onPostMove();
                }
            } else {
                // Without overlap the host first reports losing the target, then still tries to
                // snap toward it.
                this.host.onTargetLost();
                if (this.host.snapToTarget()) {
                    this.host.onPostMove();
                }
            }
        }
    }
}
