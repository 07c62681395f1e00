package com.selbedex;

/**
 * The listener statistics a SHOUTcast server reports on its 7.html page. {@link #empty()} is the
 * one instance that stands for "no stats"; callers compare it by reference.
 */
final class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the source is connected (online). */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String streamTitle;

    /** The arguments are in the order of the fields of the 7.html line. */
    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static ListenerStats empty() {
        return EMPTY;
    }

    /** The song now playing on the stream; never null, empty when unknown. */
    String getStreamTitle() {
        return streamTitle;
    }
}
