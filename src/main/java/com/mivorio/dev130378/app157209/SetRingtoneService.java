package com.mivorio.dev130378.app157209;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the ringtone, the notification sound or the alarm sound: adds the file (an asset
 * in the playlist's folder, or a remote file) to the media store, in the shared folder for that
 * kind of sound, and sets it as the default. Broadcasts RINGTONE_SET when
 * done, ERROR when it fails.
 */
public class SetRingtoneService
extends IntentService
{
	/** Prefix for extra and action names */
	private static final String PREFIX = "com.mivorio.dev130378.app157209.SetRingtoneService.";
	/** Extra name for holding the AudioItem */
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	/** Extra name for holding the playlist's folder of assets */
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** Extra name for holding the RingtoneManager type (TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM) */
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	/** Action broadcast when the sound is set */
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	/** Action broadcast when the sound could not be set */
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";


	/**
	 * The name is used for the worker thread; IntentService handles the intents one at a time on
	 * that thread.
	 */
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}


	@Override protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// When the intent has no type extra, the file becomes the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// This stays ERROR unless the insert returns a uri and both the copy and the default
		// setting succeed.
		String result = BROADCAST_ERROR;
		try {
			ContentValues values = new ContentValues();
			// The display name is the url's last segment, e.g. "tones/bell.mp3" gives "bell.mp3".
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.url).getLastPathSegment());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Alarm goes to "Alarms/", notification to "Notifications/", and any other type to
			// "Ringtones/".
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES) + "/");
			// For the three known types exactly one of these flags is true; for any other type all
			// three are false.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// The source is opened before the insert, so a failed open never leaves an empty media
			// entry.
			InputStream in = openItem(item, folder);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// With no uri there is nothing to write to, so only the input is closed.
			if (uri != null) {
				// copy closes both streams; the default is set only after the whole file is
				// written.
				copy(in, getContentResolver().openOutputStream(uri));
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = BROADCAST_RINGTONE_SET;
			}
			else
				in.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// This is a local broadcast, so only receivers in this app see the result.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}


	/** Opens the item's file: an asset, in the folder when one is given, or a remote file */
	private InputStream openItem(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
		return HttpUtils.openConnection(item.url, null, null, 30000, 60000).getInputStream();
	}


	/** Copies in to out and closes both */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try {
			// Reads 8192 bytes at a time until read returns -1 at end of stream.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
		finally {
			out.close();
			in.close();
		}
	}
}
