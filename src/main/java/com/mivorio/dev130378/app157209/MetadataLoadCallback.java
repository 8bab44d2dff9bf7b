/*
 * Carries the outcome of a stream metadata load for one audio item back to the radio: a loaded
 * result goes to showTrackInfo, and some errors store their text in the radio's lastHtml.
 */
package com.mivorio.dev130378.app157209;

final class MetadataLoadCallback implements StreamMetadataTask.LoadCallback {
    final Radio5161 radio;
    final AudioItem item;

    MetadataLoadCallback(Radio5161 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult data) {
        radio.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // only these error codes keep the returned text
        switch (statusCode) {
            case -3:
            case -1:
                // Any other status code leaves lastHtml as it was and does nothing else.
                radio.lastHtml = html;
                break;
        }
    }
}
