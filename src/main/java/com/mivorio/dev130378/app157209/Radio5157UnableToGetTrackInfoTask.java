package com.mivorio.dev130378.app157209;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports that track info could not be fetched.
 */
final class Radio5157UnableToGetTrackInfoTask implements Runnable {
	final Radio5157 owner;
	
	Radio5157UnableToGetTrackInfoTask(Radio5157 owner) {
		this.owner = owner;
	}
	
	/**
	 * Must run on the main thread; the track info fields and flag are left unchanged.
	 */
	@Override
	public void run() {
		// Remove the wait dialog and show a toast saying we couldn't get the info
		this.owner.removeDialog(3);
		// Uses the owner as the context, so it must still be alive when this runs.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
