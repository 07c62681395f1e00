package com.selbedex;

import android.os.AsyncTask;

/**
 * Base type of the background loads behind the track-info dialog, so that a screen holds any of
 * them in one field and cancels it with {@code cancel(true)}.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
