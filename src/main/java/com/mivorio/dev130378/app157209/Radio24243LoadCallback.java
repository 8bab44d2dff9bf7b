/*
 * Forwards a StreamMetadataTask LoadResult for one AudioItem to Radio24243.onTrackInfoLoaded(item,
 * result).
 */
package com.mivorio.dev130378.app157209;

final class Radio24243LoadCallback implements StreamMetadataTask.LoadCallback {
    final Radio24243 radio;
    final AudioItem item;

    Radio24243LoadCallback(Radio24243 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        radio.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Returns unless the code is -3 or -1; only those two codes reach the assignment below.
        if (code != -3) { if (code != -1) { return; } }
        radio.lastBadHtml = html;
    }
}
