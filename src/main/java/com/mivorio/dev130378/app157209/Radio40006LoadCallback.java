/*
 * Passes a loaded stream metadata result, with its item, to the Radio40006's showTrackInfo. Errors
 * with codes -1 and -3 store their text in lastBadHtml.
 */
package com.mivorio.dev130378.app157209;

final class Radio40006LoadCallback
	implements StreamMetadataTask.LoadCallback
{

	final Radio40006 radio;
	final AudioItem item;

	Radio40006LoadCallback(Radio40006 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int reason)
	{
		switch(reason)
		{
			// Other codes return without touching lastBadHtml.
			default:
				return;

			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
		}
	}
}
