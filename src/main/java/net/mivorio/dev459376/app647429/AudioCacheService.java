package net.mivorio.dev459376.app647429;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps the information for the cached items, saves and loads it through the
 * AudioCacheSaver and AudioCacheLoader services and controls downloads.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Empty means no cache file is loaded. It is set only when the loader reports LOADED.
     */
    private String currentFile = "";
    /**
     * File to load once the save of the current cache finishes. Empty means none.
     */
    private String pendingFile = "";
    private boolean loading;
    private String loadingFile;
    private boolean saving;
    private String savingFile;

    /**
     * A real map is present from construction, so calls made before any load reach a working
     * cache.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * The listener we want to report our status changes to.
     */
    private StatusListener statusListener;

    /**
     * These are null until onCreate registers them and null again after onDestroy. The checks in
     * onCreate avoid registering a receiver twice.
     */
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheLoaderReceiver loadReceiver;
    private AudioCacheSaverReceiver saveReceiver;

    /**
     * Retrieves the directory where the downloaded files are stored.
     *
     * @return the cache directory, or the empty string if there is no cache.
     */
    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Retrieves an item from the cache.  If there is no cache, the empty item
     * is returned.
     *
     * @param fromPath the URI of the item
     * @return the item or the empty item if there is no cache
     */
    @Override
    public final CacheItem getItem(final String fromPath) {
        return cache != null ? cache.getItem(fromPath) : CacheItem.emptyItem();
    }

    @Override
    public final void savePosition(final String fromPath, final int position) {
        if (cache != null) {
            cache.savePosition(fromPath, position);
        }
    }

    @Override
    public final void setStatusAt(final String fromPath, final int position,
                                final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusAt(fromPath, position, status);
        }
    }

    @Override
    public final void setFilePath(final String fromPath, final String toPath) {
        if (cache != null) {
            cache.setFilePath(fromPath, toPath);
        }
    }

    @Override
    public final void setStatus(final String fromPath,
                                final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromPath, status);
        }
    }

    @Override
    public final void setDownloaded(final String fromPath, final boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromPath, downloaded);
        }
    }

    @Override
    public final void setStatusListener(final StatusListener statusListener) {
        // Only one listener is kept; setting a new one replaces the old, and null removes it.
        this.statusListener = statusListener;
    }

    /**
     * Sends a request to the FileDownloader service to download a URI to a
     * local file.  If the file is already cached and overwrite is false, an
     * ALREADY_IN_CACHE broadcast is sent instead.
     *
     * @param fromPath  the URI to download
     * @param overwrite if true, downloads even if the file is already cached
     * @param autoPlay  if true, plays after download completed.
     * @return true if the download was requested or the file is already
     *         cached, false otherwise
     */
    public final boolean download(final String fromPath,
                                  final boolean overwrite,
                                  final boolean autoPlay) {
        // Stays false for a null or empty URI, when there is no cache, or when storage is not
        // writable.
        boolean isOK = false;
        if (cache != null && fromPath != null && fromPath.length() > 0) {
            boolean sendToDownloader = true;
            // An item marked cached whose file is gone from disk falls through and is downloaded
            // again.
            if (!overwrite && cache.isCached(fromPath)) {
                String toPath = cache.getFilePath(fromPath);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    sendToDownloader = false;
                    // A file already on disk is reported as READY and announced with
                    // ALREADY_IN_CACHE instead of being downloaded again.
                    cache.setStatus(fromPath, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev459376.app647429.extra.FROM_URI", fromPath);
                    intent.putExtra("net.mivorio.dev459376.app647429.extra.TO_PATH", toPath);
                    intent.putExtra("net.mivorio.dev459376.app647429.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    isOK = true;    // already exists.. job done!
                }
            }
            if (sendToDownloader) {
                // not downloaded or we are allowed to overwrite it, so we
                // need to send it to the file downloader service.
                if (StorageUtils.isWritable()) {
                    // QUEUED is set before the request is sent. DOWNLOADING follows only when the
                    // downloader broadcasts it.
                    cache.setStatus(fromPath, CacheItem.Status.QUEUED);
                    File cacheDir = new File(cache.getDirectory());
                    cacheDir.mkdirs();
                    // The target path is recorded on the item before the request is sent, so
                    // getFilePath returns it while the download is still running.
                    String toPath = cache.createPath(fromPath);
                    cache.setFilePath(fromPath, toPath);
                    Intent downloadIntent =
                            new Intent(AudioCacheService.this,
                                    FileDownloader.class);
                    downloadIntent.putExtra("net.mivorio.dev459376.app647429.extra.FROM_URI",
                            fromPath);
                    downloadIntent.putExtra("net.mivorio.dev459376.app647429.extra.TO_PATH",
                            cache.getFilePath(fromPath));
                    downloadIntent.putExtra("net.mivorio.dev459376.app647429.extra.ACCEPT_HEADER",
                            "audio/*");
                    downloadIntent.putExtra("net.mivorio.dev459376.app647429.extra.AUTOPLAY", autoPlay);
                    // The downloader's own overwrite flag is always off. The overwrite argument
                    // only decides whether the cache check above is skipped.
                    downloadIntent.putExtra("net.mivorio.dev459376.app647429.extra.OVERWRITE", false);
                    ArrayList<String> invalidMimeTypes =
                            new ArrayList<String>();
                    // Responses typed text/html are listed as unacceptable, so a web page returned
                    // in place of audio can be rejected.
                    invalidMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "net.mivorio.dev459376.app647429.extra.UNACCEPTABLE_MIME_TYPES",
                            invalidMimeTypes);
                    startService(downloadIntent);
                    isOK = true;
                }
            }
        }
        return isOK;
    }

    final void broadcastError(final String fromPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The failed item travels under FROM_URI; it is empty when no item failed (a load or save).
        intent.putExtra("net.mivorio.dev459376.app647429.extra.FROM_URI", fromPath);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(final String fromPath,
                                     final CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name. Receivers turn it back with valueOf.
        intent.putExtra("net.mivorio.dev459376.app647429.extra.STATUS", status.name());
        intent.putExtra("net.mivorio.dev459376.app647429.extra.FILE", fromPath);
        sendBroadcast(intent);
    }

    /**
     * Determines if the cache has the specified item in its list.
     *
     * @param fromPath the URI of the item to check for.
     * @return true if the specified item is in our list.
     */
    @Override
    public final boolean isLoaded(final String fromPath) {
        return cache != null ? cache.isLoaded(fromPath) : false;
    }

    /**
     * Determines if the cache has already downloaded the audio for the
     * specified item.  If this returns true, the audio is in the cache
     * and its path can be retrieved via getFilePath().
     *
     * @param fromPath the URI of the item to check for.
     * @return true if the audio for the specified item has been downloaded.
     */
    @Override
    public final boolean isCached(final String fromPath) {
        return cache != null ? cache.isCached(fromPath) : false;
    }

    /**
     * Retrieves the saved play position of the specified item.
     *
     * @param fromPath the URI to check
     * @return the position in ms, or -1 if there is no cache.
     */
    @Override
    public final int getSavedPosition(final String fromPath) {
        return cache != null ? cache.getSavedPosition(fromPath) : -1;
    }

    /**
     * Retrieves the cached file path of the audio for a specific item.
     *
     * @param fromPath the URI from which the audio was downloaded.
     * @return the path to the downloaded audio, or the empty string if there
     *         is no cache.
     */
    @Override
    public final String getFilePath(final String fromPath) {
        return cache != null ? cache.getFilePath(fromPath) : "";
    }

    @Override
    public final CacheItem.Status getStatus(final String fromPath) {
        return cache != null
                ? cache.getStatus(fromPath) : CacheItem.Status.NONE;
    }

    @Override
    public final String getTitle(final String fromPath) {
        return cache != null ? cache.getTitle(fromPath) : "";
    }

    /**
     * Generates a cache file path for the specified item.
     *
     * @param fromPath the URI to calculate a path for.
     * @return the path for the specified item, or the empty string if there
     *         is no cache.
     */
    @Override
    public final String createPath(final String fromPath) {
        return cache != null ? cache.createPath(fromPath) : "";
    }

    /**
     * Kicks off the AudioCacheSaver service to save the cache information.
     *
     * @param filename the filename to save to.
     */
    final void saveCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(savingFile)) {
            Intent saverIntent =
                    new Intent(AudioCacheService.this,
                            AudioCacheSaver.class);
            // The map itself travels in the intent, so cache must be an AudioCacheMap. Every
            // assignment shown creates or casts one.
            saverIntent.putExtra("net.mivorio.dev459376.app647429.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saverIntent.putExtra("net.mivorio.dev459376.app647429.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(saverIntent);
        }
    }

    /**
     * Kicks off the AudioCacheLoader service to load in the cache information.
     *
     * @param filename the filename to load from.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(loadingFile)) {
            Intent loaderIntent =
                    new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("net.mivorio.dev459376.app647429.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(loaderIntent);
            // Once this file's load has started it is no longer waiting, so a later save result
            // will not load it a second time.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Selects the specified cache filename.  This file is loaded into memory.
     * If there is already a cache in memory, it is flushed to disk and replaced
     * with the specified cache.
     *
     * @param filename the filename of the cache to load.
     */
    public final void selectCache(final String filename) {
        // With no cache loaded yet, the requested file is loaded directly and no save is needed
        // first.
        if (filename.length() > 0) {
            if (currentFile != null && currentFile.length() != 0) {
                // there's already a cache loaded - write it and then load the
                // one specified.
                if (!filename.equals(currentFile)) {
                    // The new file is only remembered here. AudioCacheSaverReceiver loads it after
                    // the saver reports SAVED, CANCELLED or ERROR. Loading now would replace the
                    // in-memory map before the current one was written out.
                    pendingFile = filename;
                    saveCache(currentFile);
                } else {
                    // Re-selecting the file that is already current drops any switch still waiting
                    // on a save. For example, select B while A is current, then select A again: A
                    // is still saved, but B is never loaded.
                    pendingFile = "";
                }
            } else {
                // there is no cache loaded.  Just load the filename
                // specified.
                loadCache(filename);
            }
        }
    }

    /**
     * Cancels the download for the specified item.  If the download has
     * not started yet or the download has been completed, no action is taken.
     *
     * @param fromPath the URI being downloaded
     */
    public final void cancelDownload(final String fromPath) {
        if (cache != null && fromPath != null && fromPath.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromPath);
            // queued downloads can't be cancelled; only a running one is
            if (status != CacheItem.Status.QUEUED
                    && status == CacheItem.Status.DOWNLOADING) {
                Intent intent =
                        new Intent("net.mivorio.dev459376.app647429.FileDownloader.action.CANCEL", null,
                                getApplicationContext(),
                                FileDownloader.class);
                intent.putExtra("net.mivorio.dev459376.app647429.extra.FROM_URI",
                        fromPath);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the file specified by the fromPath URI.  If successful, the
     * cache item is set to READY and marked as NOT downloaded.
     *
     * @param fromPath the URI to delete
     * @return true if the item could be handled.
     */
    public final boolean deleteFile(final String fromPath) {
        // True once the item is cached and storage is writable, even if the stored path is empty
        // and nothing is touched. The outcome of a real deletion arrives later as DELETED or
        // ERROR.
        boolean deletionRequested = false;
        if (cache != null && fromPath != null && fromPath.length() > 0
                && StorageUtils.isWritable()
                && cache.isCached(fromPath)) {
            deletionRequested = true;
            final String path = cache.getFilePath(fromPath);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // send a delete request and wait for the asynchronous
                    // task to really delete it.
                    FileDeleter deleter =
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleteResult(
                                        final boolean success) {
                                    // On success the item keeps its entry but loses its downloaded
                                    // flag, so isCached turns false and a later download fetches
                                    // it again.
                                    if (success) {
                                        cache.setDownloaded(fromPath, false);
                                        cache.setStatus(fromPath,
                                                CacheItem.Status.READY);
                                        Intent intent = new Intent();
                                        intent.setAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("net.mivorio.dev459376.app647429.extra.FROM_URI", fromPath);
                                        intent.putExtra("net.mivorio.dev459376.app647429.extra.TO_PATH", path);
                                        AudioCacheService.this.sendBroadcast(intent);
                                    } else {
                                        String errorMessage =
                                                getString(
                                                        R.string.unable_to_delete_file,
                                                        path);
                                        Intent intent = new Intent();
                                        intent.setAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("net.mivorio.dev459376.app647429.extra.ERROR_MESSAGE", errorMessage);
                                        intent.putExtra("net.mivorio.dev459376.app647429.extra.FROM_URI", fromPath);
                                        AudioCacheService.this.sendBroadcast(intent);
                                    }
                                }
                            });
                    // Deletion runs asynchronously. The item stays marked as downloaded until the
                    // callback reports success.
                    deleter.execute(path);
                } else {
                    // if the file doesn't exist, simply mark the item as not
                    // downloaded.
                    cache.setDownloaded(fromPath, false);
                    cache.setStatus(fromPath, CacheItem.Status.READY);
                }
            }
        }
        return deletionRequested;
    }

    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app647429.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * The AudioCacheService will accept bindings from other activities.
     *
     * @param intent details of the activity trying to bind to the service
     * @return a binder for the activity to use.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // A fresh binder is returned for each binding.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Called when the service is being created by the Android OS.  Prepares the
     * cache and registers the receivers for the downloader, saver and loader.
     */
    @Override
    public void onCreate() {
        // If cache isn't defined or it equals the empty data set,
        // create a real AudioCacheMap.
        if (cache == null
                || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Forward status changes as broadcasts and to the registered listener.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(final String fromPath,
                                        final CacheItem.Status status) {
                broadcastStatusChange(fromPath, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(fromPath, status);
                }
            }
        });

        // Create the file download receiver to manage loading file downloads
        // into the cache.
        if (downloadReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter(
                            "net.mivorio.dev459376.app647429.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(
                    "net.mivorio.dev459376.app647429.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction(
                    "net.mivorio.dev459376.app647429.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "net.mivorio.dev459376.app647429.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                registerAppReceiver(downloadReceiver, intentFilter);
            }
        }

        // Create the cache saver receiver to listen for the result broadcasts
        // from the saver.
        if (saveReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter(
                            "net.mivorio.dev459376.app647429.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction(
                    "net.mivorio.dev459376.app647429.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction(
                    "net.mivorio.dev459376.app647429.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saveReceiver = new AudioCacheSaverReceiver();
            if (saveReceiver != null) {
                registerAppReceiver(saveReceiver, intentFilter);
                // The flags are reset when the receiver is registered, so no save result from
                // before this receiver existed is waited for.
                saving = false;
                savingFile = "";
            }
        }

        // Create the cache loader receiver to listen for the result broadcasts
        // from the loader.
        if (loadReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter(
                            "net.mivorio.dev459376.app647429.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev459376.app647429.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "net.mivorio.dev459376.app647429.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loadReceiver = new AudioCacheLoaderReceiver();
            if (loadReceiver != null) {
                registerAppReceiver(loadReceiver, intentFilter);
                // Same reset for loading. A result for an earlier load can no longer match
                // loadingFile.
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Registers a receiver for broadcasts sent from within this application.
     *
     * @param receiver the receiver to register
     * @param filter   the broadcasts to receive
     */
    private void registerAppReceiver(final BroadcastReceiver receiver,
                                     final IntentFilter filter) {
        // From API 33 a receiver registered at runtime can be given an export flag. NOT_EXPORTED
        // limits these receivers to broadcasts sent from this application. Older versions have no
        // such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Called to shut down the service when Android is terminating it.
     */
    @Override
    public void onDestroy() {
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (saveReceiver != null) {
            unregisterReceiver(saveReceiver);
            saveReceiver = null;
            // savingFile must be cleared before the final saveCache below. If it still held
            // currentFile, the guard there would skip the save.
            saving = false;
            savingFile = "";
        }
        if (loadReceiver != null) {
            unregisterReceiver(loadReceiver);
            loadReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // This must come after the saver receiver has been unregistered and savingFile reset, but
        // before cache is set to null. The reset keeps the guard in saveCache from skipping a
        // final save of a file that was already being saved. Because the receiver is gone, nothing
        // here sees the result or loads a pending file. If no cache was ever loaded (currentFile
        // is empty), nothing is saved.
        saveCache(currentFile);
        if (cache != null) {
            cache.setStatusListener(null);
        }
        // After this, every AudioCacheStore method falls back to its "no cache" result: an empty
        // string, the empty item, -1, NONE or false.
        cache = null;
    }

    /**
     * Receives and processes an action intent sent from the Main Activity or
     * some other activity.
     *
     * @param intent  the intent being received from the Main Activity
     * @param flags   additional flags provided in addition to the intent
     * @param startId an identifier used by the Android OS to identify the type
     *                of service to start
     * @return determines if Android should destroy or restart this service if
     *         it decides to terminate it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        final String action = intent.getAction();

        if (action.equals("net.mivorio.dev459376.app647429.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("net.mivorio.dev459376.app647429.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FILENAME");
            // A missing or empty filename falls back to the default cache file. LOAD_CACHE below
            // does the same.
            if (filename == null || filename.length() == 0) {
                filename = "net.mivorio.dev459376.app647429_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("net.mivorio.dev459376.app647429.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "net.mivorio.dev459376.app647429_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("net.mivorio.dev459376.app647429.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("net.mivorio.dev459376.app647429.AudioCache.action.DOWNLOAD")) {
            final String fromPath = intent.getStringExtra(
                    "net.mivorio.dev459376.app647429.extra.FROM_URI");
            final boolean overwrite =
                    intent.getBooleanExtra("net.mivorio.dev459376.app647429.extra.OVERWRITE", false);
            final boolean autoPlay =
                    intent.getBooleanExtra("net.mivorio.dev459376.app647429.extra.AUTOPLAY", false);
            download(fromPath, overwrite, autoPlay);
        } else if (action.equals("net.mivorio.dev459376.app647429.AudioCache.action.DELETE")) {
            String fromPath = intent.getStringExtra(
                    "net.mivorio.dev459376.app647429.extra.FROM_URI");
            deleteFile(fromPath);
        }

        // tell Android to NOT restart the service if it terminates it.
        return START_NOT_STICKY;
    }

    /**
     * Function called by the Android OS when an activity unbinds from the
     * service because it is finishing.
     *
     * @param intent the inbound intent
     * @return determines if the service can still be accepted.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Return true so that if it binds again, onRebind() gets called
        return true;
    }

    /**
     * Monitors the FileDownloader service for downloads started by
     * AudioCacheService and updates the cache accordingly.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Function invoked when the FileDownloader service reports an event
         * related to a download.
         *
         * @param context context of the broadcast
         * @param intent  details of the broadcast
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev459376.app647429.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromPath =
                        intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    // One of our audio files has started downloading.
                    if (cache.isLoaded(fromPath)) {
                        final String toPath =
                                intent.getStringExtra("net.mivorio.dev459376.app647429.extra.TO_PATH");
                        cache.setStatus(fromPath,
                                CacheItem.Status.DOWNLOADING);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("net.mivorio.dev459376.app647429.extra.FROM_URI", fromPath);
                        downloadingIntent.putExtra("net.mivorio.dev459376.app647429.extra.TO_PATH", toPath);
                        AudioCacheService.this.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("net.mivorio.dev459376.app647429.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromPath =
                        intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    // One of our audio files has been downloaded.  Mark it
                    // as downloaded and announce its availability.
                    if (cache.isLoaded(fromPath)) {
                        final String toPath =
                                intent.getStringExtra("net.mivorio.dev459376.app647429.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a listener reacting to
                        // DOWNLOADED already sees the item as cached.
                        cache.setDownloaded(fromPath, true);
                        cache.setStatus(fromPath,
                                CacheItem.Status.DOWNLOADED);
                        // AUTOPLAY is read from the downloader's broadcast rather than kept here.
                        // It comes back as whatever download() put in the request.
                        final boolean autoPlay =
                                intent.getBooleanExtra("net.mivorio.dev459376.app647429.extra.AUTOPLAY", false);
                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("net.mivorio.dev459376.app647429.extra.FROM_URI", fromPath);
                        downloadedIntent.putExtra("net.mivorio.dev459376.app647429.extra.TO_PATH", toPath);
                        downloadedIntent.putExtra("net.mivorio.dev459376.app647429.extra.AUTOPLAY", autoPlay);
                        AudioCacheService.this.sendBroadcast(downloadedIntent);
                    }
                }
            } else if ("net.mivorio.dev459376.app647429.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromPath =
                        intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (cache.isLoaded(fromPath)) {
                        cache.setStatus(fromPath,
                                CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("net.mivorio.dev459376.app647429.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromPath =
                        intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (cache.isLoaded(fromPath)) {
                        cache.setStatus(fromPath,
                                CacheItem.Status.ERROR);
                        final String errorMessage =
                                intent.getStringExtra(
                                        "net.mivorio.dev459376.app647429.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("net.mivorio.dev459376.app647429.extra.FROM_URI", fromPath);
                            errorIntent.putExtra("net.mivorio.dev459376.app647429.extra.ERROR_MESSAGE", errorMessage);
                            AudioCacheService.this.sendBroadcast(errorIntent);
                        } else {
                            broadcastError(fromPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Monitors the AudioCacheLoader service for the result of loading the
     * cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Function invoked when the AudioCacheLoader service reports the
         * result of a load.
         *
         * @param context context of the broadcast
         * @param intent  details of the broadcast
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app647429.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FILENAME");
                // Only the result for the file most recently requested in loadCache is accepted.
                // If a second load was started for another file, the earlier load's result no
                // longer matches loadingFile and is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    // currentFile changes only on a successful load. CANCELLED and ERROR keep the
                    // previous current file.
                    currentFile = filename;
                    // The loaded map replaces the whole cache object, so the listener attached in
                    // onCreate is lost. It has to be attached again below, or status changes would
                    // stop producing STATUS_CHANGE broadcasts.
                    cache = (AudioCacheMap) intent.getParcelableExtra("net.mivorio.dev459376.app647429.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(final String fromPath,
                                                    final CacheItem.Status status) {
                            broadcastStatusChange(fromPath, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(fromPath,
                                        status);
                            }
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("net.mivorio.dev459376.app647429.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(loadedIntent);
                    // Cleared after the broadcast so the next loadCache for the same file is not
                    // treated as a repeat.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("net.mivorio.dev459376.app647429.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("net.mivorio.dev459376.app647429.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError("");
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Monitors the saving of the cache.  Receivers can watch for
     * AudioCache.broadcast.SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Function invoked when the AudioCacheSaver service reports the
         * result of a save.
         *
         * @param context context of the broadcast
         * @param intent  details of the broadcast
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app647429.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("net.mivorio.dev459376.app647429.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("net.mivorio.dev459376.app647429.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(savedIntent);
                    // Clearing savingFile lets the same file be saved again later.
                    saving = false;
                    savingFile = "";
                    // The pending file is loaded whatever the save outcome, here and in the
                    // CANCELLED and ERROR branches. A failed save still switches caches.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev459376.app647429.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev459376.app647429.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app647429.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError("");
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
}
