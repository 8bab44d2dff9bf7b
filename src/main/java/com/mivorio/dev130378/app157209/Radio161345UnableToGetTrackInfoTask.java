/*
 * Removes dialog 3 from the Radio161345 and reports the failure in a toast; the literal 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio161345UnableToGetTrackInfoTask implements Runnable {

    Radio161345UnableToGetTrackInfoTask(final Radio161345 radio161345) {
        this.outer = radio161345;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Radio161345 outer;
}
