/*
 * Forwards a StreamMetadataTask LoadResult for one AudioItem to Radio24244.showTrackInfo, and
 * keeps the body of some failures.
 */
package com.mivorio.dev130378.app157209;

final class Radio24244LoadCallback
        implements StreamMetadataTask.LoadCallback {
    Radio24244LoadCallback(Radio24244 thiz, AudioItem item1) {
        outer = thiz;
        item = item1;
    }

    final Radio24244 outer;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int statusId) {
        // Codes -3 and -1 break out to the assignment below, while -2 and any other code return
        // before it.
        switch (statusId) {
            case -3:
            case -1:
                break;

            case -2:
            default:
                return;
        }
        outer.lastBadHtml = html;
    }
}
