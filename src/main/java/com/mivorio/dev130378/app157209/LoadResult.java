package com.mivorio.dev130378.app157209;

/**
 * A live stream's status as its server's status page gives it: whether the stream is on, its
 * listeners, its bitrate and the song title. empty() stands for a status that could not be read.
 */
final class LoadResult
{
	/**
	 * Shared by every empty() call: all counts 0 and an empty title, so online is 0 too.
	 */
	private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Not 0 while the stream is on the air */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String description;

	/**
	 * online comes second, between the current and the peak listener counts, not with the other
	 * flags.
	 */
	LoadResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String description)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.description = description;
	}

	/** The one result that holds no status */
	static LoadResult empty()
	{
		return EMPTY;
	}

	/** The song title the server reports; "" when it reports none */
	String getDescription()
	{
		return description;
	}
}
