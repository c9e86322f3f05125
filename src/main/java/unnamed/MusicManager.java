/*
 * Static sound manager for one music track and a priority queue of one-shot sounds, reusing one
 * player per path from the players list. playTrack, stopCurrent, resumeLast and queueSound only
 * set fields; update does the player work, advancing each player at most one state per call
 * through stepPlayer, so a sound takes several updates to start. init must run first, since it
 * creates the vectors every other method uses. The track moves from pending to current, and a new
 * sound moves from incoming into the queue, only inside update.
 */
package unnamed;

import java.util.Vector;

public final class MusicManager
{
  /**
   * Every player created, so later requests for the same path reuse it; nothing here removes an
   * entry.
   */
  private static Vector players;
  private static int volume;
  private static boolean enabled;
  private static boolean queueEnabled;
  /**
   * Last track chosen by playTrack, kept so resumeLast can bring it back.
   */
  private static SoundPlayer lastTrack;
  private static SoundPlayer current;
  /**
   * Track chosen by playTrack or resumeLast, swapped into current at the next update.
   */
  private static SoundPlayer pending;
  /**
   * At most one sound from queueSound, waiting to be merged into the queue at the next update.
   */
  private static SoundPlayer incoming;
  private static Vector queue;
  private static boolean suspended;
  /**
   * True once stepPlayer has reported the current track started.
   */
  private static boolean currentStarted;
  /**
   * True from playTrack until a one-shot track ends or the track is stopped; EventTrack reads it
   * to learn that the music has finished.
   */
  private static boolean active;

  protected static void init()
  {
    enabled = true;
    suspended = false;
    players = new Vector();
    queueEnabled = true;
    queue = new Vector();
    volume = 100;
  }

  protected static void update()
  {
    int i;
    for (i = 0; i < MusicManager.players.size(); ++i)
    {
      MusicManager.players.elementAt(i);
    }
    if (enabled)
    {
      // While suspended, each update stops the current track again, so nothing plays until resume
      // clears the flag.
      if (suspended)
      {
        stopCurrent();
      }
      if (pending != null)
      {
        // The old player is closed only when the new track has another path; requesting the same
        // path yields the same player object, which is kept and, if already started, is reported
        // started again at once.
        if (current != null && !pending.path.equals(current.path)) {
          current.stop();
          current.deallocate();
          current.close();
        }

        current = pending;
        pending = null;
        currentStarted = false;
      }
      // Looping tracks are stepped on every update, so one stopped by device loss (state 2) is
      // started again; a one-shot track is stepped only until it starts.
      if (current != null && (current.isLooping() || !currentStarted))
      {
        currentStarted = stepPlayer(current);
      }
      // A one-shot track that started and has since left state 3 (endOfMedia sets it back to 2)
      // has finished, so it is released and active is cleared.
      if (current != null && !current.isLooping() && currentStarted && current.getState() != 3)
      {
        active = false;
        currentStarted = false;
        current.deallocate();
        current.close();
        current = null;
      }
    }
    if (incoming != null)
    {
      // keep the queue ordered by descending priority
      for (i = 0; i < MusicManager.queue.size(); ++i)
      {
        // A new sound goes before the first queued sound of lower priority, so sounds of equal
        // priority keep their arrival order.
        if (((SoundPlayer)MusicManager.queue.elementAt(i)).priority < incoming.priority)
        {
          MusicManager.queue.insertElementAt(incoming, i);
          incoming = null;
          break;
        }
      }
      if (incoming != null)
      {
        MusicManager.queue.addElement(incoming);
        incoming = null;
      }
    }
    if (queueEnabled)
    {
      // Only the head of the queue is stepped, and it leaves the queue once started, so queued
      // sounds start one after another, several updates apart.
      if (MusicManager.queue.size() > 0 && stepPlayer((SoundPlayer)MusicManager.queue.elementAt(0)))
      {
        MusicManager.queue.removeElementAt(0);
      }
    }
    else
    {
      MusicManager.queue.removeAllElements();
    }
  }

  /**
   * Suspends the music and stops the current track. Later calls do nothing until resume() clears
   * the flag.
   */
  protected static void suspend()
  {
    if (!suspended)
    {
      stopCurrent();
      suspended = true;
    }
  }

  protected static void resume()
  {
    suspended = false;
  }

  public static void setVolume(final int value)
  {
    // The clamped volume is pushed to every known player, closed ones included.
    MusicManager.volume = RandomUtil.clamp(value, 0, 100);
    for (int i = 0; i < MusicManager.players.size(); ++i)
    {
      ((SoundPlayer)MusicManager.players.elementAt(i)).setVolume(MusicManager.volume);
    }
  }

  public static void setEnabled(final boolean value)
  {
    MusicManager.enabled = value;
    if (!MusicManager.enabled)
    {
      stopCurrent();
    }
  }

