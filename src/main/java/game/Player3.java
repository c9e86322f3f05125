package game;

import unnamed.Graphics;

/**
 * The platform player: the Entity every actor targets and the camera follows in the platform
 * stages. Only the members its callers use; its play is written with the platform stages.
 */
final class Player3 extends Entity {
    /** Set while an experimental dog (Hero) holds the player; other dogs then do not leap. */
    public boolean hasTarget;
    /** The Hero holding the player, if any. */
    public Hero tileMap;
    public boolean invulnerable2;
    public int invulnerableTimer;
    public boolean healFlash;
    /** Stage-6 climb points as x, y, and the camera y for each step. */
    public short[][] checkpoints;
    public int[] cameraSteps;
    public int ammoCount;
    public int bombCount;
    /** Below 0 raises the stage-2 water overlay. */
    public int moveDirection;
    /** 1 stops the stage-7 strip scrolling. */
    public int flyState;
    public boolean armed;
    /** 0 none, 3 auto-walk right, 4 auto-walk left, 5 climb, 6 scripted entry. */
    private byte actionMode;

    public Player3(int x, int y) {
        super(x, y);
    }

    /** The current weapon, 0 to 2, an index into StageManager.weaponLevels. */
    public int getWeaponType() {
        return 0;
    }

    /** Compared with Actor.team. */
    public byte getFaction() {
        return 0;
    }

    public void setFrozen(boolean frozen) {
    }

    public void blockAttack(boolean blocked) {
    }

    public void setActionMode(byte mode) {
        this.actionMode = mode;
    }

    public byte getActionMode() {
        return this.actionMode;
    }

    public void resetActionMode() {
        this.actionMode = 0;
    }

    /** Called after a life is lost. */
    public void onStart() {
    }

    public void resetControls() {
    }

    public void handleDamage(int damage) {
    }

    public boolean applyAttack() {
        return false;
    }

    public boolean isBusy() {
        return false;
    }

    /** The platform the player rides, or null. */
    public void setParent(Entity parent) {
    }

    public void setTileMap(Hero hero) {
        this.tileMap = hero;
    }

    /** Frees the player from the Hero holding it. */
    public void releaseLevel() {
        this.tileMap = null;
        this.hasTarget = false;
    }

    public void onAfterUpdate() {
    }

    public void drawFlyScene(Graphics g) {
    }

    public void drawFlyOverlay(Graphics g) {
    }

    public void drawBossScene(Graphics g) {
    }

    public void drawBossOverlay(Graphics g) {
    }

    /** Fills checkpoints and cameraSteps for the stage-6 climb. */
    public void initCheckpoints() {
    }
}
