package net.mivorio.dev459376.app647429;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's Shoutcast server what it is playing. The server's status page,
 * <base>/7.html, holds in its body "listeners,status,peak,max,unique,bitrate,songtitle". The page
 * is fetched on a background thread; the callback is answered on the main thread, unless the
 * lookup was cancelled first.
 */
public class TrackInfoLookup {

	public interface Callback {
		void onResult(TrackInfo trackInfo);

		/**
		 * responseCode is the HTTP status when the server did not answer 200, or one of the
		 * ERROR_ codes; for ERROR_UNPARSEABLE and ERROR_NOT_STATUS_PAGE htmlResults is the page.
		 */
		void onError(String htmlResults, int responseCode);
	}

	/** The page has a body, but not the seven comma-separated status fields. */
	static final int ERROR_UNPARSEABLE = -1;
	/** The server could not be reached or the connection failed. */
	static final int ERROR_NETWORK = -2;
	/** The answer is not an HTML page with a body (for example the audio stream itself). */
	static final int ERROR_NOT_STATUS_PAGE = -3;

	private static final int TIMEOUT_MS = 10000;
	/** More than a status page ever holds; a server that sends the stream is cut off here. */
	private static final int MAX_CHARS = 16384;
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final String streamUrl;
	private final Callback callback;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;

	TrackInfoLookup(String streamUrl, Callback callback) {
		this.streamUrl = streamUrl;
		this.callback = callback;
	}

	void start() {
		new Thread(this::lookup, "TrackInfoLookup").start();
	}

	/** The callback is not answered after this. */
	void cancel() {
		cancelled = true;
	}

	/**
	 * The status page of the server that serves streamUrl: its scheme, host and port with the path
	 * /7.html; a Shoutcast 2 stream id (query parameter sid) is kept. Null for a URL that is not
	 * http(s).
	 */
	static String statusPageUrl(String streamUrl) {
		Uri uri = Uri.parse(streamUrl);
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
		if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null) {
			return null;
		}
		Uri.Builder status = new Uri.Builder().scheme(scheme).encodedAuthority(uri.getEncodedAuthority())
				.path("/7.html");
		String sid = uri.isHierarchical() ? uri.getQueryParameter("sid") : null;
		if (sid != null) {
			status.appendQueryParameter("sid", sid);
		}
		return status.build().toString();
	}

	/**
	 * Reads the seven fields of a status page's body; the song title may itself hold commas.
	 * Returns null when the body does not hold them.
	 */
	static TrackInfo parse(String body) {
		String[] fields = body.trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		TrackInfo info = new TrackInfo();
		try {
			info.listeners = Integer.parseInt(fields[0].trim());
			info.onAir = Integer.parseInt(fields[1].trim()) == 1;
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.song = unescape(fields[6].trim());
		int dash = info.song.indexOf(" - ");
		if (dash >= 0) {
			info.artist = info.song.substring(0, dash).trim();
			info.title = info.song.substring(dash + 3).trim();
		} else {
			info.title = info.song;
		}
		return info;
	}

	private static String unescape(String html) {
		return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
	}

	private void lookup() {
		String pageUrl = statusPageUrl(streamUrl);
		if (pageUrl == null) {
			answerError("", ERROR_NOT_STATUS_PAGE);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(pageUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// A Shoutcast server answers 7.html with the stream itself unless the client is a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				answerError(read(connection.getErrorStream()), code);
				return;
			}
			String type = connection.getContentType();
			String page = read(connection.getInputStream());
			Matcher body = BODY.matcher(page);
			if (type != null && !type.toLowerCase(Locale.US).startsWith("text/") || !body.find()) {
				answerError(page, ERROR_NOT_STATUS_PAGE);
				return;
			}
			TrackInfo info = parse(body.group(1).replaceAll("<[^>]*>", ""));
			if (info == null) {
				answerError(page, ERROR_UNPARSEABLE);
				return;
			}
			if (!cancelled) {
				mainHandler.post(() -> {
					if (!cancelled) {
						callback.onResult(info);
					}
				});
			}
		} catch (IOException | RuntimeException e) {
			answerError("", ERROR_NETWORK);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void answerError(final String html, final int code) {
		mainHandler.post(() -> {
			if (!cancelled) {
				callback.onError(html, code);
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		StringBuilder text = new StringBuilder();
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			char[] buffer = new char[4096];
			int n;
			while (text.length() < MAX_CHARS && (n = reader.read(buffer)) > 0) {
				text.append(buffer, 0, n);
			}
		}
		return text.toString();
	}
}
