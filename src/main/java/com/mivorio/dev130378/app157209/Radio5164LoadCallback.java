/*
 * Forwards metadata load results for one audio item to the activity's track info display, and
 * records the failed URL for error codes -3 and -1.
 */
package com.mivorio.dev130378.app157209;

// LoadCallback implementation.
final class Radio5164LoadCallback implements StreamMetadataTask.LoadCallback {
	final Radio5164 outer;
	final AudioItem item;

	Radio5164LoadCallback(Radio5164 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code) {
			case -3:
			case -1: {
				// Only codes -3 and -1 store the URL. Every other code is ignored.
				outer.lastFailedUrl = url;
			}
			break;
		}
	}
}
