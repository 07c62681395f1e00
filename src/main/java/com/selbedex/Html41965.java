/*
 * Shows bundled HTML pages from the app's assets in a WebView and decides, link by link, whether a
 * navigation stays in the WebView or is handed to another app by intent. onCreate configures the
 * WebView and picks the start page from an intent extra, saved state or a string resource.
 * PageClient keeps the last URL it saw so an about:blank navigation can replay it, and it toggles
 * a refresh spinner through pageLoading and refreshItem, which the options menu also uses.
 * ChromeClient parks a pending geolocation callback and origin in fields that
 * onRequestPermissionsResult later completes and clears.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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
import java.lang.reflect.Method;

public class Html41965 extends AndromoActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means not yet loaded; onCreate fetches the value from AppConfig only while it is still
     * -1.
     */
    int stationId = -1;
    private int sessionId = -1;
    /**
     * When true, every non-internal link goes to an external browser and the sms/smsto branch in
     * handleUrl is skipped; when false, the asset and about:blank cases at the end of handleUrl
     * become reachable.
     */
    private boolean openExternally = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it to show the
     * spinner when the menu is built during a load.
     */
    private boolean pageLoading = false;
    /**
     * While false, every geolocation prompt is denied and onCreate leaves geolocation off in the
     * WebView settings.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five WebView settings at once in onCreate: built-in zoom, zoom support, overview mode
     * and wide viewport.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending prompt held between onGeolocationPermissionsShowPrompt and
     * onRequestPermissionsResult; both fields are cleared together once answered.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;
    /**
     * Both permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Parses the URL, turns backslashes into slashes, splits the path and returns false if any
     * segment is exactly "..", or if there is no path. For example ".../Html41965/../x.html" is
     * rejected, while ".../Html41965/a..b.html" passes because "a..b.html" is not a whole ".."
     * segment.
     */
    private static boolean isWithinAssetFolder(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView; does nothing
     * when webView is null or when the lookup or call throws one of the caught reflection
     * exceptions.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException exception) {
            } catch (IllegalAccessException exception) {
            } catch (InvocationTargetException exception) {
            }
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * Starts empty and is updated on most paths through handleUrl; the about:blank branch
         * replays it.
         */
        String lastUrl = "";

        private boolean startIntentWithFallback(String action, Uri uri, int toastMessage) {
            // Recorded before the attempt, so even a failed launch becomes the URL an about:blank
            // navigation replays.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception exception) {
                // A toastMessage of 0 means fail without any toast.
                if (toastMessage != 0) {
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        private boolean loadIntentUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception exception) {
                // Unlike startIntentWithFallback, a failure here always shows the generic no-app
                // toast.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        // Returns true when the URL is handled outside the WebView.
        private boolean handleUrl(WebView view, Uri uri) {
            // uri is reassigned in several branches, so the untouched original is kept; the
            // rebuild calls below start from originalUri.
            Uri originalUri = uri;
            String scheme = uri.getScheme();
            String originalUrl = uri.toString();
            // App links are checked first and always reported as handled, even when opening fails,
            // so the WebView never loads them.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html41965.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            // tel links are turned into a dial URI and opened with ACTION_DIAL, which shows the
            // dialer instead of placing a call; this runs whatever openExternally is.
            if ("tel".equals(scheme)) {
                uri = UriUtils.toDialUri(uri);
                startIntentWithFallback(Intent.ACTION_DIAL, UriBuilder.rebuild(uri, 5432), R.string.dialer_not_available);
                return true;
            }
            if (!openExternally) {
                // sms and smsto are only intercepted here when openExternally is false; otherwise
                // they fall through to the external-browser block.
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    uri = UriBuilder.rebuild(originalUri, 5432);
                    loadIntentUri(uri, scheme);
                    return true;
                }
            }
            // Each scheme below passes its own numeric argument to UriBuilder.rebuild; keep each
            // value paired with its scheme. All of them return true whether or not an app was
            // found.
            if ("mailto".equals(scheme)) {
                uri = UriBuilder.rebuild(originalUri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                uri = UriBuilder.rebuild(originalUri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                uri = UriBuilder.rebuild(originalUri, 5432);
                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                uri = UriBuilder.rebuild(originalUri, 5383);
                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            }
            // Every path inside this block returns, so the remaining checks only run when
            // openExternally is false. Internal URIs stay in the WebView by returning false;
            // everything else is normalized and sent to the browser.
            if (openExternally) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.isInternalUri(originalUri)) {
                        lastUrl = originalUrl;
                        return false;
                    }
                    externalUri = UriBuilder.normalize(originalUri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrlInBrowser(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException exception) {
                        // A missing browser shows a toast but still returns true, so the WebView
                        // does not load the link either.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception exception) {
                    if (UriUtils.isInternalUri(originalUri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayPath(UriUtils.toDisplayString(originalUri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(originalUri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = originalUrl;
                    return true;
                }
            }
            // This exact asset URL loads in the WebView without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(originalUrl)) {
                return false;
            }
            // about:blank replays lastUrl. If its scheme is one of the listed ones it goes through
            // handleUrl again, so after lastUrl "tel:123" the dialer opens again; any other
            // lastUrl is loaded in the WebView.
            if ("about:blank".equalsIgnoreCase(originalUrl)) {
                boolean handledScheme = false;
                uri = Uri.parse(lastUrl);
                if (uri != null) {
                    scheme = uri.getScheme();
                    if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                        handledScheme = true;
                    }
                }
                if (handledScheme) {
                    handleUrl(view, uri);
                    return true;
                }
                view.loadUrl(lastUrl);
                return true;
            }
            // Anything not matched above loads in the WebView and becomes the new lastUrl.
            lastUrl = originalUrl;
            return false;
        }

        /**
         * Overload used on API 24 and later; it passes the request's URI to the same routing.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Older overload; a null or empty URL is consumed by returning true, so nothing loads, and
         * it is stored as lastUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                if (!url.equals("")) {
                    return handleUrl(view, Uri.parse(url));
                }
                lastUrl = url;
                return true;
            }
            lastUrl = url;
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading flag, removes the spinner from the refresh item and flushes cookies
         * through CookieSyncManager.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set before updateRefreshItem so a menu created later in the load can still show the
            // spinner.
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Defers to the default, so the WebView fetches each resource itself.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Decision order: disabled means deny; both permissions already granted means allow;
         * otherwise the callback is parked and permission is asked for, directly or after a
         * rationale dialog. The third argument to invoke asks the WebView not to retain the
         * decision.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html41965.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html41965.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            locationCallback = callback;
            locationOrigin = origin;
            // With no rationale needed for either permission, the system request goes out straight
            // away and the answer arrives in onRequestPermissionsResult.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html41965.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Html41965.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html41965.this, locationPermissions, 1);
                return;
            }
            String body = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK starts the system request; Cancel denies the parked prompt at once.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Html41965.this, locationPermissions, 1);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            locationCallback.invoke(locationOrigin, false, false);
                            break;
                        }
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog with back or an outside tap denies the prompt the same
                    // way Cancel does.
                    locationCallback.invoke(locationOrigin, false, false);
                }
            };
            new android.support.v7.app.AlertDialog.Builder(Html41965.this)
                    .setMessage(body)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }
    }

    @Override
    protected final boolean isActivityEnabled() {
        // Delegates to the shared static helper with the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    /**
     * Static, so it is initialised when the class loads, before any instance method uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html41965_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setActivityContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    public final void refreshAds() {
        // The base refresh runs first, then ads are loaded again into contentAdLayout.
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Swaps the refresh item's view for the progress layout; does nothing before the options menu
     * exists.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses reach onKeyDown first, which steps through WebView history before this
        // runs.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String url = "";
        super.onCreate(savedInstanceState);
        if (stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }
        setActivityTitle(R.string.Html41965_activity_title);
        // Must run before CookieSyncManager.getInstance, which onPageFinished, onPause and
        // onResume call.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under this package's own databases folder.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed content is allowed in compatibility mode and third-party cookies
        // are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    IntentHelper.openUrlInBrowser(webView.getContext(), url);
                }
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is a path inside the asset folder; without it, a recreated activity
            // restores its WebView history and a fresh one loads the default page.
            url = intent.getStringExtra("com.selbedex.NAVIGATION_PAGE");
        }
        if (url == null || url.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html41965_webview_content));
            }
        } else {
            url = "file:///android_asset/Html41965" + url;
            if (isWithinAssetFolder(url)) {
                webView.loadUrl(url);
            } else {
                webView.loadUrl(getString(R.string.Html41965_webview_content));
            }
        }
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Stored so the page client can swap the item's view for the spinner during loads.
        refreshItem = menu.findItem(R.id.refresh);
        // Covers a menu built after onPageStarted, which found refreshItem still null.
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps back through WebView history before leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reloads the current page; the item counts as handled even when there is no WebView.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to the WebView by reflection, then stops cookie syncing; onResume
        // mirrors both steps.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        // Only answers a parked geolocation prompt for request code 1; other results go to the
        // base class.
        if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
            // Granted only when there is at least one result and every result is granted; an empty
            // result array denies the prompt.
            if (grantResults.length > 0) {
                granted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            locationCallback.invoke(locationOrigin, granted, false);
            // Cleared so a later result cannot answer the same prompt twice.
            locationCallback = null;
            locationOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        // Stores WebView history in the bundle that onCreate restores when no page extra is given.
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
