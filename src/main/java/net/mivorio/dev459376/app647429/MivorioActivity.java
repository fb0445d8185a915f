package net.mivorio.dev459376.app647429;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It shows the layout's toolbar as the action bar, gives a detail
 * screen an Up arrow back to its parent and lets the top-level screens of activity_000_classes
 * reach each other through the options menu.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Sets the screen's layout, which holds a Toolbar with the id "toolbar". */
	protected abstract void setContentView();

	/** For a detail screen its parent comes first; for a top-level screen, the top-level screens. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isDetailActivity() && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	protected void setToolbarTitle(int resId) {
		// AppCompat hands the window title on to the toolbar when it is the action bar.
		setTitle(resId);
	}

	/** Called with the toolbar's title and body colours when a screen has them; none here. */
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	/**
	 * Adds, on a top-level screen, one item for each other top-level screen that exists, which
	 * starts it. Answers show, which tells whether the menu is displayed.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		if (!isDetailActivity() && isParentReachable()) {
			String[] names = getParentClassNamesArray();
			for (int index = 0; index < names.length; index++) {
				Class<?> screen = ParentChecker.findScreen(this, names[index]);
				if (screen != null && screen != getClass()) {
					Intent intent = new Intent(this, screen).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					menu.add(R.id.screen_navigation, Menu.NONE, Menu.CATEGORY_SECONDARY + index,
							TitleResolver.resolve(this, index)).setIntent(intent);
				}
			}
		}
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getGroupId() == R.id.screen_navigation && item.getIntent() != null) {
			startActivity(item.getIntent());
			return true;
		}
		if (item.getItemId() == android.R.id.home && isDetailActivity()) {
			String[] names = getParentClassNamesArray();
			Class<?> parent = names != null && names.length > 0 ? ParentChecker.findScreen(this, names[0]) : null;
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public static class ParentChecker {
		/**
		 * Whether the screen's parent is an activity class of the app's package: for a detail
		 * screen the first name of getParentClassNamesArray, for a top-level screen any other
		 * listed screen. Every style the screens ask for ("material") uses the toolbar's Up, so
		 * style does not change the answer.
		 */
		public boolean isReachable(Activity activity, String style) {
			if (!(activity instanceof MivorioActivity)) {
				return false;
			}
			MivorioActivity screen = (MivorioActivity) activity;
			String[] names = screen.getParentClassNamesArray();
			if (names == null || names.length == 0) {
				return false;
			}
			if (screen.isDetailActivity()) {
				return findScreen(activity, names[0]) != null;
			}
			for (String name : names) {
				Class<?> other = findScreen(activity, name);
				if (other != null && other != activity.getClass()) {
					return true;
				}
			}
			return false;
		}

		/** The activity class with this simple name in the app's package, or null. */
		static Class<?> findScreen(Context context, String simpleName) {
			try {
				Class<?> found = Class.forName(context.getPackageName() + "." + simpleName);
				return Activity.class.isAssignableFrom(found) ? found : null;
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
	}
}
