package com.mivorio.dev130378.app157209;

final class TrackLoadCallback implements StreamMetadataTask.LoadCallback {

	final Radio24246 radio;
	final AudioItem item;

	TrackLoadCallback(Radio24246 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Only these error codes mark the URL as failed
		if (statusCode == -3 || statusCode == -1) {
			radio.lastFailedUrl = url;
		}
	}
}
