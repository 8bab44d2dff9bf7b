package com.mivorio.dev130378.app157209;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with the current track and the shuffle and repeat modes that say
 * which track comes next.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** How the playlist files among the tracks get expanded */
	public enum ExpandMode { AUTOMATIC }

	/** Why the playlist moves on: the user asked, or the current track finished */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Picks the next track in SHUFFLE mode */
	private static Random random;

	public String playlistId;
	public String name;
	/** The assets folder that holds the tracks whose url has no scheme */
	public String folder;
	public String artist;
	public String album;
	public String year;
	public String genre;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;


	/** Readies the shared state that choosing a shuffled track needs */
	static synchronized void ensureInitialized()
	{
		// Made once, on first use; synchronized so two threads cannot each make their own.
		if (random == null)
			random = new Random();
	}


	/** True if any entry of the station's arrays is a playlist file that must be expanded */
	static boolean needsExpansion(Context context, int typesResId, int filesResId)
	{
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		// Entries past the shorter array are skipped, and a playlist entry with an empty file name
		// needs no expansion.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0)
				return true;
		return false;
	}


	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null if there is none */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The url of the item at index, or null if there is none */
	public String getUrl(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOf(AudioItem item)
	{
		// Matches by AudioItem.matches, not by identity; the first match wins.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).matches(item))
				return i;
		return -1;
	}

	public int indexOf(String url)
	{
		// A null url finds nothing; urls must be equal exactly, case included.
		for (int i = 0; url != null && i < items.size(); i++)
			if (url.equals(items.get(i).url))
				return i;
		return -1;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// An index out of range leaves the current index unchanged.
		if (isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		// -1 means no current track, so it never counts as current, not even when currentIndex is
		// -1.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}


	/**
	 * Moves to the track that comes next. A finished track is played again in ONE_TRACK mode; at
	 * the end of the list a finished track stops the list unless all tracks repeat, while a
	 * manual step starts it over.
	 *
	 * @return false if there is no next track
	 */
	public boolean advance(AdvanceReason reason)
	{
		int count = items.size();
		if (count == 0)
			return false;
		// A finished track repeats by keeping currentIndex as it is; a manual step still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		if (shuffleMode == ShuffleMode.SHUFFLE && count > 1)
		{
			ensureInitialized();
			// Any track but the current one
			int next = random.nextInt(count - 1);
			currentIndex = next >= currentIndex && currentIndex >= 0 ? next + 1 : next;
			return true;
		}
		// From -1, no current track, this moves to the first track.
		if (currentIndex + 1 < count)
		{
			currentIndex++;
			return true;
		}
		// At the end, with repeat OFF, the index stays on the last track.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF)
			return false;
		// Reached by ALL_TRACKS, or by any manual step at the end: the list starts over.
		currentIndex = 0;
		return true;
	}

	/** Moves to the track before the current one, from the first to the last */
	public boolean previous()
	{
		if (items.isEmpty())
			return false;
		// From the first track, or from -1, this wraps to the last; shuffle and repeat modes play
		// no part here.
		currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
		return true;
	}


	/** True if other is the same station playlist (same id), whatever its tracks */
	public boolean isSameAs(Playlist other)
	{
		// A null id never matches, so two playlists without an id are not the same.
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	/** True if other is the same playlist with the same tracks in the same order */
	public boolean isEqualTo(Playlist other)
	{
		// A playlist without an id is equal only to itself, since isSameAs needs an id.
		if (other == this)
			return true;
		// Sizes are compared first, so the loop below never indexes past other's items.
		if (!isSameAs(other) || other.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).matches(other.items.get(i)))
				return false;
		return true;
	}


	/** Makes a Playlist from a station's settings and, with withResources, its arrays */
	public static class Builder
	{
		public String id;
		/** The assets folder of the station's tracks */
		public String storagePath;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public Builder(Context context)
		{
		}

		/** Adds one track per entry of the station's four arrays */
		public Builder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			String[] files = context.getResources().getStringArray(filesResId);
			String[] titles = context.getResources().getStringArray(titlesResId);
			String[] descriptions = context.getResources().getStringArray(descriptionsResId);
			String[] types = context.getResources().getStringArray(typesResId);
			// The loop runs over files, so the titles, descriptions and types arrays must be at
			// least as long, or this throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(files[i], AudioItem.Type.parse(types[i]), titles[i], null, null, null, descriptions[i]));
			return this;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.playlistId = id;
			playlist.folder = storagePath;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// Copies the list, so a later withResources on this builder does not change a playlist
			// already built.
			playlist.items.addAll(items);
			return playlist;
		}
	}


	/**
	 * Saves a playlist as JSON to a file in the app's storage and loads it back. Another thread
	 * stops a running load by setting state to ABORTED.
	 */
	public static class PlaylistLoader
	{
		public enum State { IDLE, READING, WRITING, DONE, FAILED, ABORTED }

		/**
		 * volatile, so an abort set on another thread is seen by the read loop in load().
		 */
		public volatile State state = State.IDLE;
		/** When the loaded or saved playlist was saved, in milliseconds since the epoch */
		public long savedMillis;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isReading()
		{
			return state == State.READING;
		}

		public boolean isWriting()
		{
			return state == State.WRITING;
		}

		public boolean isAborted()
		{
			return state == State.ABORTED;
		}

		public boolean isFailed()
		{
			return state == State.FAILED;
		}

		/**
		 * Reads the playlist saved in filename.
		 *
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if it cannot be read or is no saved playlist
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = State.READING;
			InputStream in = context.openFileInput(filename);
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					// Checked between reads; an abort returns at once, leaving state ABORTED and
					// the file unparsed.
					if (state == State.ABORTED)
						return;
					bytes.write(buffer, 0, n);
				}
				// The whole file is decoded as UTF-8 at once, the encoding save() writes.
				json = new JSONObject(bytes.toString("UTF-8"));
				// getLong throws JSONException when savedMillis is missing, so such a file fails
				// as no saved playlist.
				savedMillis = json.getLong("savedMillis");
				state = State.DONE;
			}
			catch (JSONException e)
			{
				state = State.FAILED;
				throw new IOException("Not a saved playlist: " + filename, e);
			}
			finally
			{
				// Closed on every path, an abort and a failed parse included.
				in.close();
			}
		}

		/** The playlist that load() read, or the one given to the constructor */
		public Playlist getPlaylist(Context context)
		{
			// Built from json only once and kept; a loader made with a playlist returns that one
			// and never reads json.
			if (playlist == null && json != null)
			{
				Playlist p = new Playlist();
				// save() leaves null fields out, so a missing key comes back as null here.
				p.playlistId = json.optString("playlistId", null);
				p.name = json.optString("name", null);
				p.folder = json.optString("folder", null);
				p.artist = json.optString("artist", null);
				p.album = json.optString("album", null);
				p.year = json.optString("year", null);
				p.genre = json.optString("genre", null);
				// valueOf throws IllegalArgumentException for a saved name that no enum constant
				// has.
				p.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
				p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				JSONArray array = json.optJSONArray("items");
				for (int i = 0; array != null && i < array.length(); i++)
				{
					JSONObject o = array.optJSONObject(i);
					// type has no null fallback: a missing type reaches AudioItem.Type.parse as
					// "".
					p.items.add(new AudioItem(o.optString("url", null), AudioItem.Type.parse(o.optString("type")),
							o.optString("title", null), o.optString("artist", null), o.optString("album", null),
							o.optString("year", null), o.optString("description", null)));
				}
				// setCurrentIndex ignores an index out of range, so -1 or an index past the tracks
				// leaves no current track.
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				playlist = p;
			}
			return playlist;
		}

		/** Writes the playlist given to the constructor to filename */
		public void save(Context context, String filename) throws IOException
		{
			state = State.WRITING;
			try
			{
				JSONObject o = new JSONObject();
				// Taken before writing, so savedMillis is the time the save began.
				savedMillis = System.currentTimeMillis();
				o.put("savedMillis", savedMillis);
				o.put("playlistId", playlist.playlistId);
				o.put("name", playlist.name);
				o.put("folder", playlist.folder);
				o.put("artist", playlist.artist);
				o.put("album", playlist.album);
				o.put("year", playlist.year);
				o.put("genre", playlist.genre);
				o.put("expandMode", playlist.expandMode.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject io = new JSONObject();
					io.put("url", item.url);
					io.put("type", item.type.name());
					io.put("title", item.title);
					io.put("artist", item.artist);
					io.put("album", item.album);
					io.put("year", item.year);
					io.put("description", item.description);
					array.put(io);
				}
				o.put("items", array);
				// MODE_PRIVATE without MODE_APPEND replaces any file of that name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(o.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				// DONE only once the file is written and closed.
				state = State.DONE;
			}
			catch (JSONException e)
			{
				state = State.FAILED;
				throw new IOException(e);
			}
		}
	}


	/**
	 * Expands the entries of a station's arrays whose type is a playlist file (M3U or PLS,
	 * fetched over HTTP) into the tracks they list, keeping the other entries as they are.
	 */
	public static class PlaylistExpander
	{
		enum State { IDLE, STARTED, RUNNING, FINISHED, ABORTED }

		public String artist;
		public String year;
		public String album;
		public String genre;
		private final String playlistId;
		private final String name;
		private volatile State state = State.IDLE;
		/**
		 * volatile, so abort() on another thread sees the open connection and can disconnect it
		 * while a read is blocked.
		 */
		private volatile HttpURLConnection connection;
		private Playlist result;

		public PlaylistExpander(String playlistId, String name)
		{
			this.playlistId = playlistId;
			this.name = name;
		}

		public boolean isStarted()
		{
			return state == State.STARTED;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isAborted()
		{
			return state == State.ABORTED;
		}

		/** Stops the expansion; getResult() then gives null */
		public void abort()
		{
			state = State.ABORTED;
			// Read once into a local, since fetch() may clear the field between the null check and
			// the disconnect.
			HttpURLConnection c = connection;
			if (c != null)
				c.disconnect();
		}

		/** The expanded playlist, or null if the expansion failed or was aborted */
		public Playlist getResult()
		{
			return result;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// An abort before the start makes expand return at once, leaving the result null.
			if (state == State.ABORTED)
				return this;
			state = State.STARTED;
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.name = name;
			playlist.artist = artist;
			playlist.year = year;
			playlist.album = album;
			playlist.genre = genre;
			try
			{
				for (int i = 0; i < files.length; i++)
				{
					AudioItem.Type type = AudioItem.Type.parse(types[i]);
					// A playlist entry becomes all the tracks its file lists; any other entry
					// stays one track.
					if (type == AudioItem.Type.PLAYLIST)
						playlist.items.addAll(fetch(files[i], titles[i], descriptions[i]));
					else
						playlist.items.add(new AudioItem(files[i], type, titles[i], null, null, null, descriptions[i]));
					// Checked after each entry; an abort during a fetch usually shows up as an
					// IOException from the disconnected connection instead.
					if (state == State.ABORTED)
						return this;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Keeps ABORTED so isAborted() stays true; either way result stays null.
				if (state != State.ABORTED)
					state = State.FINISHED;
				return this;
			}
			// Set only when every entry was read.
			result = playlist;
			state = State.FINISHED;
			return this;
		}

		/** The tracks listed by the M3U or PLS file at url; a length of -1 marks a live stream */
		private List<AudioItem> fetch(String url, String title, String description) throws IOException
		{
			state = State.RUNNING;
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			// 15 s connect and read timeouts, with no Accept or User-Agent header.
			HttpURLConnection c = HttpUtils.openConnection(url, null, null, 15000, 15000);
			// Published so abort() can disconnect it.
			connection = c;
			try
			{
				// Any answer but 200 fails the whole expansion, not just this entry.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
				BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				String itemTitle = null;
				boolean stream = false;
				List<String[]> pls = new ArrayList<String[]>();
				for (String line; (line = reader.readLine()) != null; )
				{
					line = line.trim();
					// "#EXTINF:<length>,<title>" describes the next url line. E.g.
					// "#EXTINF:-1,Radio" gives stream true and the title "Radio"; the 8 skipped
					// characters are the prefix.
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						stream = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
						itemTitle = comma < 0 ? null : line.substring(comma + 1).trim();
					}
					else if (line.matches("(?i)(File|Title|Length)\\d+=.*"))
					{
						int eq = line.indexOf('=');
						String key = line.substring(0, eq).toLowerCase();
						// The number is the key's digits: "title3" gives n 3.
						int n = Integer.parseInt(key.replaceAll("\\D", ""));
						// Grows the list so slot n - 1 exists even when numbers skip or come out
						// of order.
						while (pls.size() < n)
							pls.add(new String[3]);
						// The key's first letter picks the slot: f(ile) 0, t(itle) 1, l(ength) 2.
						pls.get(n - 1)["ftl".indexOf(key.charAt(0))] = line.substring(eq + 1).trim();
					}
					else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*"))
					{
						tracks.add(new AudioItem(line, stream ? AudioItem.Type.STREAM : AudioItem.Type.FILE,
								itemTitle != null && itemTitle.length() > 0 ? itemTitle : title, null, null, null, description));
						// Reset so an #EXTINF line applies only to the url right after it.
						itemTitle = null;
						stream = false;
					}
				}
				// PLS tracks follow the M3U ones, in number order; entries without a File line are
				// skipped.
				for (String[] entry : pls)
					if (entry[0] != null)
						tracks.add(new AudioItem(entry[0], "-1".equals(entry[2]) ? AudioItem.Type.STREAM : AudioItem.Type.FILE,
								entry[1] != null ? entry[1] : title, null, null, null, description));
				return tracks;
			}
			finally
			{
				// Cleared before disconnecting, so a later abort() never touches a connection that
				// is already done.
				connection = null;
				c.disconnect();
			}
		}
	}
}
