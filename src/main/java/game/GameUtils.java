package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import unnamed.MathUtil;
import unnamed.Graphics;
import unnamed.Image;
import unnamed.MusicManager;
import unnamed.ResourceLoader;

/**
 * Static helpers for collision tests, drawing, text wrapping, audio,
 * resource loading and a screen fade.
 */
public final class GameUtils {

    /** Values passed to {@link MusicManager#setVolume}, indexed by cue. */
    public static final int[] soundIds = {60, 35, 20};

    /** Half of {@link MathUtil#HALF_TURN}: a quarter turn. */
    public static final int halfSize = MathUtil.HALF_TURN >> 1;

    /** Music track names, indexed by track number. */
    private static String[] musicTracks = {
        "menu", "fail", "clear",
        "0_app", "op", "menu_intro",
        "0_intro", "sce1", "sce2",
        "sce2", "sce5", "sce3",
        "sce3", "sce4", "sce4",
        "sce5", "sce1"
    };

    /** Full- and half-width punctuation characters (not referenced). */
    private static final char[] PUNCTUATION_BITS = {
        '?', '\uff1f', '\uff01', '!', '\u3001', ',', '\uff0c', '.', '.', '.', '\u3002'
    };

    /** Current fade mode (1, 2, or 0 when no fade is running). */
    public static int fadeMode;

    /** Current fade alpha value (0–255). */
    private static int fadeAlpha;

    /**
     * Colour buffer used by the fade effect: one 20×20 pixel block.
     */
    private static int[] fadeBuffer = new int[20 * 20];

    // -------------------------------------------------------------------------
    // Collection helpers
    // -------------------------------------------------------------------------

    /**
     * Returns true when the vector is non-null and contains at least one element.
     *
     * @param v the vector to inspect
     * @return true if non-empty
     */
    public static boolean isNotEmpty(Vector v) {
        // Null and empty are treated alike, so callers can test StageManager.sprites without a separate
        // null check.
        return v != null && v.size() > 0;
    }

    // -------------------------------------------------------------------------
    // Audio helpers
    // -------------------------------------------------------------------------

    /**
     * Queues a sound effect by ID.  Passing a negative ID is a no-op.
     *
     * @param id sound asset ID (negative = no sound)
     */
    public static void playSfx(int id) {
        // Negative IDs are the "no sound" sentinel; an ID of 3 queues "/au/3.wav".
        if (id >= 0) {
            MusicManager.queueSound(new StringBuffer().append("/au/").append(id).append(".wav").toString());
        }
    }

    /**
     * Plays a MIDI music track identified by its index into {@link #musicTracks}.
     *
     * @param index    logical track index
     * @param loop     whether to loop
     */
    public static void playMusic(int index, boolean loop) {
        // Out-of-range indices are ignored rather than thrown; index 7 plays "/au/sce1.mid".
        if (index >= 0 && index < musicTracks.length) {
            // Game plays track 7 plus the stage type, so stage 9 uses index 16, the last entry.
            MusicManager.playTrack(new StringBuffer().append("/au/").append(musicTracks[index]).append(".mid").toString(), loop);
        }
    }

    /**
     * Sets the audio volume using a sound-cue index.
     *
     * @param cueIndex index into {@link #soundIds}
     */
    public static void playCue(int cueIndex) {
        // No bounds check: a cue index outside 0..2 throws ArrayIndexOutOfBoundsException.
        MusicManager.setVolume(soundIds[cueIndex]);
    }

    // -------------------------------------------------------------------------
    // Word-wrap
    // -------------------------------------------------------------------------

