/*
 * An Android activity that shows bundled or configured HTML in a WebView and decides, link by
 * link, whether the WebView loads a URL or another app handles it. onCreate configures the WebView
 * and installs UrlWebViewClient for navigation and page-load events and ChromeWebViewClient for
 * storage quota and geolocation prompts. It then loads a navigation page from the intent, restores
 * saved state, or loads the default content. The page-load callbacks share the loading flag and
 * refreshItem with the options menu, so the refresh spinner shows while a page loads even if the
 * menu is built mid-load. A geolocation prompt parks its callback and origin in fields until
 * onRequestPermissionsResult answers it.
 */
package com.selbedex;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html41969 extends AndromoActivity {
	
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; the two
	 * must stay equal or the pending geolocation prompt is never answered.
	 */
	private final static int LOCATION_PERMISSION = 1;
	/**
	 * Both permissions are requested together, and onRequestPermissionsResult allows location only
	 * when every returned entry is granted.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	};
	/**
	 * Static, so one helper serves every instance; isActivityEnabled is its only caller here.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not yet set; onCreate fetches the value from AppConfig only while it is still -1.
	 */
	int stationId = -1;
    
	WebView webView;

	private int unusedCode = -1;
	/**
	 * When true, handleUrl opens every non-internal http-style URL outside the WebView, and sms
	 * links go through that same path instead of launchUriIntent.
	 */
	private boolean openExternally = false;
	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it to start the
	 * spinner when the menu is created while a page is loading.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
	 * every page prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives all of the zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Together with geoOrigin, holds the prompt waiting on a permission request;
	 * onRequestPermissionsResult answers it and then clears both.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

    @Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html41969_activity_title);
	}
	
	@Override
	protected final boolean isActivityEnabled() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setActivityContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Calls a no-argument WebView method by name, ignoring any failure
	private void callWebViewMethod(final String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods that take no arguments, so a name with
				// parameters lands in the ignored NoSuchMethodException.
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException unused) {
				// Intentionally blank
			}
		}
	}

	MenuItem refreshItem;

	/**
	 * Swaps the menu item's view for the progress layout, and onPageFinished clears it again; this
	 * does nothing until onCreateOptionsMenu has stored refreshItem.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	/**
	 * Routes every navigation through handleUrl and tracks page loading. lastUrl remembers the
	 * last URL handled, so that a later about:blank load can return to it.
	 */
	private final class UrlWebViewClient extends WebViewClient {
		String lastUrl = "";

		/**
		 * Returns true when the URL was dealt with here and the WebView must not load it, false to
		 * let the WebView load it. The order of checks matters: once openExternally is set, its
		 * block returns for every remaining URL, so the asset and about:blank checks below only
		 * run when it is clear.
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {
			final String scheme = uri.getScheme();
			final String uriString = uri.toString();

			// A failed app-link launch only shows a toast; the URL still counts as handled, so the
			// WebView does not load it.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html41969.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				launchActivityForUri(Intent.ACTION_DIAL, UriBuilder.rebuild(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// With openExternally set, sms and smsto skip this and reach the openExternally block
			// instead.
			if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(UriBuilder.rebuild(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, UriBuilder.rebuild(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, UriBuilder.rebuild(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, UriBuilder.rebuild(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, UriBuilder.rebuild(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// If normalize or the browser hand-off throws anything except
			// ActivityNotFoundException, the catch below shows a toast. It names fixedUri when
			// normalizing succeeded and the original URI otherwise, and it still returns true.
			if (openExternally) {
				String displayableUri = null;
				Uri fixedUri = null;
				try {
					// Internal URLs are left to the WebView; all others are opened outside it.
					if (UriUtils.isInternalUri(uri)) {
						lastUrl = uriString;
						return false;
					}
					fixedUri = UriBuilder.normalize(uri);
					displayableUri = fixedUri.toString();
					try {
						IntentHelper.openUrlInBrowser(view.getContext(), displayableUri);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = displayableUri;
					return true;
				}
				catch (Exception e) {
					if (UriUtils.isInternalUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayPath(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (fixedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = displayableUri;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = uriString;
					return true;
				}
			}

			// This exact asset folder URL is loaded by the WebView without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			}

			// about:blank replays lastUrl. If lastUrl carries one of the schemes listed here,
			// handleUrl runs on it again; after a mailto: link, for example, the email app opens
			// again. Any other lastUrl is reloaded in the WebView.
			if ("about:blank".equalsIgnoreCase(uriString)) {
				final Uri lastUri = Uri.parse(lastUrl);
				boolean handledScheme = false;
				if (lastUri != null) {
					final String lastScheme = lastUri.getScheme();
					handledScheme =  "andromo".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme)
					;
				}
				if (handledScheme) {
					handleUrl(view, lastUri);
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			lastUrl = uriString;
			return false;
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is swallowed: returning true stops the WebView from loading, and
			// lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * The request-based overload only runs on Android N and later; both overloads end in
		 * handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		private boolean launchActivityForUri(final String action, final Uri uri, final int errorMessageId) {
			// lastUrl is recorded before the launch is tried, so it holds this URI even when no
			// activity is found.
			this.lastUrl = uri.toString();
			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				// An errorMessageId of 0 suppresses the toast.
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean launchUriIntent(final Uri uri, final String scheme) {

			this.lastUrl = uri.toString();

			try {
				// IntentHelper builds the intent for the sms and smsto schemes, which are the only
				// ones that reach this method.
				final Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception unused) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		@Override
		public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public final void onPageFinished(final WebView view, final String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, (View) null);
			}
			// Flushes cookies to persistent storage after every finished page; this relies on
			// createInstance having run in onCreate.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public final void onReceivedError(
				final WebView view,
				final int errorCode,
				final String description,
				final String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	private final class ChromeWebViewClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(
				final String url,
				final String databaseIdentifier,
				final long currentQuota,
				final long estimatedSize,
				final long totalUsedQuota,
				final WebStorage.QuotaUpdater quotaUpdater) {

			// Grants twice the estimated size, so a 5 MB estimate receives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With both permissions already held, the origin is allowed and the third argument,
			// false, keeps the grant from being remembered. Otherwise the prompt is parked and
			// permission is requested, with a rationale dialog first when the system asks for one.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html41969.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html41969.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else {
					geoCallback = callback;
					geoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html41969.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html41969.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						final String permissionRequestMessage = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener onButtonClickListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The answer arrives later in onRequestPermissionsResult,
										// which invokes the parked callback.
										ActivityCompat.requestPermissions(Html41969.this, locationPermissions, LOCATION_PERMISSION);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel, and dismissing the dialog in onCancel below,
										// deny the origin right away without requesting
										// permission.
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html41969.this)
								.setMessage(permissionRequestMessage)
								.setPositiveButton(android.R.string.ok, onButtonClickListener)
								.setNegativeButton(android.R.string.cancel, onButtonClickListener)
								.setOnCancelListener(onCancelListener)
								.create()
								.show()
						;
					}
					else {
						ActivityCompat.requestPermissions(Html41969.this, locationPermissions, LOCATION_PERMISSION);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case LOCATION_PERMISSION:
				if (geoCallback != null && geoOrigin != null) {
					boolean allowed = false;
					if (grantResults.length > 0) {
						allowed = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allowed = false;
								break;
							}
						}
					}
					geoCallback.invoke(geoOrigin, allowed, false);
					geoCallback = null;
					geoOrigin = null;
					return;
				}
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (stationId == -1) {
			this.stationId = AppConfig.getStationId(this);
		}

		setActivityTitle(R.string.Html41969_activity_title);
		// The CookieSyncManager must exist before getInstance is called in onPageFinished, onPause
		// and onResume.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebViewClient());

		// Set before any page loads, so that the geolocation API is available to the first page.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// Enable HTML5 Local Storage
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets an HTTPS page load some insecure subresources, and
			// third-party cookies are enabled; both APIs need Lollipop or later.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download goes to any app that can view its URL and MIME type; if there is none, the
		// URL opens in the browser instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(final String url, final String userAgent,
										final String contentDisposition, final String mimetype,
										final long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					IntentHelper.openUrlInBrowser(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		final Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.selbedex.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals("")) {
			webView.loadUrl("file:///android_asset/Html41969" + navigationPage);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html41969_webview_content));
		}

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.webview_options_menu, menu);

		// Grab the object references
		refreshItem = menu.findItem(R.id.refresh);

		// Covers a page that started loading before the menu existed, when startRefreshAnimation
		// had no item to act on.
		if (loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back first walks the WebView history and leaves the activity only when there is no page
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		// Items other than refresh go to the superclass.
		if (itemId != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}

		if (webView != null) {
			webView.reload();
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both
		// steps in the same order.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();

		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView history that onCreate restores when no navigation page is given.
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
}
