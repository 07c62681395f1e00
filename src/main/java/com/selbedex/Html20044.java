/*
 * Shows bundled or remote web content in a WebView and routes links the page cannot handle itself
 * to other apps. onCreate configures the WebView, installs WebClient and ChromeClient, and loads
 * from the NAVIGATION_PAGE extra, saved state or a string resource, in that order. WebClient sends
 * tel, sms, mailto, geo, market, vnd.youtube and app links out as intents and records each in
 * lastUrl, which its about:blank handling replays. ChromeClient answers geolocation prompts
 * through a runtime permission request whose callback and origin wait in geoCallback and geoOrigin
 * until onRequestPermissionsResult. The loading flag and refreshItem together drive the refresh
 * spinner.
 */
package com.selbedex;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Html20044 extends AndromoActivity {

    /**
     * Decides for every navigation whether the WebView loads it (false) or the activity handles it
     * (true), and tracks page-load state for the refresh item.
     */
    private final class WebClient extends WebViewClient {

        /**
         * Last URL that was handled or allowed to load; the about:blank case uses it to reopen or
         * reload. It starts empty.
         */
        String lastUrl = "";

        /**
         * API 24 and later call this overload, and older releases call the string one below; both
         * end in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true keeps the WebView from loading it.
            if (url == null || url.equals("")) {
                // nothing to load
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Checks run in order and the first match wins: app links, then the special schemes, then
         * external-browser mode, then the webkit asset URL and about:blank. Anything left loads in
         * the WebView.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // If the app link cannot be opened, a toast names the link, and the link still counts
            // as handled.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html20044.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links become a dial URI opened with ACTION_DIAL, which puts the number in
                // the dialer without placing the call.
                launchActivity(Intent.ACTION_DIAL, UriBuilder.rebuild(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms and smsto go through launchUri only when openExternally is off; with it on,
                // they fall through to the external-browser branch below.
                launchUri(UriBuilder.rebuild(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube are each opened with ACTION_VIEW, and the
                // string resource picks the toast shown when no app accepts the intent.
                launchActivity(Intent.ACTION_VIEW, UriBuilder.rebuild(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, UriBuilder.rebuild(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, UriBuilder.rebuild(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, UriBuilder.rebuild(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                // In external mode, only internal URIs stay in the WebView; every other link is
                // normalized and handed to a browser.
                Uri urlUri = null;
                try {
                    if (!UriUtils.isInternalUri(uri)) {
                        // fix the Uri and hand it to another app
                        urlUri = UriBuilder.normalize(uri);
                        String fixedUrl = urlUri.toString();

                        try {
                            IntentHelper.openUrlInBrowser(view.getContext(), fixedUrl);
                        } catch (ActivityNotFoundException notFound) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = fixedUrl;
                        return true;
                    } else {
                        lastUrl = url;
                        return false;
                    }
                } catch (Exception e) {
                    // Any exception from normalizing or opening ends here. The toast shows the
                    // most specific form available (internal path, normalized URI or raw URI), and
                    // every branch consumes the link.
                    if (UriUtils.isInternalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayPath(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else if (urlUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(urlUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlUri.toString();
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // leave internal webkit assets to the WebView
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Reached when a page loads about:blank, for example after a special link, and
                // lastUrl decides what to show instead. After a tel link, the dialer is launched
                // again rather than leaving a blank page.
                Uri lastUri = Uri.parse(lastUrl);
                boolean handledScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    handledScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (handledScheme) {
                    // handle the last special link again
                    handleUrl(view, lastUri);
                    return true;
                }
                // don't end up with a blank screen, reload the last url
                view.loadUrl(lastUrl);
                return true;
            }

            // any other link will be loaded inside this webview
            lastUrl = url;
            // false lets the WebView load the link itself, now recorded as lastUrl.
            return false;
        }

        /**
         * Records the link before launching, so about:blank can replay it even when no app
         * accepted it. A toast replaces any launch exception, and handleUrl ignores the returned
         * flag.
         */
        private boolean launchUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ignore) {
                // failed to open sms-link
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern for a plain action intent; an errorResource of 0 suppresses the toast.
         */
        private boolean launchActivity(String action, Uri uri, int errorResource) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignore) {
                // no app can handle the intent
                if (errorResource != 0) {
                    Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // When a load finishes, clearing the action view removes the spinner from the refresh
            // item, and cookies are synced to storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // refreshMenuState does nothing until the options menu exists, so onCreateOptionsMenu
            // checks loading to catch up.
            loading = true;
            refreshMenuState();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, e.g. an estimated 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The third invoke argument is false throughout, so no answer is remembered and each
            // prompt repeats this check.
            if (geolocationEnabled) {
                // permission is restricted, so check if we have the right permission
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html20044.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html20044.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // let's check if we should show a rationale
                geoCallback = callback;
                // The pending callback and origin are kept in fields because the answer arrives
                // later, from the dialog or from onRequestPermissionsResult. A newer prompt
                // overwrites one still unanswered.
                geoOrigin = origin;
                // Request code 1 is what onRequestPermissionsResult matches to find this request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html20044.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Html20044.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // no we can directly ask for permission
                    ActivityCompat.requestPermissions(Html20044.this, locationPermissions, 1);
                    return;
                }

                // ask the user what to do
                String rationale = getString(R.string.location_permission_request);
                // OK asks the system for both permissions and Cancel denies at once; dismissing
                // the dialog also denies, through the cancel listener.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // show the permission request
                                ActivityCompat.requestPermissions(Html20044.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // we denied
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Html20044.this).setMessage(rationale).setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(onCancelListener).create().show();
            } else {
                // With geolocation off, every origin is refused.
                callback.invoke(origin, false, false);
            }
        }

    }

    int stationId = -1;

    WebView webView;
    MenuItem refreshItem;

    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Both permissions are requested together, and both must be granted for a prompt to succeed.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Calls a public no-argument WebView method by name through reflection, so a method missing on
     * the running platform is skipped instead of failing. An exception thrown inside the method is
     * swallowed as well.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException noSuchMethodException) {
                // optional WebView method, ignore
            } catch (IllegalAccessException illegalAccessException) {
                // optional WebView method, ignore
            } catch (InvocationTargetException invocationTargetException) {
                // optional WebView method, ignore
            }
        }
    }

    /**
     * Rejects any URL whose decoded path contains a .. part, splitting each segment on both slash
     * and backslash. Example: a page of /../x.html or %2F..%2Fx.html yields a .. part and returns
     * false, while /help/index.html returns true.
     */
    private static boolean isInsideAssetFolder(String url) {
        for (String segment : Uri.parse(url).getPathSegments()) {
            for (String part : segment.split("[\\\\/]")) {
                if ("..".equals(part)) {
                    return false;
                }
            }
        }
        return true;
    }

    private int pendingId = -1;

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
        return getString(R.string.Html20044_activity_title);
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

    /**
     * Swaps the refresh item for the refresh_progress layout as a spinner, which onPageFinished
     * removes.
     */
    protected final void refreshMenuState() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When true, links that are not internal URIs open in a browser instead of this WebView, and
     * sms links take that route too.
     */
    private boolean openExternally = false;

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks a station not looked up yet.
        if (stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }

        setActivityTitle(R.string.Html20044_activity_title);

        // The cookie sync manager must exist before onPageFinished, onPause and onResume call
        // getInstance.
        CookieSyncManager.createInstance(this);

        webView  = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage lives under this app's private data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath(
                "/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, mixed HTTP content on HTTPS pages follows the compatibility
            // mode, and third-party cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All zoom-related settings follow zoomEnabled, while the on-screen zoom buttons stay
        // hidden even when pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are offered to any app that views the URL with its MIME type; when none
        // exists, the URL goes to a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, final String mimeType, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                final Uri dataUri = Uri.parse(url);
                intent.setDataAndType(dataUri,mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                   IntentHelper.openUrlInBrowser(webView.getContext(), url);
                }
            }
        });

        // If called with the NAVIGATION_PAGE property we load the page from
        // the bundled assets
        Intent intent = getIntent();
        String page = "";
        if(intent != null)
            page = intent.getStringExtra("com.selbedex.NAVIGATION_PAGE");
        // The extra is appended to the asset prefix and loaded only when it is non-empty and free
        // of .. parts. It takes priority over saved state, which in turn beats the default page
        // from resources.
        if (page != null && !page.equals("") && isInsideAssetFolder("file:///android_asset/Html20044" + page))
        {
            webView.loadUrl("file:///android_asset/Html20044" + page);
        }
        else if (savedInstanceState != null) {
            // restore webview state:
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html20044_webview_content));
        }
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading when the menu is built, the spinner is shown now, because
        // onPageStarted may have run before refreshItem existed.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            refreshMenuState();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first; only with no history left does the activity's
        // default back handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        // While the activity is hidden, the WebView is paused and cookie syncing stops; onResume
        // reverses both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        // Only a code 1 result with a pending prompt is handled here; any other result goes to the
        // superclass.
        if (requestCode == 1) {
            if (geoCallback != null && geoOrigin != null) {
                // we asked for geo location permissions
                boolean success = grantResults.length > 0;
                if (success) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            success = false;
                            break;
                        }
                    }
                }
                // notify web view
                geoCallback.invoke(geoOrigin, success, false);

                // reset callback and origin
                geoCallback = null;
                // Clearing both fields stops a later code 1 result from answering this prompt
                // twice.
                geoOrigin = null;

                handled = true;
            }
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        // The saved history lets onCreate restore the page when no NAVIGATION_PAGE is given.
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
