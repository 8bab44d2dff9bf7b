/*
 * Removes dialog 3 when run and sets a Radio5162's trackInfo fields from the track, with the
 * artist, album, year and shoutcast fields blank. It then shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio5162ShowTrackInfoTask implements Runnable
{
	final Radio5162 radio;
	final AudioItem track;

	Radio5162ShowTrackInfoTask (final Radio5162 radio, final AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void run ()
	{
		radio.removeDialog(3);

		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;

		// Called once all six fields are set and before showingTrackInfo and dialog 2.
		radio.showTrackInfoHorizontalRules();

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
