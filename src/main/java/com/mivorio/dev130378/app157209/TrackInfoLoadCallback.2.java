package com.mivorio.dev130378.app157209;

/**
 * Fills the radio screen's track fields from cached info and opens dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadCallback implements CachedTrackInfoListener
{
	final Radio5158 radio;
	final AudioItem item;
	
	TrackInfoLoadCallback(final Radio5158 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(CachedTrackInfo cached_item)
	{
		radio.removeDialog(3);

		Radio5158.clearPendingInfo(radio);

		radio.trackTitle = item.title;

		// With no cached info the artist, album and year fields are cleared rather than left from
		// the previous track.
		if (cached_item != null)
		{
			radio.trackArtist = cached_item.artist;
			radio.trackAlbum = cached_item.album;
			radio.trackYear = cached_item.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		Radio5158.updateTrackInfoViews(radio);

		radio.showingTrackInfo = true;

		// Runs after the fields are set and the views updated, so the dialog is built from the new
		// values.
		Radio5158.prepareInfoDialog(radio);

		radio.showDialog(2);
	}
}
