/*
 * Passes a loaded stream metadata result, with its item, to the Radio5163's showTrackInfo. Error
 * text is kept only for some codes.
 */
package com.mivorio.dev130378.app157209;

final class Radio5163LoadCallback
        implements StreamMetadataTask.LoadCallback {

    @Override
    public final void onLoaded(LoadResult paramLoadResult) {

        radio.showTrackInfo(item, paramLoadResult);

    }

    @Override
    public final void onError(String paramString, int paramInt) {

        // the text is kept only for error codes -3 and -1
        if (paramInt != -3 && paramInt != -1) {
            // Any other code returns early, leaving lastBadHtml unchanged.
            return;
        }

        radio.lastBadHtml = paramString;

    }

    /**
     * Package-visible, while item stays private.
     */
    final Radio5163 radio;
    private final AudioItem item;

    Radio5163LoadCallback(Radio5163 radio5163, AudioItem audioItem) {
        radio = radio5163;
        item = audioItem;
    }
}
