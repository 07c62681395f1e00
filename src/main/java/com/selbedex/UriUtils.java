package com.selbedex;

import android.net.Uri;

/** Tests and display forms of the links the HTML screens meet. */
public final class UriUtils {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriUtils() {
    }

    /** A link the app opens itself: andromo://Screen/page. */
    public static boolean isAppLink(Uri uri) {
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /** tel: link as a dial URI (number only, no query or fragment). */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    /** Links that stay in the WebView: bundled files and in-page content. */
    public static boolean isInternalUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme) || "javascript".equalsIgnoreCase(scheme);
    }

    public static String toDisplayString(Uri uri) {
        return uri.toString();
    }

    /** A bundled file's path, without the asset prefix, decoded. */
    public static String toDisplayPath(String url) {
        if (url.startsWith(ASSET_PREFIX)) {
            url = url.substring(ASSET_PREFIX.length());
        }
        return Uri.decode(url);
    }
}
