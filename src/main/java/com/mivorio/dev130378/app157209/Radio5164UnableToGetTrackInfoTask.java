/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

// Informs the user that track info is unavailable.
final class Radio5164UnableToGetTrackInfoTask implements Runnable {
	final Radio5164 outer;

	Radio5164UnableToGetTrackInfoTask(Radio5164 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