  public static void setSfxEnabled(final boolean value)
  {
    MusicManager.queueEnabled = value;
    if (!MusicManager.queueEnabled)
    {
      MusicManager.queue.removeAllElements();
    }
  }

  /**
   * Creates and readies a player ahead of use, so a later play of the same path finds it in
   * players and starts sooner.
   */
  public static void preload(final String path)
  {
    final SoundPlayer player = createPlayer(path);
    player.realize();
    player.prefetch();
  }

  /**
   * Only chooses the track; later updates swap it in and step it to started.
   */
  public static void playTrack(final String path, final boolean looping)
  {
    MusicManager.pending = null;
    for (int i = 0; i < MusicManager.players.size(); ++i)
    {
      final SoundPlayer player;
      if ((player = (SoundPlayer)MusicManager.players.elementAt(i)).path.equals(path))
      {
        MusicManager.pending = player;
        break;
      }
    }
    if (MusicManager.pending == null)
    {
      MusicManager.pending = createPlayer(path);
    }
    MusicManager.pending.setLooping(looping);
    // Set at once, so isActive is already true before the track starts.
    MusicManager.active = true;
    MusicManager.lastTrack = MusicManager.pending;
  }

  /**
   * Also drops a pending track, so a playTrack issued before it and not yet taken up by update is
   * cancelled.
   */
  public static void stopCurrent()
  {
    if (MusicManager.current != null)
    {
      MusicManager.current.stop();
      MusicManager.current.deallocate();
      MusicManager.current.close();
    }
    MusicManager.active = false;
    MusicManager.currentStarted = false;
    MusicManager.current = null;
    MusicManager.pending = null;
  }

  /**
   * Returns 0 when no track is current, as right after playTrack before update swaps it in.
   */
  public static long getMediaTime()
  {
    if (MusicManager.current != null)
    {
      return MusicManager.current.getMediaTime();
    }
    return 0L;
  }

  /**
   * Only a looping last track is brought back; a one-shot last track is left alone.
   */
  public static final void resumeLast()
  {
    if (MusicManager.lastTrack != null && MusicManager.lastTrack.isLooping()) {
      MusicManager.pending = MusicManager.lastTrack;
    }
  }

  public static final boolean isActive()
  {
    return MusicManager.active;
  }

  /**
   * A sound whose player already waits in the queue is ignored, so repeats don't pile up. Each
   * sound is given priority 0 and replaces incoming only when incoming is empty or below 0, so a
   * second sound queued before the next update is dropped.
   */
  public static void queueSound(final String path)
  {
    SoundPlayer found = null;
    for (int i = 0; i < MusicManager.players.size(); ++i)
    {
      final SoundPlayer player;
      if ((player = (SoundPlayer)MusicManager.players.elementAt(i)).path.equals(path))
      {
        if (MusicManager.queue.contains(player))
        {
          return;
        }
        found = player;
        break;
      }
    }
    if (found == null)
    {
      found = createPlayer(path);
    }
    found.priority = 0;
    if (MusicManager.incoming == null || MusicManager.incoming.priority < 0)
    {
      MusicManager.incoming = found;
    }
  }

  /**
   * Closes every player but keeps them in the players list, so a later createPlayer still
   * appends new ones.
   */
  public static void reset()
  {
    for (int i = 0; i < MusicManager.players.size(); ++i)
    {
      ((SoundPlayer)MusicManager.players.elementAt(i)).close();
    }
    MusicManager.queue.removeAllElements();
    MusicManager.incoming = null;
    MusicManager.pending = null;
    MusicManager.current = null;
  }

  // advances the player one state; true once it has been started, or could not be realized
  private static boolean stepPlayer(final SoundPlayer player)
  {
    // A new player takes three steps: state 0 is realized to 1 (false), 1 is prefetched to 2
    // (false), and 2 is started and reported true.
    switch (player.getState())
    {
      case 0:
      case 4: {
        player.realize();
        // A player that cannot be realized (its file or the audio device missing) counts as
        // played, so it holds up neither the queue nor a one-shot track.
        return player.getState() != 1;
      }
      case 1: {
        // Prefetching takes a step of its own; false makes the caller step this player again.
        player.prefetch();
        break;
      }
      case 2: {
        player.setVolume(MusicManager.volume);
        // This case falls into case 3, so the player is reported started in the same step as
        // start.
        player.start();
      }
      case 3:
      {
        return true;
      }
      default:
        break;
    }
    return false;
  }

  private static SoundPlayer createPlayer(final String path)
  {
    // Recording the player in players lets later requests, volume changes and reset reach it.
    final SoundPlayer player = SoundPlayer.create(path);
    MusicManager.players.addElement(player);
    return player;
  }
}
