/*
 * Passes a StreamMetadataTask LoadResult for one AudioItem to Radio24241.showTrackInfo.
 */
package com.mivorio.dev130378.app157209;

final class Radio24241LoadCallback implements StreamMetadataTask.LoadCallback
{
    final Radio24241 radio;
	private final AudioItem item;
	
	Radio24241LoadCallback(Radio24241 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onLoaded(LoadResult result) {
		radio.showTrackInfo(item, result);
    }
	
	@Override
	public void onError(String html, int errorCode) {
		// Codes -3 and -1 store the body in lastBadHtml; the default case does nothing.
		switch (errorCode) {
		  case -3:
		  case -1:
			  	radio.lastBadHtml = html;
		  	break;
		  default:
			  break;
		}
	}
}
