package game;

import java.io.DataInputStream;
import java.util.Vector;

import unnamed.Graphics;
import unnamed.ResourceLoader;
import unnamed.Viewport;

/**
 * Runs a shooter stage (stage kind 1) with a fixed camera. load reads the stage's enemies from
 * /stage&lt;type&gt;.dat; each joins StageManager.sprites at its tick, where update ticks it and
 * the player's shots hit it, and draw draws it. With every enemy out and nothing left in
 * StageManager.sprites (the boss last, once it has fallen off the screen) the stage is cleared.
 * <p>
 * The stage data, as DataInputStream reads it:
 * <pre>
 * s2 count
 * count times: s4 tick, s1 kind, s2 x, s2 y, then by kind
 *   0 ShooterEnemy: s1 type (0 to 2), then what ShooterEnemy's constructor reads from the stream
 *   1 Ghost:        s1 kind
 *   2 BossMonster:  s1 direction, s2 targetX
 * </pre>
 */
final class ShooterStage {
    /** The enemies of the stage data still waiting for their tick, Entities, in order. */
    public static Vector enemies;
    // The tick each waiting enemy appears at, as Integers in the same order.
    private static Vector ticks;
    /**
     * The game whose screen state 1 is play; update sets it to 23 when the stage is cleared.
     */
    private static Game screenManager;
    // Ticks since the stage started.
    private static int tick;

    public static void load(Game screenManager, byte stageType) {
        // Releasing first drops the waiting enemies of any earlier load.
        release();
        ShooterStage.screenManager = screenManager;
        enemies = new Vector();
        ticks = new Vector();
        tick = 0;
        try {
            DataInputStream in = new DataInputStream(ResourceLoader.open("/stage" + stageType + ".dat"));
            // The count is a signed s2, so a negative count reads no entries.
            int count = in.readShort();
            for (int index = 0; index < count; ++index) {
                ticks.addElement(new Integer(in.readInt()));
                byte kind = in.readByte();
                int x = in.readShort();
                int y = in.readShort();
                if (kind == 0) {
                    // Java evaluates arguments left to right, so the type byte is read before
                    // ShooterEnemy reads the rest of its entry from the stream.
                    enemies.addElement(new ShooterEnemy(x, y, in.readByte(), in));
                } else if (kind == 1) {
                    enemies.addElement(new Ghost(x, y, in.readByte()));
                } else {
                    enemies.addElement(new BossMonster(x, y, in.readByte(), in.readShort()));
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public static void update() {
        ++tick;
        // Only the first waiting entry is compared, so entries must be in ascending tick order.
        // Several entries with the same tick join on one tick.
        while (enemies.size() > 0 && ((Integer) ticks.elementAt(0)).intValue() <= tick) {
            StageManager.addSprite(enemies.elementAt(0));
            enemies.removeElementAt(0);
            ticks.removeElementAt(0);
        }

        Vector sprites = StageManager.sprites;
        if (GameUtils.isNotEmpty(sprites)) {
            // Ticks the sprites there were at the start: the shots they fire join the list and
            // move from the next tick on.
            Object[] list = new Object[sprites.size()];
            // The copy lets sprites be removed, or shots added, during the loop without skipping
            // or ticking any twice.
            sprites.copyInto(list);
            for (int index = 0; index < list.length; ++index) {
                Actor actor = (Actor) list[index];
                actor.onAiTick();
                if (actor.isVisible()) {
                    sprites.removeElement(actor);
                    actor.release();
                }
            }
        }

        // The stage is cleared only during play (state 1). Once state 23 is set, this does not
        // fire again.
        if (enemies.size() == 0 && !GameUtils.isNotEmpty(sprites) && screenManager.getState() == 1) {
            screenManager.setState(23);
        }
    }

    public static void draw(Graphics g) {
        if (GameUtils.isNotEmpty(StageManager.sprites)) {
            for (int index = 0; index < StageManager.sprites.size(); ++index) {
                ((Entity) StageManager.sprites.elementAt(index)).render(g);
            }
        }
    }

    /**
     * The stage map under the sprites, 48 pixels down: the stage data's ShooterEnemy heights count from
     * there (ShooterEnemy adds 48), and stage 9 draws the stage-8 map the same way.
     */
    public static void drawBackground(Graphics g) {
        Viewport.drawView(g, 0, 48);
    }

    public static void release() {
        // Only enemies still waiting are released here; those already added belong to
        // StageManager.sprites.
        StageManager.releaseVector(enemies);
        enemies = null;
        ticks = null;
    }
}
