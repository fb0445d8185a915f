package net.mivorio.dev459376.app647429;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads to files, with progress reported to a callback that can stop them.
 */
public final class HttpDownloads {

    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Told of a download's size and progress.
     */
    public interface ProgressCallback {
        /**
         * Called after each chunk written.
         *
         * @param totalBytesRead bytes written so far
         * @return true to stop the download
         */
        boolean onProgress(long totalBytesRead);

        /**
         * Called with the size of the download when the server tells it.
         */
        void addBytes(long numberOfAdditionalBytes);
    }

    private HttpDownloads() {
    }

    /**
     * Opens a GET request and waits for the response status.
     *
     * @param uri            the URL to get
     * @param accept         the Accept header, or null for none
     * @param userAgent      the User-Agent header, or null for the default
     * @param connectTimeout connect timeout in ms
     * @param readTimeout    read timeout in ms
     * @return the connection, its response status 2xx
     * @throws IOException on a network failure or when the status is not 2xx; the message names
     *                     the status
     */
    public static HttpURLConnection openConnection(final String uri, final String accept,
                                                   final String userAgent,
                                                   final int connectTimeout,
                                                   final int readTimeout) throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + uri);
        }
        HttpURLConnection conn = (HttpURLConnection) connection;
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setInstanceFollowRedirects(true);
        if (accept != null) {
            conn.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        int status;
        try {
            status = conn.getResponseCode();
        } catch (IOException ex) {
            conn.disconnect();
            throw ex;
        }
        if (status < 200 || status >= 300) {
            String message = conn.getResponseMessage();
            conn.disconnect();
            throw new IOException("HTTP " + status + (message != null ? " " + message : "")
                    + ": " + uri);
        }
        return conn;
    }

    /**
     * @return true when the response's media type is one of types ("type/*" matches a whole
     *         type); false when the response has no content type
     */
    public static boolean matchesContentType(final HttpURLConnection conn,
                                             final Collection<String> types) {
        String contentType = conn.getContentType();
        if (contentType == null || types == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        String mime = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType)
                .trim().toLowerCase(Locale.ROOT);
        for (String type : types) {
            if (type == null) {
                continue;
            }
            String t = type.trim().toLowerCase(Locale.ROOT);
            if (t.equals(mime) || t.endsWith("/*")
                    && mime.startsWith(t.substring(0, t.length() - 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. It goes to a ".part" file first, which replaces file only
     * when the whole body arrived, so a stopped or failed download leaves no partial file at file.
     *
     * @return true when the download completed, false when the callback stopped it
     * @throws IOException on a read or write failure, or when the body ends before its length
     */
    public static boolean downloadToFile(final HttpURLConnection conn, final File file,
                                         final ProgressCallback callback) throws IOException {
        File partFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            long contentLength = conn.getContentLengthLong();
            if (contentLength >= 0 && callback != null) {
                callback.addBytes(contentLength);
            }
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            long total = 0;
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (callback != null && callback.onProgress(total)) {
                        return false;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (contentLength >= 0 && total != contentLength) {
                throw new IOException("Download ended after " + total + " of "
                        + contentLength + " bytes");
            }
            if (file.exists() && !file.delete() || !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            complete = true;
            return true;
        } finally {
            if (!complete) {
                partFile.delete();
            }
            conn.disconnect();
        }
    }
}
