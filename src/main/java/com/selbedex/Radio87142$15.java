package com.selbedex;

	final class Radio87142$15 implements HtmlTrackInfoLoader.TrackListener {
	@Override public final void onStatsLoaded(ListenerStats stats) {radio.showTrackInfo(item, stats);};
	@Override public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned html in radio.lastBadHtml; other codes
		// leave it unchanged.
		if (errorCode == -3
			|| errorCode == -1) {
			radio.lastBadHtml = html;
		}
	};

	final AudioItem item;
	Radio87142$15(Radio87142 radio, AudioItem item) { this.radio = radio; this.item = item; };
	final Radio87142 radio;
}
