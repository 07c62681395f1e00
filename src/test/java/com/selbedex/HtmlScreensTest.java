/*
 * Checks the screens that show bundled HTML in a WebView: which page and title each opens with,
 * and how its WebViewClient routes special schemes, downloads, web links and links to other
 * screens. It also covers refusal of navigation pages outside the screen's asset folder, the
 * refresh indicator, the back key, and geolocation prompts answered from permission results. Each
 * screen is started through Robolectric, and the tests call the WebView's client callbacks
 * directly, then read started intents, loaded URLs and toasts from shadows. Once a test calls
 * checkActivities(true), starting an intent that no activity resolves throws, and this drives the
 * screens' no-app toasts.
 */
package com.selbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the activity up to resumed; a null page leaves the NAVIGATION_PAGE extra off,
     * so the screen opens its index page.
     */
    private static <T extends Activity> T start(Class<T> cls, String page) {
        Intent intent = new Intent();
        if (page != null) {
            intent.putExtra("com.selbedex.NAVIGATION_PAGE", page);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachScreenLoadsItsBundledPage() throws Exception {
        // Pairs of screen class name and expected title; each screen should load index.html from
        // an asset folder named after its class.
        String[][] screens = {{"Html41965", "Guide"}, {"Html41969", "Archive"}, {"Html20044", "About"}};
        for (String[] screen : screens) {
            Activity activity = start(Class.forName("com.selbedex." + screen[0]).asSubclass(Activity.class), null);
            assertEquals(screen[1], activity.getTitle().toString());
            String url = shadowOf(webView(activity)).getLastLoadedUrl();
            assertEquals("file:///android_asset/" + screen[0] + "/index.html", url);
            try (InputStream in = app.getAssets().open(screen[0] + "/index.html")) {
                // read() returns -1 for an empty asset and 0 for a leading zero byte, so the check
                // fails for both.
                assertTrue(in.read() > 0);
            }
        }
    }

    @Test
    public void specialSchemesAndDownloadsGoToOtherAppsWithToastWhenNoneAndAboutBlankReplays() {
        Html41969 activity = start(Html41969.class, null);
        WebView view = webView(activity);
        WebViewClient client = client(activity);
        // Each special link should be handled by the client (true) and sent out in an intent with
        // the paired action and the link as its data.
        String[][] links = {
                {"tel:5550100", Intent.ACTION_DIAL},
                {"sms:5550100", Intent.ACTION_SENDTO},
                {"mailto:info@example.com", Intent.ACTION_VIEW},
                {"geo:0,0?q=Main", Intent.ACTION_VIEW},
                {"market://details?id=com.selbedex", Intent.ACTION_VIEW},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
            Intent intent = next(activity);
            assertEquals(link[1], intent.getAction());
            assertEquals(link[0], intent.getData().toString());
        }
        // about:blank sends the last special link out again.
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        // The loop's last link was the vnd.youtube one, so that is the one sent again.
        assertEquals("vnd.youtube:abc123", next(activity).getData().toString());
        // A download goes to the app that views its type.
        shadowOf(view).getDownloadListener().onDownloadStart("http://localhost:8000/a.mp3", "", "", "audio/mpeg", 1);
        Intent download = next(activity);
        assertEquals("http://localhost:8000/a.mp3", download.getDataString());
        assertEquals("audio/mpeg", download.getType());

        // No app takes them: each scheme's toast.
        shadowOf(app).checkActivities(true);
        String[][] toasts = {
                {"tel:5550100", "No dialer available"},
                {"sms:5550100", "No app found to open this link"},
                {"mailto:info@example.com", "No email app is set up"},
                {"geo:0,0", "No app found to show this map location"},
                {"market://details?id=x", "No app found to open this store link"}};
        for (String[] link : toasts) {
            // The link still counts as handled when no app takes it.
            assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
            assertEquals(link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void webLinksFollowTheScreensFlag() {
        String web = "http://localhost:8000/page";
        // Html41969 keeps web links in the WebView; about:blank then reloads the last one.
        Html41969 inside = start(Html41969.class, null);
        // False lets the WebView itself load the page.
        assertFalse(client(inside).shouldOverrideUrlLoading(webView(inside), web));
        assertTrue(client(inside).shouldOverrideUrlLoading(webView(inside), "about:blank"));
        // about:blank makes the screen load the last web link, which the shadow records as the
        // last loaded URL, and no activity is started.
        assertEquals(web, shadowOf(webView(inside)).getLastLoadedUrl());
        assertNull(next(inside));

        // Html41965 sends them to the browser and keeps bundled pages.
        Html41965 outside = start(Html41965.class, null);
        WebView view = webView(outside);
        // Bundled pages stay in the WebView even on this screen.
        assertFalse(client(outside).shouldOverrideUrlLoading(view, "file:///android_asset/Html41965/page.html"));
        // The scheme is matched regardless of case, and the browser intent carries it in lower
        // case, so the data equals web.
        assertTrue(client(outside).shouldOverrideUrlLoading(view, "HTTP://localhost:8000/page"));
        Intent browser = next(outside);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(web, browser.getDataString());
        shadowOf(app).checkActivities(true);
        assertTrue(client(outside).shouldOverrideUrlLoading(view, web));
        // With no browser the web link falls back to the generic no-app toast.
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinksOpenAScreensPage() {
        Html20044 activity = start(Html20044.class, null);
        // The host names the target screen class and the path becomes that screen's
        // NAVIGATION_PAGE extra.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "andromo://Html41969/page.html"));
        Intent intent = next(activity);
        assertEquals(Html41969.class.getName(), intent.getComponent().getClassName());
        assertEquals("/page.html", intent.getStringExtra("com.selbedex.NAVIGATION_PAGE"));
        // Starting the target with that intent loads the page from the target's own asset folder.
        Html41969 target = Robolectric.buildActivity(Html41969.class, intent).setup().get();
        assertEquals("file:///android_asset/Html41969/page.html", shadowOf(webView(target)).getLastLoadedUrl());

        shadowOf(app).checkActivities(true);
        // An unknown screen name starts nothing and puts the full link in a failure toast.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "andromo://NoSuchScreen/x.html"));
        assertNull(next(activity));
        assertEquals("Failed to open andromo://NoSuchScreen/x.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navigationPageLeavingTheAssetFolderIsRefused() {
        // A page that would climb out of the screen's asset folder is replaced by index.html.
        assertEquals("file:///android_asset/Html41965/index.html",
                shadowOf(webView(start(Html41965.class, "/../secret.html"))).getLastLoadedUrl());
        // An encoded slash hides ".." inside one segment.
        assertEquals("file:///android_asset/Html20044/index.html",
                shadowOf(webView(start(Html20044.class, "/page/..%2F..%2Fsecret.html"))).getLastLoadedUrl());
        // An ordinary page inside the folder is loaded as given.
        assertEquals("file:///android_asset/Html20044/page.html",
                shadowOf(webView(start(Html20044.class, "/page.html"))).getLastLoadedUrl());
    }

    @Test
    public void refreshSpinsWhileLoadingReloadsAndBackWalksHistory() {
        Html20044 activity = start(Html20044.class, null);
        WebView view = webView(activity);
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // The refresh item's action view is the loading indicator: set when a page starts, cleared
        // when it finishes.
        MenuItem refresh = menu.findItem(R.id.refresh);
        client(activity).onPageStarted(view, "file:///android_asset/Html20044/page.html", null);
        assertNotNull(refresh.getActionView());
        client(activity).onPageFinished(view, "file:///android_asset/Html20044/page.html");
        assertNull(refresh.getActionView());
        // Selecting refresh reloads the WebView once and reports the item as handled.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals(1, shadowOf(view).getReloadInvocations());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(view).pushEntryToHistory("file:///android_asset/Html20044/index.html");
        shadowOf(view).pushEntryToHistory("file:///android_asset/Html20044/page.html");
        // With two history entries, back goes back one page and consumes the key.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(view.canGoBack());
        // With no history left, goBack is not called again.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    /** Delivers a permission result the way the system does. */
    private static void answerPermissions(Activity activity, int... results) {
        // Builds the extras a platform permission result carries: the two requested location
        // permissions, fine then coarse, and one result for each in that order.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The "@android:requestPermissions:" who-string and request code 1 route this result to
        // the activity's permission callback, as a real system response would.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, data);
    }

    @Test
    public void geolocationPromptIsAnsweredFromThePermissionResult() {
        final List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(allow);
            }
        };
        Html41965 activity = start(Html41965.class, null);
        android.webkit.WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        // The screen ships with geolocation off: every prompt is denied.
        chrome.onGeolocationPermissionsShowPrompt("http://localhost", callback);
        // Denied at once, with no permission request made.
        assertEquals(false, answers.get(0));

        // geolocationEnabled is set by reflection because the screen is built with it off.
        ReflectionHelpers.setField(activity, "geolocationEnabled", true);
        chrome.onGeolocationPermissionsShowPrompt("http://localhost", callback);
        // Request code 1 is the code that answerPermissions delivers results for.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        int g = PackageManager.PERMISSION_GRANTED;
        int d = PackageManager.PERMISSION_DENIED;
        // Fine granted but coarse denied still ends in a denial.
        answerPermissions(activity, g, d);
        assertEquals(false, answers.get(1));
        chrome.onGeolocationPermissionsShowPrompt("http://localhost", callback);
        answerPermissions(activity, g, g);
        assertEquals(true, answers.get(2));
        // The answer is given once.
        answerPermissions(activity, g, g);
        // The last prompt's callback was already answered, so the extra result adds nothing.
        assertEquals(3, answers.size());

        // With a rationale, a dialog asks first; Cancel denies.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        chrome.onGeolocationPermissionsShowPrompt("http://localhost", callback);
        // With a rationale to show, a dialog appears instead of an immediate permission request.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This page asks for your location. Allow the app to use it?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling delivers the dialog's button handling before the answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, answers.get(3));

        // Permissions already held: allowed without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("http://localhost", callback);
        // Already-held permissions allow the prompt with no request and no dialog.
        assertEquals(true, answers.get(4));
    }
}
