/*
 * Passes a loaded stream metadata result, with its item, to the Radio72644's showTrackInfo.
 */
package com.mivorio.dev130378.app157209;

final class Radio72644LoadCallback
        implements StreamMetadataTask.LoadCallback {
    final Radio72644 radio;
    final AudioItem item;

    Radio72644LoadCallback(Radio72644 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult track) {
        radio.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the text in lastBadHtml; any other code is ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.radio.lastBadHtml = html;
        }
    }
}
