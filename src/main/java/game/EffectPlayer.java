package game;

import unnamed.Cell;
import unnamed.Graphics;
import unnamed.Image;
import unnamed.Input;
import unnamed.PanelConfig;
import unnamed.ResourceLoader;
import unnamed.SpawnInfo;
import unnamed.Sprite;
import unnamed.SpriteData;

/**
 * The in-stage event player (StageManager.weatherEffect) and the host of its dialog panels: it
 * runs the events of the map (Screen.effects, one CellTable an event, one Cell a step) with their
 * speech bubbles (Bubble) around an anchor entity and their dialog lines (a SlidePanel with the
 * speaker's portrait and name, and a DialogText).
 * <p>
 * A step by its cell's kind: 0 a dialog line (index: the line in labels, count: the panel's side,
 * 0 left or 1 right); 1 a speech bubble (index: its picture, 0 to 10, count: how many frameDelays
 * it lasts, 0 for the default); 2 marks the event as the one the death of spawn index starts, and
 * shows nothing. A dialog line holds up play (isActive) until its text is out and the confirm key
 * is pressed; a bubble does not.
 * <p>
 * The lines are /d/talk.txt, one a line, each the speaker's number, a space and the text; the
 * speaker's portrait is /d/bst_&lt;speaker&gt;.png and its name DialogText.characterNames. The
 * bubbles are /d/bubble.dat, the panel frames /d/dlg.dat.
 */
final class EffectPlayer {
    /** True while a dialog line is shown: its confirm label is drawn. */
    public static boolean enabled;
    /** Sprites shared by all speech bubbles. */
    public static Sprite topSprite;
    public static Sprite bottomSprite;
    /** The dialog lines, and the speaker of each. */
    static String[] labels;
    private static byte[] speakers;
    /** The portrait of the selected line's speaker, and the panel frames. */
    static Image panelImage;
    static Sprite sprite;
    /**
     * -1 makes the first init load whatever speaker is selected.
     */
    private static int portrait = -1;
    private static int selected;
    /** The entity bubbles are placed over. */
    public Entity anchor;
    private int event = -1;
    private int step;
    private Bubble bubble;
    private SlidePanel panel;
    private DialogText text;
    private boolean closing;

    public EffectPlayer(Entity anchor) {
        this.anchor = anchor;
    }

    public static void preloadGraphics() {
        // Only topSprite is tested, so all three sprites are loaded together, and only once.
        if (topSprite == null) {
            SpriteData data = new SpriteData();
            data.load("/d/bubble.dat", null, null);
            topSprite = new Sprite(data);
            bottomSprite = new Sprite(data);
            data = new SpriteData();
            data.load("/d/dlg.dat", null, null);
            sprite = new Sprite(data);
        }
    }

    public static void preloadData() {
        if (labels == null) {
            String[] lines = GameUtils.loadTextLines("/d/talk.txt");
            labels = new String[lines.length];
            speakers = new byte[lines.length];
            for (int i = 0; i < lines.length; i++) {
                // Each line is the speaker number, a space, then the text. A line without a space
                // or with a non-numeric speaker throws here.
                int space = lines[i].indexOf(' ');
                speakers[i] = Byte.parseByte(lines[i].substring(0, space));
                labels[i] = lines[i].substring(space + 1);
            }
        }
    }

    /** Makes sure the bubble and panel sprites and the lines are loaded. */
    public static void prepare() {
        preloadGraphics();
        preloadData();
    }

    /** Picks the line whose speaker the panel shows. */
    static void select(int index) {
        // selected holds the speaker number, not the line index.
        selected = speakers[index];
    }

    /** Loads the selected speaker's portrait. */
    static void init() {
        // The portrait is reloaded only when the speaker changes.
        if (portrait != selected) {
            portrait = selected;
            panelImage = Image.load(ResourceLoader.open("/d/bst_" + selected + ".png"));
        }
    }

