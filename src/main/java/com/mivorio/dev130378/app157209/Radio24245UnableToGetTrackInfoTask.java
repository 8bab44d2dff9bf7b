/*
 * Removes dialog 3 from its Radio24245 when run, then shows the unable_to_get_track_info string as
 * a toast.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio24245UnableToGetTrackInfoTask implements Runnable {
    Radio24245UnableToGetTrackInfoTask(Radio24245 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio24245 radio;
}
