package net.mivorio.dev459376.app647429;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Colours from the screen's theme. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource a theme attribute points at, 0 when the theme does not set it. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	public static int getColor(Context context, int resId) {
		return ContextCompat.getColor(context, resId);
	}

	/** Black on light colours, white on dark ones (perceived brightness, ITU-R BT.601 weights). */
	public static int getContrastingColor(int color) {
		double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return brightness > 127.5 ? Color.BLACK : Color.WHITE;
	}
}
