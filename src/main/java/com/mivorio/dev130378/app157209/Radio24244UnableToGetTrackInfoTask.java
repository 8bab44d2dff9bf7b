/*
 * Removes dialog 3 from Radio24244 and shows a long failure toast; 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class Radio24244UnableToGetTrackInfoTask
        implements Runnable {
    Radio24244UnableToGetTrackInfoTask(Radio24244 thiz) {
        outer = thiz;
    }

    final Radio24244 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
