package game;

import unnamed.Screen;
import unnamed.Sprite;

/**
 * The map kind-35 object (one, in stage 4): the door that hosts the stage-4 EventScript. Shut
 * (state 2), its cells are solid and the player can trigger the script at it. onDeath activates
 * it (the first ride on the shuttle its switch starts, or the script on a resumed run): it opens
 * (state 3), its cells clear, and the open state is kept as a pending id.
 */
final class Door extends StageObject {
    public Door(int x, int y, byte dir) {
        super(GameUtils.identity(x), GameUtils.identity(y), dir);
        this.width = 35;
    }

    public final void reset() {
        this.spriteIndex = 6;
        this.sprite = new Sprite(StageManager.enemyData);
        this.sprite.setSequence(6);
        // Every reset shuts the door and makes its cells solid again.
        this.setState((byte) 2);
    }

    public final void onDeath() {
        // Only a shut door opens, so a second onDeath adds no second pending id.
        if (this.state == 2) {
            this.setState((byte) 3);
            // The pending id packs phase into the high 16 bits and the state into the low bits:
            // phase 2 gives 131075.
            StageManager.addPendingId(this.phase << 16 | this.getState());
        }
    }

    /**
     * 2 shut, its cells solid (255); 3 opening, once, its cells cleared.
     */
    public final void setState(byte state) {
        super.setState(state);
        this.animId = state == 3 ? (byte) 1 : (byte) 0;
        this.sprite.setAnimation(this.animId);
        this.sprite.setLooping(false);
        // The hitbox is recomputed for the new animation before the cells are written from it.
        this.onStateEnter();
        short tile = state == 2 ? (short) 255 : 0;
        // The -1 keeps an edge on a tile boundary out of the next tile. With x 40, width 16 and
        // tileWidth 16, columns 2 to 3 are set.
        for (int column = this.hitbox[0] / Screen.tileWidth; column <= (this.hitbox[0] + this.hitbox[2] - 1) / Screen.tileWidth; ++column) {
            for (int row = this.hitbox[1] / Screen.tileHeight; row <= (this.hitbox[1] + this.hitbox[3] - 1) / Screen.tileHeight; ++row) {
                StageManager.setTile(column, row, tile);
            }
        }
    }
}
