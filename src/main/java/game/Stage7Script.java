package game;

import unnamed.Graphics;
import unnamed.Viewport;

/**
 * The stage-7 (fly mode) script. Once the player has walked onto the craft and play begins, the
 * craft flies (StageManager.flyOffset, the scene's scroll per tick, and player.flyState 0) and
 * carries the player on; the script puts one Hazard at a time ahead of the view, ticks and draws
 * it, and releases it once it is left behind. When HAZARDS of them are passed the craft stops
 * (flyState 1) and the stage is cleared (screen state 23).
 */
final class Stage7Script extends StageScript {
    private static final int SPEED = 4;
    private static final int HAZARDS = 4;
    private Player player;
    private Hazard hazard;
    private int passed;

    public Stage7Script(Player player) {
        this.player = player;
        // The craft stays still, with no offset and flyState 1, until play begins.
        this.player.flyState = 1;
        StageManager.flyOffset = 0;
    }

    public final void onAiTick() {
        if (this.getState() == 0) {
            // Flying starts on the first play tick in which the player's action mode is 0.
            if (StageManager.screenManager.getState() == 1 && this.player.getActionMode() == 0) {
                StageManager.flyOffset = SPEED;
                StageManager.timerStopped = false;
                this.player.flyState = 0;
                this.setState((byte) 1);
            }
        } else if (this.getState() == 1) {
            // The player is moved by the scene's scroll each tick, so it keeps its place on the
            // craft.
            this.player.posX += StageManager.flyOffset;
            if (this.hazard == null) {
                // A new hazard is put at the right edge of the view only when none is present, so
                // one exists at a time.
                this.hazard = new Hazard(this.player, Viewport.getScroll().x + GameConfig.WORLD_W, 0, 0);
            }
            this.hazard.onAiTick();
            // A hazard reporting isVisible has been left behind; the next one is made on the next
            // tick.
            if (this.hazard.isVisible()) {
                this.hazard.release();
                this.hazard = null;
                // With HAZARDS 4, the fourth hazard passed stops the craft and clears the stage.
                if (++this.passed >= HAZARDS) {
                    StageManager.flyOffset = 0;
                    this.player.flyState = 1;
                    this.setState((byte) 2);
                    StageManager.screenManager.setState(23);
                }
            }
        }
    }

    public final void render(Graphics g) {
        if (this.hazard != null) {
            this.hazard.render(g);
        }
    }

    public final void release() {
        if (this.hazard != null) {
            this.hazard.release();
            this.hazard = null;
        }
        super.release();
    }
}
