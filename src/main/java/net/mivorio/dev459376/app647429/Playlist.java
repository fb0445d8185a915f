package net.mivorio.dev459376.app647429;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's list of tracks with the podcast's own details. Podcast24226_PlaylistManager makes
 * one with a {@link Builder} from the resource arrays, and saves and loads it with a
 * {@link Loader}. The player keeps {@link #playbackState} and the current index up to date.
 */
public class Playlist
{
  static final String DEFAULT_ACTIVITY_CLASS_NAME = "net.mivorio.dev459376.app647429.Podcast24226_Episode";
  static final String DEFAULT_CLASS_NAME_HINT = "Podcast24226_Episode";

  public String id;
  public String name;
  public String title;
  public String author;
  public String description;
  public String image;
  /** The episode screen adopts the player's playlist when its class name equals this... */
  public String activityClassName;
  /** ...or contains this, so it is never null or empty. */
  public String classNameHint;
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  private final AudioItem[] items;
  private volatile int currentIndex = -1;

  /** An empty playlist, the skeleton that EXPAND fills with the episodes. */
  public Playlist(String id, String name)
  {
    this(id, name, new AudioItem[0]);
  }

  private Playlist(String id, String name, AudioItem[] items)
  {
    this.id = id;
    this.name = name;
    this.items = items;
    this.activityClassName = DEFAULT_ACTIVITY_CLASS_NAME;
    this.classNameHint = DEFAULT_CLASS_NAME_HINT;
  }

  /**
   * The playlist a loader has just read. The context is the one the loader read the file from.
   *
   * @throws IllegalStateException when the loader has not read a playlist (cancelled or failed)
   */
  Playlist(Loader loader, Context context)
  {
    this(loaded(loader, context).id, loader.playlist.name, loader.playlist.items);
    Playlist source = loader.playlist;
    this.title = source.title;
    this.author = source.author;
    this.description = source.description;
    this.image = source.image;
    if ((source.activityClassName != null) && (source.activityClassName.length() > 0))
      this.activityClassName = source.activityClassName;
    if ((source.classNameHint != null) && (source.classNameHint.length() > 0))
      this.classNameHint = source.classNameHint;
    this.playbackState = source.playbackState;
    this.currentIndex = source.currentIndex;
  }

  private static Playlist loaded(Loader loader, Context context)
  {
    if ((loader == null) || (context == null) || (loader.state != Loader.State.DONE) || (loader.playlist == null))
      throw new IllegalStateException("the loader holds no loaded playlist");
    return loader.playlist;
  }

  int size()
  {
    return items.length;
  }

  AudioItem getItem(int i)
  {
    return isValidIndex(i) ? items[i] : null;
  }

  boolean isValidIndex(int i)
  {
    return (i >= 0) && (i < items.length);
  }

  /** The index of the track the player is on, -1 when none. */
  int getCurrentIndex()
  {
    return currentIndex;
  }

  AudioItem getCurrentItem()
  {
    return getItem(currentIndex);
  }

  /** Sets the track the player is on; -1 or any index outside the list clears it. */
  void setCurrentIndex(int i)
  {
    currentIndex = isValidIndex(i) ? i : -1;
  }

  boolean isSamePlaylist(Playlist other)
  {
    return (other != null) && (id != null) && id.equals(other.id);
  }

  /**
   * Writes a playlist to a stream or reads one from a file in the app's private storage. The
   * format: magic, version, timestamp, the playlist's fields, the number of tracks, each track's
   * fields, and an end marker. Strings are written as a length (-1 for null) and UTF-8 bytes.
   */
  static class Loader
  {
    enum State {LOADING, SAVING, CANCELLED, DONE, FAILED}

    private static final int MAGIC = 0x504C5354; // "PLST"
    private static final int VERSION = 1;
    private static final int END = 0x454E4421; // "END!"
    private static final int MAX_STRING_BYTES = 1 << 20;
    private static final int MAX_TRACKS = 100000;

    volatile State state;
    /** When the file was written, in milliseconds since the epoch. */
    long timestamp;
    private Playlist playlist;

    /** A loader that is about to load a playlist. */
    Loader()
    {
      this.state = State.LOADING;
    }

    /** A loader that is about to save the given playlist. */
    Loader(Playlist playlist)
    {
      this.playlist = playlist;
      this.state = State.SAVING;
    }

    boolean isCancelled()
    {
      return state == State.CANCELLED;
    }

    /**
     * Reads the playlist from the app's private file. A loader cancelled meanwhile stops reading
     * and keeps no playlist.
     *
     * @throws FileNotFoundException when there is no such file
     * @throws IOException when the file cannot be read or is not a playlist file
     */
    void load(Context context, String filename) throws IOException
    {
      if (isCancelled())
        return;
      state = State.LOADING;
      playlist = null;
      DataInputStream in = null;
      try
      {
        try
        {
          in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        }
        catch (IllegalArgumentException badName)
        {
          throw new IOException("not a file name: " + filename, badName);
        }
        Playlist p = read(in);
        if ((p == null) || isCancelled())
          return; // cancelled while reading
        playlist = p;
        state = State.DONE;
      }
      catch (IOException ioe)
      {
        if (!isCancelled())
          state = State.FAILED;
        throw ioe;
      }
      finally
      {
        if (in != null)
          in.close();
      }
    }

    private Playlist read(DataInputStream in) throws IOException
    {
      if (in.readInt() != MAGIC)
        throw new IOException("not a playlist file");
      int version = in.readInt();
      if (version != VERSION)
        throw new IOException("unknown playlist file version " + version);
      long writtenAt = in.readLong();
      String id = readString(in);
      String name = readString(in);
      String title = readString(in);
      String author = readString(in);
      String description = readString(in);
      String image = readString(in);
      String activityClassName = readString(in);
      String classNameHint = readString(in);
      String stateName = readString(in);
      int current = in.readInt();
      int count = in.readInt();
      if ((count < 0) || (count > MAX_TRACKS))
        throw new IOException("corrupt playlist file: " + count + " tracks");
      List<AudioItem> tracks = new ArrayList<AudioItem>(Math.min(count, 64));
      for (int i = 0; i < count; i++)
      {
        if (isCancelled())
          return null;
        AudioItem item = new AudioItem();
        item.title = readString(in);
        item.description = readString(in);
        item.fileUri = readString(in);
        item.artist = readString(in);
        item.album = readString(in);
        item.pubDate = readString(in);
        item.durationSeconds = in.readInt();
        item.trackType = readString(in);
        tracks.add(item);
      }
      if (in.readInt() != END)
        throw new IOException("corrupt playlist file: no end marker");
      if (isCancelled())
        return null;

      Playlist p = new Playlist(id, name, tracks.toArray(new AudioItem[0]));
      p.title = title;
      p.author = author;
      p.description = description;
      p.image = image;
      p.activityClassName = activityClassName;
      p.classNameHint = classNameHint;
      try
      {
        p.playbackState = AudioService.PlaybackState.valueOf(stateName);
      }
      catch (RuntimeException unknownState)
      {
        throw new IOException("corrupt playlist file: playback state " + stateName, unknownState);
      }
      p.setCurrentIndex(current);
      timestamp = writtenAt;
      return p;
    }

    /** Writes the playlist given to the constructor, stamped with the current time. */
    void write(DataOutputStream out) throws IOException
    {
      Playlist p = playlist;
      if (p == null)
        throw new IOException("no playlist to write");
      long now = System.currentTimeMillis();
      out.writeInt(MAGIC);
      out.writeInt(VERSION);
      out.writeLong(now);
      writeString(out, p.id);
      writeString(out, p.name);
      writeString(out, p.title);
      writeString(out, p.author);
      writeString(out, p.description);
      writeString(out, p.image);
      writeString(out, p.activityClassName);
      writeString(out, p.classNameHint);
      writeString(out, (p.playbackState != null ? p.playbackState : AudioService.PlaybackState.Stopped).name());
      out.writeInt(p.currentIndex);
      out.writeInt(p.items.length);
      for (AudioItem item : p.items)
      {
        writeString(out, item.title);
        writeString(out, item.description);
        writeString(out, item.fileUri);
        writeString(out, item.artist);
        writeString(out, item.album);
        writeString(out, item.pubDate);
        out.writeInt(item.durationSeconds);
        writeString(out, item.trackType);
      }
      out.writeInt(END);
      timestamp = now;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException
    {
      if (s == null)
      {
        out.writeInt(-1);
        return;
      }
      byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
      out.writeInt(bytes.length);
      out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException
    {
      int length = in.readInt();
      if (length == -1)
        return null;
      if ((length < -1) || (length > MAX_STRING_BYTES))
        throw new IOException("corrupt playlist file: string of " + length + " bytes");
      byte[] bytes = new byte[length];
      in.readFully(bytes);
      return new String(bytes, StandardCharsets.UTF_8);
    }
  }

  /**
   * Makes a playlist from the parallel arrays of the podcast's resources. The files array gives
   * the tracks; a missing title or description becomes "", a missing track type a podcast.
   */
  static class Builder
  {
    enum State {PENDING, RUNNING, DONE, CANCELLED}

    volatile State state = State.PENDING;
    String title;
    String author;
    String description;
    String image;
    private final String id;
    private final String name;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();

    Builder(String id, String name)
    {
      this.id = id;
      this.name = name;
    }

    void cancel()
    {
      state = State.CANCELLED;
    }

    boolean isCancelled()
    {
      return state == State.CANCELLED;
    }

    /** Adds one track per file; once cancelled it adds no more. */
    Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      if (isCancelled() || (files == null))
        return this;
      state = State.RUNNING;
      for (int i = 0; i < files.length; i++)
      {
        if (isCancelled())
          break;
        String type = at(trackTypes, i);
        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type.length() > 0 ? type : AudioItem.TYPE_PODCAST));
      }
      return this;
    }

    private static String at(String[] values, int i)
    {
      return ((values != null) && (i < values.length) && (values[i] != null)) ? values[i] : "";
    }

    /** The playlist with the tracks added so far (a cancelled builder's stay incomplete). */
    Playlist build()
    {
      Playlist p = new Playlist(id, name, tracks.toArray(new AudioItem[0]));
      p.title = title;
      p.author = author;
      p.description = description;
      p.image = image;
      if (!isCancelled())
        state = State.DONE;
      return p;
    }
  }
}
