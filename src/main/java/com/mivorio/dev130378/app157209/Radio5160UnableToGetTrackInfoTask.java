/*
 * Removes dialog 3 from its Radio5160 when run and shows a long unable_to_get_track_info toast.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio5160UnableToGetTrackInfoTask implements Runnable {
    final Radio5160 radio;

    Radio5160UnableToGetTrackInfoTask(Radio5160 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
