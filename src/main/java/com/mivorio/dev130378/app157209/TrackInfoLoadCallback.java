/*
 * Forwards a stream metadata task's outcome for one audio item to its Radio40007 owner: a loaded
 * result is shown as track info, an error with code -3 or -1 stores its message in
 * owner.lastBadHtml, and other error codes are ignored.
 */
package com.mivorio.dev130378.app157209;

final class TrackInfoLoadCallback implements StreamMetadataTask.LoadCallback {
    final Radio40007 owner;
    final AudioItem item;
    TrackInfoLoadCallback(Radio40007 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        if ((code == -3) || (code == -1)) {
            owner.lastBadHtml = message;
        }
    }

}
