/*
 * Fills the track-info fields of the radio screen from loaded metadata and then shows the info
 * dialog, logging the event. When metadata is null, artist, album and year are blanked; the title
 * and description come from the audio item in both cases.
 */
package com.selbedex;

final class MetadataLoadCallback implements MetadataCallback {
	final Radio34387 radio;
	final AudioItem itm;
	
	MetadataLoadCallback(Radio34387 radio, AudioItem itm) {
		this.radio = radio; this.itm = itm;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata m) {
		radio.removeDialog(3);
		radio.cancelLoadTrackInfo();
		radio.trackInfoTitle = itm.title;
		// A null result still leads to dialog 2, with only title and description filled; the
		// shoutcast field is cleared either way.
		if (m != null) {
			radio.trackInfoArtist = m.artist;
			radio.trackInfoAlbum = m.album;
			radio.trackInfoYear = m.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = itm.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
