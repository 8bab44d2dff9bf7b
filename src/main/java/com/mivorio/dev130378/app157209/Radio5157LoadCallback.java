/*
 * Passes a loaded stream metadata result, with its item, to the Radio5157's showTrackInfo. Error
 * codes -3 and -1 keep their text in badHtml7, and other codes are ignored.
 */
package com.mivorio.dev130378.app157209;

final class Radio5157LoadCallback implements StreamMetadataTask.LoadCallback {
	final Radio5157 owner;
	final AudioItem item;
	
	Radio5157LoadCallback(Radio5157 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onLoaded(LoadResult info) {
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public void onError(String html, int result) {
		switch (result) {
		case -3:
		case -1:
			this.owner.badHtml7 = html;
			break;
		}
	}
}
