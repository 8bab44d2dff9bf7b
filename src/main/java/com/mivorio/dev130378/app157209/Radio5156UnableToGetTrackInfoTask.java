/*
 * Removes dialog 3 from its Radio5156 when run and shows a toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio5156UnableToGetTrackInfoTask
    implements Runnable
{

    final Radio5156 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, com.mivorio.dev130378.app157209.R.string.unable_to_get_track_info, 1).show();
    }

    Radio5156UnableToGetTrackInfoTask(Radio5156 radio5156)
    {
        radio = radio5156;
    }
}
