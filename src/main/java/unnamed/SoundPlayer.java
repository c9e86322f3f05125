/*
 * Creates one JSR-135 player per sound file, its format chosen by the file extension, and moves it
 * through realize, prefetch, start, stop, deallocate and close as MusicManager asks. Calls further
 * down the chain run the ones before them by falling through switch cases; e.g. close on a started
 * player runs stop, deallocate and release in turn. As the player's listener it stops and restarts
 * looping sounds on device loss and return, and marks one-shot sounds finished at end of media.
 * The input stream opened in realize stays open with the player until release closes both.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps a JSR-135 Player with its own state: 0 unrealized, 1 realized, 2 prefetched, 3 started, 4
 * closed. Each state call acts only from the states it handles and leaves the state unchanged if
 * the call fails. Player events come on the media thread, so the state is read and changed under
 * this instance's lock.
 */
public final class SoundPlayer implements PlayerListener
{
    /**
     * Entry i of extensions, formatIds and mimeTypes describes the same format.
     */
    private static final String[] extensions = { ".mid", ".wav", ".mp3" };
    private static final int[] formatIds;
    private static final String[] mimeTypes;

    protected String path;
    /**
     * Order in MusicManager's queue; a higher value plays first.
     */
    protected int priority;
    private int volume;
    /**
     * Level handed to the volume control; always equal to volume, as it is scaled by 100/100.
     */
    private int levelVolume;
    private int format;
    private boolean looping;
    /**
     * Set when a looping sound loses the audio device, so it can restart when the device returns.
     */
    private boolean pausedByDevice;
    private int state;
    /**
     * Held as Object and cast at each use; null until realize succeeds and again after release.
     */
    private Object player;
    private VolumeControl volumeControl;
    private InputStream stream;

    static {
        final int[] ids;
        (ids = new int[3])[1] = 1;
        ids[2] = 2;
        formatIds = ids;
        mimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/mpeg" };
    }

    /**
     * Runs on the media thread; being synchronized like the state calls keeps these changes from
     * interleaving with them.
     */
    public final synchronized void playerUpdate(final Player player, final String event, final Object data)
    {
        if (event.equals("deviceUnavailable"))
        {
            // Only looping sounds are marked for restart; a one-shot sound stopped here stays at
            // state 2, which MusicManager takes as ended.
            if (this.looping)
            {
                this.pausedByDevice = true;
            }
            if (this.state == 3)
            {
                this.stop();
            }
            return;
        }
        if (event.equals("deviceAvailable"))
        {
            if (this.looping && this.pausedByDevice)
            {
                // Restarts only if the player is still prefetched, i.e. nothing deallocated or
                // closed it meanwhile.
                if (this.state == 2)
                {
                    this.start();
                }
                this.pausedByDevice = false;
            }
            return;
        }
        if (event.equals("endOfMedia"))
        {
            // A one-shot sound that reached its end goes back to prefetched, the state
            // MusicManager reads as finished; a looping sound stays at 3 because its loop count
            // keeps it playing.
            if (!this.looping)
            {
                this.state = 2;
            }
            return;
        }
    }

    public static SoundPlayer create(final String path)
    {
        // Char code 46 is '.', so the extension keeps its dot: "hit.wav" gives ".wav" and format
        // 1. A path with no dot gives index -1, and substring then throws.
        final int lastIndex = path.lastIndexOf(46);
        int formatId = -1;
        final String extension = path.substring(lastIndex);
        for (int i = 0; i < SoundPlayer.extensions.length; ++i)
        {
            if (extension.equals(SoundPlayer.extensions[i]))
            {
                formatId = SoundPlayer.formatIds[i];
                break;
            }
        }
        // An unknown extension gives null instead of a player.
        if (formatId != -1)
        {
            return new SoundPlayer(path, formatId);
        }
        return null;
    }

    private SoundPlayer(final String path, final int format)
    {
        this.path = path;
        this.format = format;
        this.looping = false;
        this.state = 0;
        this.pausedByDevice = false;
        this.volume = 100;
        this.levelVolume = 100;
    }

    public final void setLooping(final boolean looping)
    {
        this.looping = looping;
    }

    public final boolean isLooping()
    {
        return this.looping;
    }

