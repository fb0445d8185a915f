/*
 * Runs on the IntentService worker thread. It takes a bare file name and a cache map from the
 * intent, using AudioCacheLoader's extra keys. It writes the map to the app's private file of that
 * name, replacing any earlier content, and broadcasts SAVED or ERROR naming the file. A missing,
 * empty or path-like name, a missing map, or a write failure gives ERROR.
 */
package net.mivorio.dev459376.app647429;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the audio cache in AUDIO_CACHE to the app's private file FILENAME and answers with SAVED
 * or ERROR, both naming the file.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "net.mivorio.dev459376.app647429.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev459376.app647429.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(AudioCacheLoader.EXTRA_AUDIO_CACHE);
        boolean saved = false;
        // Same name rule as the loader: only a plain file name in the app's private directory.
        if (filename != null && filename.length() > 0 && filename.indexOf(File.separatorChar) < 0
                && map != null) {
            try {
                save(filename, map);
                // This is reached only after writeTo and the close have both finished without an
                // IOException.
                saved = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The answer carries only the name, never the map.
        result.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }

    private void save(final String filename, final AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name in the app's private storage.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
        try {
            map.writeTo(out);
        } finally {
            // close flushes the buffered data, so an error there also makes the save fail.
            out.close();
        }
    }
}
