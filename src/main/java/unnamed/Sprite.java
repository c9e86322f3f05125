package unnamed;

/**
 * Plays one animation of a SpriteData at a time: a sequence, one of its animations, and the step
 * of that animation on show, which update() moves on once the step's ticks have passed. At the end
 * of the last step a looping animation starts again and any other one stops there, finished.
 */
public final class Sprite
{
    private SpriteData data;
    // This sprite's own pictures, used over the sheet's; null until one is set.
    private Image[] images;
    private int sequence;
    private int animation;
    private int step;
    // Ticks spent on the current step.
    private int ticks;
    private int timer;
    private boolean finished;
    private boolean looping;
    private boolean paused;
    private int playMode;
    private int transform;

    public Sprite(final SpriteData data) {
        this.data = data;
    }

    /**
     * Selects a sequence of the sheet and starts its animation 0.
     */
    public final void setSequence(final int sequence) {
        this.sequence = sequence;
        // Selecting a sequence always restarts at animation 0, step 0, even for the same sequence.
        this.setAnimation(0);
    }

    public final int getSequence() {
        return this.sequence;
    }

    /**
     * Selects an animation of the sequence and starts it from its first step.
     */
    public final void setAnimation(final int animation) {
        this.animation = animation;
        this.setFrame(0);
    }

    public final int getAnimation() {
        return this.animation;
    }

    /**
     * Goes to a step of the animation, which plays on from there.
     */
    public final void setFrame(final int step) {
        this.step = step;
        this.ticks = 0;
        this.timer = 0;
        this.finished = false;
    }

    /**
     * The step on show.
     */
    public final int getFrame() {
        return this.step;
    }

    /**
     * The lcdui transform (TRANS_NONE 0, TRANS_MIRROR 2, ...) the frames and boxes are turned by,
     * around the point the sprite is drawn at.
     */
    public final void setTransform(final int transform) {
        this.transform = transform;
    }

    /**
     * The transform set by setTransform.
     */
    public final int getDirection() {
        return this.transform;
    }

    public final void setLooping(final boolean looping) {
        this.looping = looping;
    }

    /**
     * Play mode 2 holds every step twice its ticks; any other mode plays at the sheet's speed.
     */
    public final void setPlayMode(final int mode) {
        this.playMode = mode;
    }

    /**
     * A paused sprite keeps its step when updated.
     */
    public final void setPaused(final boolean paused) {
        this.paused = paused;
    }

    /**
     * One tick of play.
     */
    public final void update() {
        if (this.paused || this.finished) {
            return;
        }
        // The timer keeps counting across steps and loop wraps; only setFrame, and so selecting,
        // resets it.
        this.timer++;
        this.ticks++;
        final Cell[] steps = this.steps();
        // A step of 0 ticks still shows for one tick, since ticks is at least 1 here. Example: a
        // count of 3 in play mode 2 holds the step 6 ticks.
        if (this.ticks < steps[this.step].count * (this.playMode == 2 ? 2 : 1)) {
            return;
        }
        this.ticks = 0;
        // Past the last step a looping animation wraps to step 0; any other keeps its last step on
        // show and stops updating.
        if (this.step < steps.length - 1) {
            this.step++;
        }
        else if (this.looping) {
            this.step = 0;
        }
        else {
            this.finished = true;
        }
    }

    /**
     * True once an animation that does not loop has shown its last step; selecting a sequence,
     * animation or step plays again.
     */
    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * The ticks played since the last sequence, animation or step was selected.
     */
    public final int getTimer() {
        return this.timer;
    }

    /**
     * Starts the animation again and plays it for the given ticks, so that the sprite stands where
     * another one that has played as long stands.
     */
    public final void setTimer(final int timer) {
        this.setFrame(0);
        // Replays tick by tick, so step lengths, play mode and looping all apply and the cost
        // grows with timer. A paused sprite stays on step 0.
        for (int i = 0; i < timer; i++) {
            this.update();
        }
    }

    public final SpriteData getData() {
        return this.data;
    }

    private Cell[] steps() {
        return this.data.sequences[this.sequence].tables[this.animation].cells;
    }

    /**
     * The number of box layers of the frame on show: 0, 1 (body) or 2 (body and attack).
     */
    public final int getBoxLayerCount() {
        // A negative frame index draws nothing and has no boxes.
        final int frame = this.steps()[this.step].index;
        return frame < 0 ? 0 : this.data.boxes[frame].length;
    }

    /**
     * The boxes of one layer of the frame on show, turned by the transform and moved to (x, y),
     * each {x, y, w, h}; null when the frame has no such layer.
     */
    public final short[][] getBoxes(final int layer, final int x, final int y) {
        final int frame = this.steps()[this.step].index;
        // A layer past the frame's count gives null, not an empty array.
        if (frame < 0 || layer >= this.data.boxes[frame].length) {
            return null;
        }
        final short[][] layerBoxes = this.data.boxes[frame][layer];
        // A new array on every call, filled by place, which also makes a new array for each box.
        final short[][] placed = new short[layerBoxes.length][];
        for (int i = 0; i < layerBoxes.length; i++) {
            final short[] box = layerBoxes[i];
            placed[i] = SpriteData.place(box[0], box[1], box[2], box[3], this.transform, x, y);
        }
        return placed;
    }

    /**
     * Sets the picture of a slot for this sprite only, over the sheet's.
     */
    public final void setImage(final int slot, final Image image) {
        if (this.images == null) {
            // Sized to the sheet's slots on first use; the slots not set stay null and fall back
            // to the sheet's pictures.
            this.images = new Image[this.data.images.length];
        }
        this.images[slot] = image;
    }

    /**
     * Draws the frame on show at (x, y). A piece whose slot has no picture is left out.
     */
    public final void draw(final Graphics g, final int x, final int y) {
        final int frame = this.steps()[this.step].index;
        if (frame < 0) {
            return;
        }
        final short[][] pieces = this.data.pieces[frame];
        for (int i = 0; i < pieces.length; i++) {
            final short[] piece = pieces[i];
            // This sprite's own picture comes first, then the sheet's; with neither the piece is
            // skipped.
            Image image = this.images == null ? null : this.images[piece[0]];
            if (image == null) {
                image = this.data.images[piece[0]];
            }
            if (image != null) {
                // place gives the top left corner of the turned piece, which is where the turned
                // region is drawn.
                final short[] at = SpriteData.place(piece[5], piece[6], piece[3], piece[4], this.transform, x, y);
                g.drawRegion(image, piece[1], piece[2], piece[3], piece[4], this.transform, at[0], at[1], 20);
            }
        }
    }

    /**
     * Drops the sheet and pictures; the sprite cannot be used after this.
     */
    public final void release() {
        // Any later call that reads the sheet fails on the null.
        this.data = null;
        this.images = null;
    }
}
