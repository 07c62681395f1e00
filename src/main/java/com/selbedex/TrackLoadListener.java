package com.selbedex;

/**
 * Passes loaded stats to the screen and records the stream URL for the failure codes.
 */
final class TrackLoadListener implements HtmlTrackInfoLoader.TrackListener {
	final Radio34387 radio;
	final AudioItem itm;
	
	TrackLoadListener(Radio34387 radio, AudioItem itm) {
		this.radio = radio;
		this.itm = itm;
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// keep the URL only for the two failure codes
		if (errorCode == HtmlTrackInfoLoader.BAD_DATA_LINE || errorCode == HtmlTrackInfoLoader.NO_DATA_LINE) {
			// This overwrites any earlier URL; other codes leave lastBadHtml unchanged.
			radio.lastBadHtml = url;
		}			
	}

	@Override
	public final void onStatsLoaded(ListenerStats stats) {
		radio.showTrackInfo(itm, stats);
	}
}
