package com.mivorio.dev130378.app157209;

/**
 * Routes fetched track info to the radio screen and remembers the raw HTML of some failures.
 */
final class TrackLoadCallback implements TrackInfoFetcher.Listener
{
	final Radio5158 radio;
	final AudioItem item;
	
	TrackLoadCallback(final Radio5158 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfoPage html_info)
	{
		radio.showTrackInfo(item, html_info);
	}

	@Override
	public final void onError(String html, int status_code)
	{
		// Only error codes -3 and -1 keep the HTML; other codes are dropped silently.
		if ((status_code == -3) || (status_code == -1))
		{
			radio.lastBadHtml = html;
		}
	}
}
