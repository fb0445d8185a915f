/*
 * The launcher screen lists one podcast's episodes and shows track info for a chosen row. onCreate
 * registers PlaylistReceiver and then either shows the manager's cached playlist or sends the
 * manager service a LOAD request. The receiver answers the manager's broadcasts: a loaded or
 * expanded playlist is shown from the cache, and a missing file or a failed load starts
 * expandPlaylist. Track info runs in steps: showTrackInfo posts a timeout message and starts one
 * of three lookups, whose callbacks fill the trackInfo fields, compose trackInfoText and show the
 * info dialog. Those fields outlive a restart through the saved-instance bundle.
 */
package net.mivorio.dev459376.app647429;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The launcher screen: the podcast's episodes. Its playlist comes from
 * Podcast24226_PlaylistManager, which loads the saved playlist file or, when there is none (or it
 * is stale or unreadable), builds the playlist from the episode arrays and saves it. Tapping an
 * episode opens it; the row's context menu shows its track info.
 */
public class Podcast24226 extends MivorioActivity {

	/**
	 * Compared with the cached playlist's id and with the PLAYLIST_ID extra of PLAYLIST_EXPANDED,
	 * so another podcast's cached playlist is not shown here.
	 */
	static final String PLAYLIST_ID = "Podcast24226";
	/**
	 * Sent as the FILENAME extra with LOAD and EXPAND; a LOADED, NOT_LOADED or ERROR broadcast
	 * counts as this screen's only when its FILENAME extra equals this.
	 */
	static final String PLAYLIST_FILENAME = "Podcast24226_playlist.dat";
	/** How long a track info lookup may take before it is given up. */
	static final long TRACK_INFO_TIMEOUT_MS = 15000L;

	/**
	 * Each action is this prefix plus a suffix such as "LOAD" or "EXPAND", each broadcast the next
	 * prefix plus a name such as "PLAYLIST_LOADED", and each extra key MANAGER_EXTRA plus a name
	 * such as "FILENAME".
	 */
	private static final String MANAGER_ACTION = "net.mivorio.dev459376.app647429.Podcast24226.PlaylistManager.action.";
	private static final String MANAGER_BROADCAST = "net.mivorio.dev459376.app647429.Podcast24226.PlaylistManager.broadcast.";
	private static final String MANAGER_EXTRA = "net.mivorio.dev459376.app647429.PlaylistManager.extra.";
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Item id of the single entry in a row's context menu, checked in onContextItemSelected.
	 */
	private static final int MENU_TRACK_INFO = 1;
	/** The what of the pending timeout message, whose callback is a TrackInfoTimeout. */
	private static final int MSG_TRACK_INFO_TIMEOUT = 18;
	/**
	 * Bundle key of a six-string array in the order title, artist, album, year, Shoutcast,
	 * description, which onCreate reads back by index.
	 */
	private static final String STATE_TRACK_INFO = "trackInfo";

	/**
	 * ParentChecker holds no fields, so one static instance serves every instance of this screen.
	 */
	private static final ParentChecker parentChecker = new ParentChecker();

	/**
	 * Created while the activity is constructed on the main thread, so the timeout message and
	 * EpisodeInfoTask both run there.
	 */
	private final Handler handler = new Handler();
	private final EpisodeAdapter adapter = new EpisodeAdapter();
	private PlaylistReceiver playlistReceiver;
	private TrackInfoLookup trackInfoLookup;
	/**
	 * Set when a row's context menu is built and read when its entry is chosen; -1 until then,
	 * which getItem turns into null.
	 */
	private int contextMenuPosition = -1;
	/**
	 * onCreateDialog reads this only when it builds the info dialog, so composeTrackInfoText must
	 * run before showDialog(DIALOG_TRACK_INFO).
	 */
	private String trackInfoText = "";

