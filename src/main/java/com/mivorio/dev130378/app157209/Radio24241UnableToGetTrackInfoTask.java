/*
 * Removes dialog 3 from Radio24241 and shows a long failure toast.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio24241UnableToGetTrackInfoTask implements Runnable
{
	final Radio24241 radio;
	
	Radio24241UnableToGetTrackInfoTask(Radio24241 radio) {
		this.radio = radio;
	}
	
	@Override
	public void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
