/*
 * Handles a track info result for one Radio40006 item. It removes dialog 3, fills the trackInfo
 * fields, calls updateTrackInfoViews, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio40006TrackInfoCallback
	implements TrackInfoTask.Callback
{
	final Radio40006 radio;
	final AudioItem item;

	Radio40006TrackInfoCallback(Radio40006 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		// On null, artist, album and year become empty strings; title and description still come
		// from the item.
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} 
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Runs once every field is assigned, including the blank shoutcast.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