    /**
     * Splits a string into lines that fit within {@code maxWidth} pixels,
     * respecting the '|' delimiter as a forced line-break token.
     *
     * @param text     the source string
     * @param maxWidth maximum pixel width per line
     * @return array of wrapped lines, or {@code null} if the input is blank
     */
    public static String[] wrapText(String text, int maxWidth) {
        // Null and "" both give null, the same result as input that produces no lines.
        if (text == null || text.equals("")) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        Vector lines = new Vector();
        // Holds the buffer offset of the most recent space, not an index into text; 0 means the
        // buffer has no space to break at.
        int lastSpaceIndex = 0;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            // End of string: flush buffer and stop.
            if (i + 1 >= text.length()) {
                // The last character is appended with no width test and no '|' check, so a final
                // '|' stays as text.
                buffer.append(ch);
                // This line is not trimmed, so it can keep a leading space carried over from a
                // wrap. For "ab cd", with "ab c" too wide, the lines are "ab" and " cd".
                lines.addElement(buffer.toString());
                break;
            }

            // '|' forces a hard line break.
            if (ch == '|') {
                // An empty segment such as "a||b" still becomes a line, stored as a single space
                // so the blank line keeps its height.
                if (buffer.length() == 0) {
                    lines.addElement(" ");
                } else {
                    lines.addElement(buffer.toString());
                }
                if (buffer.length() > 0) {
                    buffer.delete(0, buffer.length());
                }
                lastSpaceIndex = 0;
            } else {
                // A space at buffer offset 0 also records 0, which reads as no space to break at.
                if (ch == ' ') {
                    // Recorded before the append, so the space itself stays with the remainder and
                    // is removed by the trim below.
                    lastSpaceIndex = buffer.length();
                }

                buffer.append(ch);

                // Trimmed before measuring so leading or trailing spaces do not force a wrap.
                if (Graphics.textWidth(0, buffer.toString().trim()) > maxWidth) {
                    String full = buffer.toString();
                    // The remainder begins at the last space, so the word that overflowed moves to
                    // the next line whole. With no space to break at, the word is wider than a
                    // line, and the character that overflowed starts the next line.
                    if (lastSpaceIndex == 0) {
                        lastSpaceIndex = full.length() - 1;
                    }
                    // For an unbroken word that overflows at its sixth letter, the line keeps five
                    // letters and the sixth starts the remainder.
                    String remainder = full.substring(lastSpaceIndex);
                    buffer.delete(lastSpaceIndex, buffer.length());
                    // Trimming drops the space before the break, so lines never end with the wrap
                    // space.
                    lines.addElement(buffer.toString().trim());
                    buffer.delete(0, buffer.length());
                    // The remainder becomes the new buffer, so the carried word is measured again
                    // along with the characters that follow.
                    buffer.append(remainder);
                    // The remainder's leading space is the one just broken at.
                    lastSpaceIndex = 0;
                }
            }
        }

        if (lines.size() > 0) {
            String[] result = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                result[i] = (String) lines.elementAt(i);
            }
            return result;
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // AABB overlap helpers
    // -------------------------------------------------------------------------

    /**
     * Axis-aligned bounding-box overlap test using short coordinates.
     *
     * @return true if the two rectangles intersect
     */
    public static boolean rectsOverlap(
            short ax, short ay, short aw, short ah,
            short bx, short by, short bw, short bh) {
        // The edges are strict, so rectangles that only touch are not counted as overlapping. The
        // sums are done in int, so short inputs cannot overflow here.
        return bx < ax + aw && bx + bw > ax
            && by < ay + ah && by + bh > ay;
    }

    /**
     * Axis-aligned bounding-box overlap test using int coordinates.
     *
     * @return true if the two rectangles intersect
     */
    public static boolean rectsOverlap(
            int ax, int ay, int aw, int ah,
            int bx, int by, int bw, int bh) {
        // These use the same strict edges as the short version: a box at x 0 with width 10 and one
        // at x 10 do not overlap.
        return bx < ax + aw && bx + bw > ax
            && by < ay + ah && by + bh > ay;
    }

    /**
     * Axis-aligned bounding-box overlap test from {x, y, w, h} arrays.
     *
     * @return true if the two rectangles intersect
     */
    public static boolean rectsOverlap(int[] rectA, int[] rectB) {
        // Each array must hold at least four entries {x, y, w, h}; a shorter array throws.
        return rectB[0] < rectA[0] + rectA[2] && rectB[0] + rectB[2] > rectA[0]
            && rectB[1] < rectA[1] + rectA[3] && rectB[1] + rectB[3] > rectA[1];
    }

    /**
     * Axis-aligned bounding-box overlap test from {x, y, w, h} short arrays.
     *
     * @return true if the two rectangles intersect (false if either is null)
     */
    public static boolean rectsOverlap(short[] rectA, short[] rectB) {
        // Only this overload checks for null, because sprite box lookups can return null.
        if (rectA == null || rectB == null) {
            return false;
        }
        // The short fields are promoted to int before the additions, so sums beyond the short
        // range still compare correctly.
        return rectB[0] < rectA[0] + rectA[2] && rectB[0] + rectB[2] > rectA[0]
            && rectB[1] < rectA[1] + rectA[3] && rectB[1] + rectB[3] > rectA[1];
    }

