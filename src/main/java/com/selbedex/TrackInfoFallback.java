package com.selbedex;

/**
 * Shows dialog 2 with only the item's title and description, and logs the event as an
 * AssetFileDescriptor error.
 */
final class TrackInfoFallback implements Runnable {
	final Radio87143 radio;
	final AudioItem itm;
	
	TrackInfoFallback(Radio87143 radio, AudioItem itm) {
		this.radio = radio; this.itm = itm;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = itm.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = itm.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
