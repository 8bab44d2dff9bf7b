/*
 * Removes dialog 3 from Radio24242 and shows a long failure toast.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio24242UnableToGetTrackInfoTask
implements Runnable
{
	final Radio24242 radio;


	Radio24242UnableToGetTrackInfoTask(Radio24242 radio)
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
