/*
 * Passes a loaded stream metadata result, with its track, to the Radio5162's showTrackInfo.
 */
package com.mivorio.dev130378.app157209;

final class Radio5162LoadCallback implements StreamMetadataTask.LoadCallback
{
	final Radio5162 radio;
	final AudioItem track;

	Radio5162LoadCallback (final Radio5162 radio,
		final AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void onLoaded (LoadResult loadResult)
	{
		radio.showTrackInfo(track, loadResult);
	}
	
	@Override
	public final void onError (final String badHtml,
		final int messageResId)
	{
		switch (messageResId)
		{
		// Only codes -3 and -1 keep the text in lastBadHtml; other values do nothing.
		case	-3:
		case	-1:
			radio.lastBadHtml = badHtml;
			break;
		}
	}
}
