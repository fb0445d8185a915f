package net.mivorio.dev459376.app647429;

import android.content.Context;

/**
 * One entry of the audio cache: the source URI, the local file it downloads to, whether that
 * download finished, its status and the saved play position.
 */
public class CacheItem {

    /**
     * The state of a cached item, as the episode screen shows it.
     */
    public enum Status {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        READY(R.string.cache_status_ready),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        STREAMING(R.string.cache_status_streaming),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped);

        private final int textId;

        Status(final int textId) {
            this.textId = textId;
        }

        /**
         * @return the status line for this status, from the app's string resources
         */
        public String getDisplayText(final Context context) {
            return context.getString(textId);
        }
    }

    final String fromPath;
    String filePath = "";
    String title = "";
    boolean downloaded;
    int position;
    Status status = Status.NONE;

    CacheItem(final String fromPath) {
        this.fromPath = fromPath != null ? fromPath : "";
    }

    /**
     * @return a new item that stands for "not in the cache": no URI, no file, status NONE
     */
    public static CacheItem emptyItem() {
        return new CacheItem("");
    }
}
