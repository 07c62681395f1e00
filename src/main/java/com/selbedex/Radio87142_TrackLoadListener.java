package com.selbedex;

final class Radio87142_TrackLoadListener implements HtmlTrackInfoLoader.TrackListener {
	@Override public final void onStatsLoaded(ListenerStats stats) {radio.showTrackInfo(item, stats);}
	@Override public final void onError(String url, int errorCode) {
		// Only the codes for a URL that gives no stats keep it in radio.lastBadHtml; other codes
		// leave it unchanged.
		if (errorCode == HtmlTrackInfoLoader.BAD_DATA_LINE
			|| errorCode == HtmlTrackInfoLoader.NO_DATA_LINE) {
			radio.lastBadHtml = url;
		}
	}

	final AudioItem item;
	Radio87142_TrackLoadListener(Radio87142 radio, AudioItem item) { this.radio = radio; this.item = item; }
	final Radio87142 radio;
}
