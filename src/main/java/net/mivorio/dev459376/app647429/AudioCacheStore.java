package net.mivorio.dev459376.app647429;

/**
 * The audio cache: items keyed by source URI, with their local file, status and saved play
 * position. AudioCacheMap holds the data; AudioCacheService passes calls through to it.
 */
public interface AudioCacheStore {
    /** @return the directory the downloaded files are stored in */
    String getDirectory();

    /** @return the item for the URI, or the empty item when there is none */
    CacheItem getItem(String fromPath);

    /** Saves the play position (ms) of the item, adding the item when unknown. */
    void savePosition(String fromPath, int position);

    /** Saves the play position (ms) and sets the status of the item, adding it when unknown. */
    void setStatusAt(String fromPath, int position, CacheItem.Status status);

    void setFilePath(String fromPath, String toPath);

    /** Sets the status of the item, adding it when unknown. */
    void setStatus(String fromPath, CacheItem.Status status);

    void setDownloaded(String fromPath, boolean downloaded);

    /** The one listener told of every status change; null removes it. */
    void setStatusListener(StatusListener statusListener);

    /** @return true if the URI has an item */
    boolean isLoaded(String fromPath);

    /** @return true if the URI's file has been downloaded */
    boolean isCached(String fromPath);

    /** @return the saved play position (ms) of the item, 0 when none */
    int getSavedPosition(String fromPath);

    /** @return the local file of the item, "" when none */
    String getFilePath(String fromPath);

    CacheItem.Status getStatus(String fromPath);

    String getTitle(String fromPath);

    /** @return the local file a download of the URI goes to */
    String createPath(String fromPath);
}
