package net.mivorio.dev459376.app647429;

import android.os.Environment;

/**
 * The state of external storage, where the downloaded files go.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * @return true when external storage is mounted read-write
     */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return true when external storage can at least be read
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
