/*
 * Drives a horizontally moving platform that carries stage sprites and the player. Each tick,
 * onAiTick moves it by velocityX and rebuilds its hitbox and four attack boxes through
 * onStateEnter. It then rewrites one row of the shared tile map, setting it to 0 and marking the
 * columns under the platform as 255. Overlapping sprites and the player are snapped to the
 * platform top. Any attack box that touches the player's collision boxes pushes the player back.
 * release clears the tile row that was last marked.
 */
package game;

import unnamed.Graphics;
import unnamed.Point;
import unnamed.Screen;
import unnamed.Sprite;
import unnamed.Viewport;

final class Hazard extends StageObject {
    private Player player;
    /**
     * Distance margin used by isVisible.
     */
    private int range;
    /**
     * The tile row last marked solid, kept so the next tick and release can clear it.
     */
    private int rowIndex = 0;

    // startY and variant are not used; the platform always starts at y 385.
    public Hazard(Player player, int startX, int startY, int variant) {
        super(startX, 385);
        this.range = 600;
        this.player = player;
    }

    public final boolean isVisible() {
        Point scroll = Viewport.getScroll();
        // True once posX plus 600 lies left of the scroll x minus half the world width. For
        // example, with posX 1000 and scroll x 2000, it holds only if half the world width is
        // under 400.
        return this.posX + this.range < scroll.x - GameConfig.HALF_WORLD_W;
    }

    public final void reset() {
        if(this.sprite == null) {
            // The sprite is created once from the layout data and reused on later resets.
            this.sprite = new Sprite(StageManager.layoutData);
        }

        this.sprite.setSequence(0);
        // Builds the boxes so they exist before the first tick.
        this.onStateEnter();
    }

    public final void onAiTick() {
        short[] box = null;
        int firstCol = 0;
        int lastCol = 0;
        this.posX += this.velocityX;
        // The hitbox top is posY minus 169, so the row stays fixed unless posY changes. For
        // example, posY 385 gives a top of 216, which is row 13 for 16-pixel tiles.
        this.rowIndex = this.hitbox[1] / Screen.tileHeight;

        // Clear the old solid row, then mark the tiles under the platform as solid.
        for(int col = 0; col < StageManager.tileMap.columns; ++col) {
            StageManager.setTile(col, this.rowIndex, (short)0);
        }

        this.onStateEnter();
        // For example, posX 100 gives a hitbox x of 184 and width 432; with 16-pixel tiles that
        // marks columns 11 through 38 inclusive.
        firstCol = this.hitbox[0] / Screen.tileWidth;
        lastCol = (this.hitbox[0] + this.hitbox[2]) / Screen.tileWidth;

        for(int col = firstCol; col <= lastCol; ++col) {
            StageManager.setTile(col, this.rowIndex, (short)255);
        }

        // This puts the collision box one velocity step ahead of the tiles just marked.
        this.hitbox[0] += this.velocityX;
        if(GameUtils.isNotEmpty(StageManager.sprites)) {
            for(int index = 0; index < StageManager.sprites.size(); ++index) {
                Actor actor = (Actor)StageManager.sprites.elementAt(index);
                // The box returned by getHitbox is offset in place by the actor position to give
                // world coordinates.
                if((box = actor.getHitbox()) != null) {
                    box[0] += actor.posX;
                    box[1] += actor.posY;
                    if(this.overlapsBox(this.hitbox, box)) {
                        actor.posY = this.hitbox[1];
                    }
                }

                // Every sprite is shifted by the platform speed, whether it overlaps the platform
                // or not.
                actor.translate(this.velocityX, 0);
            }
        }

        if(this.hitbox != null && GameUtils.rectsOverlap(this.hitbox[0], this.hitbox[1], this.hitbox[2], this.hitbox[3], this.player.getHitbox()[0] + this.player.posX, this.player.getHitbox()[1] + this.player.posY, this.player.getHitbox()[2], this.player.getHitbox()[3])) {
            this.player.statusFlags |= 4;
            // The player is set with flag 4 and placed 2 pixels above the platform top.
            this.player.posY = this.hitbox[1] - 2;
            this.player.onStateEnter();
        }

        if(this.attackBoxes != null) {
            // The player's onStateEnter runs before collisionBoxes is read, so the check uses the
            // boxes that call leaves.
            this.player.onStateEnter();
            if(this.player.collisionBoxes != null) {
                for(int i = 0; i < this.attackBoxes.length; ++i) {
                    // Each box is shifted by velocityX as it is checked. The return after the
                    // first hit means later boxes keep their rebuilt x, and the player takes at
                    // most one hit per tick.
                    this.attackBoxes[i][0] += this.velocityX;

                    for(int j = 0; j < this.player.collisionBoxes.length; ++j) {
                        box = this.player.collisionBoxes[j];
                        if(GameUtils.rectsOverlap(box, this.attackBoxes[i])) {
                            if(this.player.hitProof) {
                                // A hit-proof player is lifted to the platform top and turned,
                                // with no damage.
                                this.player.posY = this.posY - 169;
                                this.player.setDirection((byte)2);
                            } else {
                                this.player.setDirection((byte)2);
                                this.player.handleDamage(50);
                                // An unprotected hit costs 50 and pushes the player 80 to the left.
                                this.player.posX -= 80;
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    public final void release() {
        // Clears the last marked solid row before the base release, so no solid tiles are left
        // behind.
        for(int col = 0; col < StageManager.tileMap.columns; ++col) {
            StageManager.setTile(col, this.rowIndex, (short)0);
        }

        super.release();
    }

    public final void onStateEnter() {
        if(this.hitbox == null) {
            this.hitbox = new short[4];
        }

        this.hitbox[0] = (short)(this.posX + 84);
        this.hitbox[1] = (short)(this.posY - 169);
        // Fixed width of 432 pixels and a height of one tile.
        this.hitbox[2] = 432;
        this.hitbox[3] = (short) Screen.tileHeight;
        if(this.attackBoxes == null) {
            this.attackBoxes = new short[4][4];
            this.attackBoxes[0] = new short[4];
        }

        for(int i = 0; i < this.attackBoxes.length; ++i) {
            // The boxes rise in steps: for posX 100, box 2 is at x 142 and y posY minus 111, box 3
            // at x 163 and y posY minus 149, and each box is 61 by 37.
            this.attackBoxes[i][0] = (short)(this.posX + i * 84 / 4);
            this.attackBoxes[i][1] = (short)(this.posY - (i + 1) * 149 / 4);
            this.attackBoxes[i][2] = 61;
            this.attackBoxes[i][3] = 37;
        }
    }

    public final void render(Graphics graphics) {
        super.render(graphics);
    }
}
