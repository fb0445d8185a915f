/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * by broadcast. onHandleIntent reads the request extras and calls download, which resolves the
 * target file, holds a wifi lock, opens the connection through HttpDownloads and writes the body
 * while a ProgressReporter broadcasts progress. Cancel intents are seen first in onStartCommand on
 * the main thread, which sets volatile flags on the service and on the current reporter; the
 * worker reads them during the transfer and after it. Outcomes go out as DOWNLOADING, PROGRESS,
 * ERROR, CANCELLED or DOWNLOADED broadcasts keyed by the source URI.
 */
package net.mivorio.dev459376.app647429;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Per-download callback handed to HttpDownloads.downloadToFile; totalBytes accumulates through
     * addBytes and is sent along with each progress broadcast.
     */
    private final class ProgressReporter implements HttpDownloads.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        /**
         * Set on the main thread by onStartCommand or onDestroy and read on the worker thread,
         * hence volatile.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long totalBytesRead) {
            if (!cancelled) {
                broadcastProgress(this.fromUri, totalBytesRead, this.totalBytes);
            }
            // The flag is returned to the caller, so true signals that this download was
            // cancelled; once it is set, no further progress broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void addBytes(long numberOfAdditionalBytes) {
            // Adds to the running total rather than replacing it, so the reported total is the sum
            // of every amount passed in.
            totalBytes += numberOfAdditionalBytes;
        }
    }
    /**
     * Reporter of the download in progress, replaced at the start of each download so a cancel
     * reaches the current transfer.
     */
    volatile ProgressReporter reporter;

    /**
     * URI of the request being handled; onStartCommand compares cancel requests against it.
     */
    private volatile String sourceUri;
    /**
     * Service-level cancel flag; reset per request in onHandleIntent and checked after download
     * returns to pick the cancelled broadcast.
     */
    private volatile boolean cancelled;

    private void broadcastError(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the worker thread for each progress step; totalBytes is whatever addBytes has
     * accumulated so far, and is 0 if it was never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Carries only the source URI, with no path or error message.
     */
    private void broadcastCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Synchronously download a file.
     *
     * @param fromUri               Source URI.
     * @param toUri                 Local filename or path. If it is a directory, the local filename
     *                              is guessed from fromUri.
     * @param acceptHeader          Accept header for the request.
     * @param unacceptableMimeTypes The download fails if the content-type matches any of these.
     * @param overwriteExisting     If true, then overwrite file even if it exists. Else return the file if it exists.
     * @return The downloaded file (toUri, or a file in the toUri directory), or the existing file.
     *         Else null if the download failed.
     */
    private File download(String fromUri, String toUri, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting) {
        // Null input yields null with no broadcast; onHandleIntent already rejects missing URIs
        // with an error broadcast before calling this.
        if (fromUri == null || toUri == null) {
            return null;
        }
        File entityFile = new File(toUri);
        // A directory target gets a name guessed from the URL, so a URL ending in /song.mp3 with
        // target /data/music becomes /data/music/song.mp3.
        if (entityFile.isDirectory()) {
            toUri = URLUtil.guessFileName(fromUri, null, null);
            if (toUri == null) {
                // This is not an IOException, so the catch below does not turn it into an error
                // broadcast; it propagates out of download.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            entityFile = new File(entityFile, toUri);
        }
        // An existing file is returned without contacting the server, and onHandleIntent then
        // reports it as downloaded.
        if (!overwriteExisting && entityFile.exists()) {
            return entityFile;
        }

        // Keep wifi on while downloading.
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally drops the lock
                // regardless of how many acquires ran.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // A failed acquire is only logged and the download continues without the lock.
                    ex.printStackTrace();
                }
            }

            String toPath = entityFile.getAbsolutePath();
            broadcastDownloadStarted(fromUri, toPath);

            this.reporter = new ProgressReporter(fromUri);
            // The local copy is what downloadToFile receives, so the transfer keeps this
            // download's reporter.
            ProgressReporter progressReporter = this.reporter;
            HttpURLConnection conn = HttpDownloads.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // When openConnection returns null, nothing is written but entityFile is still
            // returned, so the caller reports it as downloaded.
            if (conn != null) {
                // The content type is checked before any body is read; FileNotFoundException is an
                // IOException, so a rejection ends in the error broadcast below.
                if (unacceptableMimeTypes != null && HttpDownloads.matchesContentType(conn, unacceptableMimeTypes)) {
                    conn.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloads.downloadToFile(conn, entityFile, progressReporter);
            }
            return entityFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage());
            return null;
        } finally {
            // Releasing in finally drops the lock after success, I/O failure or a thrown runtime
            // exception alike.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current reporter so a running transfer sees the cancel at
        // its next progress callback.
        this.cancelled = true;
        if (this.reporter != null) {
            this.reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // A cancel ends only the download it was meant for, not the ones queued behind it.
        cancelled = false;
        // Stored in the field before validation so onStartCommand can match a cancel by URI while
        // this download runs.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        String destFilePath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptFormat = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwriteExistingFilePath = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (sourceUri == null || destFilePath == null) {
            // sourceUri may be null here, so the error broadcast can carry a null URI.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File downloadedLocalFile = download(sourceUri, destFilePath, acceptFormat, unacceptableMimeTypes, overwriteExistingFilePath);
        // The cancel check comes first, so a cancelled request reports CANCELLED whether download
        // returned a file or null.
        if (cancelled) {
            broadcastCancelled(sourceUri);
        } else if (downloadedLocalFile != null) {
            // Autoplay is only echoed back in the completed broadcast, and is false when the extra
            // is absent.
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            broadcastDownloadCompleted(sourceUri, downloadedLocalFile.getAbsolutePath(), autoPlay);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread, because onHandleIntent would only receive it
        // after the current download ends. The worker reports the cancel once the download stops.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                // A cancel without a URI stops whatever is running; otherwise a non-empty URI must
                // equal the current sourceUri, so cancelling b while a downloads does nothing and
                // b still runs when dequeued.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.sourceUri)) {
                    this.cancelled = true;
                    if (this.reporter != null) {
                        this.reporter.cancelled = true;
                    }
                }
            }
        }
        // The cancel intent is still queued through the superclass; onHandleIntent returns at once
        // when it reaches it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Action of a cancel request; its optional EXTRA_FROM_URI selects which download to stop.
     */
    public static final String ACTION_CANCEL = "net.mivorio.dev459376.app647429.FileDownloader.action.CANCEL";

    // Actions of the broadcast intents sent by this service.
    public static final String BROADCAST_ERROR = "net.mivorio.dev459376.app647429.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev459376.app647429.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev459376.app647429.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_PROGRESS = "net.mivorio.dev459376.app647429.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev459376.app647429.FileDownloader.broadcast.DOWNLOADED";

    // Intent extras.
    public static final String EXTRA_FROM_URI = "net.mivorio.dev459376.app647429.extra.FROM_URI";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev459376.app647429.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev459376.app647429.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev459376.app647429.extra.TOTAL_BYTES";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev459376.app647429.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "net.mivorio.dev459376.app647429.extra.AUTOPLAY";

    /**
     * Request-only extras read in onHandleIntent; unlike the keys above they are not visible
     * outside this class.
     */
    private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev459376.app647429.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev459376.app647429.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "net.mivorio.dev459376.app647429.extra.OVERWRITE";

    private void broadcastDownloadStarted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        // Sent before the connection is opened, with the absolute target path, so listeners learn
        // the destination early.
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only when download returned a file and no cancel was flagged.
     */
    private void broadcastDownloadCompleted(String fromUri, String toPath, boolean autoplay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }

}
