/*
 * Passes a loaded stream metadata result, with its item, to the Radio5160's showTrackInfo.
 */
package com.mivorio.dev130378.app157209;

final class Radio5160LoadCallback implements StreamMetadataTask.LoadCallback {
    final Radio5160 radio;
    final AudioItem item;

    Radio5160LoadCallback(Radio5160 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String metadata, int requestCode) {
        // The int is only compared with -3 and -1; those two keep the text in lastBadHtml, and any
        // other value is ignored.
        if (requestCode == -3 || requestCode == -1) {
            this.radio.lastBadHtml = metadata;
        }
    }
}
