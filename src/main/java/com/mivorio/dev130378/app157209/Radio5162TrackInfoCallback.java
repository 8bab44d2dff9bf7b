/*
 * Handles a track info result for one Radio5162 track. It fills the trackInfo fields from the
 * track and the TrackInfo, calls showTrackInfoHorizontalRules, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio5162TrackInfoCallback implements TrackInfoTask.Callback
{
	final Radio5162 radio;
	final AudioItem track;

	Radio5162TrackInfoCallback (final Radio5162 radio,
		final AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfoLoaded (final TrackInfo trackInfo)
	{
		radio.removeDialog(3);

		radio.trackInfoTitle = track.title;

		// A null TrackInfo still shows the dialog, with artist, album and year empty.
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

		radio.trackInfoDescription = track.description;

		radio.showTrackInfoHorizontalRules();

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
