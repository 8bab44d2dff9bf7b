/*
 * Closes progress dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio72645UnableToGetTrackInfoTask implements Runnable {
	final Radio72645 owner;
	
	Radio72645UnableToGetTrackInfoTask(Radio72645 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(0x3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 0x1).show();
	}
}
