/*
 * Hands a StreamMetadataTask LoadResult for one AudioItem to Radio161395.showTrackInfo, and keeps
 * the failure body for some error codes.
 */
package com.mivorio.dev130378.app157209;

final class Radio161395LoadCallback implements StreamMetadataTask.LoadCallback {
    final Radio161395 radio;
    final AudioItem item;

    Radio161395LoadCallback(Radio161395 paramRadio, AudioItem paramAudioItem) {
        this.radio = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onLoaded(LoadResult paramLoadResult) {
        this.radio.showTrackInfo(this.item, paramLoadResult);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Cases -3 and -1 have no break but are last, so control simply leaves the switch; every
        // other code is ignored.
        switch (errorType) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;

        }
    }
}
