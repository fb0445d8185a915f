/*
 * Runs the playlist manager service under Robolectric and checks what its EXPAND, LOAD, SAVE and
 * CANCEL actions leave behind: the broadcasts sent, the cached playlist, the saved file and the
 * status kept in shared preferences. run starts the service with each intent as startService
 * would, then drains the service's worker looper, read by reflection, so all resulting broadcasts
 * are sent before asserting. Broadcasts accumulate in the shadow application across run calls
 * within one test, which is why later assertions index past the ones sent earlier. The last tests
 * drive Playlist.Loader and Playlist.Builder directly: a round trip of every field, rejection of
 * corrupt or missing files, and cancellation.
 */
package net.mivorio.dev459376.app647429;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String P = "net.mivorio.dev459376.app647429.";
  /**
   * Action and broadcast names carry the "Podcast24226." part; extra names do not.
   */
  private static final String ACTION = P + "Podcast24226.PlaylistManager.action.";
  private static final String BROADCAST = P + "Podcast24226.PlaylistManager.broadcast.";
  private static final String EXTRA = P + "PlaylistManager.extra.";
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void noCachedPlaylist() {
    // The cached playlist is held across tests through static calls, so each test starts without
    // one.
    Podcast24226_PlaylistManager.setCachedPlaylist(null);
  }

  private Intent intent(String action, String filename) {
    Intent i = new Intent(ACTION + action, null, app, Podcast24226_PlaylistManager.class);
    // A null filename leaves the FILENAME extra out, as CANCEL is sent.
    return filename == null ? i : i.putExtra(EXTRA + "FILENAME", filename);
  }

  /** EXPAND as the list screen sends it: a skeleton is cached, the four arrays, save afterwards. */
  private Intent expand(String filename) {
    // A skeleton with title and author but no tracks; expansion fills the tracks from the four
    // resource arrays and must keep the title.
    Playlist skeleton = new Playlist("pod", "Podcast24226");
    skeleton.title = "The Mivorio Podcast";
    skeleton.author = "Mivorio";
    Podcast24226_PlaylistManager.setCachedPlaylist(skeleton);
    return intent("EXPAND", filename)
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast24226_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast24226_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast24226_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast24226_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private static Looper worker(ServiceController<Podcast24226_PlaylistManager> c) {
    // The worker looper is reached through the service's private mServiceLooper field.
    return ReflectionHelpers.getField(c.get(), "mServiceLooper");
  }

  /** Starts the service with each intent, as startService does, and waits for its worker. */
  private List<Intent> run(Intent... intents) {
    ServiceController<Podcast24226_PlaylistManager> c =
        Robolectric.buildService(Podcast24226_PlaylistManager.class, intents[0]).create();
    // Start ids count up from 1 so each intent is a separate start, as repeated startService calls
    // would be.
    for (int i = 0; i < intents.length; i++) c.withIntent(intents[i]).startCommand(0, i + 1);
    // Running the worker's queue lets every handled intent finish before the broadcasts are read.
    shadowOf(worker(c)).idle();
    return shadowOf(app).getBroadcastIntents();
  }

  private static void assertBroadcast(Intent b, String action, String status) {
    assertEquals(BROADCAST + action, b.getAction());
    assertEquals(status, b.getStringExtra(EXTRA + "STATUS"));
  }

  private static void assertSameTracks(Playlist expected, Playlist actual) {
    assertEquals(expected.size(), actual.size());
    for (int i = 0; i < expected.size(); i++) {
      AudioItem e = expected.getItem(i), a = actual.getItem(i);
      // Eight per-track fields are compared position by position, so a mismatch in order or count
      // fails.
      assertArrayEquals(
          new Object[] {e.title, e.description, e.fileUri, e.artist, e.album, e.pubDate, e.durationSeconds, e.trackType},
          new Object[] {a.title, a.description, a.fileUri, a.artist, a.album, a.pubDate, a.durationSeconds, a.trackType});
    }
  }

  @Test
  public void expandBuildsTheEpisodesAndSavesThem() {
    List<Intent> b = run(expand("episodes.dat"));

    // Expansion reports first, with no status and the skeleton's playlist id; the save follows
    // because SAVE_AFTER_EXPANDING is set.
    assertBroadcast(b.get(0), "PLAYLIST_EXPANDED", null);
    assertEquals("pod", b.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(BROADCAST + "PLAYLIST_SAVED", b.get(1).getAction());
    Playlist p = Podcast24226_PlaylistManager.getCachedPlaylist();
    String[] files = app.getResources().getStringArray(R.array.Podcast24226_files);
    assertEquals(files.length, p.size());
    assertEquals("The Mivorio Podcast", p.title);
    assertEquals(files[0], p.getItem(0).fileUri);
    assertEquals(app.getResources().getStringArray(R.array.Podcast24226_titles)[0], p.getItem(0).title);
    assertTrue(p.getItem(0).isRemote());
    // The first resource entry is a remote file and the last a stream.
    assertTrue(p.getItem(files.length - 1).isStream());
    assertTrue(new File(app.getFilesDir(), "episodes.dat").length() > 0);
  }

  @Test
  public void loadGivesBackTheSavedEpisodes() {
    run(expand("episodes.dat"));
    Playlist saved = Podcast24226_PlaylistManager.getCachedPlaylist();
    // Clearing the cache forces LOAD to read the file rather than reuse memory.
    Podcast24226_PlaylistManager.setCachedPlaylist(null);

    List<Intent> b = run(intent("LOAD", "episodes.dat"));

    // Index 2 because the expand run already sent two broadcasts.
    assertBroadcast(b.get(2), "PLAYLIST_LOADED", null);
    assertEquals(PlaylistStatus.FRESH, Podcast24226_PlaylistManager.getStatus(app));
    Playlist loaded = Podcast24226_PlaylistManager.getCachedPlaylist();
    assertTrue(loaded.isSamePlaylist(saved));
    assertEquals(saved.author, loaded.author);
    assertSameTracks(saved, loaded);
  }

  @Test
  public void loadRejectsStaleMissingAndUnnamedFiles() throws Exception {
    run(expand("episodes.dat"));
    File file = new File(app.getFilesDir(), "episodes.dat");
    ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
    // The long at byte offset 8 is moved back 25 h (90,000,000 ms), beyond the 86,400,000 ms (24
    // h) limit passed below.
    bytes.putLong(8, bytes.getLong(8) - 25 * 3600 * 1000L); // written 25 hours ago
    Files.write(file.toPath(), bytes.array());

    // One service run handles three loads: the aged file, an absent file and an empty name, giving
    // STALE, NOT_FOUND and ERROR_LOADING in that order.
    List<Intent> b = run(intent("LOAD", "episodes.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L),
        intent("LOAD", "absent.dat"), intent("LOAD", ""));

    assertBroadcast(b.get(2), "PLAYLIST_NOT_LOADED", "STALE");
    assertBroadcast(b.get(3), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
    assertBroadcast(b.get(4), "ERROR", "ERROR_LOADING");
  }

  @Test
  public void saveWritesTheCachedPlaylistOrFailsWithoutOne() throws Exception {
    Playlist p = new Playlist.Builder("pod", "Podcast24226")
        .addTracks(new String[] {"https://media.podhost.example.org/a.mp3"}, null, null, null).build();
    Podcast24226_PlaylistManager.setCachedPlaylist(p);
    List<Intent> b = run(intent("SAVE", "saved.dat"));
    assertEquals(BROADCAST + "PLAYLIST_SAVED", b.get(0).getAction());
    // The file is read back with a separate Loader, independent of the service.
    Playlist.Loader loader = new Playlist.Loader();
    loader.load(app, "saved.dat");
    assertSameTracks(p, new Playlist(loader, app));

    Podcast24226_PlaylistManager.setCachedPlaylist(null);
    b = run(intent("SAVE", "saved.dat"));
    // Index 1 because the first SAVE already broadcast once; with no cached playlist the save
    // fails and the status records it.
    assertBroadcast(b.get(1), "ERROR", "ERROR_SAVING");
    assertEquals(PlaylistStatus.ERROR_SAVING, Podcast24226_PlaylistManager.getStatus(app));
  }

  @Test
  public void cancelEndsAPendingLoadAndExpansion() throws Exception {
    run(expand("episodes.dat"));
    ServiceController<Podcast24226_PlaylistManager> c =
        Robolectric.buildService(Podcast24226_PlaylistManager.class).create();
    // A task posted ahead of everything blocks the worker on this latch, so LOAD and EXPAND stay
    // queued while CANCEL is started.
    CountDownLatch busy = new CountDownLatch(1);
    new Handler(worker(c)).post(() -> {
      try { busy.await(); } catch (InterruptedException e) { throw new AssertionError(e); }
    });
    c.withIntent(intent("LOAD", "episodes.dat")).startCommand(0, 1);
    c.withIntent(expand("episodes.dat")).startCommand(0, 2);
    c.withIntent(intent("CANCEL", null)).startCommand(0, 3);
    // Releasing the latch lets the two queued jobs run after the cancel, and each must end as
    // cancelled.
    busy.countDown();
    shadowOf(worker(c)).idle();

    List<Intent> b = shadowOf(app).getBroadcastIntents();
    // Two broadcasts from the earlier expand plus one cancellation each, and no loaded or expanded
    // broadcast.
    assertEquals(4, b.size());
    assertBroadcast(b.get(2), "ERROR", "CANCELLED_LOADING");
    assertBroadcast(b.get(3), "ERROR", "CANCELLED_EXPANDING");
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast24226_PlaylistManager.getStatus(app));
  }

  @Test
  public void statusIsReadBackFromPreferences() {
    // With nothing written to preferences, the status reads UNKNOWN.
    assertEquals(PlaylistStatus.UNKNOWN, Podcast24226_PlaylistManager.getStatus(app));
    // status, isLoading, isExpanding, isSaving
    Object[][] cases = {{"LOADING", true, false, false}, {"EXPANDING", true, true, null},
        {"SAVING", false, false, true}, {"SAVED", false, false, false}};
    for (Object[] c : cases) {
      // Mode 0 is MODE_PRIVATE; the status is read back from the STATUS key of this preferences
      // file.
      app.getSharedPreferences(P + "Podcast24226.PlaylistManager", 0).edit().putString("STATUS", (String) c[0]).commit();
      assertEquals(c[0], Podcast24226_PlaylistManager.getStatus(app).name());
      assertEquals((String) c[0], c[1], Podcast24226_PlaylistManager.isLoading(app));
      assertEquals((String) c[0], c[2], Podcast24226_PlaylistManager.isExpanding(app));
      if (c[3] != null) assertEquals((String) c[0], c[3], Podcast24226_PlaylistManager.isSaving(app));
    }
  }

  @Test
  public void loaderKeepsEveryFieldAndRejectsBadFiles() throws Exception {
    // Arrays of uneven length: two files but one title, a null description and an empty type; the
    // missing title comes back as "".
    Playlist p = new Playlist.Builder("pod", "Podcast24226")
        .addTracks(new String[] {"https://h.example.org/1.mp3", "/sdcard/2.mp3"}, new String[] {"One"},
            new String[] {"First", null}, new String[] {"", AudioItem.TYPE_LOCAL}).build();
    p.getItem(0).artist = "Ann";
    // A non-ASCII album checks that text survives encoding and decoding.
    p.getItem(0).album = "Ü album";
    p.getItem(1).pubDate = "Mon, 01 Jan 2024 10:00:00 GMT";
    p.getItem(1).durationSeconds = 754;
    p.image = null;
    // A null image and current index 1 must both survive the round trip.
    p.setCurrentIndex(1);
    Playlist.Loader writer = new Playlist.Loader(p);
    try (DataOutputStream out = new DataOutputStream(app.openFileOutput("p.dat", 0))) {
      writer.write(out);
    }
    Playlist.Loader loader = new Playlist.Loader();
    loader.load(app, "p.dat");
    Playlist back = new Playlist(loader, app);
    assertSameTracks(p, back);
    assertEquals("", back.getItem(1).title);
    assertTrue(back.getItem(0).isRemote() && back.getItem(1).isLocal());
    // The timestamp set when writing must be the one read back.
    assertEquals(writer.timestamp, loader.timestamp);
    assertNull(back.image);
    assertEquals(1, back.getCurrentIndex());
    // The class-name hint comes back filled in, though this test sets none.
    assertEquals("Podcast24226_Episode", back.classNameHint);

    byte[] good = Files.readAllBytes(new File(app.getFilesDir(), "p.dat").toPath());
    // Two bad inputs: unrelated text and the good file cut six bytes short.
    byte[][] corrupt = {"not a playlist".getBytes(), java.util.Arrays.copyOf(good, good.length - 6)};
    for (byte[] bad : corrupt) {
      Files.write(new File(app.getFilesDir(), "bad.dat").toPath(), bad);
      Playlist.Loader l = new Playlist.Loader();
      try {
        l.load(app, "bad.dat");
        fail("corrupt file loaded");
      } catch (FileNotFoundException e) {
        // FileNotFoundException extends IOException, so it is caught first and rethrown: an
        // existing but corrupt file must fail with another IOException and leave the loader
        // FAILED.
        throw e;
      } catch (IOException expected) {
        assertEquals(Playlist.Loader.State.FAILED, l.state);
      }
    }
    try {
      // A missing file must surface as FileNotFoundException.
      new Playlist.Loader().load(app, "absent.dat");
      fail("missing file loaded");
    } catch (FileNotFoundException expected) {
    }

    // A loader cancelled while it reads stops and keeps no playlist.
    Playlist.Loader cancelled = new Playlist.Loader();
    // The wrapped stream sets the loader to CANCELLED on each bulk read, as a cancel arriving
    // mid-read would; load then returns without throwing.
    Context cancelling = new ContextWrapper(app) {
      @Override public FileInputStream openFileInput(String name) throws FileNotFoundException {
        return new FileInputStream(new File(getFilesDir(), name)) {
          @Override public int read(byte[] b, int off, int len) throws IOException {
            cancelled.state = Playlist.Loader.State.CANCELLED;
            return super.read(b, off, len);
          }
        };
      }
    };
    cancelled.load(cancelling, "p.dat");
    assertTrue(cancelled.isCancelled());
    // Building a Playlist from a cancelled loader throws IllegalStateException.
    assertThrows(IllegalStateException.class, () -> new Playlist(cancelled, app));
  }

  @Test
  public void builderStopsAddingOnceCancelled() {
    Playlist.Builder b = new Playlist.Builder("pod", "Podcast24226");
    b.addTracks(new String[] {"https://h.example.org/1.mp3"}, null, null, null);
    // Tracks added before cancel are kept and later ones ignored, so build yields one track.
    b.cancel();
    b.addTracks(new String[] {"https://h.example.org/2.mp3"}, null, null, null);
    assertTrue(b.isCancelled());
    assertEquals(1, b.build().size());
  }
}
