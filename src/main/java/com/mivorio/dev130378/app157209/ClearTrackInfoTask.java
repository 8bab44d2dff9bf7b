/*
 * Runnable that swaps dialog 3 for dialog 2 on the radio. Before showing dialog 2 it fills the
 * track fields from the item's title and description and blanks the others.
 */
package com.mivorio.dev130378.app157209;

final class ClearTrackInfoTask implements Runnable
{
	final Radio5158 radio;
	final AudioItem item;
	
	ClearTrackInfoTask(final Radio5158 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);

		radio.showTrackInfo();

		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
