/*
 * Fills a Radio40006's trackInfo fields from one item when run, then shows dialog 2. The item
 * supplies title and description, and artist, album, year and shoutcast are left blank.
 */
package com.mivorio.dev130378.app157209;

final class Radio40006ShowTrackInfoTask
	implements Runnable
{

	final Radio40006 radio;
	final AudioItem item;

	Radio40006ShowTrackInfoTask(Radio40006 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same display as the no-info path of the track info callback.
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Called after all six fields are set and before dialog 2 is shown, so it sees this item's
		// values.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
