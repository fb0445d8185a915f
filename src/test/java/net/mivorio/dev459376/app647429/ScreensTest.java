/*
 * Robolectric tests of the web screen, the preferences screen and the moves between top-level
 * screens. The web screen's WebView shadow records loaded URLs, reload and back calls and the
 * installed clients, so the tests call the clients' callbacks directly to stand for page events.
 * toolbarItem finds a toolbar menu entry by its title, and the navigation tests check each started
 * intent's target class and flags.
 */
package net.mivorio.dev459376.app647429;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Base URL of the bundled site; page names are appended straight to it.
	 */
	private static final String ASSETS = "file:///android_asset/Website401838/";

	private Website401838 website(Intent intent) {
		ActivityController<Website401838> c = Robolectric.buildActivity(Website401838.class, intent);
		// setup() runs through resume, by which point AppCompat has built the toolbar menu that
		// toolbarItem searches.
		return c.setup().get();
	}

	private static ShadowWebView web(Website401838 a) {
		return shadowOf((WebView) a.findViewById(R.id.webView1));
	}

	/** The toolbar's item titled title, after AppCompat has built the options menu. */
	private static MenuItem toolbarItem(MivorioActivity a, String title) {
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			// contentEquals compares against the CharSequence title without converting it to a
			// String first.
			if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
		}
		// A null result is how the tests check that a screen does not offer an item.
		return null;
	}

	@Test
	public void websiteLoadsItsPageRefreshesAndBackWalksHistory() {
		Website401838 a = website(new Intent(RuntimeEnvironment.getApplication(), Website401838.class));
		ShadowWebView w = web(a);
		// With no extra the site's index page is loaded.
		assertEquals(ASSETS + "index.html", w.getLastLoadedUrl());
		assertEquals("Website", a.getSupportActionBar().getTitle().toString());

		// A link inside the site loads in place (the shadow keeps no history: the test adds it).
		WebView view = (WebView) a.findViewById(R.id.webView1);
		// Returning true means the WebView does not load the URL itself; the screen loads it in
		// the same view, as the next assert shows.
		assertTrue(w.getWebViewClient().shouldOverrideUrlLoading(view, ASSETS + "contact.html"));
		assertEquals(ASSETS + "contact.html", w.getLastLoadedUrl());
		w.pushEntryToHistory(ASSETS + "index.html");
		w.pushEntryToHistory(ASSETS + "contact.html");

		MenuItem refresh = toolbarItem(a, "Refresh");
		assertNotNull(refresh);
		// The refresh item must be handled and reload the page exactly once.
		assertTrue(a.onOptionsItemSelected(refresh));
		assertEquals(1, w.getReloadInvocations());
		// While the page loads the refresh item spins.
		w.getWebViewClient().onPageStarted(view, ASSETS + "contact.html", null);
		assertNotNull(refresh.getActionView());
		w.getWebViewClient().onPageFinished(view, ASSETS + "contact.html");
		assertNull(refresh.getActionView());

		// The two pushed entries give the view a page to go back to.
		assertTrue(view.canGoBack());
		// Back is used to go back a page, and the screen does not finish.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, w.getGoBackInvocations());
		assertFalse(a.isFinishing());

		// NAVIGATION_PAGE opens that asset page instead.
		Intent page = new Intent(RuntimeEnvironment.getApplication(), Website401838.class)
				.putExtra("net.mivorio.dev459376.app647429.NAVIGATION_PAGE", "/contact.html");
		// The extra "/contact.html" is joined to a base that already ends in a slash, and the
		// asserted URL has a single slash, so the leading slash of the extra is dropped.
		assertEquals(ASSETS + "contact.html", web(website(page)).getLastLoadedUrl());
	}

	@Test
	public void websiteHandsSpecialLinksAndDownloadsToOtherApps() {
		Application app = RuntimeEnvironment.getApplication();
		Website401838 a = website(new Intent(app, Website401838.class));
		WebView view = (WebView) a.findViewById(R.id.webView1);
		WebViewClient client = web(a).getWebViewClient();
		String[] links = {"tel:+15550100", "mailto:studio@example.com", "geo:0,0?q=Studio",
				"market://details?id=x.y", "vnd.youtube:abc"};
		for (String link : links) {
			// Each non-web scheme is taken over by the screen and sent out as an ACTION_VIEW
			// intent carrying the link unchanged.
			assertTrue(client.shouldOverrideUrlLoading(view, link));
			Intent sent = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, sent.getAction());
			assertEquals(link, sent.getDataString());
		}
		// None of those links changed the loaded page.
		assertEquals(ASSETS + "index.html", web(a).getLastLoadedUrl());

		// The arguments are URL, user agent, content disposition, MIME type and length; the
		// download is handed to a viewer instead of being fetched.
		web(a).getDownloadListener().onDownloadStart("http://example.com/ep1.mp3", "agent", "", "audio/mpeg", 10);
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("http://example.com/ep1.mp3", viewer.getDataString());
		assertEquals("audio/mpeg", viewer.getType());

		// No app takes tel: at all: a toast says so and the page stays.
		shadowOf(app).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:+15550100"));
		assertEquals(a.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		assertEquals(ASSETS + "index.html", web(a).getLastLoadedUrl());
	}

	/** Geolocation is off, so every origin is denied and no permission is asked. */
	@Test
	public void geolocationIsOffAndDeniesEveryOrigin() {
		Website401838 a = website(new Intent(RuntimeEnvironment.getApplication(), Website401838.class));
		List<String> answers = new ArrayList<>();
		web(a).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://map.test",
				(origin, allow, retain) -> answers.add(origin + "=" + allow + "," + retain));
		// Exactly one answer: denied and not remembered.
		assertEquals("[http://map.test=false,false]", answers.toString());
		assertNull(shadowOf(a).getLastRequestedPermission());
	}

	@Test
	public void preferencesShowPlayModeAndUpCloses() {
		Application app = RuntimeEnvironment.getApplication();
		PodcastPreferences p = Robolectric.buildActivity(PodcastPreferences.class, new Intent(app, PodcastPreferences.class)).setup().get();
		PodcastPreferencesFragment f = (PodcastPreferencesFragment)
				p.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference mode = (ListPreference) f.findPreference("DEFAULT_PLAY_MODE");
		// Before any change the summary shows the entry for the default, streaming.
		assertEquals("Streaming", mode.getSummary().toString());
		assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));

		// setValue stores the value, and the summary and getDefaultPlayMode both follow the new
		// value.
		mode.setValue("DOWNLOAD");
		assertEquals("Downloading first", mode.getSummary().toString());
		assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));

		assertEquals("Preferences", p.getSupportActionBar().getTitle().toString());
		assertTrue((p.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// A menu item with android.R.id.home stands for a tap on the Up arrow.
		p.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(p.isFinishing());
	}

	@Test
	public void topLevelScreensReachEachOtherAndEpisodeGoesUpToTheList() {
		Application app = RuntimeEnvironment.getApplication();
		Website401838 site = website(new Intent(app, Website401838.class));
		MenuItem toList = toolbarItem(site, "Podcast");
		assertNotNull(toList);
		// The website screen does not offer a link to itself.
		assertNull(toolbarItem(site, "Website"));
		assertTrue(site.onOptionsItemSelected(toList));
		Intent sent = shadowOf(site).getNextStartedActivity();
		assertEquals(Podcast24226.class.getName(), sent.getComponent().getClassName());

		// The list screen is built from the intent the website screen sent.
		Podcast24226 list = Robolectric.buildActivity(Podcast24226.class, sent).setup().get();
		MenuItem toSite = toolbarItem(list, "Website");
		assertNotNull(toSite);
		list.onOptionsItemSelected(toSite);
		assertEquals(Website401838.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// Created only: Up needs no bound services.
		Podcast24226_Episode episode = Robolectric.buildActivity(Podcast24226_Episode.class,
				new Intent(app, Podcast24226_Episode.class).putExtra("TRACK_INDEX", 0)).create().get();
		assertTrue((episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// Up is handled by starting the list screen and finishing the episode screen.
		assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(episode).getNextStartedActivity();
		assertEquals(Podcast24226.class.getName(), up.getComponent().getClassName());
		// With CLEAR_TOP an existing list instance is brought forward and the screens above it are
		// closed, so no second list is stacked.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(episode.isFinishing());
	}
}
