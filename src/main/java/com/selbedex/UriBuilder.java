package com.selbedex;

import android.net.Uri;

/** Prepares links before they are handed to other apps. */
public final class UriBuilder {
    private UriBuilder() {
    }

    /** The link for another app's intent; the flags are not used, the link goes as it is. */
    public static Uri rebuild(Uri uri, int flags) {
        return uri;
    }

    /** A web link for the browser, scheme lower-cased. */
    public static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }
}
