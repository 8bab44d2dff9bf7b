/*
 * Forwards a StreamMetadataTask LoadResult for one AudioItem to Radio24245.showTrackInfo, and
 * stores some failure bodies in lastBadHtml.
 */
package com.mivorio.dev130378.app157209;

final class Radio24245LoadCallback implements StreamMetadataTask.LoadCallback {
    Radio24245LoadCallback(Radio24245 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        radio.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only -3 and -1 store the body; -4 is listed with default, and both return without
        // change.
        switch (i) {
            case -3: 
            case -1: 
                radio.lastBadHtml = s;
                break;

            case -4: 
            default:
                return;
        }
    }

    final AudioItem item;
    final Radio24245 radio;
}
