/*
 * Tests of sprite animation, box hit areas and map loading, each run against data files read from
 * the classpath. Each test builds a SpriteData or Screen from a resource, then drives it with
 * update ticks or draws it into a blank Image. It checks frame numbers, boxes, parsed fields and
 * sampled pixel colours.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteScreenTest
{
    /**
     * Runs once before any test in the class, so every load and Image call below happens after
     * Phone.start().
     */
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /**
     * Reads one pixel into a one-element array and masks off the top byte, so checks compare
     * 0xRRGGBB without alpha.
     */
    private static int pixel(final Image image, final int x, final int y) {
        final int[] argb = new int[1];
        image.image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xffffff;
    }

    /**
     * Zero or negative ticks leave the sprite untouched.
     */
    private static void update(final Sprite sprite, final int ticks) {
        for (int i = 0; i < ticks; i++) {
            sprite.update();
        }
    }

    @Test
    public void aTitleArrowEndsOnItsLastStepOrLoops() {
        final SpriteData data = new SpriteData();
        data.load("/ui/arrow.dat", null, new int[]{0, 1, 2, 3, 4, 5, 6});
        assertEquals(2, data.getLastFrame(1, 0));
        final Sprite sprite = new Sprite(data);
        sprite.setSequence(1);
        // Two ticks reach the last frame 2 without finishing, and two more finish while the frame
        // stays at 2.
        update(sprite, 2);
        assertEquals(2, sprite.getFrame());
        assertFalse(sprite.isFinished());
        update(sprite, 2);
        assertTrue(sprite.isFinished());
        assertEquals(2, sprite.getFrame());
        // With looping on, animation 0 in play mode 2 shows frame 1 after two ticks and frame 0
        // after four more, and never finishes.
        sprite.setLooping(true);
        sprite.setAnimation(0);
        sprite.setPlayMode(2);
        update(sprite, 2);
        assertEquals(1, sprite.getFrame());
        update(sprite, 4);
        assertEquals(0, sprite.getFrame());
        assertFalse(sprite.isFinished());
    }

    @Test
    public void theLoadingScreenDrawsTheDialogPanel() {
        final SpriteData data = new SpriteData();
        data.load("/d/dlg.dat", null, null);
        final Sprite sprite = new Sprite(data);
        sprite.setAnimation(6);
        final Image screen = Image.createBlank(240, 320);
        // Drawn with y at 320, the screen's bottom edge.
        sprite.draw(screen.getGraphics(), 0, 320);
        assertEquals(0x203060, pixel(screen, 239, 319));
        assertEquals(0xffffff, pixel(screen, 0, 271));
    }

    @Test
    public void theBoxesAreThoseOfTheFrameOnShowAndTurnWithTheMirror() {
        final SpriteData data = new SpriteData();
        data.load("/t/box.dat", null, null);
        final Sprite sprite = new Sprite(data);
        assertEquals(2, sprite.getBoxLayerCount());
        assertArrayEquals(new short[][]{{106, 42, 8, 4}}, sprite.getBoxes(1, 100, 50));
        sprite.setTransform(2);
        // Under transform 2, layer 0's box becomes {94, 40, 4, 10}.
        assertArrayEquals(new short[][]{{94, 40, 4, 10}}, sprite.getBoxes(0, 100, 50));
        // With mirror argument 2, x is 86, which equals 100 − 6 − 8: the unmirrored box at 106
        // with width 8, reflected about x 100.
        assertArrayEquals(new short[]{86, 42, 8, 4}, data.getBox(0, 0, 0, 1, 100, 50, 2, 0, 0));
        // The box layer count falls 2, 2, 1, 0 over three ticks, and getBoxes returns null for a
        // layer at or past the count.
        sprite.update();
        assertEquals(2, sprite.getBoxLayerCount());
        sprite.update();
        assertEquals(1, sprite.getBoxLayerCount());
        assertNull(sprite.getBoxes(1, 0, 0));
        sprite.update();
        assertEquals(0, sprite.getBoxLayerCount());
        assertNull(sprite.getBoxes(0, 0, 0));
    }

    @Test
    public void aMapGivesItsTilesSpawnsAndItemsAndDrawsOnlyTheRegionAsked() throws Exception {
        final Screen map = new Screen();
        map.load("/t/map");
        assertEquals(48, map.getWidth());
        assertEquals(32, map.getHeight());
        assertEquals(8194, map.tiles[2][0]);
        assertEquals(255, map.tiles[1][1]);
        assertEquals("Mon", map.spawns[0].name);
        assertEquals(300, map.spawns[0].width);
        assertEquals(40, map.spawns[0].offsetX);
        assertEquals(3, map.items[0].type);
        assertEquals(48, map.items[0].x);
        assertEquals(8, map.items[1].x);
        assertEquals(5, map.effects.tables[0].cells[0].index);
        final Image screen = Image.createBlank(40, 16);
        map.drawRegion(screen.getGraphics(), 8, 0, 16, 0, 16, 16);
        // Pixels at x 4 and 30 stay white while x 8 on row 15 is blue.
        assertEquals(0xffffff, pixel(screen, 4, 0));
        assertEquals(0x0000ff, pixel(screen, 8, 15));
        assertEquals(0xffffff, pixel(screen, 30, 0));
    }
}