    // -------------------------------------------------------------------------
    // Text drawing
    // -------------------------------------------------------------------------

    /**
     * Draws a single line of text with font 0 and the specified colour.
     *
     * @param g      the graphics context
     * @param text   the string to draw
     * @param width  unused
     * @param color  colour
     * @param x      x position
     * @param y      y position
     * @param anchor anchor flags
     */
    public static void drawText(Graphics g, String text, int width, int color, int x, int y, int anchor) {
        // The font is set on every call, so the caller's font does not carry into this text. The
        // width argument is never read.
        g.setFont(0);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // -------------------------------------------------------------------------
    // Resource loading
    // -------------------------------------------------------------------------

    /**
     * Splits text into lines ending in "\r\n": the array is sized by the
     * number of newlines, then filled by scanning for carriage returns.
     *
     * @param raw the raw text content
     * @return array of lines
     */
    private static String[] splitLines(String raw) {
        int lineStart = 0;
        int newlineIndex = 0;

        // Count newlines to pre-size the array.
        int offset = 0;
        int lineCount = 0;
        // This counts '\n', but the loop below splits on '\r'. The file must use "\r\n" endings,
        // and the last line needs its own terminator or it is left out.
        while ((newlineIndex = raw.indexOf("\n", offset)) != -1) {
            offset = newlineIndex + 1;
            lineCount++;
        }

        // There is one slot per '\n', so "a\r\nb\r\n" gives two lines, "a" and "b".
        String[] lines = new String[lineCount];
        int pos = 0;

        // Scan for '\r' as the primary delimiter.
        while ((newlineIndex = raw.indexOf('\r', lineStart)) != -1) {
            // More '\r' than '\n' overruns the array and throws, and loadTextLines turns that into
            // null.
            lines[pos++] = raw.substring(lineStart, newlineIndex);
            // Skips both characters of "\r\n"; a lone '\r' would swallow the next character.
            lineStart = newlineIndex + 2;
        }

        // Strip a leading BOM or '?' from the first line.
        if (lines[0] != null && lines[0].length() > 0) {
            char[] bytes = lines[0].toCharArray();
            String decoded = new String(bytes);
            StringBuffer buf = new StringBuffer(decoded);
            Integer firstCharCode = new Integer(buf.charAt(0));
            // 65279 is U+FEFF, a byte-order mark. 63 is '?', which can stand in for a mark that
            // failed to decode. The hashCode of an Integer is its int value, so these are plain
            // character-code comparisons.
            if (firstCharCode.hashCode() == 63
                    || firstCharCode.hashCode() == 65279
                    || firstCharCode.hashCode() == -257) {
                buf.deleteCharAt(0);
            }
            lines[0] = buf.toString();
        }

        return lines;
    }

    /**
     * Loads a UTF-8 text resource and splits it into an array of lines.
     *
     * @param resourcePath resource path
     * @return string array of lines, or {@code null} on failure
     */
    public static final String[] loadTextLines(String resourcePath) {
        try {
            // Any failure, including a missing resource (readResource returns null, so the String
            // constructor throws), ends up as a null result.
            String content = new String(readResource(resourcePath), "UTF-8");
            return splitLines(content);
        } catch (Exception e) {
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Resource I/O
    // -------------------------------------------------------------------------

    /**
     * Reads all bytes from a resource into a byte array.
     *
     * @param resourcePath resource path
     * @return byte array, or {@code null} on failure
     */
    private static byte[] readResource(String resourcePath) {
        // Stays null when the resource cannot be opened or a read fails; callers must allow for
        // null.
        byte[] result = null;
        InputStream is = null;

        try {
            // When ResourceLoader.open returns null, reading is skipped and the result stays null.
            if ((is = ResourceLoader.open(resourcePath)) != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                // Copies one byte at a time until read() returns -1, which marks the end of the
                // stream.
                for (int b = is.read(); b >= 0; b = is.read()) {
                    // DataOutputStream passes each byte straight to the byte stream, so
                    // toByteArray needs no flush.
                    dos.writeByte(b);
                }

                // This is set only after the whole stream has been read, so a read error midway
                // leaves null rather than a partial array.
                result = baos.toByteArray();
                baos.close();
            }
        } catch (Exception e) {
            // The failure is printed and swallowed, so the caller sees only the null result.
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, even after a read error.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    // -------------------------------------------------------------------------
    // Rendering shortcuts
    // -------------------------------------------------------------------------

    /**
     * Draws an image if it is non-null.
     *
     * @param g      graphics context
     * @param img    source image (null is silently skipped)
     * @param x      destination x
     * @param y      destination y
     * @param anchor anchor flags
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    /**
     * Fills the entire screen with a solid colour.
     *
     * @param g     graphics context
     * @param color fill colour
     */
    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        // Covers only the world area given by GameConfig, not any larger canvas.
        g.fillRect(0, 0, GameConfig.WORLD_W, GameConfig.WORLD_H);
    }

    // -------------------------------------------------------------------------
    // Fixed-point conversion shortcuts
    // -------------------------------------------------------------------------

    /** A fixed-point number to a whole one, by {@link MathUtil#round}. */
    public static final int round(int value) {
        return MathUtil.round(value);
    }

    /** A whole number to a fixed-point one, by {@link MathUtil#toFixed}. */
    public static final int toFixed(int value) {
        return MathUtil.toFixed(value);
    }

    // -------------------------------------------------------------------------
    // Screen-fade system
    // -------------------------------------------------------------------------

    /**
     * Initialises a screen fade effect.
     *
     * @param mode 1 (alpha starts at 255 and falls) or 2 (alpha starts at 0 and rises)
     */
    public static void startFade(int mode) {
        // A mode other than 1 or 2 leaves fadeAlpha as it was, and the buffer is rebuilt with that
        // old alpha.
        fadeMode = mode;

        switch (fadeMode) {
            case 1:
                // Mode 1 starts opaque and fades to clear, and mode 2 does the reverse.
                fadeAlpha = 255;
                break;
            case 2:
                fadeAlpha = 0;
                break;
        }

        // Only the alpha byte is set; RGB stays 0, so the overlay is black at the given opacity.
        int argb = 0 | (fadeAlpha << 24 & 0xFF000000);
        for (int i = 0; i < fadeBuffer.length; i++) {
            fadeBuffer[i] = argb;
        }
    }

    /**
     * Advances the fade alpha by one step and rebuilds the colour buffer.
     */
    public static void updateFade() {
        switch (fadeMode) {
            case 1:
                // With steps of 16, fading out from 255 takes 16 updates (255 falls to -1, clamped
                // to 0) before the mode resets to 0.
                fadeAlpha -= 16;
                if (fadeAlpha <= 0) {
                    fadeAlpha = 0;
                    fadeMode = 0;
                }
                break;
            case 2:
                fadeAlpha += 16;
                // Fading in from 0 reaches 256 on the 16th step, which is clamped to 255.
                if (fadeAlpha >= 255) {
                    fadeAlpha = 255;
                    fadeMode = 0;
                }
                break;
        }

        // The buffer is rebuilt on every call, even when no fade is running.
        int argb = 0 | (fadeAlpha << 24 & 0xFF000000);
        for (int i = 0; i < fadeBuffer.length; i++) {
            fadeBuffer[i] = argb;
        }
    }

    /**
     * Renders the fade overlay as 20×20 tiles covering the screen.
     *
     * @param g graphics context
     */
    public static void renderFade(Graphics g) {
        // Once the fade ends, the mode becomes 0 and nothing is drawn, even though the buffer
        // still holds the final alpha.
        if (fadeMode == 0) return;

        short screenW = GameConfig.WORLD_W;
        short screenH = GameConfig.WORLD_H;

        // Stage kind 3 is drawn over a fixed 240×320 area instead of the world size.
        if (StageManager.stageKind == 3) {
            screenW = 240;
            screenH = 320;
        }

        // The +1 adds one extra tile in each direction so edges that are not multiples of 20 are
        // still covered. Here "column" steps along x and "row" along y.
        for (int column = 0; column < screenW / 20 + 1; column++) {
            for (int row = 0; row < screenH / 20 + 1; row++) {
                // Scan length 20 matches the block width, so one 400-entry buffer fills every
                // tile; the final true enables alpha processing.
                g.drawRgb(fadeBuffer, 0, 20, column * 20, row * 20, 20, 20, true);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Utility
    // -------------------------------------------------------------------------

    /**
     * Identity function – returns its argument unchanged.
     *
     * @param x the input value
     * @return x
     */
    public static int identity(int x) {
        return x;
    }
}
