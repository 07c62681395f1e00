package com.selbedex;

/**
 * Receives the tags of a file on the main thread; null when they could not be read.
 */
interface MetadataCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
