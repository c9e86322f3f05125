package game;

import java.util.Vector;

import unnamed.Graphics;

/**
 * Runs a shooter stage (stage kind 1): loads, updates and draws its enemies (Enemy, Ghost,
 * BossMonster) and its background. Only the members its callers use; its play is written with the
 * shooter stages.
 */
final class ShooterStage {
    /** The stage's live enemies, Entities. */
    public static Vector enemies;

    public static void load(Game screenManager, byte stageType) {
    }

    public static void update() {
    }

    public static void draw(Graphics g) {
    }

    public static void drawBackground(Graphics g) {
    }

    public static void release() {
    }
}
