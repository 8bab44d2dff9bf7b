/*
 * Removes dialog 3 from its Radio40006 when run and shows a long unable_to_get_track_info toast.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio40006UnableToGetTrackInfoTask
	implements Runnable
{

	final Radio40006 radio;

	Radio40006UnableToGetTrackInfoTask(Radio40006 radio1)
	{
		radio = radio1;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
