/*
 * Checks the runtime helpers against the emulator that phone starts once: record read, overwrite
 * and removal, per-frame key state, Graphics alpha and tint state, a sound that cannot be
 * realized, and fixed-point trigonometry.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RuntimeTest
{
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test
    public void recordsAreReadWrittenAndDeleted() {
        assertNull(ResourceLoader.readResource("t1"));
        ResourceLoader.writeResource("t1", new byte[]{1, 2});
        // The second write replaces the first, and verify removes the record, so the read after it
        // gives null.
        ResourceLoader.writeResource("t1", new byte[]{3});
        assertArrayEquals(new byte[]{3}, ResourceLoader.readResource("t1"));
        ResourceLoader.verify("t1");
        assertNull(ResourceLoader.readResource("t1"));
    }

    @Test
    public void aKeyIsPressedForOneFrameAndHeldUntilReleased() {
        Input.reset();
        Input.keyDown(4);
        // A key down counts only after the next nextFrame. wasPressed is true when any bit of its
        // mask was pressed, so 260 and -1 match key 4 while 8 does not.
        assertFalse(Input.wasPressed(260));
        Input.nextFrame();
        assertTrue(Input.wasPressed(260) && Input.isHeld(4) && Input.wasPressed(-1));
        assertFalse(Input.wasPressed(8));
        Input.nextFrame();
        // One frame later the press is over, but the key stays held until keyUp and the following
        // frame.
        assertFalse(Input.wasPressed(4));
        assertTrue(Input.isHeld(4));
        Input.keyUp(4);
        Input.nextFrame();
        assertTrue(Input.wasReleased(4));
        assertFalse(Input.isHeld(4));
        Input.keyDown(4);
        // reset drops a key that was down before it.
        Input.reset();
        Input.nextFrame();
        assertFalse(Input.isHeld(4) || Input.wasPressed(4));
    }

    private static int pixel(final Image image) {
        final int[] argb = new int[1];
        image.image.getRGB(argb, 0, 1, 0, 0, 1, 1);
        // Masks off alpha so only the colour is compared.
        return argb[0] & 0xffffff;
    }

    private static Image filled(final int rgb) {
        final Image image = Image.createBlank(2, 2);
        final Graphics g = image.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, 2, 2);
        return image;
    }

    @Test
    public void alphaAndTintHoldUntilRestored() {
        final Image red = filled(0xff0000);
        final Image target = filled(0xffffff);
        final Graphics g = target.getGraphics();
        g.save();
        g.setAlpha(0);
        g.drawImage(red, 0, 0, 20);
        assertEquals(0xffffff, pixel(target));
        g.restore();
        g.setAlpha(128);
        g.drawImage(red, 0, 0, 20);
        // Red at alpha 128 over white keeps red at 0xff and leaves green and blue near 0x7f; blue
        // is checked with a tolerance of 1.
        assertEquals(0xff, pixel(target) >> 16);
        assertEquals(0x7f, pixel(target) & 0xff, 1);
        g.resetState();
        g.setTint(0, 200, 200);
        g.drawImage(red, 0, 0, 20);
        // The tint's green and blue values, 200, appear as 0xc8 in the result.
        assertEquals(0xffc8c8, pixel(target));
        g.resetState();
        // After resetState no alpha or tint applies, so a black image draws fully black; alpha set
        // afterwards applies to fillRect as well as to images.
        g.drawImage(filled(0), 0, 0, 20);
        assertEquals(0, pixel(target));
        g.setAlpha(128);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 2, 2);
        assertEquals(0x7f, pixel(target) & 0xff, 1);
    }

    @Test
    public void aSoundThatCannotBeRealizedKeepsNoStreamOpen() {
        MusicManager.preload("/au/1.wav");
        final SoundPlayer player = (SoundPlayer) ((java.util.Vector) Phone.get(MusicManager.class, "players")).lastElement();
        assertTrue(player.getState() == 2 || Phone.get(player, "stream") == null);
    }

    @Test
    public void sinAndCosAreFixedPoint() {
        final int one = MathUtil.toFixed(1);
        assertEquals(0, MathUtil.sin(0));
        assertEquals(one, MathUtil.sin(MathUtil.HALF_TURN / 2));
        assertEquals(-one, MathUtil.cos(MathUtil.HALF_TURN));
        assertEquals(MathUtil.cos(100), MathUtil.cos(-100));
        // 3 plus just under a half rounds down to 3.
        assertEquals(3, MathUtil.round(MathUtil.toFixed(3) + one / 2 - 1));
    }
}
