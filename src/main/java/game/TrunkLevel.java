package game;

import unnamed.Graphics;
import unnamed.Sprite;
import unnamed.SpriteData;

/**
 * A trunk obstacle whose sprite frame advances with each hit (2 → 3 → 4).
 *
 * <p>The sprite data is shared across all instances; it is freed when
 * {@link #instanceCount} drops to zero or below on release.</p>
 */
final class TrunkLevel extends Entity {

    // -------------------------------------------------------------------------
    // Static / Shared State
    // -------------------------------------------------------------------------

    /** Sprite-sheet asset shared by all trunk instances. */
    private static SpriteData trunkData;

    /** Trunks built and not yet released; the shared {@link #trunkData} is freed at zero or below. */
    private static int instanceCount = 0;

    /** Number of times this instance has been struck. */
    private byte hitCount = 0;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    /**
     * @param x spawn X position
     * @param y spawn Y position
     */
    public TrunkLevel(int x, int y) {
        super(x, y);
        instanceCount++;
        this.velocityX = 0;
        this.velocityY = 0;
        this.reset();
    }

    // -------------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------------

    @Override
    public final void render(Graphics g) {
        // Frames 0 and 1 loop; hit frames 2–4 play once, which lets onAiTick notice when they
        // finish.
        sprite.setPlayMode(2);
        int frame = sprite.getAnimation();
        if (frame == 0 || frame == 1) {
            sprite.setLooping(true);
        } else {
            sprite.setLooping(false);
        }
        super.render(g);
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    public final void reset() {
        super.reset();

        // The sprite data is loaded once and shared by every trunk.
        if (trunkData == null) {
            trunkData = new SpriteData();
            trunkData.load("/ob/trunk.dat", null, null);
        }

        if (this.sprite == null) {
            this.sprite = new Sprite(trunkData);
        }

        this.setState((byte) 0);
        this.sprite.setAnimation(0);
        this.hitCount = 0;
    }

    /** True until the third hit fells the trunk. */
    public final boolean isStanding() {
        return this.hitCount < 3;
    }

    /** The trunk's body box in the world, from box layer 0 of its frame. */
    public final short[] getBody() {
        short[][] boxes = this.sprite.getBoxes(0, this.posX, this.posY);
        return boxes == null ? null : boxes[0];
    }

    // -------------------------------------------------------------------------
    // AI / Update
    // -------------------------------------------------------------------------

    @Override
    public final void advance(boolean animate) {
        // false shows frame 1; true steps through frames 2, 3, then 4.
        if (!animate) {
            this.sprite.setAnimation(1);
            return;
        }

        // A third hit or any later one stays on frame 4.
        this.hitCount++;

        if (this.hitCount == 1) {
            this.sprite.setAnimation(2);
        } else if (this.hitCount == 2) {
            this.sprite.setAnimation(3);
        } else {
            this.sprite.setAnimation(4);
        }
    }

    @Override
    public final void onAiTick() {
        // Once frame 2 or 3 has finished, switch to frame 4.
        int frame = this.sprite.getAnimation();
        if ((frame == 2 || frame == 3) && this.sprite.isFinished()) {
            this.sprite.setAnimation(4);
        }
    }

    // -------------------------------------------------------------------------
    // Cleanup
    // -------------------------------------------------------------------------

    @Override
    public final void release() {
        super.release();
        // Each trunk counts itself when built, so the data is freed only with the last one.
        instanceCount--;
        if (instanceCount <= 0 && trunkData != null) {
            // The counter is reset to 0 so later releases cannot push it further negative.
            instanceCount = 0;
            trunkData.release();
            trunkData = null;
        }
    }
}
