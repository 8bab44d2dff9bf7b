package com.mivorio.dev130378.app157209;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio40007 owner;

    TrackInfoErrorRunnable(Radio40007 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
