package net.mivorio.dev459376.app647429;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and download sizes for the episode screen.
 */
public final class FormatHelper {

    private FormatHelper() {
    }

    /**
     * "m:ss" under an hour, "h:mm:ss" from an hour on. Negative times show as "0:00".
     */
    public static String formatMillis(int ms) {
        return formatSeconds(ms / 1000);
    }

    public static String formatSeconds(int seconds) {
        int total = Math.max(seconds, 0);
        int hours = total / 3600;
        int minutes = (total / 60) % 60;
        int secs = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Puts the short file size of bytes into format's first argument.
     */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Puts the short file sizes of progress and total into format's first and second arguments.
     */
    public static String formatBytesProgress(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * Whole kilobytes (1024 bytes), capped at Integer.MAX_VALUE.
     */
    public static int toKilobytes(long bytes) {
        return (int) Math.min(Math.max(bytes, 0L) / 1024L, Integer.MAX_VALUE);
    }
}
