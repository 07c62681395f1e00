/*
 * Callback that fills radio's track-info fields from an AudioItem's title and description plus
 * loaded metadata, then closes dialog 3, refreshes the views, shows dialog 2 and logs the event.
 */
package com.selbedex;

final class Radio87142_MetadataLoadCallback implements MetadataCallback {

	final Radio87142 radio;
	@Override public final void onMetadataLoaded(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.cancelLoadTrackInfo();
	
		radio.trackInfoTitle = item.title;
		// With null metadata, artist, album and year become empty strings rather than keeping
		// earlier values.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum  = metadata.album;
			radio.trackInfoYear   = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum  = "";
			radio.trackInfoYear   = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
	
		radio.refreshTrackInfoViews();
		
		// Set before prepareTrackInfoDialog so the dialog reflects the track-info state.
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	Radio87142_MetadataLoadCallback(Radio87142 radio, AudioItem item) {
		this.radio = radio;
		this.item = item; 
	}	
	final AudioItem item;
}
