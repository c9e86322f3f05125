/*
 * A timed event of a track: its lane kind, due time, hit time, and the hit and missed flags that
 * reset clears.
 */
package unnamed;

public final class Event
{
    byte kind = -1;
    int time = 0;
    int position = 0;
    boolean played;
    boolean done;
    
    Event() {
        this.reset();
    }
    
    final void reset() {
        this.played = false;
        this.done = false;
    }
}