    /**
     * The check runs before clamping, so 150 against a volume of 100 still passes and is clamped
     * back to 100. Without a control yet, prefetch applies the level later.
     */
    public final void setVolume(final int value)
    {
        if (this.volume != value)
        {
            this.volume = RandomUtil.clamp(value, 0, 100);
            this.levelVolume = this.volume * 100 / 100;
            if (this.volumeControl != null)
            {
                this.volumeControl.setLevel(this.levelVolume);
            }
        }
    }

    public final synchronized int getState()
    {
        return this.state;
    }

    /**
     * Works from unrealized or closed, so a closed player can be opened again; each success opens
     * a new stream from the path.
     */
    public final synchronized void realize()
    {
        switch (this.state)
        {
            case 0:
            case 4:
            {
                try
                {
                    this.stream = ResourceLoader.open(this.path);
                    // The MIME type is picked by the format index chosen in create.
                    this.player = Manager.createPlayer(this.stream, SoundPlayer.mimeTypes[this.format]);
                    ((Player)this.player).realize();
                    ((Player)this.player).getDuration();
                    ((Player)this.player).addPlayerListener(this);
                    // Realized only after the listener is added, so from this state on, device and
                    // end-of-media events reach playerUpdate.
                    this.state = 1;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // What the failed call opened is released, as the next call opens its own.
                    this.release();
                }
            }
            default:
        }
    }

    public final synchronized void prefetch()
    {
        switch (this.state)
        {
            case 1:
            {
                try {
                    ((Player)this.player).prefetch();
                    // The volume level is applied as soon as the control exists, so a volume set
                    // earlier still takes effect. A player may have no volume control, as
                    // setVolume allows.
                    this.volumeControl = (VolumeControl)((Player)this.player).getControl("VolumeControl");
                    if (this.volumeControl != null) {
                        this.volumeControl.setLevel(this.levelVolume);
                    }
                    // The control exists only between prefetch and deallocate, which clears it.
                    this.state = 2;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            default:
        }
    }

    public final synchronized void start()
    {
        switch (this.state)
        {
            case 2:
            {
                // Loop count -1 repeats without end and 1 plays once; it is set on every start, so
                // a change to looping between starts takes effect.
                try {
                    ((Player)this.player).setLoopCount(this.looping ? -1 : 1);
                    ((Player)this.player).start();
                    System.currentTimeMillis();
                    this.state = 3;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            default:
        }
    }

    /**
     * Only a started player stops; it goes back to prefetched with its resources kept, so start
     * can play it again.
     */
    public final synchronized void stop()
    {
        switch (this.state)
        {
            case 3:
            {
                try {
                    ((Player)this.player).stop();
                    this.state = 2;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            default:
        }
    }

    public final synchronized void deallocate()
    {
        switch (this.state)
        {
            // From started, stop runs first and the case falls through to deallocate, so the
            // player ends realized.
            case 3: {
                this.stop();
            }
            case 2: {
                try {
                    ((Player)this.player).deallocate();
                    this.volumeControl = null;
                    this.state = 1;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            default:
        }
    }

    /**
     * Cases fall through so each state walks down the chain; e.g. from 3: stop gives 2, deallocate
     * gives 1, then release and state 4. A closed player is left as it is.
     */
    public final synchronized void close()
    {
        switch (this.state)
        {
            case 3: {
                this.stop();
            }
            case 2: {
                this.deallocate();
            }
            case 0:
            case 1: {
                this.release();
                this.state = 4;
            }
            default:
        }
    }

    /**
     * Lets go of the player and of the stream it plays, whichever of them is open.
     */
    private void release()
    {
        if (this.player != null)
        {
            ((Player)this.player).removePlayerListener(this);
            ((Player)this.player).close();
            // A closed player's control can't be used, so the reference is dropped with it.
            this.volumeControl = null;
        }
        this.player = null;
        if (this.stream != null)
        {
            try
            {
                // A close error is ignored; the stream reference is dropped either way.
                this.stream.close();
            }
            catch (Exception ex) {}
            this.stream = null;
        }
    }

    /**
     * Not synchronized and casts the player directly, so it needs a player that realize has
     * created.
     */
    public final long getMediaTime()
    {
        return ((Player)this.player).getMediaTime();
    }
}
