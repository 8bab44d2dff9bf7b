/*
 * Closes dialog 3 and tells the user, with a long toast, that track info could not be obtained.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio5161 radio;

    UnableToGetTrackInfoRunnable(Radio5161 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
