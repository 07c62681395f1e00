/*
 * Runnable that closes dialog 3 on radio and shows a long toast saying track info could not be
 * obtained.
 */
package com.selbedex;

import android.widget.Toast;

final class Radio87142_TrackInfoErrorToast implements Runnable {
	@Override public final void run() {
		radio.removeDialog(3);
	
		Toast.makeText(radio, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}
	
	Radio87142_TrackInfoErrorToast(Radio87142 radio) { this.radio = radio; }
	final Radio87142 radio;
}
