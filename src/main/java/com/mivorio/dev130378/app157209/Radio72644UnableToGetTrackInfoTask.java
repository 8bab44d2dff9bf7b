/*
 * Removes Radio72644's dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio72644UnableToGetTrackInfoTask
        implements Runnable {
    final Radio72644 radio;

    Radio72644UnableToGetTrackInfoTask(Radio72644 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
