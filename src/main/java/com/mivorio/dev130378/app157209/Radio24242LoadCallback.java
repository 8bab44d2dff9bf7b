/*
 * Passes a StreamMetadataTask LoadResult for one AudioItem to Radio24242.showTrackInfo, and keeps
 * the body of some failures in lastBadHtml.
 */
package com.mivorio.dev130378.app157209;

final class Radio24242LoadCallback
implements StreamMetadataTask.LoadCallback
{
	final Radio24242 radio;
	final AudioItem item;


	Radio24242LoadCallback(Radio24242 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onLoaded(LoadResult result)
	{
		radio.showTrackInfo(item, result);
	}


	@Override
	public final void onError(String bodyString, int flags)
	{
		// Only these two failure codes keep the body
		switch (flags)
		{
			// Cases -3 and -1 are written separately but do the same assignment.
			case -3:
				radio.lastBadHtml = bodyString;
				break;
			case -1:
				radio.lastBadHtml = bodyString;
				break;
			default:
				break;
		}
	}
}