    /** The name of a line's speaker. */
    static int labelId(int index) {
        // This returns the speaker number, which drawLabel uses as an index into characterNames.
        return speakers[index];
    }

    void drawLabel(Graphics g, int x, int y, int id, int anchor) {
        g.setFont(0);
        g.setColor(0xffffff);
        g.drawString(DialogText.characterNames[id], x, y, anchor);
    }

    /** Runs the event tied to a killed spawn, unless another is running. */
    public static void play(int id) {
        EffectPlayer player = StageManager.weatherEffect;
        // A kill during a running event starts nothing; it is not queued.
        if (player != null && player.event == -1) {
            for (int i = 0; i < StageManager.tileMap.effects.tables.length; i++) {
                Cell[] cells = StageManager.tileMap.effects.tables[i].cells;
                // Only the first table matching id runs; later matches are ignored.
                if (cells.length > 0 && cells[0].kind == 2 && cells[0].index == id) {
                    player.start(i);
                    return;
                }
            }
        }
    }

    /** Runs event id of the map from its first step; an event the map lacks ends at once. */
    public void start(int id) {
        // Any earlier step is dropped even when id is beyond the map's events.
        this.release();
        if (id < StageManager.tileMap.effects.tables.length) {
            this.event = id;
            // -1 so the pre-increment in next starts at step 0.
            this.step = -1;
            this.next();
        }
    }

    // Starts the event's next step that shows something, or ends the event.
    private void next() {
        Cell[] cells = StageManager.tileMap.effects.tables[this.event].cells;
        // Kind 2 cells and unknown kinds are skipped. The loop stops at the first step that shows
        // something.
        while (++this.step < cells.length) {
            Cell cell = cells[this.step];
            if (cell.kind == 0) {
                PanelConfig config = new PanelConfig();
                config.index = cell.index;
                config.side = cell.count;
                this.panel = new SlidePanel(this, config);
                this.text = new DialogText(this, config, config.side);
                this.closing = false;
                enabled = true;
                // The effects set here are reset to 0, 0 when the panel closes in update.
                GameMain.setEffects(27, 0);
                return;
            }
            if (cell.kind == 1) {
                SpawnInfo spawn = new SpawnInfo();
                spawn.index = cell.index;
                spawn.scale = cell.count;
                spawn.anchorType = 4;
                this.bubble = new Bubble(this, spawn);
                return;
            }
        }
        // No showing step is left, so the player goes idle.
        this.event = -1;
    }

    /** The running event, or -1 when idle. */
    public int getStatus() {
        return this.event;
    }

    /** True while a dialog line holds up play. */
    public boolean isActive() {
        return this.panel != null;
    }

    /** Moves the step on: a bubble's time, a panel's slide. */
    public void update() {
        // The bubble is cleared before next, so next can set the following one.
        if (this.bubble != null && this.bubble.isExpired()) {
            this.bubble = null;
            this.next();
        }
        // The panel is dropped only after closing is set and its slide-out reports done.
        if (this.panel != null && this.panel.update() && this.closing) {
            this.panel = null;
            this.text = null;
            enabled = false;
            GameMain.setEffects(0, 0);
            this.next();
        }
    }

    /** Types the dialog text on; once it is all out the confirm key closes the panel. */
    public void advance() {
        // The key is read only after text.advance returns true, so a press while the text is
        // typing does not close the panel.
        if (this.text != null && !this.closing && this.text.advance() && Input.wasPressed(2113)) {
            this.panel.close(0);
            this.closing = true;
        }
    }

    public void draw(Graphics g) {
        if (this.bubble != null) {
            this.bubble.draw(g);
        }
        if (this.panel != null) {
            this.panel.draw(g);
            // While closing, only the sliding frame is drawn.
            if (!this.closing) {
                this.text.draw(g);
            }
        }
    }

    /** Stops the event under way. */
    public void release() {
        // closing is left as is; next sets it again for each new line.
        this.bubble = null;
        this.panel = null;
        this.text = null;
        this.event = -1;
        enabled = false;
    }
}
