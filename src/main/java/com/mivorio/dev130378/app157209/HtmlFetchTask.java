package com.mivorio.dev130378.app157209;

/**
 * Reads the tags of a remote file from its url and hands them to its Callback.
 */
final class HtmlFetchTask extends TrackInfoTask<String, TrackInfo>
{
	private final Callback callback;

	HtmlFetchTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		// Only the first url is read, and TrackInfo.read gets null as its first argument.
		return TrackInfo.read(null, urls[0]);
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		callback.onTrackInfoLoaded(trackInfo);
	}
}
