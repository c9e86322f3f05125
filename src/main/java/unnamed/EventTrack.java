/*
 * Loads a list of timed events from a binary resource and judges them against a music track and
 * the scene's pressed lane. reset restarts the music and the judging; update turns the music's
 * media time into track time and decides at most one event per call; draw hands every event to the
 * scene to draw relative to the current time. Events are judged strictly in order through
 * eventIndex, and each ends either played (hit) or done (missed). When every event is judged and
 * the music has stopped, the scene is told to move to the next track. Only a track returned by
 * load can be used, because events stays null until parsing succeeds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import game.BattleScene;

public final class EventTrack
{
    private BattleScene scene;
    private Event[] events;
    private int eventIndex;
    private String trackPath;
    private int eventCount;
    private int timeScale;
    private int currentTime;
    
    public final int getTimeScale() {
        return this.timeScale;
    }
    
    private EventTrack() {
        this.events = null;
        this.eventCount = 0;
        this.timeScale = 0;
    }
    
    /**
     * Returns null when parsing fails, so callers must check the result before calling reset,
     * update or draw.
     */
    public static EventTrack load(final String path, final String trackPath, final BattleScene scene) {
        final EventTrack track;
        if ((track = new EventTrack()).parse(path, trackPath, scene)) {
            return track;
        }
        return null;
    }
    
    /**
     * Layout read here: a skipped int, the event count, a skipped UTF string, the time scale, then
     * for each event a kind byte, a time int and a skipped int.
     */
    private boolean parse(final String path, final String trackPath, final BattleScene scene) {
        this.trackPath = trackPath;
        this.scene = scene;
        DataInputStream input = null;
        try {
            final InputStream stream = ResourceLoader.open(path);
            (input = new DataInputStream(stream)).readInt();
            this.eventCount = input.readInt();
            input.readUTF();
            this.timeScale = input.readInt();
            this.events = new Event[this.eventCount];
            for (int i = 0; i < this.events.length; ++i) {
                this.events[i] = new Event();
                final Event event = this.events[i];
                event.kind = input.readByte();
                event.time = input.readInt();
                input.readInt();
            }
            input.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Clears both flags of every event and restarts the track from the beginning, so the same
     * track can be played again.
     */
    public final void reset() {
        for (int i = 0; i < this.events.length; ++i) {
            this.events[i].reset();
        }
        this.currentTime = 0;
        this.eventIndex = 0; // event index
        MusicManager.stopCurrent();
        MusicManager.playTrack(this.trackPath, false);
    }
    
    public final void update() {
        if (MusicManager.isActive()) {
            // Media time is divided by timeScale to get track units; e.g. a media time of
            // 5,000,000 with a time scale of 1000 gives 5000.
            this.currentTime = (int)(MusicManager.getMediaTime() / this.timeScale);
        }
        // After the last event nothing is left to judge, so the track only waits for the music to
        // stop before moving on.
        if (this.eventIndex >= this.events.length) {
            if (!MusicManager.isActive()) {
                this.scene.nextTrack();
            }
            return;
        }
        // An event is open while currentTime lies strictly inside time plus or minus the scroll
        // offset; e.g. time 2000 and offset 150 open it from 1851 to 2149. At exactly time plus
        // the offset neither branch fires, and the next later update counts it as missed.
        if (this.currentTime > this.events[this.eventIndex].time - this.scene.getScrollOffset() && this.currentTime < this.events[this.eventIndex].time + this.scene.getScrollOffset()) {
            // Pressing the event's lane is a hit, reported with the signed timing error
            // currentTime minus time (negative when early); any other lane is a miss, and no press
            // (-1) keeps waiting.
            if (this.scene.getPressedLane() == this.events[this.eventIndex].kind) {
                this.events[this.eventIndex].position = this.currentTime;
                this.scene.onAttack(this.currentTime - this.events[this.eventIndex].time, this.events[this.eventIndex].kind);
                this.events[this.eventIndex].played = true;
                ++this.eventIndex;
            }
            else if (this.scene.getPressedLane() != -1) {
                this.scene.onMiss();
                this.events[this.eventIndex].done = true;
                ++this.eventIndex;
            }
        }
        else if (this.currentTime > this.events[this.eventIndex].time + this.scene.getScrollOffset()) {
            this.scene.onMiss();
            this.events[this.eventIndex].done = true;
            ++this.eventIndex;
        }
    }
    
    /**
     * Every event is passed to the scene, judged or not, with its distance from now and, for hit
     * events, the distance of the moment it was hit.
     */
    public final void draw(final Graphics graphics) {
        for (int i = 0; i < this.events.length; ++i) {
            this.scene.drawEnemy(graphics, this.events[i].time - this.currentTime, this.events[i].kind, this.events[i].played, this.events[i].position - this.currentTime, this.events[i].done);
        }
    }
}
