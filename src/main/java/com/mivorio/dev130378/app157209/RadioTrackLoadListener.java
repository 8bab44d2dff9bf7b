/*
 * Passes a successful stream metadata load on to owner.showTrackInfo together with the item. On
 * error it may keep the returned text in owner.lastBadHtml; every other code leaves lastBadHtml
 * unchanged.
 */
package com.mivorio.dev130378.app157209;

final class RadioTrackLoadListener implements StreamMetadataTask.LoadCallback {
	final Radio161392 owner;
	final AudioItem item;

	RadioTrackLoadListener(Radio161392 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	final public void onLoaded(final LoadResult loadResult) {
		owner.showTrackInfo(item, loadResult);
	}

	@Override
	final public void onError(String html, int result) {
		// Only result codes -3 and -1 keep the returned text.
		switch (result) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
