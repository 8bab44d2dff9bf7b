package com.mivorio.dev130378.app157209;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static void onPlaylistLoaded(Playlist playlist)
	{
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
	}

	@Override public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}
}
