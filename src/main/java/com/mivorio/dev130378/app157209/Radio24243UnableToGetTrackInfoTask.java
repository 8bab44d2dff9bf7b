/*
 * Removes dialog 3 from Radio24243 and shows a long toast; 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio24243UnableToGetTrackInfoTask implements Runnable {
    final Radio24243 radio;

    Radio24243UnableToGetTrackInfoTask(Radio24243 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
