/*
 * Runs on the IntentService worker thread. It takes a bare file name from the intent, reads a
 * cache map from the app's private file of that name, and broadcasts LOADED with the map or ERROR.
 * A missing or empty name, or one holding a path separator, is never opened and gives ERROR. A
 * file that does not exist yet yields an empty map and counts as loaded. Any other read failure
 * gives ERROR, including a wrong version or truncated data from readFrom.
 */
package net.mivorio.dev459376.app647429;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache from the app's private file FILENAME and answers with LOADED (the map in
 * AUDIO_CACHE) or ERROR, both naming the file.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "net.mivorio.dev459376.app647429.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev459376.app647429.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "net.mivorio.dev459376.app647429.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE = "net.mivorio.dev459376.app647429.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = null;
        // The separator check keeps the name a plain file name inside the app's private file
        // directory.
        if (filename != null && filename.length() > 0
                && filename.indexOf(java.io.File.separatorChar) < 0) {
            try {
                map = load(filename);
            } catch (FileNotFoundException ex) {
                // Nothing saved yet: the cache starts empty.
                map = new AudioCacheMap();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // map is still null only after a rejected name or an IOException, so the action alone
        // tells the receiver which case happened.
        Intent result = new Intent(map != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed back, even when null, so a receiver can match the answer to its
        // request.
        result.putExtra(EXTRA_FILENAME, filename);
        if (map != null) {
            result.putExtra(EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(result);
    }

    private AudioCacheMap load(final String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
        // The finally closes the stream even when readFrom throws part way through the data.
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }
}
