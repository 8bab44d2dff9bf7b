/*
 * Passes the outcome of a StreamMetadataTask load for one AudioItem back to the Radio161345 that
 * started it: a LoadResult goes to showTrackInfo together with the item.
 */
package com.mivorio.dev130378.app157209;

final class Radio161345LoadCallback implements StreamMetadataTask.LoadCallback {

    Radio161345LoadCallback(final Radio161345 radio161345, final AudioItem item) {
        this.outer = radio161345;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String content, final int statusCode) {
        // Only codes -3 and -1 store the content; any other code leaves lastBadHtml as it was.
        switch (statusCode) {
            case -3:
            case -1: {
                this.outer.lastBadHtml = content;
                break;
            }
            default: {
                break;
            }
        }
    }

    private final AudioItem item;
    private final Radio161345 outer;
}
