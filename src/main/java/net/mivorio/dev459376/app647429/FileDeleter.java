/*
 * Deletes files on one daemon thread shared by all instances, so deletions run one at a time in
 * the order asked, and posts each outcome to the main looper for the callback.
 */
package net.mivorio.dev459376.app647429;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
public class FileDeleter {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    /**
     * Static: every FileDeleter queues its work onto this single thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable r) {
                    Thread thread = new Thread(r, "FileDeleter");
                    // A daemon thread does not keep the JVM running.
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private final DeleteCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Deletes the file at path; the callback gets true when it is gone.
     */
    public void execute(final String path) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                // A path that was already missing also counts as success, since exists() then
                // returns false.
                final boolean success = file.delete() || !file.exists();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callback the file is still deleted; only the result is
                        // dropped.
                        if (callback != null) {
                            callback.onDeleteResult(success);
                        }
                    }
                });
            }
        });
    }
}
