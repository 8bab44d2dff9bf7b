/*
 * Removes dialog 3 from Radio163132 and reports the failure in a long toast.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio163132UnableToGetTrackInfoTask implements Runnable {
    final Radio163132 radio;

    Radio163132UnableToGetTrackInfoTask(final Radio163132 radio2) {
        radio = radio2;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
