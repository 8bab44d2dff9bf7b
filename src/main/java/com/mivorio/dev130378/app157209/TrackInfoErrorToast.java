/*
 * Removes dialog 3 from a Radio24246 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	
	final Radio24246 radio;

    TrackInfoErrorToast(Radio24246 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
