/*
 * Robolectric tests that drive the audio cache service against a local HTTP server and check its
 * status changes, broadcasts and files. The server serves a 100000-byte random mp3, an HTML page,
 * and slow.mp3, which sends 20000 bytes and then waits on a latch. Services that the code under
 * test starts are taken from the shadow application and run one by one, and their results are read
 * back from the shadow application's broadcast list. Each test calls cacheService() first.
 */
package net.mivorio.dev459376.app647429;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * P prefixes every action, extra and broadcast name used here; FROM carries the source URI and
   * MSG the error message.
   */
  private static final String P = "net.mivorio.dev459376.app647429.";
  private static final String FROM = P + "extra.FROM_URI", MSG = P + "extra.ERROR_MESSAGE";
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Only ep.mp3 and page.html count requests, so a second download of a cached file can be shown
   * to reach the server zero times.
   */
  private final AtomicInteger requests = new AtomicInteger();
  /**
   * firstChunk opens once slow.mp3 has flushed 20000 bytes; release lets it send the remaining
   * 80000.
   */
  private final CountDownLatch firstChunk = new CountDownLatch(1), release = new CountDownLatch(1);
  private HttpServer server;
  private String base;
  private byte[] audio;

  @Before
  public void startServer() throws Exception {
    // External storage reports mounted read-write, as StorageUtils.isWritable expects.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File mp3 = tmp.newFile("ep.mp3");
    audio = new byte[100000];
    // Seed 7 gives the same 100000 bytes on every run; tests compare the downloaded file byte for
    // byte.
    new java.util.Random(7).nextBytes(audio);
    Files.write(mp3.toPath(), audio);
    Files.write(tmp.newFile("page.html").toPath(), "<html></html>".getBytes());
    // Port 0 lets the system pick a free port; base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A thread per request keeps a handler blocked in slow.mp3 from holding up requests to ep.mp3.
    server.setExecutor(Executors.newCachedThreadPool());
    for (String name : new String[] {"ep.mp3", "page.html"}) {
      // The file is read on every request, and its length is sent as Content-Length, so the client
      // knows the total size; HTML gets a text/html type and the mp3 gets audio/mpeg.
      server.createContext("/" + name, ex -> {
        requests.incrementAndGet();
        byte[] body = Files.readAllBytes(new File(tmp.getRoot(), name).toPath());
        ex.getResponseHeaders().set("Content-Type", name.endsWith("html") ? "text/html; charset=utf-8" : "audio/mpeg");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
      });
    }
    // Headers announce the full 100000 bytes before the first chunk; a write that fails after the
    // client cancels is swallowed.
    server.createContext("/slow.mp3", ex -> {
      ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
      ex.sendResponseHeaders(200, audio.length);
      OutputStream out = ex.getResponseBody();
      try {
        out.write(audio, 0, 20000);
        out.flush();
        firstChunk.countDown();
        release.await(10, TimeUnit.SECONDS);
        out.write(audio, 20000, audio.length - 20000);
      } catch (Exception stoppedByClient) {
      }
      ex.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @After
  public void stopServer() {
    // Releasing the latch first lets a handler still blocked in slow.mp3 finish instead of waiting
    // out its 10 seconds.
    release.countDown();
    server.stop(0);
  }

  /**
   * Runs what is posted to the main looper, such as broadcast delivery and status callbacks.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Builds the cache service from its START action and runs onStartCommand with start id 1.
   */
  private ServiceController<AudioCacheService> cacheService() {
    return Robolectric.buildService(AudioCacheService.class,
        new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class)).create().startCommand(0, 1);
  }

  /** Starts the IntentService the intent names, as Android would, and waits for its worker. */
  private ServiceController<? extends Service> start(Intent i) throws Exception {
    // The service class comes from the intent's component name and must be a Service subclass.
    ServiceController<? extends Service> c = Robolectric.buildService(
        Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i);
    c.create().startCommand(0, 1);
    return c;
  }

  private static void finish(ServiceController<? extends Service> c) {
    // mServiceLooper is the IntentService's private worker looper; idling it runs onHandleIntent
    // for every queued intent before the main looper delivers the results.
    shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
    idle();
  }

  /** Runs every service the code under test started (downloader, saver, loader) until none is left. */
  private void drain() throws Exception {
    // A service run here may start another, so the loop keeps taking started intents until the
    // shadow application has none left.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      finish(start(i));
    }
  }

  /**
   * Keeps the broadcasts of one action in the order they were sent.
   */
  private List<Intent> sent(String action) {
    List<Intent> out = new ArrayList<>();
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      if (action.equals(i.getAction())) out.add(i);
    }
    return out;
  }

  private Intent last(String action) {
    List<Intent> all = sent(action);
    // Fails with "no <action>" when nothing of that action was sent.
    assertFalse("no " + action, all.isEmpty());
    return all.get(all.size() - 1);
  }

  @Test
  public void downloadThenAlreadyInCacheThenDelete() throws Exception {
    AudioCacheService svc = cacheService().get();
    List<CacheItem.Status> seen = new ArrayList<>();
    // Records every status the cache reports, in order.
    svc.setStatusListener((from, status) -> seen.add(status));
    String uri = base + "ep.mp3";
    svc.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM, uri)
        .putExtra(P + "extra.AUTOPLAY", true), 0, 2);
    drain();
    // The AUTOPLAY extra set on the request must come back on the DOWNLOADED broadcast, and the
    // last progress broadcast must report 100000 of 100000 bytes.
    assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), seen);
    File file = new File(svc.getFilePath(uri));
    assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    assertTrue(svc.isCached(uri));
    assertTrue(last(P + "AudioCache.broadcast.DOWNLOADED").getBooleanExtra(P + "extra.AUTOPLAY", false));
    Intent progress = last(FileDownloader.BROADCAST_PROGRESS);
    assertEquals(audio.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
    assertEquals(audio.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    assertTrue(sent(FileDownloader.BROADCAST_PROGRESS).size() > 1);

    // A second download of a cached URI still returns true, but it starts no service and leaves
    // the request count at 1; ALREADY_IN_CACHE is broadcast instead.
    assertTrue(svc.download(uri, false, false));
    idle();
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(1, requests.get());
    assertEquals(uri, last(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(FROM));

    assertTrue(svc.deleteFile(uri));
    // Deletion completes off the main thread, so this polls up to 250 times every 20 ms (about 5
    // seconds), idling the main looper so the broadcast can arrive.
    for (int n = 0; n < 250 && sent(P + "AudioCache.broadcast.DELETED").isEmpty(); n++) {
      Thread.sleep(20);
      idle();
    }
    assertEquals(uri, last(P + "AudioCache.broadcast.DELETED").getStringExtra(FROM));
    assertFalse(file.exists());
    assertFalse(svc.isCached(uri));
    assertEquals(CacheItem.Status.READY, svc.getStatus(uri));
  }

  @Test
  public void failedDeleteNamesItsItemUnderFromUri() throws Exception {
    AudioCacheService svc = cacheService().get();
    String uri = base + "ep.mp3";
    File dir = tmp.newFolder("busy");
    new File(dir, "inside").createNewFile();  // a non-empty directory cannot be deleted
    svc.setFilePath(uri, dir.getPath());
    svc.setDownloaded(uri, true);
    assertTrue(svc.deleteFile(uri));
    for (int n = 0; n < 250 && sent(P + "AudioCache.broadcast.ERROR").isEmpty(); n++) {
      Thread.sleep(20);
      idle();
    }
    Intent error = last(P + "AudioCache.broadcast.ERROR");
    assertEquals(uri, error.getStringExtra(FROM));
    assertTrue(error.getStringExtra(MSG).contains(dir.getPath()));
    assertTrue(svc.isCached(uri));
  }

  @Test
  public void refusedContentType404AndMissingParametersAreErrors() throws Exception {
    AudioCacheService svc = cacheService().get();
    // page.html is refused for its text/html type and missing.mp3 gets the server's 404; each ends
    // in ERROR with no file left, and the cache's ERROR repeats the downloader's message.
    for (String uri : new String[] {base + "page.html", base + "missing.mp3"}) {
      assertTrue(svc.download(uri, false, false));
      drain();
      assertEquals(CacheItem.Status.ERROR, svc.getStatus(uri));
      assertFalse(new File(svc.getFilePath(uri)).exists());
      Intent error = last(P + "AudioCache.broadcast.ERROR");
      assertEquals(uri, error.getStringExtra(FROM));
      assertEquals(last(FileDownloader.BROADCAST_ERROR).getStringExtra(MSG), error.getStringExtra(MSG));
    }
    // The last downloader error comes from missing.mp3, the second URI in the loop.
    assertTrue(last(FileDownloader.BROADCAST_ERROR).getStringExtra(MSG).contains("404"));
    // A downloader intent that carries only the source URI is rejected with the invalid-parameters
    // message.
    finish(start(new Intent(app, FileDownloader.class).putExtra(FROM, base + "ep.mp3")));
    assertEquals(app.getString(R.string.error_invalid_parameters),
        last(FileDownloader.BROADCAST_ERROR).getStringExtra(MSG));
  }

  @Test
  public void cancelDownloadStopsTheRunningDownloadOnly() throws Exception {
    AudioCacheService svc = cacheService().get();
    String uri = base + "slow.mp3", queued = base + "ep.mp3";
    svc.download(uri, false, false);
    // Runs the downloader by hand so its worker stays blocked inside slow.mp3 while the main
    // thread keeps going.
    ServiceController<? extends Service> downloader = start(shadowOf(app).getNextStartedService());
    assertTrue(firstChunk.await(10, TimeUnit.SECONDS));
    idle();
    assertEquals(CacheItem.Status.DOWNLOADING, svc.getStatus(uri));
    svc.download(queued, false, false);
    // withIntent reuses the same service instance, as Android delivers a second start to a running
    // service, so this download waits in its queue as start id 2.
    downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    svc.cancelDownload(uri);
    Intent cancel = shadowOf(app).getNextStartedService();
    assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
    // The cancel arrives as start id 3 while the worker is still blocked after the first 20000
    // bytes.
    downloader.withIntent(cancel).startCommand(0, 3);
    // Android would destroy a service that stops itself, with the queued download.
    assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
    release.countDown();
    finish(downloader);
    // After release, the cancelled download ends CANCELLED with no error and its partial file
    // removed; the queued one is the only DOWNLOADED broadcast and is complete.
    assertEquals(CacheItem.Status.CANCELLED, svc.getStatus(uri));
    assertTrue(sent(FileDownloader.BROADCAST_ERROR).isEmpty());
    assertEquals(1, sent(FileDownloader.BROADCAST_DOWNLOADED).size());
    assertFalse(new File(svc.getFilePath(uri)).exists());
    assertEquals(CacheItem.Status.DOWNLOADED, svc.getStatus(queued));
    assertArrayEquals(audio, Files.readAllBytes(new File(svc.getFilePath(queued)).toPath()));
  }

  /**
   * Sends a cache action naming the file under FILENAME as start id 3, then runs the loader or
   * saver it starts.
   */
  private void command(AudioCacheService svc, String action, String file) throws Exception {
    svc.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FILENAME", file), 0, 3);
    drain();
  }

  @Test
  public void cacheSurvivesRestartAndSelectCacheSwitchesFiles() throws Exception {
    String uri = base + "ep.mp3", local = tmp.getRoot() + "/ep.mp3";
    ServiceController<AudioCacheService> first = cacheService();
    AudioCacheService svc = first.get();
    // Loading a file that does not exist yet still broadcasts LOADED with its name.
    command(svc, "LOAD_CACHE", "a.dat");  // no file yet: an empty cache
    assertEquals("a.dat", last(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
    svc.setFilePath(uri, local);
    svc.setDownloaded(uri, true);
    svc.setStatusAt(uri, 4242, CacheItem.Status.PAUSED);
    command(svc, "SAVE_CACHE", "a.dat");
    assertEquals("a.dat", last(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
    // Destroying the first service and draining runs whatever it started on the way down.
    first.destroy();
    drain();

    svc = cacheService().get();
    // A new service instance gets the path, cached flag, position 4242 and PAUSED status back from
    // a.dat.
    command(svc, "LOAD_CACHE", "a.dat");
    assertEquals(local, svc.getFilePath(uri));
    assertTrue(svc.isCached(uri));
    assertEquals(4242, svc.getSavedPosition(uri));
    assertEquals(CacheItem.Status.PAUSED, svc.getStatus(uri));

    svc.selectCache("b.dat");
    drain();
    assertEquals("b.dat", last(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
    assertFalse(svc.isLoaded(uri));
    svc.savePosition(uri, 7);
    // Position 7 was set while b.dat was selected; a.dat still gives 4242 and b.dat gives 7 again,
    // so each cache file keeps its own positions.
    svc.selectCache("a.dat");
    drain();
    assertEquals(4242, svc.getSavedPosition(uri));
    svc.selectCache("b.dat");
    drain();
    assertEquals(7, svc.getSavedPosition(uri));
  }

  @Test
  public void mapSurvivesParcelRoundTrip() {
    AudioCacheMap map = new AudioCacheMap();
    map.setFilePath("http://h/a.mp3", "/x/a.mp3");
    map.setDownloaded("http://h/a.mp3", true);
    map.setStatusAt("http://h/b.mp3", 99, CacheItem.Status.ERROR);
    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(map, 0);
    // The read must start from the beginning of the parcel.
    parcel.setDataPosition(0);
    AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
    parcel.recycle();
    assertEquals("/x/a.mp3", copy.getFilePath("http://h/a.mp3"));
    assertTrue(copy.isCached("http://h/a.mp3"));
    assertEquals(99, copy.getSavedPosition("http://h/b.mp3"));
    assertEquals(CacheItem.Status.ERROR, copy.getStatus("http://h/b.mp3"));
    // An item with a status and a position but no downloaded flag is not cached.
    assertFalse(copy.isCached("http://h/b.mp3"));
  }
}
