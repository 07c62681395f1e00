/*
 * Runnable that removes dialog 3 from the radio screen and shows a long toast saying track info is
 * unavailable.
 */
package com.selbedex;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Radio34387 radio;
	
	TrackInfoErrorToast(Radio34387 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
