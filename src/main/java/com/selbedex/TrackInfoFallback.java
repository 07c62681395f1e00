/*
 * Runnable that removes dialog 3, cancels the track-info load and shows dialog 2 with only the
 * item's title and description, blanking the other fields. It logs an error-labelled event, and
 * unlike the metadata path it prepares the dialog before filling the fields.
 */
package com.selbedex;

final class TrackInfoFallback implements Runnable {
	final Radio34387 radio;
	final AudioItem itm;
	
	TrackInfoFallback(Radio34387 radio, AudioItem itm) {
		this.radio = radio; this.itm = itm;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelLoadTrackInfo();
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
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
