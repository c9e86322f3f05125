/*
 * A hazard that cycles through states 3, 2 and 89, with height serving as a tick counter that
 * setState resets on every change. While any enemy of width 31 overlaps its hitbox, it is forced
 * into state 2 on every tick. Only in state 3 does it damage the target, unless the target is
 * hitProof, and every sprite whose tiles overlap it.
 */
package game;

import unnamed.Sprite;

final class Jet extends StageObject {
    private boolean wasBlocked;

    public Jet(int x, int y) {
        super(GameUtils.identity(x), GameUtils.identity(y));
        this.wasBlocked = false;
        this.width = 34;
        this.spriteLayer = 150;
    }

    public final void reset() {
        this.spriteIndex = 5;
        this.sprite = new Sprite(StageManager.enemyData);
        this.sprite.setSequence(5);
        this.setState((byte) 3);
        this.onStateEnter();
    }

    public final void onAiTick() {
        this.onStateEnter();
        boolean blocked = false;
        if (GameUtils.isNotEmpty(StageManager.enemies)) {
            for (int i = 0; i < StageManager.enemies.size(); ++i) {
                Entity entity = (Entity) StageManager.enemies.elementAt(i);
                // Only enemies of width 31 can block, and the first match ends the search.
                if (entity.width == 31 && this.overlapsBox(this.hitbox, entity.getHitbox())) {
                    blocked = true;
                    break;
                }
            }
        }

        if (blocked) {
            this.setState((byte) 2);
        } else if (this.getState() == 3) {
            if (this.isAnimationDone()) {
                this.setState((byte) 2);
            }
        } else if (this.getState() == 2) {
            // Each blocked tick calls setState(2) again and zeroes height, so the first unblocked
            // tick skips the 24-tick count and moves straight on to 89.
            if (this.wasBlocked) {
                this.setState((byte) 89);
            } else {
                ++this.height;
                if (this.height >= 24) {
                    this.setState((byte) 89);
                }
            }
        } else if (this.getState() == 89 && this.isAnimationDone()) {
            // height counts only after the state 89 animation has finished; six such ticks return
            // the jet to state 3.
            ++this.height;
            if (this.height >= 6) {
                this.setState((byte) 3);
            }
        }

        this.wasBlocked = blocked;
        if (this.getState() == 3 && !this.target.hitProof) {
            // The target's boxes are refreshed before the overlap test so they match its current
            // position.
            this.target.onStateEnter();
            if (this.overlapsAnyBox(this.hitbox, this.target.getTiles())) {
                this.target.handleDamage(GameMain.scaleWidth(this
                        .getSpriteLayer()));
            }
        }

        if (this.getState() == 3 && GameUtils.isNotEmpty(StageManager.sprites)) {
            for (int i = 0; i < StageManager.sprites.size(); ++i) {
                Actor actor = (Actor) StageManager.sprites.elementAt(i);
                if (this.overlapsAnyBox(this.hitbox, actor.getTiles())) {
                    actor.receiveHit(GameMain.scaleWidth(this.getSpriteLayer()));
                }
            }
        }

    }

    public final void setState(byte newState) {
        super.setState(newState);
        this.animId = 0;
        this.height = 0;
        if (newState == 3) {
            this.animId = 1;
        } else if (newState == 89) {
            this.animId = 2;
        }

        this.sprite.setAnimation(this.animId);
        // Animations never loop, so isAnimationDone can become true in states 3 and 89.
        this.sprite.setLooping(false);
    }
}
