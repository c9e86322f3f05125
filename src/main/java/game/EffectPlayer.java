package game;

import unnamed.Graphics;
import unnamed.Sprite;

/**
 * The in-stage event and dialog player (StageManager.weatherEffect): it runs the map's scripted
 * events and their speech bubbles (Bubble) around an anchor entity. Only the members its callers
 * use; its play is written with the stage events.
 */
final class EffectPlayer {
    public static boolean enabled;
    /** Sprites shared by all speech bubbles. */
    public static Sprite topSprite;
    public static Sprite bottomSprite;
    /** The entity bubbles are placed over. */
    public Entity anchor;

    public EffectPlayer(Entity anchor) {
        this.anchor = anchor;
    }

    public static void preloadGraphics() {
    }

    public static void preloadData() {
    }

    /** Makes sure topSprite and bottomSprite exist. */
    public static void prepare() {
    }

    /** Runs the event tied to a killed spawn. */
    public static void play(int id) {
    }

    public void start(int id) {
    }

    public void show(int id) {
    }

    /** The running event, or -1 when idle. */
    public int getStatus() {
        return -1;
    }

    /** The running event, or -1 when idle. */
    public int getActiveId() {
        return -1;
    }

    /** True while an event holds up play. */
    public boolean isActive() {
        return false;
    }

    public void update() {
    }

    public void advance() {
    }

    public void draw(Graphics g) {
    }

    public void release() {
    }
}
