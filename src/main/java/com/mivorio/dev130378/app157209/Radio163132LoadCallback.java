/*
 * Forwards a StreamMetadataTask outcome for one AudioItem to Radio163132: a LoadResult goes to
 * showTrackInfo.
 */
package com.mivorio.dev130378.app157209;

final class Radio163132LoadCallback implements StreamMetadataTask.LoadCallback {
    final Radio163132 radio;
    final AudioItem item;

    Radio163132LoadCallback(final Radio163132 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Only codes -3 and -1 keep the body; other codes change nothing.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = badHtml;
        }
    }
}
