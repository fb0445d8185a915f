/*
 * Runs playlist work on a background thread: it loads a saved playlist from a private app file,
 * expands the cached playlist with tracks taken from string-array resources, and saves a playlist
 * back to a file. Each outcome is announced by a broadcast that carries the filename or playlist
 * id. The current status is also mirrored into SharedPreferences, so other components can query it
 * through the static helpers. The last loaded or expanded playlist sits in a static field shared
 * across service instances, so EXPAND and SAVE act on whatever an earlier LOAD or
 * setCachedPlaylist left there. CANCEL is handled on the main thread by setting flags that the
 * worker checks after each step.
 */
package net.mivorio.dev459376.app647429;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast24226_PlaylistManager extends IntentService
{
  /**
   * Current reader or writer. It is volatile because onStartCommand on the main thread sets its
   * state while the worker thread is still using it.
   */
  private volatile Playlist.Loader playlistLoader;
  /**
   * Builder for the running expansion, kept in a field so that onStartCommand and onDestroy can
   * cancel it mid-run.
   */
  private volatile Playlist.Builder playlistExpander;
  /**
   * Set by CANCEL and never reset here, so any intent still queued on this instance afterwards
   * also reports a cancelled result.
   */
  private volatile boolean cancelled;
  /**
   * Static so the playlist outlives this service instance. It is written only by the worker thread
   * or setCachedPlaylist.
   */
  private static Playlist cachedPlaylist;
  /**
   * In-memory copy of the status; setStatus keeps it equal to the persisted STATUS value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead of
   * waiting behind the running work. The intent is still passed to super and queued, where
   * onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("net.mivorio.dev459376.app647429.Podcast24226.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;

      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.Loader.State.CANCELLED;

      if (this.playlistExpander != null)
        this.playlistExpander.cancel();

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  public Podcast24226_PlaylistManager()
  {
    super("Podcast24226_PlaylistManager");
  }


  /**
   * Runs on the worker thread, one intent at a time, and dispatches on the action string.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
    {
      return;
    }

    String action = intent.getAction();
    if ("net.mivorio.dev459376.app647429.Podcast24226.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.FILENAME");

      // The default maximum age is 24 hours.
      long dataFreshnessLimit = intent.getLongExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

      // A null or empty filename never reaches the loader and is reported as ERROR_LOADING.
      if ((filename != null) && (!"".equals(filename)))
      {
        Playlist p = loadPlaylist(filename, dataFreshnessLimit);

        // Cancellation is checked before the result, so a playlist that finished loading is still
        // discarded if CANCEL arrived meanwhile.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (p != null)
        {
          if (p != null)
          {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction("net.mivorio.dev459376.app647429.Podcast24226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // The cache is filled before the broadcast, so receivers that call getCachedPlaylist
            // see the new playlist.
            cachedPlaylist = p;
            playlistLoadedIntent.putExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(playlistLoadedIntent);
          }
        }
        else
        {
          Intent playlistNotLoadedIntent = new Intent();
          playlistNotLoadedIntent.setAction("net.mivorio.dev459376.app647429.Podcast24226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
          // Carries the status that loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or still
          // LOADING when the loader finished in state FAILED.
          playlistNotLoadedIntent.putExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.STATUS", this.status.name());
          playlistNotLoadedIntent.putExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(playlistNotLoadedIntent);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    }
    else if ("net.mivorio.dev459376.app647429.Podcast24226.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);

      // Snapshot of the static field, so the whole expansion works on one playlist even if the
      // cache is replaced.
      Playlist origPlaylist = cachedPlaylist;
      if (origPlaylist != null)
      {
        Playlist p = null;
        String pId = origPlaylist.id;

        int filesResId = intent.getIntExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descrResId = intent.getIntExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypeResId = intent.getIntExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.FILENAME");
        // Only an empty filename disables saving here. A null filename still passes, and
        // savePlaylist then rejects it and broadcasts ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        }
        else
        {
          Resources res;
          if ((origPlaylist != null) && ((res = getResources()) != null))
          {
            // A new builder is created on every EXPAND, so a cancel only affects the expansion
            // that is running.
            this.playlistExpander = new Playlist.Builder(origPlaylist.id, origPlaylist.name);
            if (this.playlistExpander != null)
            {
              String[] filenames = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descrResId);
              String[] trackTypes = res.getStringArray(trackTypeResId);
              Playlist.Builder builder = this.playlistExpander;
              // Metadata is copied from the original playlist, while the tracks come from the four
              // resource arrays, which are read in parallel.
              builder.title = origPlaylist.title;
              builder.author = origPlaylist.author;
              builder.description = origPlaylist.description;
              builder.image = origPlaylist.image;
              p = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
            }
            else
            {
              p = null;
            }
          }
        }

        // A cancel before or during addTracks is reported as CANCELLED_EXPANDING even if build
        // returned a playlist.
        if ((this.cancelled) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, pId);
        }
        else if (p != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          if (p != null)
          {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction("net.mivorio.dev459376.app647429.Podcast24226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the cached one, so a later SAVE writes the expanded
            // version.
            cachedPlaylist = p;
            playlistExpandedIntent.putExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.PLAYLIST_ID", p.id);
            sendBroadcast(playlistExpandedIntent);
          }
          // Saving happens after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED before
          // PLAYLIST_SAVED or the save error.
          if (saveAfterExpanding)
          {
            savePlaylist(p, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, pId);
        }
      }
      else
      {
        // Nothing was loaded, so the error carries neither a filename nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }

    }
    else if ("net.mivorio.dev459376.app647429.Podcast24226.PlaylistManager.action.SAVE".equals(action))
    {
      // Uses whatever is cached. savePlaylist then moves the status to SAVED or ERROR_SAVING, and
      // a null cache counts as a failure.
      setStatus(PlaylistStatus.SAVING);

      savePlaylist(cachedPlaylist, intent.getStringExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.FILENAME"));
    }
    else if ("net.mivorio.dev459376.app647429.Podcast24226.PlaylistManager.action.CANCEL".equals(action))
    {
      // do nothing
    }
  }

  /**
   * When the status is SAVING, the loader is left alone so that a write in progress is not marked
   * cancelled. Otherwise a loader that is loading or saving, and a builder that is pending or
   * running, are cancelled as the service goes away.
   */
  @Override
  public void onDestroy()
  {
    if (status != PlaylistStatus.SAVING)
    {
      if ((this.playlistLoader != null) && ((this.playlistLoader.state == Playlist.Loader.State.LOADING) || (this.playlistLoader.state == Playlist.Loader.State.SAVING)))
      {
        this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
      }
    }

    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Builder.State.PENDING) || (this.playlistExpander.state == Playlist.Builder.State.RUNNING)))
    {
      this.playlistExpander.cancel();
    }

    super.onDestroy();
  }



  /**
   * Uses commit, which writes synchronously, so getStatus called from another component right
   * afterwards reads the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences sp = getSharedPreferences("net.mivorio.dev459376.app647429.Podcast24226.PlaylistManager", MODE_PRIVATE);
    if (sp != null)
    {
      SharedPreferences.Editor e = sp.edit();
      if (e != null)
      {
        e.putString("STATUS", newStatus.name());
        e.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent playlistErrorIntent = new Intent();
    playlistErrorIntent.setAction("net.mivorio.dev459376.app647429.Podcast24226.PlaylistManager.broadcast.ERROR");
    playlistErrorIntent.addCategory("android.intent.category.DEFAULT");
    // The status is always included, so receivers can tell which phase failed; the filename and id
    // are added only when present.
    playlistErrorIntent.putExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      playlistErrorIntent.putExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      playlistErrorIntent.putExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(playlistErrorIntent);
  }

  /**
   * Writes the playlist through a Loader that wraps it, into a private app file that replaces any
   * earlier file of that name. The method ends in exactly one broadcast: PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist(Playlist pl, String filename) {
    boolean success = false;

    if ((pl != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);

      this.playlistLoader = new Playlist.Loader(pl);

      if (this.playlistLoader != null)
      {
        // The loader is stored in the field before writing, so onDestroy can see its SAVING state.
        Playlist.Loader saver = this.playlistLoader;
        saver.state = Playlist.Loader.State.SAVING;
        try
        {
          DataOutputStream stream = null;
          try
          {
            stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            saver.write(stream);
            saver.state = Playlist.Loader.State.DONE;
          }
          catch (IOException ioe)
          {
            // The loader is marked FAILED and the exception rethrown, so the outer catch skips
            // setting success.
            saver.state = Playlist.Loader.State.FAILED;
            throw ioe;
          }
          finally
          {
            // Flushing inside try/finally makes sure close still runs when the flush throws; a
            // flush or close failure also leaves success false.
            if (stream != null)
            {
              try
              {
                stream.flush();
              }
              finally
              {
                stream.close();
              }
            }

          }
          success = true;
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
        }
      }

    }

    if (success)
    {
      setStatus(PlaylistStatus.SAVED);
      Intent playlistSavedIntent = new Intent();
      playlistSavedIntent.setAction("net.mivorio.dev459376.app647429.Podcast24226.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistSavedIntent.addCategory("android.intent.category.DEFAULT");
      playlistSavedIntent.putExtra("net.mivorio.dev459376.app647429.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(playlistSavedIntent);
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The timestamp is taken before loading, so the age is measured from the start of the call.
   * Example: with timeout 86,400,000 (one day) and a file saved 25 h earlier, the age is
   * 90,000,000, which is over the limit, so the status becomes STALE and null is returned. A
   * timestamp in the future also counts as stale.
   */
  private Playlist loadPlaylist(String filename, long timeout)
  {
    this.playlistLoader = new Playlist.Loader();
    if (this.playlistLoader != null)
    {
      try
      {
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        // A cancelled or failed load returns null without touching the status, which stays
        // LOADING.
        if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.state == Playlist.Loader.State.FAILED))
        {
          return null;
        }
        long timeSinceSaved = now - this.playlistLoader.timestamp;
        if ((timeout > 0L) && ((timeSinceSaved < 0L) || (timeSinceSaved > timeout)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        // The playlist is built from the data the loader read.
        Playlist p = new Playlist(this.playlistLoader, this);
        setStatus(PlaylistStatus.FRESH);
        return p;
      }
      catch (FileNotFoundException fnf)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    }
    else
    {
      return null;
    }

    return null;
  }

  /**
   * Static accessors for the shared cache, which other classes read after a PLAYLIST_LOADED or
   * PLAYLIST_EXPANDED broadcast.
   */
  static Playlist getCachedPlaylist()
  {
    return cachedPlaylist;
  }

  static void setCachedPlaylist(Playlist pl)
  {
    cachedPlaylist = pl;
  }

  /**
   * Reads the persisted status, so it works without a reference to the service. It returns UNKNOWN
   * when nothing has been stored. The stored string always comes from name() in setStatus, so
   * valueOf can parse it.
   */
  static PlaylistStatus getStatus(ContextWrapper cw) {
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = cw.getSharedPreferences("net.mivorio.dev459376.app647429.Podcast24226.PlaylistManager", MODE_PRIVATE);
    if ((sp != null) && (sp.contains("STATUS")))
    {
      s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return s;
  }

  static boolean isExpanding(ContextWrapper cw)
  {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and isSaving counts it as saving too, so during expansion
   * both helpers return true.
   */
  static boolean isLoading(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
}
