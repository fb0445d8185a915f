package net.mivorio.dev459376.app647429;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/** The tags of a local audio file. A tag the file does not have is "". */
public class TrackTags {
	public final String artist;
	public final String album;
	public final String year;

	TrackTags(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of fileUri (a path, a file:// or a content:// URI) on a background thread and
	 * answers the listener on the main thread, with null when the file cannot be read.
	 */
	static void read(Context context, final String fileUri, final TrackTagsListener listener) {
		final Context appContext = context.getApplicationContext();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			final TrackTags tags = readNow(appContext, fileUri);
			mainHandler.post(() -> listener.onTagsRead(tags));
		}, "TrackTags").start();
	}

	private static TrackTags readNow(Context context, String fileUri) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			Uri uri = Uri.parse(fileUri);
			if ("content".equals(uri.getScheme())) {
				retriever.setDataSource(context, uri);
			} else if ("file".equals(uri.getScheme())) {
				retriever.setDataSource(uri.getPath());
			} else {
				retriever.setDataSource(fileUri);
			}
			return new TrackTags(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException or RuntimeException for a file it cannot open.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value == null ? "" : value.trim();
	}
}
