/*
 * Removes dialog 3 from its Radio5162 when run, then shows a long unable_to_get_track_info toast.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio5162UnableToGetTrackInfoTask implements Runnable
{
	final Radio5162 radio;

	Radio5162UnableToGetTrackInfoTask (final Radio5162 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run ()
	{
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
