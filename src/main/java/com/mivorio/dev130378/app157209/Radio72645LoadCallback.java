/*
 * Receives one stream's status for its item. A result goes to the owner's showTrackInfo, which
 * shows it in the info dialog.
 */
package com.mivorio.dev130378.app157209;

final class Radio72645LoadCallback implements StreamMetadataTask.LoadCallback {
	final Radio72645 owner;
	final AudioItem item;
	
	Radio72645LoadCallback(Radio72645 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String httpResponse, int status) { 
		// Only statuses -1 and -3 store the response in lastBadHtml; any other error is dropped.
		if (status != -3 && status != -1) {
			return;
		}
		this.owner.lastBadHtml = httpResponse;
	}
}
