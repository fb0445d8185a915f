/*
 * Robolectric tests of the podcast list screen, its playlist manager service and the track info
 * lookups. Each test starts the screen through the app's launcher intent, and then runs any
 * service intents the screen queued, one at a time, through runManager. Before each test the
 * static playlist cache is cleared so that no playlist carries over from an earlier test; tests
 * that need a known list put a three-track playlist into the cache before launching. The stream
 * lookup tests serve statusPage from a local HTTP server, which is stopped after each test.
 */
package net.mivorio.dev459376.app647429;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
	/**
	 * The Robolectric application, used for resources, file paths and the queue of started
	 * services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it.
	 */
	private volatile String statusPage;

	@Before
	public void clearPlaylist() {
		// Without this, a playlist cached by an earlier test would be shown and the screen would
		// not go through its load path.
		Podcast24226_PlaylistManager.setCachedPlaylist(null);
	}

	@After
	public void stopServer() {
		// Only the track info tests create a server; stop(0) closes it with no grace delay.
		if (server != null) server.stop(0);
	}

	/**
	 * setup() takes the activity through create, start and resume, and idle() then runs whatever
	 * the screen posted to the main looper.
	 */
	private Podcast24226 launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Podcast24226 a = Robolectric.buildActivity(Podcast24226.class, launcher).setup().get();
		idle();
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 1000 times at 10 ms, about ten seconds in all, and idles the main looper each
	 * time so callbacks posted from other threads get delivered; the final assert fails the test
	 * if the condition never held.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Runs the next intent the screen sent to the playlist manager, as Android would; returns its action. */
	private String runManager() throws InterruptedException {
		// Robolectric only records started services, so the next queued intent is popped here and
		// has to be run by hand.
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(Podcast24226_PlaylistManager.class.getName(), sent.getComponent().getClassName());
		ServiceController<Podcast24226_PlaylistManager> c =
				Robolectric.buildService(Podcast24226_PlaylistManager.class, sent).create().startCommand(0, 1);
		// The manager signals it is done by stopping itself, so the wait ends only when its work
		// has finished.
		waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
		idle();
		// Keeps only the last dot-separated part of the action, so an action ending in ".LOAD"
		// yields "LOAD".
		return sent.getAction().substring(sent.getAction().lastIndexOf('.') + 1);
	}

	private static RecyclerView list(Podcast24226 a) {
		return (RecyclerView) a.findViewById(R.id.episode_list);
	}

	private static String rowTitle(Podcast24226 a, int position) {
		// Returns null for rows that have not been laid out, so callers only ask for positions the
		// launch has already shown.
		RecyclerView.ViewHolder h = list(a).findViewHolderForAdapterPosition(position);
		return ((TextView) h.itemView.findViewById(R.id.episode_title)).getText().toString();
	}

	@Test
	public void firstStartBuildsAndSavesThePlaylistSecondStartLoadsIt() throws Exception {
		File saved = app.getFileStreamPath(Podcast24226.PLAYLIST_FILENAME);
		// Removing the saved file makes the first launch find no playlist on disk.
		saved.delete();
		Podcast24226 first = launch();
		assertEquals("LOAD", runManager());
		// With nothing to load, the manager then gets an EXPAND intent, which builds the list from
		// the title resources and writes the file.
		assertEquals("EXPAND", runManager());
		String[] titles = app.getResources().getStringArray(R.array.Podcast24226_titles);
		assertEquals(titles.length, list(first).getAdapter().getItemCount());
		assertEquals(titles[0], rowTitle(first, 0));
		assertTrue(saved.exists());
		assertEquals(app.getString(R.string.Podcast24226_podcast_author),
				Podcast24226_PlaylistManager.getCachedPlaylist().author);

		// Clearing the cache forces the second launch to read the playlist back from the saved
		// file.
		Podcast24226_PlaylistManager.setCachedPlaylist(null);
		Podcast24226 second = launch();
		assertEquals("LOAD", runManager());
		// The load succeeded, so no EXPAND follows it.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(titles.length, list(second).getAdapter().getItemCount());
		assertEquals(titles[1], rowTitle(second, 1));
	}

	@Test
	public void aFailedSaveShowsTheListWithoutRebuildingItAgain() throws Exception {
		File saved = app.getFileStreamPath(Podcast24226.PLAYLIST_FILENAME);
		saved.delete();
		assertTrue(saved.mkdirs()); // a directory where the file goes: it cannot be read or written
		Podcast24226 a = launch();
		assertEquals("LOAD", runManager());
		assertEquals("EXPAND", runManager());
		// The save failed, yet the built list is still shown in full below.
		assertEquals(PlaylistStatus.ERROR_SAVING, Podcast24226_PlaylistManager.getStatus(a));
		// The failed save must not queue another build.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(app.getResources().getStringArray(R.array.Podcast24226_titles).length,
				list(a).getAdapter().getItemCount());
	}

	private Podcast24226 launchWith(String[] files, String[] types) {
		// The three titles and descriptions are fixed; the callers choose the file paths and track
		// types.
		Podcast24226_PlaylistManager.setCachedPlaylist(new Playlist.Builder(Podcast24226.PLAYLIST_ID, "test")
				.addTracks(files, new String[] {"Live", "Mine", "Episode 3"},
						new String[] {"Live radio", "My file", "Third episode"}, types).build());
		return launch();
	}

	@Test
	public void tappingAnEpisodeOpensItsScreenOnThatTrack() {
		Podcast24226 a = launchWith(new String[] {"http://a/1.mp3", "http://a/2.mp3", "http://a/3.mp3"},
				new String[] {"podcast", "podcast", "podcast"});
		// Clicking the row at adapter position 2 should open the episode screen for that same
		// index.
		list(a).findViewHolderForAdapterPosition(2).itemView.performClick();
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(Podcast24226_Episode.class.getName(), opened.getComponent().getClassName());
		assertEquals(2, opened.getIntExtra("TRACK_INDEX", -1));
	}

	private Podcast24226 trackInfoScreen() throws Exception {
		// Port 0 lets the system pick a free port, read back in the stream URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The stream lookup is expected to request /7.html on the stream's host and port, so that
		// is the only path served.
		server.createContext("/7.html", exchange -> {
			byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			// The length is the UTF-8 byte count, which is what the client reads.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		// Row 0 is the stream, row 1 a local file and row 2 a podcast episode.
		return launchWith(new String[] {stream, "/sdcard/Music/mine.mp3", "http://a/3.mp3"},
				new String[] {"stream", "local", "podcast"});
	}

	/** Long-presses the row and chooses "Track info" in its context menu. */
	private static void trackInfo(Podcast24226 a, int position) {
		View row = list(a).findViewHolderForAdapterPosition(position).itemView;
		// The long press must be handled, and it shows the context menu as an AlertDialog.
		assertTrue(row.performLongClick());
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 must be the track info entry before it is clicked.
		assertEquals(a.getString(R.string.menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		idle();
	}

	private static String infoText() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return shadowOf((AlertDialog) d).getMessage().toString();
	}

	@Test
	public void trackInfoOfAStreamShowsTheServersCurrentSong() throws Exception {
		Podcast24226 a = trackInfoScreen();
		// Going by the assertions, the first field (3) is the current listeners, the fourth (100)
		// the maximum, the sixth (128) the bitrate, and the rest is the song; "Some Band - Song,
		// Part 2" splits at " - " into artist and title, and the comma stays in the title.
		statusPage = "<html><body>3,1,9,100,5,128,Some Band - Song, Part 2</body></html>";
		trackInfo(a, 0);
		// The lookup runs off the main thread, so the test polls until the screen reports the
		// dialog as shown.
		waitFor(() -> a.showingTrackInfo);
		String text = infoText();
		assertTrue(text, text.contains("Title: Song, Part 2") && text.contains("Artist: Some Band"));
		assertTrue(text, text.contains("128 kbps, 3 of 100 listeners") && text.contains("Live radio"));
	}

	@Test
	public void unreadableStatusPageIsKeptAndTheLookupTimesOut() throws Exception {
		Podcast24226 a = trackInfoScreen();
		// A body with none of the comma fields cannot be read.
		statusPage = "<html><body>Server is busy</body></html>";
		trackInfo(a, 0);
		waitFor(() -> a.lastBadHtml != null);
		assertEquals(statusPage, a.lastBadHtml);
		// Dialog 3 stays up while the lookup waits.
		assertTrue(shadowOf(a).getDialogById(3).isShowing());
		// Moving the main looper clock on by the screen's timeout fires the timeout handling.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Podcast24226.TRACK_INFO_TIMEOUT_MS));
		assertNull(shadowOf(a).getDialogById(3)); // removed; Robolectric's removeDialog does not dismiss
		assertFalse(a.showingTrackInfo);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfALocalFileShowsItsTagsAndOfAnEpisodeItsTitle() throws Exception {
		Podcast24226 a = trackInfoScreen();
		// The shadow retriever returns these tags for this exact path, the local track's path.
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/mine.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/mine.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Home");
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/mine.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		trackInfo(a, 1);
		waitFor(() -> a.showingTrackInfo);
		String text = infoText();
		assertTrue(text, text.contains("Title: Mine") && text.contains("Artist: Ann"));
		assertTrue(text, text.contains("Album: Home") && text.contains("Year: 2019"));

		// Dismissed so that infoText reads the next dialog and not this one.
		ShadowDialog.getLatestDialog().dismiss();
		trackInfo(a, 2);
		// An episode's info needs no lookup, so one idle is enough and no polling is used.
		idle();
		// The episode dialog shows only the title line, a blank line and the description.
		assertEquals("Title: Episode 3\n\nThird episode", infoText());
	}
}
