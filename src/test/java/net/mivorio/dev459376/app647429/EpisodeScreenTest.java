/*
 * Drives the episode activity under Robolectric against a real AudioCacheService and AudioService,
 * checking that its texts, buttons, menus and status line follow the player, the cache and the
 * downloader. setUp registers media info for three local URLs, caches a three-track playlist whose
 * second item carries a date, artist and album, creates both services and binds each to its action
 * intent so the screen's bindService calls reach these instances. A test opens the screen on a
 * track index, acts on a view or menu, relays the service start the screen requested to the player
 * with toPlayer, and runs the main looper before asserting.
 */
package net.mivorio.dev459376.app647429;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The episode screen over real player and cache services. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * Prefix shared by every action, broadcast and extra name the screen and services use.
     */
    static final String P = "net.mivorio.dev459376.app647429.";
    static final String[] FILES = {"http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3", "http://127.0.0.1/three.mp3"};
    Application app;
    Playlist playlist;
    ServiceController<AudioService> player;
    /**
     * The cache is held as the service object because tests call its methods directly, while the
     * player stays a controller so started intents can be fed to it.
     */
    AudioCacheService cache;
    ActivityController<Podcast24226_Episode> controller;
    Podcast24226_Episode screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Marks external storage mounted so any code that checks the storage state sees it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each URL gets a 600000 ms (ten-minute) duration with no preparation delay, so the shadow
        // player can prepare and play it.
        for (String f : FILES) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f), new MediaInfo(600000, 0));
        playlist = new Playlist.Builder("pl", "Podcast24226").addTracks(FILES,
                new String[] {"One", "Two", "Three"}, new String[] {"First", "Second", "Third"}, null).build();
        // Only track index 1 ("Two") gets a date, artist and album; the date and share-text
        // assertions depend on these.
        AudioItem two = playlist.getItem(1);
        two.pubDate = "Tue, 03 Jun 2008 11:05:30 GMT";
        two.artist = "Host";
        two.album = "Show";
        // The screen reads this cached playlist, so no loading step is needed before opening it.
        Podcast24226_PlaylistManager.setCachedPlaylist(playlist);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind("AudioCache.action.START", AudioCacheService.class, cache);
        // Created but not started; toPlayer later delivers each start command the screen asks for.
        player = Robolectric.buildService(AudioService.class).create();
        bind("audio.action.START", AudioService.class, player.get());
    }

    <T> void bind(String action, Class<T> type, T service) {
        // Any bindService with an intent matching this action and class is answered with a binder
        // that wraps the given instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action, null, app, type),
                new ComponentName(app, type), new ServiceBinder<>(service));
    }

    /**
     * setup() runs the activity through create, start and resume; idle(0) then delivers posted
     * work such as the service connection callbacks.
     */
    void open(int track) {
        controller = Robolectric.buildActivity(Podcast24226_Episode.class,
                new Intent(app, Podcast24226_Episode.class).putExtra("TRACK_INDEX", track)).setup();
        screen = controller.get();
        idle(0);
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then; with 0
        // only tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** The next service start with this action or service class, after skipping the others. */
    Intent started(String key) {
        // Each call pops the queue, so starts skipped while searching are gone for later calls.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (key.equals(i.getAction()) || key.equals(i.getComponent().getClassName())) return i;
        }
        // fail throws, so the null return is never reached.
        fail("not started: " + key);
        return null;
    }

    /** Hands the screen's request to the real player. */
    void toPlayer(String action) {
        // Flags 0 and start id 1; the idle afterwards lets the player's posted work and broadcasts
        // reach the screen.
        player.withIntent(started(P + "audio.action." + action)).startCommand(0, 1);
        idle(0);
    }

    /** A downloader or cache broadcast about the first episode. */
    void send(String action, String extra, Object value) {
        // Always about FILES[0]; a Long value takes the long putExtra overload, and any other
        // value is cast to String.
        Intent i = new Intent(P + action).putExtra(P + "extra.FROM_URI", FILES[0]);
        if (value instanceof Long) i.putExtra(P + "extra." + extra, (Long) value);
        else i.putExtra(P + "extra." + extra, (String) value);
        app.sendBroadcast(i);
        idle(0);
    }

    Menu options() {
        // Invalidating and idling rebuilds the toolbar menu so visibility reflects the current
        // state.
        screen.supportInvalidateOptionsMenu();
        idle(0);
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Every listed id must exist in the menu; visible ones must be shown and hidden ones present
     * but hidden.
     */
    void assertMenu(Menu menu, int[] visible, int... hidden) {
        for (int id : visible) assertTrue("item " + id, menu.findItem(id).isVisible());
        for (int id : hidden) assertFalse("item " + id, menu.findItem(id).isVisible());
    }

    /**
     * Builds the context menu the screen would show for a long press on the play button.
     */
    ContextMenuBuilder context() {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
        return menu;
    }

    /**
     * Unlike assertMenu, this checks only presence or absence of items, not visibility.
     */
    void assertItems(Menu menu, int[] present, int... absent) {
        for (int id : present) assertNotNull("item " + id, menu.findItem(id));
        for (int id : absent) assertNull("item " + id, menu.findItem(id));
    }

    @Test
    public void episodeShowsTrackAndFollowsPlayer() {
        // The screen registers its receivers without an export flag, which a target of
        // Android 14 or later refuses.
        assertTrue(app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
        // Track index 1 reads "2 of 3": position plus one, out of the playlist size.
        open(1);
        assertEquals("Two", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        // The date must keep the year from "Tue, 03 Jun 2008 …" but drop the weekday, so the
        // screen reformats it.
        assertTrue(text(R.id.date_text), text(R.id.date_text).contains("2008") && !text(R.id.date_text).contains("Tue"));
        assertEquals("Second", text(R.id.description_text));

        screen.findViewById(R.id.play).performClick();
        // The status shows Streaming right after the click, before the player runs, because this
        // track has no downloaded file.
        assertEquals(CacheItem.Status.STREAMING.getDisplayText(app), text(R.id.status_text));
        toPlayer("PLAY");
        assertEquals(1, player.get().currentTrackIndex);
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertEquals(View.GONE, shown(R.id.play));

        screen.findViewById(R.id.pause).performClick();
        toPlayer("PAUSE");
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(CacheItem.Status.PAUSED.getDisplayText(app), text(R.id.status_text));
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));

        // A position broadcast for the shown file: 65000 ms sets the bar to 65000 and the text to
        // "1:05" (65 s).
        app.sendBroadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.FILE", FILES[1])
                .putExtra(P + "extra.SEEK_POSITION", 65000));
        idle(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getProgress());
        assertEquals("1:05", text(R.id.time_current));

        // A user drag to 372500 ms is saved in the cache for this file; 372.5 s displays as
        // "6:12", seconds truncated.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3725000 / 10, true);
        assertEquals(372500, cache.getSavedPosition(FILES[1]));
        assertEquals("6:12", text(R.id.time_current));
    }

    /** The player stores its state in the cache, where the status line reads it. */
    @Test
    public void statusLineFollowsPlayPausePlayStop() throws Exception {
        // A temp file registered with the shadow player and recorded as FILES[0]'s downloaded
        // copy, so track 0 plays locally while track 1 streams.
        File file = File.createTempFile("one", ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(600000, 0));
        cache.setFilePath(FILES[0], file.getPath());
        cache.setDownloaded(FILES[0], true);
        idle(0);
        for (int track : new int[] {1, 0}) {
            open(track);
            List<String> seen = new ArrayList<>();
            for (String action : new String[] {"PLAY", "PAUSE", "PLAY", "STOP"}) {
                // Stop is reached through the options menu; Play and Pause use their buttons.
                if (action.equals("STOP")) screen.onOptionsItemSelected(options().findItem(R.id.stop));
                else screen.findViewById(action.equals("PLAY") ? R.id.play : R.id.pause).performClick();
                toPlayer(action);
                seen.add(text(R.id.status_text));
            }
            // Track 1 shows Streaming and track 0 Playing; after STOP the status is empty, hence
            // the trailing ", ]".
            assertEquals(track == 1 ? "[Streaming, Paused, Streaming, ]" : "[Playing, Paused, Playing, ]", seen.toString());
            // Tearing the screen down before the next open keeps two activities from answering the
            // same broadcasts.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void menusOfferWhatTheEpisodeAllows() {
        open(1);
        Menu menu = options();
        assertMenu(menu, new int[] {R.id.download, R.id.share, R.id.preferences},
                R.id.cancel_download, R.id.delete, R.id.goto_current_track);
        // Context item ids are the raw numbers the screen assigns to its items.
        assertItems(context(), new int[] {11, 12, 14}, 13, 15, 16, 17, 18, 19);

        // Selecting item 12 must start the downloader and mark the file QUEUED; afterwards the
        // options swap download for cancel_download.
        screen.onContextItemSelected(context().findItem(12));
        started(FileDownloader.class.getName());
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus(FILES[1]));
        assertItems(context(), new int[] {13, 14}, 11, 12);
        menu = options();
        assertMenu(menu, new int[] {R.id.cancel_download}, R.id.download);

        // The downloader reports completion to the cache's own path for the file; delete then
        // replaces both download items.
        app.sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED").putExtra(P + "extra.FROM_URI", FILES[1])
                .putExtra(P + "extra.TO_PATH", cache.getFilePath(FILES[1])));
        idle(0);
        menu = options();
        assertMenu(menu, new int[] {R.id.delete}, R.id.download, R.id.cancel_download);
        assertItems(context(), new int[] {15, 19}, 11, 12, 13, 14, 16, 17);

        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String sent = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text joins title, artist, album and the reformatted date, then the file URL.
        assertTrue(sent, sent.startsWith("Listening to Two (Host, Show, ") && sent.endsWith("2008) " + FILES[1]));

        // Playing this track offers pause and stop; opened on another track, go-to returns to it.
        screen.onContextItemSelected(context().findItem(15));
        toPlayer("PLAY");
        assertItems(context(), new int[] {16, 17}, 15);
        // newIntent reuses the same activity on track 2 while the player still holds track 1, so
        // go-to must return to "Two".
        controller.newIntent(new Intent(app, Podcast24226_Episode.class).putExtra("TRACK_INDEX", 2));
        assertEquals("Three", text(R.id.title_text));
        menu = options();
        assertMenu(menu, new int[] {R.id.goto_current_track});
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("Two", text(R.id.title_text));
    }

    @Test
    public void downloadPlayModeMakesPlayStartADownload() {
        // With DOWNLOAD as the default play mode, Play starts the downloader with AUTOPLAY set
        // instead of the player, and the file is queued.
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD.name()).commit();
        open(0);
        screen.findViewById(R.id.play).performClick();
        Intent download = started(FileDownloader.class.getName());
        assertEquals(FILES[0], download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus(FILES[0]));
    }

    /** No track loaded yet, or Play before the cache service is bound. */
    @Test
    public void screenWithoutTrackOrCacheYetKeepsRunning() {
        open(3);  // past the list's end: no track is loaded
        // With no track loaded only share stays visible, and a cache broadcast must not throw.
        assertMenu(options(), new int[] {R.id.share}, R.id.download, R.id.delete);
        send("AudioCache.broadcast.DOWNLOADING", "TO_PATH", "x");
        controller.pause().stop().destroy();

        // The third track is made a stream before reopening the screen on it.
        playlist.getItem(2).trackType = AudioItem.TYPE_STREAM;
        bind("audio.action.PLAY", AudioService.class, player.get());  // Play binds with its own intent
        // Created and started only, with no idle, so Play is pressed before the cache service
        // connection is delivered.
        controller = Robolectric.buildActivity(Podcast24226_Episode.class,
                new Intent(app, Podcast24226_Episode.class).putExtra("TRACK_INDEX", 2)).create().start();
        screen = controller.get();
        screen.findViewById(R.id.play).performClick();
        idle(0);
        toPlayer("PLAY");
        // The play request must still reach the player and select the third file.
        assertEquals(FILES[2], player.get().getCurrentItem().fileUri);
    }

    /** Download and play hands this screen's playlist to a player that holds another. */
    @Test
    public void downloadAndPlayPlaysThisEpisodeOverAnotherPlaylist() {
        String[] other = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"};
        for (String f : other) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f), new MediaInfo(600000, 0));
        // The player first holds a different two-track playlist, playing its second track, before
        // this screen opens.
        player.get().setPlaylist(new Playlist.Builder("other", "Podcast24226").addTracks(other, null, null, null).build());
        player.withIntent(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)).startCommand(0, 1);
        open(0);
        screen.onContextItemSelected(context().findItem(11));
        started(FileDownloader.class.getName());
        // A DOWNLOADED broadcast with AUTOPLAY makes the screen ask the player to play; the player
        // must switch to FILES[0] from this screen's playlist.
        app.sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED").putExtra(P + "extra.FROM_URI", FILES[0])
                .putExtra(P + "extra.TO_PATH", cache.getFilePath(FILES[0])).putExtra(P + "extra.AUTOPLAY", true));
        idle(0);
        toPlayer("PLAY");
        assertEquals(FILES[0], player.get().getCurrentItem().fileUri);
    }

    @Test
    public void goToCurrentTrackWithoutPlaylistSaysSo() {
        // With no cached playlist, go-to-current-track shows the no-playlist toast.
        Podcast24226_PlaylistManager.setCachedPlaylist(null);
        open(0);
        screen.onOptionsItemSelected(options().findItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadProgressReachesStatusLineAndBar() {
        open(0);
        // The screen must have registered its cache receiver for the downloading broadcast.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(P + "AudioCache.broadcast.DOWNLOADING")).stream()
                .anyMatch(r -> r instanceof Podcast24226_Episode.AudioCacheServiceReceiver));
        screen.onOptionsItemSelected(options().findItem(R.id.download));
        started(FileDownloader.class.getName());
        ProgressBar bar = screen.findViewById(R.id.download_progress);

        // 512 KiB of 2048 KiB: the text shows both short sizes, and the bar counts in KiB (max
        // 2048, progress 512).
        app.sendBroadcast(new Intent(P + "FileDownloader.broadcast.PROGRESS").putExtra(P + "extra.FROM_URI", FILES[0])
                .putExtra(P + "extra.PROGRESS_BYTES", 512 * 1024L).putExtra(P + "extra.TOTAL_BYTES", 2048 * 1024L));
        idle(0);
        assertEquals("Downloading " + Formatter.formatShortFileSize(app, 512 * 1024L) + " of "
                + Formatter.formatShortFileSize(app, 2048 * 1024L), text(R.id.status_text));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(2048, bar.getMax());
        assertEquals(512, bar.getProgress());

        // Progress without a total shows only the bytes received, with no "of" part.
        send("FileDownloader.broadcast.PROGRESS", "PROGRESS_BYTES", 4096L);
        assertEquals("Downloading " + Formatter.formatShortFileSize(app, 4096L), text(R.id.status_text));

        // An error replaces the status with the formatted message and hides the bar.
        send("FileDownloader.broadcast.ERROR", "ERROR_MESSAGE", "no route");
        assertEquals(app.getString(R.string.error_message, "no route"), text(R.id.status_text));
        assertEquals(View.GONE, bar.getVisibility());

        // Completion marks the file cached and shows the Downloaded status.
        send("FileDownloader.broadcast.DOWNLOADED", "TO_PATH", cache.getFilePath(FILES[0]));
        assertEquals(CacheItem.Status.DOWNLOADED.getDisplayText(app), text(R.id.status_text));
        assertTrue(cache.isCached(FILES[0]));
    }
}
