/*
 * Removes dialog 3 from its Radio24247 when run, then shows the unable_to_get_track_info string as
 * a toast.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev130378.app157209:
//            Radio24247

final class Radio24247UnableToGetTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio24247 radio;

    Radio24247UnableToGetTrackInfoTask(Radio24247 radio1)
    {
        radio = radio1;
    }
}
