/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app157209;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio161222 owner;

    TrackInfoErrorRunnable(Radio161222 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
