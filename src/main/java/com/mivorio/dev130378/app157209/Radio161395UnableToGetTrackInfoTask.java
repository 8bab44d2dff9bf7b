/*
 * Removes dialog 3 from Radio161395 and shows a long toast; the literal 1 equals
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio161395UnableToGetTrackInfoTask implements Runnable {
    final Radio161395 radio;

    Radio161395UnableToGetTrackInfoTask(Radio161395 paramRadio) {
        this.radio = paramRadio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
