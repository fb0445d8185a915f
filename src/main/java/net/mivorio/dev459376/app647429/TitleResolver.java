package net.mivorio.dev459376.app647429;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Places and titles of the top-level screens listed in activity_000_classes. */
public final class TitleResolver {
	private TitleResolver() {
	}

	/** The activity's index in activity_000_classes, -1 when it is not listed. */
	public static int resolve(Activity activity) {
		String[] names = activity.getResources().getStringArray(R.array.activity_000_classes);
		String own = activity.getClass().getSimpleName();
		for (int index = 0; index < names.length; index++) {
			if (own.equals(names[index])) {
				return index;
			}
		}
		return -1;
	}

	/** The manifest label of the screen at index, "" when out of range or not declared. */
	public static String resolve(Context context, int index) {
		String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= names.length) {
			return "";
		}
		PackageManager pm = context.getPackageManager();
		try {
			ComponentName component = new ComponentName(context, context.getPackageName() + "." + names[index]);
			return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
