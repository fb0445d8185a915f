package net.mivorio.dev459376.app647429;

/**
 * Told of every status change of an item in the audio cache.
 */
public interface StatusListener {
    void onStatusChanged(String fromPath, CacheItem.Status status);
}
