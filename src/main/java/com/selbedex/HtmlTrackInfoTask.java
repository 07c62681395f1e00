/*
 * Reads a remote file's tags in the background with MediaMetadataRetriever, then hands the result
 * to the callback in onPostExecute.
 */
package com.selbedex;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (non-stream) audio file from its URL.
 */
final class HtmlTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    HtmlTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends the request without extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackMetadata.from(retriever);
        } catch (RuntimeException e) {
            // Unreachable or not a media file: no tags.
            return null;
        } finally {
            try {
                // This runs on success and on failure alike, so the retriever is freed on every
                // path.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // metadata is null when the URL could not be read as media.
        callback.onMetadataLoaded(metadata);
    }
}
