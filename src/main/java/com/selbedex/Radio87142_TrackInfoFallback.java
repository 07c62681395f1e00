/*
 * Runnable that shows track info from the AudioItem alone: it clears artist, album, year and
 * Shoutcast text, keeps the item's title and description, then shows dialog 2 the same way the
 * metadata callback does.
 */
package com.selbedex;

final class Radio87142_TrackInfoFallback implements Runnable {
	@Override public final void run() {
		radio.removeDialog(3);
		radio.cancelLoadTrackInfo();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
	
		radio.refreshTrackInfoViews();
		
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
	final AudioItem item;
	Radio87142_TrackInfoFallback(Radio87142 radio, AudioItem item) { this.radio = radio; this.item = item; }
	final Radio87142 radio;
}
