/*
 * Fills the Radio24242 track info fields from the AudioItem alone, refreshes them through
 * refreshTrackInfo, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio24242ShowTrackInfoTask
implements Runnable
{
	final Radio24242 radio;
	final AudioItem item;


	Radio24242ShowTrackInfoTask(Radio24242 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void run()
	{
		// Same result as the no-info branch in Radio24242TrackInfoCallback.
		radio.removeDialog(3);
		// clearTrackInfo runs before the six fields are set, so these assignments have the final
		// say.
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
