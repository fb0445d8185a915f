package net.mivorio.dev459376.app647429;

/**
 * What a stream server's status page tells about the stream: the song playing now and the
 * stream's state.
 */
public class TrackInfo {
	/** The song as the server reports it, for example "Artist - Title"; "" when none. */
	public String song = "";
	/** The song split at its first " - ": artist and title; with no separator, artist is "". */
	public String artist = "";
	public String title = "";
	/** Whether a source is connected to the server (stream status 1). */
	public boolean onAir;
	public int listeners;
	public int maxListeners;
	public int bitrate;
}
