/*
 * An Android screen that shows web content in a WebView, which onCreate sets up with JavaScript,
 * DOM and database storage, zoom settings, a download handler and a geolocation prompt handler.
 * The first page is an asset path built from an intent extra if one is given, otherwise the saved
 * WebView state, otherwise a string resource. A WebViewClient tracks page loads so the refresh
 * menu item can show a progress view, and it decides where each link goes: to another app by its
 * scheme, into the WebView, or to UrlOpener when externalLinkMode is on. A geolocation prompt may
 * request the fine-location permission, and its callback and origin are kept in fields until
 * onRequestPermissionsResult answers for request code 1.
 */
package net.mivorio.dev459376.app647429;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website401838 extends MivorioActivity {
	/**
	 * A value of -1 means unset, and onCreate fills it from TitleResolver only in that case.
	 */
	int activityIndex = -1;
	private int pendingIndex = -1;
	/**
	 * When true, shouldOverrideUrlLoading passes URLs that are not assets to UrlOpener.openUrl
	 * instead of loading them in place.
	 */
	private boolean externalLinkMode = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can show progress at once.
     */
    private boolean isLoading = false;
    /**
     * Controls both the WebView geolocation setting and how prompts are answered; while false,
     * every prompt is denied without asking the user.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds a geolocation prompt that is waiting for a permission answer;
     * onRequestPermissionsResult answers it and clears it along with geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

	private static ParentChecker parentChecker = new ParentChecker();

    WebView webView;
    MenuItem refreshItem;

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method, an
	 * access failure or an exception thrown inside the method is ignored, so the call does nothing
	 * when it fails.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView!=null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException no) {
			} catch (IllegalAccessException ia) {
			} catch (InvocationTargetException it) {
			}
		}
	}

    /**
     * Does nothing before onCreateOptionsMenu has stored refreshItem; onPageFinished undoes it by
     * setting the action view to null.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only resolved while still unset, so an activityIndex assigned earlier is kept.
		if (activityIndex == -1) {
			activityIndex = TitleResolver.resolve(this);
		}

		setToolbarTitle(R.string.Website401838_activity_title);

		// The instance must exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeEventClient());
        if (geolocationEnabled)
        {
        	webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory for its package.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom still works when zoomEnabled is true, but the on-screen zoom buttons stay
		// hidden.
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is handed to any app that can view the URL with its MIME type; if none
		// exists, UrlOpener opens the URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimeType,
					long contentLength) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);

				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					UrlOpener.openUrl(webView.getContext(), url);
				}
			}
		});

		String pageValue = "";
		Intent intent = getIntent();
		if (intent!=null) {
			pageValue = intent.getStringExtra("net.mivorio.dev459376.app647429.NAVIGATION_PAGE");
		}

		if (pageValue!=null && !pageValue.equals("")) {
			String uri = "file:///android_asset/" + "Website401838" +  pageValue;
			webView.loadUrl(uri);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website401838_webview_content));
		}
		AdLoader.loadAd(
				this,
				findViewById(R.id.contentAdLayout),
				AdConfig.Placement.CONTENT, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The item is stored so the page callbacks can swap its action view; if a load is already
		// running, progress is shown right away.
		refreshItem = menu.findItem(R.id.refresh);
        if (isLoading) {
            showRefreshProgress();
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history and falls through to the default handling
		// only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Done through reflection so the call is skipped quietly if the method cannot be invoked.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the request code used by the geolocation prompt below.
            case 1:
                if (geoCallback != null && geoOrigin != null) {
                    // An empty result array, which happens when the request is interrupted, counts
                    // as a denial.
                    boolean success = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    geoCallback.invoke(geoOrigin, success, false);
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // no pending geolocation prompt: handled by the default case
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate restore the page and its history when no page extra is given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private final class WebChromeEventClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the quota is exceeded it is raised to twice the estimated size, for
			// example 10 MB for an estimate of 5 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(Website401838.this,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                // Without the permission, the prompt is stored so the dialog buttons or
                // onRequestPermissionsResult can answer it later.
                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When a rationale is due, a dialog comes first. Allow requests the permission
                    // with code 1, while Deny or cancelling the dialog denies the stored prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website401838.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        android.content.DialogInterface.OnClickListener dialogClickListener = new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        android.support.v4.app.ActivityCompat.requestPermissions(Website401838.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;

                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website401838.this);
                        builder.setMessage(message).setPositiveButton(R.string.location_permission_allow, dialogClickListener).setNegativeButton(R.string.location_permission_deny, dialogClickListener).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        }).create().show();
                    } else {
                        android.support.v4.app.ActivityCompat.requestPermissions(Website401838.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                } else {
                    // Already granted, so the origin is allowed right away; retain is false, so
                    // the WebView will ask again for later prompts.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
	}

	private final class WebPageClient extends WebViewClient {

		/**
		 * The last URL this client loaded or sent to another app; it replaces about:blank when
		 * that is requested.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
            isLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
    		// Pushes cookies to storage after each page finishes loading.
    		CookieSyncManager.getInstance().sync();
 		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            isLoading = true;
            showRefreshProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links are routed by scheme first, and any link not consumed here reaches the general
			// handling below.
			if (url!=null && (!url.equals(""))) {
				Uri uri = Uri.parse(url);
				String protocol = null;
				if (uri != null) {
					protocol = uri.getScheme();
				}

				// UrlOpener gets the first chance, and the link is consumed only when it reports
				// that it handled it.
				if (UrlOpener.isSpecialUrl(url) && UrlOpener.handleUrl(Website401838.this, url)) {
					return true;
				}

				if (protocol!=null) {
					// Opens the dialer with the number filled in, without placing a call; if that
					// fails, a toast is shown and the link is still consumed.
					if (protocol.equals("tel")) {
						try {
							Intent dialerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(dialerIntent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if (protocol.equals("mailto") || protocol.equals("geo") || protocol.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					} else if (protocol.equals("vnd.youtube")) {
						try {
							Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(videoIntent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}

			// Returning true tells the WebView not to load the URL on its own, because this method
			// has already loaded it or sent it elsewhere.
			boolean result = true;
			if (externalLinkMode==true) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							UrlOpener.openUrl(view.getContext(), url);
							lastUrl = url;
						} catch (final ActivityNotFoundException e) {
							view.loadUrl(url);
							lastUrl = url;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
					}
				} catch (Exception ex) {
					view.loadUrl(url);
					lastUrl = url;
				}
			} else {
				// The webkit asset URL returns false so that the WebView loads it normally. For
				// about:blank, lastUrl is loaded again, so after a visit to a page, a jump to
				// about:blank reloads that page.
				if (!url.equals("file:///android_asset/webkit/")) {
					if (!url.equals(("about:blank"))) {
						view.loadUrl(url);
						lastUrl = url;
					} else {
						view.loadUrl(lastUrl);
					}
				} else {
					result = false;
				}
			}
			return result;
		}
	}

}