	// Read and written by the track info callbacks below.
	String lastBadHtml;
	/**
	 * True from showing the info dialog until its dismissal; onSaveInstanceState saves the fields
	 * only while it is set.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// As a top-level screen it returns the list of top-level screens, which the options menu
		// turns into links to the others.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The style argument does not change the result; it is true when another listed screen
		// class exists in the app's package.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast_list_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate sets the layout and installs the toolbar, so findViewById and
		// setToolbarTitle work only after it.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast24226_activity_title);

		RecyclerView list = findViewById(R.id.episode_list);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
		list.setAdapter(adapter);

		// The track info dialog shown before a restart is rebuilt from its saved fields.
		String[] saved = savedInstanceState == null ? null : savedInstanceState.getStringArray(STATE_TRACK_INFO);
		// Managed dialogs are rebuilt through onCreateDialog after onCreate, so trackInfoText is
		// composed here first; setting showingTrackInfo keeps the fields saved across a further
		// restart.
		if (saved != null) {
			trackInfoTitle = saved[0];
			trackInfoArtist = saved[1];
			trackInfoAlbum = saved[2];
			trackInfoYear = saved[3];
			trackInfoShoutcast = saved[4];
			trackInfoDescription = saved[5];
			showingTrackInfo = true;
			composeTrackInfoText(this);
		}

		// Registered before LOAD or EXPAND is sent, so the manager's answer to them reaches this
		// receiver.
		playlistReceiver = new PlaylistReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MANAGER_BROADCAST + "PLAYLIST_LOADED");
		filter.addAction(MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER_BROADCAST + "PLAYLIST_EXPANDED");
		filter.addAction(MANAGER_BROADCAST + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED lets no other app's
			// broadcast reach the receiver.
			registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(playlistReceiver, filter);
		}

		// A playlist already in memory is shown at once; otherwise the saved file is loaded.
		Playlist cached = Podcast24226_PlaylistManager.getCachedPlaylist();
		// An empty cached playlist with this id, such as the skeleton from expandPlaylist, is not
		// shown; LOAD is sent instead.
		if (cached != null && PLAYLIST_ID.equals(cached.id) && cached.size() > 0) {
			adapter.setPlaylist(cached);
		} else {
			Intent load = managerIntent("LOAD");
			load.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
			startService(load);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The lookup that the progress dialog waited for ended with the old instance.
		removeDialog(DIALOG_GETTING_TRACK_INFO);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved once the info dialog is dismissed, so a restart does not bring it back.
		if (showingTrackInfo) {
			outState.putStringArray(STATE_TRACK_INFO, new String[] {trackInfoTitle, trackInfoArtist,
					trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription});
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the pending timeout so TrackInfoTimeout cannot run for a destroyed screen, and
		// cancels a running stream lookup.
		cancelTrackInfo();
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		super.onDestroy();
	}

	private Intent managerIntent(String action) {
		// An explicit intent to the manager service; the action suffix selects what it does.
		return new Intent(MANAGER_ACTION + action, null, this, Podcast24226_PlaylistManager.class);
	}

	/**
	 * The saved playlist could not be used: an empty playlist with the podcast's details becomes
	 * the cached one, and the manager fills it from the episode arrays and saves it.
	 */
	private void expandPlaylist() {
		// Holds no tracks until the manager fills it; being cached, showCachedPlaylist finds it
		// with its tracks after PLAYLIST_EXPANDED.
		Playlist skeleton = new Playlist(PLAYLIST_ID, getString(R.string.Podcast24226_activity_title));
		skeleton.title = getString(R.string.Podcast24226_podcast_title);
		skeleton.author = getString(R.string.Podcast24226_podcast_author);
		skeleton.description = getString(R.string.Podcast24226_podcast_description);
		Podcast24226_PlaylistManager.setCachedPlaylist(skeleton);

		Intent expand = managerIntent("EXPAND");
		expand.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Podcast24226_files);
		expand.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Podcast24226_titles);
		expand.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast24226_descriptions);
		expand.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast24226_track_types);
		expand.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to write the filled playlist to PLAYLIST_FILENAME, so that a later
		// launch can LOAD it.
		expand.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	private void showCachedPlaylist() {
		Playlist cached = Podcast24226_PlaylistManager.getCachedPlaylist();
		// Checked again because the cache may hold another podcast's playlist by the time a
		// broadcast arrives.
		if (cached != null && PLAYLIST_ID.equals(cached.id)) {
			adapter.setPlaylist(cached);
		}
	}

	/** The manager's answers about this screen's playlist file or playlist. */
	private final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A broadcast without a FILENAME extra gives null here, so it is not this screen's.
			boolean ourFile = PLAYLIST_FILENAME.equals(intent.getStringExtra(MANAGER_EXTRA + "FILENAME"));
			if ((MANAGER_BROADCAST + "PLAYLIST_LOADED").equals(action) && ourFile) {
				showCachedPlaylist();
			} else if ((MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action)
					&& PLAYLIST_ID.equals(intent.getStringExtra(MANAGER_EXTRA + "PLAYLIST_ID"))) {
				showCachedPlaylist();
			} else if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action) && ourFile) {
				expandPlaylist();
			} else if ((MANAGER_BROADCAST + "ERROR").equals(action) && ourFile && isLoadStatus(intent)) {
				// A load that ended in an error is rebuilt; a failed save of our file must not start
				// another expansion.
				expandPlaylist();
			}
		}

		private boolean isLoadStatus(Intent intent) {
			String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
			// Only the two load outcomes count; a null status or ERROR_SAVING returns false.
			return PlaylistStatus.ERROR_LOADING.name().equals(status)
					|| PlaylistStatus.CANCELLED_LOADING.name().equals(status);
		}
	}

	private void openEpisode(int position) {
		Intent intent = new Intent(this, Podcast24226_Episode.class);
		// The row position is the track's index, since the adapter shows the playlist's items one
		// row each in order.
		intent.putExtra("TRACK_INDEX", position);
		startActivity(intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_TRACK_INFO) {
			// A position of -1 or beyond the list gives no item; the selection is still consumed
			// and nothing is shown.
			AudioItem audioItem = adapter.playlist == null ? null : adapter.playlist.getItem(contextMenuPosition);
			if (audioItem != null) {
				showTrackInfo(audioItem);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Shows the progress dialog and looks the item's track info up: a stream asks its server, a
	 * local file is read for its tags, a podcast episode shows its own title and description. A
	 * lookup that has not answered after TRACK_INFO_TIMEOUT_MS ends with a message.
	 */
	private void showTrackInfo(AudioItem item) {
		// Clears the previous lookup's timeout and lookup, so an earlier item's answer cannot
		// replace this one.
		cancelTrackInfo();
		showDialog(DIALOG_GETTING_TRACK_INFO);
		// Obtained with a callback, so when it falls due the handler runs TrackInfoTimeout; its
		// what lets hasMessages and removeMessages find it.
		Message timeout = Message.obtain(handler, new TrackInfoTimeout(this));
		timeout.what = MSG_TRACK_INFO_TIMEOUT;
		handler.sendMessageDelayed(timeout, TRACK_INFO_TIMEOUT_MS);

		if (item.isStream()) {
			trackInfoLookup = new TrackInfoLookup(item.fileUri, new StreamInfoCallback(this, item));
			trackInfoLookup.start();
		} else if (item.isLocal()) {
			TrackTags.read(this, item.fileUri, new LocalTagsListener(this, item));
		} else {
			// Posted rather than run at once, so the task removes the progress dialog after
			// showTrackInfo has returned.
			handler.post(new EpisodeInfoTask(this, item));
		}
	}

	private void cancelTrackInfo() {
		cancelTrackInfoTimeout(this);
		if (trackInfoLookup != null) {
			trackInfoLookup.cancel();
			trackInfoLookup = null;
		}
	}

	/** A stream's looked-up song is shown, unless the lookup has already timed out or was cancelled. */
	static void showStreamTrackInfo(Podcast24226 podcast, AudioItem item, TrackInfo trackInfo) {
		// Cleared whatever happens next, since the lookup has answered and needs no cancelling.
		podcast.trackInfoLookup = null;
		// The pending timeout message serves as the flag: once TrackInfoTimeout ran or
		// cancelTrackInfo removed it, the result is dropped.
		if (!podcast.handler.hasMessages(MSG_TRACK_INFO_TIMEOUT)) {
			return;
		}
		podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
		cancelTrackInfoTimeout(podcast);
		// An empty title from the server falls back to the episode's own title.
		podcast.trackInfoTitle = trackInfo.title.isEmpty() ? item.title : trackInfo.title;
		podcast.trackInfoArtist = trackInfo.artist;
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		// onAir picks a status line filled with bitrate, listeners and maximum listeners, or the
		// off-air text.
		podcast.trackInfoShoutcast = trackInfo.onAir
				? podcast.getString(R.string.track_info_stream_status, trackInfo.bitrate, trackInfo.listeners, trackInfo.maxListeners)
				: podcast.getString(R.string.track_info_off_air);
		podcast.trackInfoDescription = item.description;
		composeTrackInfoText(podcast);
		podcast.showingTrackInfo = true;
		removeTrackInfoDialog(podcast);
		podcast.showDialog(DIALOG_TRACK_INFO);
	}

	/** Cancels the pending timeout of a track info lookup. */
	static void cancelTrackInfoTimeout(Podcast24226 podcast) {
		podcast.handler.removeMessages(MSG_TRACK_INFO_TIMEOUT);
	}

	/** Composes the track info dialog's text from the fields; empty fields are left out. */
	static void composeTrackInfoText(Podcast24226 podcast) {
		StringBuilder text = new StringBuilder();
		podcast.appendLine(text, R.string.track_info_title, podcast.trackInfoTitle);
		podcast.appendLine(text, R.string.track_info_artist, podcast.trackInfoArtist);
		podcast.appendLine(text, R.string.track_info_album, podcast.trackInfoAlbum);
		podcast.appendLine(text, R.string.track_info_year, podcast.trackInfoYear);
		// Added as it stands, without a format resource, because it is already a formatted line.
		if (!isEmpty(podcast.trackInfoShoutcast)) {
			text.append(podcast.trackInfoShoutcast).append('\n');
		}
		if (!isEmpty(podcast.trackInfoDescription)) {
			// A newline before the description puts a blank line after the preceding fields.
			text.append('\n').append(podcast.trackInfoDescription);
		}
		// trim drops the trailing newline of the last line and the leading one of a lone
		// description; with only a title set, the text is that single formatted line.
		podcast.trackInfoText = text.toString().trim();
	}

	/** Drops the track info dialog, so that showDialog builds it again with the new text. */
	static void removeTrackInfoDialog(Podcast24226 podcast) {
		podcast.removeDialog(DIALOG_TRACK_INFO);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private void appendLine(StringBuilder text, int formatResId, String value) {
		if (!isEmpty(value)) {
			text.append(getString(formatResId, value)).append('\n');
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_GETTING_TRACK_INFO) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Back press cancels the dialog, and the listener then removes the timeout and cancels
			// a stream lookup.
			progress.setCancelable(true);
			progress.setOnCancelListener(dialog -> cancelTrackInfo());
			return progress;
		}
		if (id == DIALOG_TRACK_INFO) {
			AlertDialog info = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			// Dismissal clears the flag, so a later restart does not restore the dialog.
			info.setOnDismissListener(dialog -> showingTrackInfo = false);
			return info;
		}
		return super.onCreateDialog(id);
	}

	private final class EpisodeAdapter extends RecyclerView.Adapter<EpisodeHolder> {
		Playlist playlist;

		void setPlaylist(Playlist playlist) {
			this.playlist = playlist;
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			// No rows until a playlist is set, so onBindViewHolder never sees a null playlist.
			return playlist == null ? 0 : playlist.size();
		}

		@Override
		public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new EpisodeHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.podcast_list_row, parent, false));
		}

		@Override
		public void onBindViewHolder(EpisodeHolder holder, int position) {
			AudioItem item = playlist.getItem(position);
			holder.title.setText(item == null ? "" : item.title);
		}
	}

	private final class EpisodeHolder extends RecyclerView.ViewHolder
			implements SelectiveDividerItemDecoration.Selectable, View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		EpisodeHolder(View row) {
			super(row);
			title = row.findViewById(R.id.episode_title);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		/** Every episode is set off from the one above it. */
		@Override
		public boolean isDividerEnabled() {
			return true;
		}

		@Override
		public void onClick(View v) {
			// NO_POSITION while rows are being rebuilt, for example right after setPlaylist; such
			// a tap is ignored.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				openEpisode(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Kept because onContextItemSelected is not told which row was pressed; NO_POSITION is
			// -1 and yields no item.
			contextMenuPosition = getAdapterPosition();
			menu.setHeaderTitle(title.getText());
			menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.menu_track_info);
		}
	}

	static final class StreamInfoCallback implements TrackInfoLookup.Callback {
		final Podcast24226 podcast;
		final AudioItem item;

		StreamInfoCallback(Podcast24226 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onError(String htmlResults, int responseCode) {
			// Code -3 falls through to -1, and both keep the server's HTML in lastBadHtml; no
			// dialog changes here, so the wait ends with the timeout.
			switch (responseCode) {
				case -3:
					;
				case -1:
					podcast.lastBadHtml = htmlResults;
			}
		}

		@Override
		public final void onResult(TrackInfo trackInfo) {
			showStreamTrackInfo(podcast, item, trackInfo);
		}
	}

	static final class LocalTagsListener implements TrackTagsListener {
		LocalTagsListener(Podcast24226 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onTagsRead(TrackTags info) {
			// Removes the progress dialog and cancels the timeout whether or not the timeout has
			// already fired.
			this.podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);

			cancelTrackInfoTimeout(this.podcast);

			this.podcast.trackInfoTitle = this.item.title;
			// With no tags the artist, album and year lines are left out; the title always comes
			// from the item.
			if (info != null) {
				this.podcast.trackInfoArtist = info.artist;
				this.podcast.trackInfoAlbum = info.album;
				this.podcast.trackInfoYear = info.year;
			} else {
				this.podcast.trackInfoArtist = "";
				this.podcast.trackInfoAlbum = "";
				this.podcast.trackInfoYear = "";
			}
			this.podcast.trackInfoShoutcast = "";
			this.podcast.trackInfoDescription = this.item.description;

			composeTrackInfoText(this.podcast);

			this.podcast.showingTrackInfo = true;
			removeTrackInfoDialog(this.podcast);
			this.podcast.showDialog(DIALOG_TRACK_INFO);
		}

		final Podcast24226 podcast;
		final AudioItem item;
	}

	/**
	 * This path always opens the track info dialog with only the item's title and description. Artist, album, year
	 * and Shoutcast are left empty.
	 */
	static final class EpisodeInfoTask implements Runnable {
		EpisodeInfoTask(Podcast24226 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void run() {
			this.podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);

			cancelTrackInfoTimeout(this.podcast);

			// Removing it before the text is composed works because onCreateDialog reads
			// trackInfoText only when showDialog runs below.
			removeTrackInfoDialog(this.podcast);

			this.podcast.trackInfoTitle = this.item.title;
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
			this.podcast.trackInfoShoutcast = "";
			this.podcast.trackInfoDescription = this.item.description;

			composeTrackInfoText(this.podcast);

			this.podcast.showingTrackInfo = true;
			this.podcast.showDialog(DIALOG_TRACK_INFO);
		}

		final Podcast24226 podcast;
		final AudioItem item;
	}

	static final class TrackInfoTimeout implements Runnable {
		TrackInfoTimeout(Podcast24226 podcast) {
			this.podcast = podcast;
		}

		@Override
		public final void run() {
			// The stream lookup keeps running; its later answer is dropped by showStreamTrackInfo
			// because this message is no longer pending.
			this.podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
		}

		final Podcast24226 podcast;
	}
}
