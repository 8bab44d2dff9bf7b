package com.mivorio.dev130378.app157209;

import android.os.AsyncTask;

/**
 * A task that gets a track's info for the track info dialog: StreamMetadataTask for a live
 * stream, AssetMetadataTask for an asset and HtmlFetchTask for a remote file. A screen keeps the
 * running one so that it can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/** Gets a file's tags on the UI thread; null when they could not be read */
	interface Callback
	{
		/**
		 * A non-null trackInfo can still have null fields for tags the file lacks.
		 */
		void onTrackInfoLoaded(TrackInfo trackInfo);
	}
}
