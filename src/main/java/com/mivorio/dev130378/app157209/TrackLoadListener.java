/*
 * Passes a loaded stream result, together with its AudioItem, to Radio5155.showTrackInfo; on error
 * only codes -3 and -1 record the failing URL as lastBadUrl, and other codes are ignored.
 */
package com.mivorio.dev130378.app157209;

final class TrackLoadListener implements StreamMetadataTask.LoadCallback {
	final Radio5155 radio;
	private final AudioItem item;

	TrackLoadListener(Radio5155 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorType) {
		if (errorType == -3
				|| errorType == -1) {
			radio.lastBadUrl = url;
		}
	}
}
