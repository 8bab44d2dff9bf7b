/*
 * Removes dialog 3 from its Radio5163 when run and shows a long unable_to_get_track_info toast.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio5163UnableToGetTrackInfoTask
        implements Runnable {

    @Override
    public final void run() {

        // Dialog 3 is removed before the toast is shown.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

    final Radio5163 radio;

    Radio5163UnableToGetTrackInfoTask(Radio5163 radio5) {

        radio = radio5;

    }
}
