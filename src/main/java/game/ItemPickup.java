package game;

import unnamed.Sprite;

/**
 * A map item (from Screen.items), drawn from cached sprite data 1 ("/i/item"), animation by type:
 * 0 one of the stage's counted items (the HUD's /3 or /9), 1 a bomb, 2 ten shots, 3 a box of
 * health that stays open (state 26, animation 4) once taken. The player collects it by touch.
 */
final class ItemPickup extends Entity {
    private int type;
    /** The item's index in the map's item list, which is also its unlockedFlags bit. */
    private int index;
    /** The touch box, from the item's point. */
    private static final short[] BODY = {-10, -20, 20, 20};

    public ItemPickup(int type, int x, int y, int index) {
        super(x, y);
        this.type = type;
        this.index = index;
        this.sprite = new Sprite(StageManager.getCachedData(1));
        this.setState((byte) 0);
    }

    public void setState(byte state) {
        super.setState(state);
        // Types 0 to 3 use the animation of the same number, and an open box shows 4 whatever its
        // type.
        this.sprite.setAnimation(state == 26 ? 4 : this.type);
        this.sprite.setLooping(true);
    }

    /** The touch box in the world. */
    short[] getBody() {
        // An item at (100, 200) gets the box at (90, 180), 20 by 20.
        return new short[]{(short) (this.posX + BODY[0]), (short) (this.posY + BODY[1]), BODY[2], BODY[3]};
    }

    /**
     * Gives the item to the player, once: it counts, refills or heals, is kept as taken in
     * unlockedFlags and goes, except an open health box, which stays.
     */
    void collect(Player player) {
        // Setting visible to true is what marks a taken item, so these two checks make the gift
        // happen once.
        if (this.state == 26 || this.visible) {
            return;
        }
        if (this.type == 0) {
            StageManager.advanceLevel();
        } else if (this.type == 1) {
            player.bombCount++;
        } else if (this.type == 2) {
            player.ammoCount += 10;
        } else if (this.type == 3) {
            player.heal(0);
        }
        StageManager.addItemScore(100);
        // index has to lie within unlockedFlags.
        StageManager.unlockedFlags[this.index] = true;
        StageManager.addEffect(new Trap(this.posX, this.posY - 10, (byte) 2, 0));
        GameUtils.playSfx(4);
        if (this.type == 3) {
            this.setState((byte) 26);
        } else {
            this.visible = true;
        }
    }
}
