/*
 * Runnable that removes dialog 3 on the Radio5155 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio5155 radio;

	TrackInfoErrorTask(Radio5155 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
