/*
 * Removes dialog 3 from its Radio47421 when run, then shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio47421UnableToGetTrackInfoTask
implements Runnable {

    Radio47421UnableToGetTrackInfoTask(Radio47421 radio47421) {
        this.radio = radio47421;
    }

    @Override
    public final void run() {
        // The dialog is removed first, so it is gone before the toast appears.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }

    private final Radio47421 radio;
}
