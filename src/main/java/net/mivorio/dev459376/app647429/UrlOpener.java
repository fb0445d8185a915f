package net.mivorio.dev459376.app647429;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Hands URLs that a WebView cannot show to the apps that open them. */
public final class UrlOpener {
	private UrlOpener() {
	}

	/** True for a URL whose scheme a WebView does not load itself (tel:, mailto:, geo:, market:, ...). */
	public static boolean isSpecialUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		if (scheme == null) {
			return false;
		}
		switch (scheme.toLowerCase(java.util.Locale.ROOT)) {
			case "http":
			case "https":
			case "file":
			case "about":
			case "data":
			case "javascript":
				return false;
			default:
				return true;
		}
	}

	/** Opens the URL in another app; false when no app opens it. */
	public static boolean handleUrl(Context context, String url) {
		try {
			openUrl(context, url);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Opens the URL with ACTION_VIEW; throws ActivityNotFoundException when nothing opens it. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
