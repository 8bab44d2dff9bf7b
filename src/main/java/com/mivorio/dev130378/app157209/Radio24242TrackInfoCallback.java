/*
 * Shows a TrackInfoTask result for one AudioItem in Radio24242. It removes dialog 3, clears and
 * refills the track fields, calls refreshTrackInfo and then shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio24242TrackInfoCallback
implements TrackInfoTask.Callback
{
	final Radio24242 radio;
	final AudioItem item;


	Radio24242TrackInfoCallback(Radio24242 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
