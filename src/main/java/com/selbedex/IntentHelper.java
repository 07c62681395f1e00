package com.selbedex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents for the links of the HTML screens. */
public final class IntentHelper {
    private static final String NAVIGATION_PAGE = "com.selbedex.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens andromo://Screen/page in the app: the screen com.selbedex.Screen
     * with the page as its NAVIGATION_PAGE. False when there is no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        String page = uri.getPath();
        if (page != null && page.length() > 0) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            return false;
        }
        return true;
    }

    /** sms and smsto links are sent, others viewed. */
    public static Intent createIntent(Uri uri, String scheme) {
        String action = "sms".equals(scheme) || "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        return new Intent(action, uri);
    }

    /** Opens the URL in the browser; throws ActivityNotFoundException when there is none. */
    public static void openUrlInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }
}
