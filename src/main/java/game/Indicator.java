package game;

import unnamed.Sprite;

/**
 * The map kind-37 object (seven, in stage 5), linked to the mechanism whose phase is linkPhase:
 * it shows that mechanism at work, active (state 3, its looping animation 1) while the linked one
 * plays its own animation 1 (a crusher down, a jet firing, an elevator moving), idle (state 2)
 * otherwise. It keeps no state of its own.
 */
final class Indicator extends StageObject {
    private int linkPhase;
    private Entity link;

    public Indicator(int x, int y, byte dir, int linkPhase) {
        super(GameUtils.identity(x), GameUtils.identity(y), dir);
        this.width = 37;
        this.linkPhase = linkPhase;
    }

    public final void reset() {
        this.spriteIndex = 0;
        this.sprite = new Sprite(StageManager.enemyData);
        this.sprite.setSequence(0);
        // Starts idle, with animation 0, until a linked mechanism is seen playing animation 1.
        this.setState((byte) 2);
    }

    public final void setState(byte state) {
        super.setState(state);
        // Every state loops; only state 3 shows animation 1.
        this.animId = state == 3 ? (byte) 1 : (byte) 0;
        this.sprite.setAnimation(this.animId);
        this.sprite.setLooping(true);
        this.onStateEnter();
    }

    public final void onAiTick() {
        // The search runs only while unlinked and does not stop early, so the last enemy with a
        // matching phase wins. Without enemies the indicator stays idle.
        if (this.link == null && StageManager.enemies != null) {
            for (int i = 0; i < StageManager.enemies.size(); ++i) {
                Entity entity = (Entity) StageManager.enemies.elementAt(i);
                if (entity.phase == this.linkPhase) {
                    this.link = entity;
                }
            }
        }
        byte state = this.link != null && this.link.animId == 1 ? (byte) 3 : (byte) 2;
        // setState runs only on a change, so the looping animation is not set again on every tick.
        if (state != this.state) {
            this.setState(state);
        }
    }

    public final void release() {
        // Dropping the link makes a later onAiTick search the enemies again.
        this.link = null;
        super.release();
    }
}
