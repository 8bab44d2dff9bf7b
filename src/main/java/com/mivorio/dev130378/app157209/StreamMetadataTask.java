package com.mivorio.dev130378.app157209;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets a live stream's status from its server's SHOUTcast-style status page, /7.html, whose body
 * is one comma-separated line: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and, last, the song title (which may hold commas).
 * A page that is not such a line goes to LoadCallback.onError with its text and
 * ERROR_NOT_STATUS_LINE, or ERROR_BAD_NUMBER when a number in it is not one; a page that can't be
 * read goes there with null and ERROR_NO_PAGE. LoadCallback.onLoaded then gets LoadResult.empty().
 */
final class StreamMetadataTask extends TrackInfoTask<String, LoadResult>
{
	static final int ERROR_NOT_STATUS_LINE = -1;
	static final int ERROR_NO_PAGE = -2;
	static final int ERROR_BAD_NUMBER = -3;

	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Gets the stream's status on the UI thread; a failure goes to onError first */
	interface LoadCallback
	{
		void onLoaded(LoadResult result);

		/** @param html The page's text for ERROR_NOT_STATUS_LINE and ERROR_BAD_NUMBER, else null */
		void onError(String html, int errorCode);
	}

	private final LoadCallback callback;
	private String html;
	/**
	 * 0, the default, means no error; onPostExecute calls onError only for a nonzero code.
	 */
	private int errorCode;

	StreamMetadataTask(LoadCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected LoadResult doInBackground(String... urls)
	{
		try {
			HttpURLConnection conn = HttpUtils.openConnection(new URL(new URL(urls[0]), "/7.html").toString(), null, "Mozilla/5.0", 30000, 60000);
			try {
				Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8");
				// The \A delimiter makes the whole response one token; an empty body gives ""
				// instead of throwing.
				html = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
				scanner.close();
			}
			finally {
				conn.disconnect();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			errorCode = ERROR_NO_PAGE;
			return LoadResult.empty();
		}
		return parse();
	}

	/** The status in html, or LoadResult.empty() with errorCode set */
	private LoadResult parse()
	{
		Matcher body = BODY.matcher(html);
		// Limit 7 keeps commas in the title inside the last field, so "3,1,9,50,2,128,Hi, there"
		// gives the title "Hi, there". A page with no body element gives no fields and
		// ERROR_NOT_STATUS_LINE.
		String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
		if (fields.length < 7) {
			errorCode = ERROR_NOT_STATUS_LINE;
			return LoadResult.empty();
		}
		try {
			return new LoadResult(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
					number(fields[4]), number(fields[5]), fields[6].trim());
		}
		catch (NumberFormatException e) {
			errorCode = ERROR_BAD_NUMBER;
			return LoadResult.empty();
		}
	}

	private static int number(String field)
	{
		return Integer.parseInt(field.trim());
	}

	@Override
	protected void onPostExecute(LoadResult result)
	{
		// onLoaded always runs, after onError when there was one, and gets LoadResult.empty() on
		// failure.
		if (errorCode != 0)
			callback.onError(html, errorCode);
		callback.onLoaded(result);
	}
}
