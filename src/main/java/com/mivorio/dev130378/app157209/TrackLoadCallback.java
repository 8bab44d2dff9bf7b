/*
 * Passes a stream metadata result for one audio item to the owner's showTrackInfo.
 */
package com.mivorio.dev130378.app157209;

final class TrackLoadCallback implements StreamMetadataTask.LoadCallback {
    final Radio161222 owner;
    final AudioItem item;

    TrackLoadCallback(Radio161222 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -1 and -3 keep the returned HTML in lastBadHtml; any other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                owner.lastBadHtml = html;
                break;
            }
        }
    }
}
