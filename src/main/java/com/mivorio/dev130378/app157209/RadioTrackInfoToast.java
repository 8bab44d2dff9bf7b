/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class RadioTrackInfoToast implements Runnable {
	final Radio161392 owner;
	RadioTrackInfoToast(Radio161392 owner) {
		this.owner = owner;
	}
		
	@Override
	final public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
