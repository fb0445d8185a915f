package net.mivorio.dev459376.app647429;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a podcast episode, a live stream or a file on the device. The player
 * broadcasts the current one as a Parcelable extra.
 */
public class AudioItem implements Parcelable
{
  /** A podcast episode: a remote file that can be streamed or downloaded. */
  public static final String TYPE_PODCAST = "podcast";
  /** A live stream: played from its URL, never downloaded. */
  public static final String TYPE_STREAM = "stream";
  /** A file already on the device (a path or a file:// URI). */
  public static final String TYPE_LOCAL = "local";

  public String title;
  public String description;
  public String fileUri;
  public String artist;
  public String album;
  public String pubDate;
  public int durationSeconds;
  public String trackType;

  /** The empty item, which stands for "no track": it has no file. */
  public AudioItem()
  {
    this("", "", "", "");
  }

  public AudioItem(String fileUri, String title, String description, String trackType)
  {
    this.fileUri = fileUri;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
    this.artist = "";
    this.album = "";
    this.pubDate = "";
  }

  public boolean isRemote()
  {
    return TYPE_PODCAST.equals(trackType) && !isMissing();
  }

  public boolean isStream()
  {
    return TYPE_STREAM.equals(trackType) && !isMissing();
  }

  public boolean isLocal()
  {
    return TYPE_LOCAL.equals(trackType) && !isMissing();
  }

  public boolean isMissing()
  {
    return (fileUri == null) || (fileUri.length() == 0);
  }

  /** Two items are the same track when they have the same file; an item without one matches none. */
  public boolean isSameItem(AudioItem other)
  {
    return (other != null) && !isMissing() && fileUri.equals(other.fileUri);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(fileUri);
    dest.writeString(artist);
    dest.writeString(album);
    dest.writeString(pubDate);
    dest.writeInt(durationSeconds);
    dest.writeString(trackType);
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      AudioItem item = new AudioItem();
      item.title = in.readString();
      item.description = in.readString();
      item.fileUri = in.readString();
      item.artist = in.readString();
      item.album = in.readString();
      item.pubDate = in.readString();
      item.durationSeconds = in.readInt();
      item.trackType = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
