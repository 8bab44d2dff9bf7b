/*
 * Passes a loaded stream metadata result, with its item, to the Radio47421's showTrackInfo. Only
 * some error codes are recorded.
 */
package com.mivorio.dev130378.app157209;

final class Radio47421LoadCallback
implements StreamMetadataTask.LoadCallback {

    Radio47421LoadCallback(Radio47421 radio47421, AudioItem audioItem) {
        this.radio = radio47421;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        radio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String html, int metadataType) {
        // only error types -1 and -3 keep the returned text
        switch (metadataType) {
            // Cases -1 and -3 fall through into the default, which only breaks; any other code
            // leaves lastBadHtml unchanged.
            case -1:
            case -3:
                radio.lastBadHtml = html;
            default:
                break;
        }
    }

    private final Radio47421 radio;
    private final AudioItem item;
}
