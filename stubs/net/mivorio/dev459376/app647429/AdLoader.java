package net.mivorio.dev459376.app647429;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service, which is not rebuilt. It shows no ad: the screen's ad layout is
 * left empty and gone.
 */
public final class AdLoader {
	private AdLoader() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.Placement placement, boolean refresh) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void load(Activity activity, LinearLayout adLayout) {
		loadAd(activity, adLayout, AdConfig.Placement.CONTENT, false);
	}

	/** No ad was loaded, so there is nothing to stop. */
	public static void onActivityStop(Activity activity) {
	}
}
