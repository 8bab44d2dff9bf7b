package com.mivorio.dev130378.app157209;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable
{
	final Radio5158 radio;
	
	TrackInfoErrorTask(final Radio5158 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
