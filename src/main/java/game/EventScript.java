/*
 * Runs the scripted sequence at a door as a state machine, advancing at most one step per onAiTick
 * call. A fresh start goes 29, then 28, then 0: the intro effect plays and the timer restarts.
 * From 0, touching the door while it is in state 2 starts the cutscene: 30, 31 (the scripted
 * walk), 32, 33 (camera pan), 34, then 37. If the level is complete, touching it instead goes
 * through 36 to 3. StageManager.weatherEffect works as a shared blocking step: each effect state
 * waits until getStatus() returns -1 before moving on.
 */
package game;

import unnamed.Viewport;

final class EventScript extends StageScript {
    /**
     * Row 0 is an x, y, width, height box that ends the walk; row 1 is the point the camera pans
     * to.
     */
    private short[][] bounds = new short[][]{{525, 1021, 2, 10}, {9, 1036}};
    private Door host;
    private Player player;
    /**
     * Counts settled viewport ticks in state 33; it is reset to 0 each time state 33 is entered.
     */
    private int waitCount;

    /**
     * The stage-4 script at the door (the kind-35 host). A fresh start first waits (29) for the
     * intro hint as the player drops in, which starts the timer.
     */
    public EventScript(Player player, Door host) {
        this.host = host;
        this.player = player;
        if (StageManager.isFreshStart) {
            this.setState((byte)29);
        }
    }

    public final void onAiTick() {
        // Only states 0 and 37 react to the door, and only while the door itself is in state 2.
        if(this.host.getState() == 2 && (this.getState() == 0 || this.getState() == 37)) {
            // The door hitbox is used as absolute coordinates and widened 15 to the left and 4 to
            // the right; for example, x 100 and width 20 becomes 85 to 124. The player's hitbox
            // offsets are added to its position.
            if(GameUtils.rectsOverlap(this.host.getHitbox()[0] - 15, this.host.getHitbox()[1], this.host.getHitbox()[2] + 19, this.host.getHitbox()[3], this.player.posX + this.player.getHitbox()[0], this.player.posY + this.player.getHitbox()[1], this.player.getHitbox()[2], this.player.getHitbox()[3])) {
                // A completed level takes priority, so both state 0 and state 37 lead to the exit
                // sequence.
                if(StageManager.levelComplete) {
                    StageManager.weatherEffect.start(20);
                    this.setState((byte)36);
                    return;
                }

                // In state 37 the cutscene has already played, so touching the door does nothing
                // unless the level is complete.
                if(this.getState() == 0) {
                    StageManager.weatherEffect.start(5);
                    this.setState((byte)30);
                    // The HUD flags stay at 0 for the cutscene and are set back to -1 when state
                    // 34 finishes.
                    StageManager.setHudFlags(0);
                }
            }
        } else if(this.getState() == 30) {
            if(StageManager.weatherEffect.getStatus() == -1) {
                this.setState((byte)31);
                this.player.setActionMode((byte)4);
                return;
            }
        } else if(this.getState() == 31) {
            // Status bit 4 is set on every tick of states 31 to 33; nothing here clears it.
            this.player.statusFlags |= 4;
            // The walk stops when the player reaches the narrow 2 by 10 box at (525, 1021).
            if(GameUtils.rectsOverlap(this.bounds[0][0], this.bounds[0][1], this.bounds[0][2], this.bounds[0][3], this.player.posX + this.player.getHitbox()[0], this.player.posY + this.player.getHitbox()[1], this.player.getHitbox()[2], this.player.getHitbox()[3])) {
                // Horizontal speed is zeroed and the player's state reset before effect 12 starts.
                this.player.velocityX = 0;
                this.player.resetActionMode();
                this.player.setState((byte)0);
                StageManager.weatherEffect.start(12);
                this.setState((byte)32);
                return;
            }
        } else if(this.getState() == 32) {
            this.player.statusFlags |= 4;
            if(StageManager.weatherEffect.getStatus() == -1) {
                // The shared camera target is moved first, so the viewport pans toward the stored
                // point.
                StageManager.cameraTarget.setPosition(this.bounds[1][0], this.bounds[1][1]);
                Viewport.setTarget(StageManager.cameraTarget);
                this.waitCount = 0;
                this.setState((byte)33);
                return;
            }
        } else if(this.getState() == 33) {
            this.player.statusFlags |= 4;
            // An unsettled tick leaves waitCount unchanged, so settled ticks still count toward 32
            // even if they are not in a row.
            if(Viewport.isSettled()) {
                ++this.waitCount;
                // The pan must stay settled for 32 ticks before the camera returns to the player.
                if(this.waitCount >= 32) {
                    Viewport.setTarget(this.player);
                    this.setState((byte)34);
                    StageManager.weatherEffect.start(19);
                    return;
                }
            }
        } else if(this.getState() == 34) {
            if(Viewport.isSettled()) {
                StageManager.setHudFlags(-1);
                this.setState((byte)37);
                return;
            }
        } else if(this.getState() == 36) {
            if(StageManager.weatherEffect.getStatus() == -1) {
                StageManager.showAltIcon = false;
                // State 3 has no branch here, so after the door's onDeath the script does nothing
                // more.
                this.host.onDeath();
                StageManager.setHudFlags(GameMain.lastIndex);
                this.setState((byte)3);
                return;
            }
        } else if(this.getState() == 29) {
            // The intro hint shows only on a fresh start, when no end has been requested and the
            // player overlaps the fixed region.
            if(StageManager.isFreshStart && !StageManager.endRequested && GameUtils.rectsOverlap(40, 137, 70, 16, this.player.posX - 12, this.player.posY - 24, 24, 30)) {
                StageManager.weatherEffect.start(26);
                this.setState((byte)28);
                return;
            }
        } else if(28 == this.getState() && StageManager.weatherEffect.getStatus() == -1) {
            this.setState((byte)0);
            StageManager.timerStopped = false;
            StageManager.setHudFlags(-1);
        }

    }
}
