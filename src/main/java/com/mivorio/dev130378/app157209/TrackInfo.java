package com.mivorio.dev130378.app157209;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A file's tags as the track info dialog shows them. A tag the file lacks is null.
 */
final class TrackInfo
{
	final String title;
	final String artist;
	final String album;
	final String year;

	private TrackInfo(MediaMetadataRetriever retriever)
	{
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	/**
	 * Reads the tags of an asset (file, closed here) or, when file is null, of a remote file (url).
	 *
	 * @return The tags, or null if the file could not be read
	 */
	static TrackInfo read(AssetFileDescriptor file, String url)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset may lie inside a larger file, so the offset and length pick out its bytes.
			if (file != null)
				retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			else
				retriever.setDataSource(url, new HashMap<String, String>());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
		finally {
			// Runs on both paths, so the retriever is released and the asset closed even when
			// reading failed.
			try {
				retriever.release();
				if (file != null)
					file.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
