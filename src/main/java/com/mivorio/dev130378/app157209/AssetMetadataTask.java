package com.mivorio.dev130378.app157209;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset, opened by the caller, and hands them to its Callback.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final Callback callback;

	AssetMetadataTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		// Only the first descriptor is read. execute must be given at least one, else this throws.
		return TrackInfo.read(files[0], null);
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		callback.onTrackInfoLoaded(trackInfo);
	}
}
