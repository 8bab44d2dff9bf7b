package com.mivorio.dev130378.app157209;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist: a file, a live stream, or a playlist file still to be expanded into
 * its tracks. A url without a scheme names an asset in the playlist's folder.
 */
public class AudioItem implements Parcelable
{
	/** The kind of track, as written in a station's track types array */
	public enum Type
	{
		FILE, STREAM, PLAYLIST;

		public boolean isStream()
		{
			return this == STREAM;
		}

		/** The type named by the text ("file", "stream" or "playlist"); FILE for anything else */
		public static Type parse(String text)
		{
			for (Type type : values())
				if (type.name().equalsIgnoreCase(text == null ? "" : text.trim()))
					return type;
			return FILE;
		}
	}

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String description;
	public final String url;
	public final Type type;

	public AudioItem(String url, Type type, String title, String artist, String album, String year, String description)
	{
		this.url = url;
		this.type = type;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.description = description;
	}

	/** An item with no track: it matches no item but another empty one */
	public static AudioItem empty()
	{
		return new AudioItem(null, Type.FILE, null, null, null, null, null);
	}

	public boolean hasUrl()
	{
		return url != null && url.length() > 0;
	}

	/** True for a url without a scheme: a file in the app's assets */
	public boolean isAsset()
	{
		return hasUrl() && !url.contains("://");
	}

	/** True for a file fetched over HTTP(S), which the audio cache can keep */
	public boolean isCacheable()
	{
		return hasUrl() && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/** True if o is an AudioItem for the same track (url, type and title) */
	public boolean matches(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		// Artist, album, year and description are not compared. Two empty items match, because
		// their null urls and null titles are equal.
		return type == other.type && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
	}

	/** True if both are null or both are the same track */
	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		return a == null ? b == null : a.matches(b);
	}

	@Override public int describeContents()
	{
		return 0;
	}

	@Override public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(url);
		// The type is written by name and read back with valueOf, so renaming a constant breaks
		// parcels written under the old name.
		out.writeString(type.name());
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override public AudioItem createFromParcel(Parcel in)
		{
			// Fields are read in the order writeToParcel wrote them, so the two methods must
			// change together.
			return new AudioItem(in.readString(), Type.valueOf(in.readString()), in.readString(),
					in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
