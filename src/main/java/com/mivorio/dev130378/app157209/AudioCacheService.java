/*
 * Keeps an in-memory map of audio items keyed by source URL for one named cache file at a time,
 * and hands the slow work to other services: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write cache files, AudioCacheUpdater records downloads into a cache
 * file that is no longer current, and FileDeleter removes files. Requests arrive as onStartCommand
 * actions or as calls through the binder. Results come back as local broadcasts to four inner
 * receivers registered in onCreate, which update the map and re-broadcast AudioCache.broadcast.*
 * intents. A static registry passes map objects to and from the saver and loader by file name.
 * Timestamps decide when a save is due, and a download counter decides when the foreground
 * notification is removed.
 */
package com.mivorio.dev130378.app157209;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements MetadataLoader {
	/**
	 * Registry of cache maps keyed by cache file name, static so every service instance in the
	 * process sees the same entries. It is created lazily by putCacheMap, so until the first put
	 * getCacheMap returns null for every name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps=null;
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Set when the saver confirms a save of savingFile; isChanged compares it with
	 * lastChangedMillis.
	 */
	private long lastSavedMillis;
	/**
	 * Stamped on every state change of the current map and after a load or merge, so a save is due
	 * whenever this is later than lastSavedMillis.
	 */
	private long lastChangedMillis;
	/**
	 * URLs with a download started or reported as downloading and no result yet. Created lazily
	 * and set back to null whenever it empties, so null means nothing is pending.
	 */
	private Set<String> pendingUrls;
	/**
	 * Downloads started by startDownload that have not yet reported a result; every result handler
	 * decrements it and clamps it at zero, and reaching zero saves and drops the foreground
	 * notification.
	 */
	private int activeDownloads;
	/**
	 * Name of the cache file being saved, or empty when none; startSave refuses a second save of
	 * the same name, and the saver receiver acts only on replies for this name.
	 */
	private String savingFile;
	/**
	 * Name of the cache file being loaded, or empty when none; loadFile refuses to start a second
	 * load of the same name, and loader replies are matched against it.
	 */
	private String loadingFile;
	/**
	 * A cache file name to load once the running save ends; each saver result loads it and resets
	 * it to empty.
	 */
	private String pendingFile = "";
	/**
	 * Name of the cache file that cacheMap belongs to, empty until setCurrent is called.
	 * Downloader replies are routed by comparing against it, and save and load actions use it when
	 * no name is given.
	 */
	private String currentFile = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Optional extra listener; stateListener forwards each state change to it when it is non-null.
	 */
	private MetadataListener listener;
	/**
	 * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast with a localized
	 * message; it is attached to every map this service adopts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(String uri, String path, boolean success) {
			if (success) {
				sendDeleted(uri, path);
			} else {
				sendErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Current map. It starts with only deleteListener attached; stateListener is attached in
	 * onCreate or switchFile. It is replaced by switchFile and the merge path and set to null in
	 * onDestroy.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	/**
	 * Each state change marks the cache as changed (so isChanged stays true until the next
	 * confirmed save), broadcasts STATUS_CHANGE with the state name and URI, then forwards to
	 * listener.
	 */
	private MetadataListener stateListener = new MetadataListener() {
		@Override
		public final void onStateChanged(String uri, CacheItem.CacheState newState) {
			lastChangedMillis = System.currentTimeMillis();
			Intent broadCast = new Intent();
			broadCast.setAction("com.mivorio.dev130378.app157209.AudioCache.broadcast.STATUS_CHANGE");
			broadCast.addCategory(Intent.CATEGORY_DEFAULT);
			broadCast.putExtra("com.mivorio.dev130378.app157209.extra.STATUS", newState.name());
			broadCast.putExtra("com.mivorio.dev130378.app157209.extra.FILE", uri);
			localBroadcastManager.sendBroadcast(broadCast);
			if (listener != null) {
				listener.onStateChanged(uri, newState);
			}
		}
	};

	/**
	 * A null or empty key is ignored. A null map removes the entry, so putCacheMap("a", null)
	 * after putCacheMap("a", m) leaves getCacheMap("a") returning null.
	 */
	public static void putCacheMap(String key, AudioCacheMap cacheMap) {
		if (key == null || key.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null) return;
		if (cacheMap != null) {
			cacheMaps.put(key, cacheMap);
		} else {
			cacheMaps.remove(key);
		}
	}

	/**
	 * Returns null for a null or empty key, for a name never registered, and before the registry
	 * exists.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if (key == null || key.length() <= 0) {
			return null;
		}
		if (cacheMaps == null) return null;
		return cacheMaps.get(key);
	}

	/**
	 * Saves currentFile only when a change came after the last confirmed save; startSave still
	 * skips an empty name or a file already being saved.
	 */
	private void saveIfChanged() {
		if (isChanged()) {
			System.currentTimeMillis();
			startSave(currentFile, cacheMap);
		}
	}

	/**
	 * Records a "notfound_<name>" flag in the "AudioCacheService" preferences (mode 0 is
	 * MODE_PRIVATE), which mergeAndDelete reads so that it does not retry that name. apply writes
	 * to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
				0);
		if (sp == null) return;
		SharedPreferences.Editor editor = sp.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_"+filename, true);
		editor.apply();
	}

	/**
	 * The save intent carries only the file name, so the map is registered under that name first
	 * for the saver to find. Setting savingFile makes a repeat call for the same name return early
	 * until a saver reply clears it. ContextCompat starts a foreground service on Oreo and later,
	 * and a plain service before that.
	 */
	private void startSave(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals
				(savingFile)) {
			return;
		}
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		AudioCacheService.putCacheMap(filename, cacheMap);
		saveIntent.putExtra("com.mivorio.dev130378.app157209.extra.FILENAME", filename);
		savingFile = filename;
		android.support.v4.content.ContextCompat.startForegroundService(this,
				saveIntent);
	}


	/**
	 * If nothing is registered under the name, a fresh map is created, registered and adopted, and
	 * a load is started. The loader's LOADED reply calls back here with autoSave true. If the
	 * registry then holds a different object for that name, the entries gathered in the interim
	 * map are merged into it. If a map is registered, it gets this service's listeners before it
	 * is adopted. currentFile changes in both branches.
	 */
	private void switchFile(String filename, boolean autoSave) {
		AudioCacheMap nextCacheMap = getCacheMap(filename);
		if (nextCacheMap == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.stateListener = this.stateListener;
			AudioCacheService.putCacheMap(filename, cacheMap);
			loadFile(filename);
		} else {
			nextCacheMap.deleteListener = deleteListener;
			nextCacheMap.stateListener = this.stateListener;
			if (autoSave) {
				if (cacheMap != null && nextCacheMap != cacheMap) {
					nextCacheMap.mergeFrom(cacheMap);
				}
			}
			cacheMap = nextCacheMap;
		}
		currentFile = filename;
	}

	/**
	 * Both timestamps start at zero, so this is false until the first state change.
	 */
	private boolean isChanged() {
		return lastChangedMillis>lastSavedMillis;
	}

	/**
	 * Built once and reused for every download, so progress updates only change the text and the
	 * bar. It posts to the "audio_cache" channel that onCreate creates on Oreo and later, and
	 * setOnlyAlertOnce keeps each update from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder==null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Backed by a set, so adding a URL that is already pending keeps a single entry.
	 */
	private void addPending(String url) {
		if (pendingUrls==null) {
			pendingUrls = new android.support.v4.util.ArraySet<>();
		}
		pendingUrls.add(url);
	}

	private void saveFile(String filename) {
		startSave(filename, cacheMap);
	}

	/**
	 * Generic error broadcast with an empty FILE extra, used when there is no message to report.
	 */
	final void sendError() {
		Intent broadCast = new Intent();
		broadCast.setAction("com.mivorio.dev130378.app157209.AudioCache.broadcast.ERROR");
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		broadCast.putExtra("com.mivorio.dev130378.app157209.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadCast);
	}

	/**
	 * Skips a null or empty name and a file already loading; loadingFile is cleared again by the
	 * loader receiver. Starting a load of pendingFile also clears pendingFile, so it is not loaded
	 * twice.
	 */
	final void loadFile(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) return;
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.mivorio.dev130378.app157209.extra.FILENAME", filename);
		loadingFile = filename;
		startService(loadIntent);
		if (filename.equals(pendingFile)) {
			pendingFile = "";
		}
	}

	/**
	 * Delegates to the current map; does nothing once onDestroy has set the map to null.
	 */
	public final void setProgress(String uri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(uri, progress);
		}
	}

	/**
	 * Delegates to the current map; does nothing when no map is present.
	 */
	public final void setState(String uri, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setState(uri, state);
		}
	}

	/**
	 * Reports a finished download: FROM_URI is the source and TO_PATH the local file.
	 */
	final void sendDownloaded(String fromUri, String toPath) {
		Intent broadCast = new Intent();
		broadCast.setAction("com.mivorio.dev130378.app157209.AudioCache.broadcast.DOWNLOADED");
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		broadCast.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", fromUri);
		broadCast.putExtra("com.mivorio.dev130378.app157209.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadCast);
	}

	/**
	 * Delegates to the current map; does nothing when no map is present.
	 */
	public final void setAvailable(String uri, boolean available) {
		if (cacheMap != null) {
			cacheMap.setAvailable(uri, available);
		}
	}

	/**
	 * A URL already pending returns true before any other step. The foreground notification is
	 * posted and activeDownloads incremented only for a download that is started, so every
	 * increment has the decrement of its DOWNLOADED, CANCELLED or ERROR result.
	 */
	public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoPlay,
	PendingIntent onComplete) {
		// Checked before the map and the URL are validated, so a repeated request for a download
		// in progress never starts a second one.
		if (isPending(fromUrl)) {
			return true;
		}

		if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0) {
			return false;
		}

		// Without overwrite, an existing entry whose file is still on disk is marked READY and
		// reported as ALREADY_IN_CACHE, and nothing is downloaded. An entry whose file is gone
		// falls through and is downloaded again.
		if (!overwrite && cacheMap.hasEntry(fromUrl)) {
			String path = cacheMap.getPath(fromUrl);
			File file = new File(path);
			if (file.exists()) { // Already cached and download not forced
				cacheMap.setState(fromUrl, CacheItem.CacheState.READY);
				Intent broadCast = new Intent();
				broadCast.setAction("com.mivorio.dev130378.app157209.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadCast.addCategory(Intent.CATEGORY_DEFAULT);
				broadCast.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", fromUrl);
				broadCast.putExtra("com.mivorio.dev130378.app157209.extra.TO_PATH", path);
				localBroadcastManager.sendBroadcast(broadCast);
				return true;
			}
		}

		// When storage is unavailable the method returns false and leaves the map unchanged.
		if (CacheSettings.isStorageAvailable()) {
			// Display notification on foreground services on Oreo and up.
			String contentText;
			contentText = "";
			Notification notification = getNotificationBuilder().setContentText(contentText).build();
			// Counted before startForeground, so the result handlers that decrement this also end
			// the foreground state.
			activeDownloads++;
			this.startForeground(R.id.audio_download_notification,
					notification);
			// Setting QUEUED fires stateListener, so observers see the queued state before the
			// download service starts.
			cacheMap.setState(fromUrl, CacheItem.CacheState.QUEUED);
			// The cache directory is created first and the generated path is stored in the map, so
			// TO_PATH sent to the downloader matches the map's entry.
			new File(cacheMap.getDirectory()).mkdirs();
			String toPath = cacheMap.generatePath(fromUrl);
			cacheMap.setPath(fromUrl, toPath);
			Intent downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", fromUrl);
			downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.TO_PATH", cacheMap.getPath(fromUrl));
			downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.ACCEPT_HEADER", "audio/*");
			downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", autoPlay);
			// Carries the file name that is current now. The downloader receiver compares it with
			// currentFile at reply time and sends results for a file that has since been switched
			// away from to AudioCacheUpdater.
			downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUDIO_CACHE_FILENAME", currentFile);
			downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.TIMESTAMP", System.currentTimeMillis());
			if (onComplete != null) {
				downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", onComplete);
			}
			downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.OVERWRITE", overwrite);
			ArrayList<String> unacceptable = new ArrayList<>();
			unacceptable.add("text/html");
			downloadIntent.putStringArrayListExtra(
					"com.mivorio.dev130378.app157209.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptable);
			startService(downloadIntent);
			addPending(fromUrl);
			return true;
		}
		return false;
	}

	final void sendDeleted(String fromUri, String toPath) {
		Intent broadCast = new Intent();
		broadCast.setAction("com.mivorio.dev130378.app157209.AudioCache.broadcast.DELETED");
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		broadCast.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", fromUri);
		broadCast.putExtra("com.mivorio.dev130378.app157209.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadCast);
	}

	/**
	 * Skips a name flagged as not found and the current file. Otherwise it asks the loader to read
	 * the named file with MERGE_AND_DELETE set; the loader receiver merges that file into the
	 * current map and removes it.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length()>0) {
			boolean notFound = false;
			int len = filename.length();
			if (len>0) {
				SharedPreferences sp = getSharedPreferences("AudioCacheService",
						0);
				if (sp != null) {
					notFound = sp.getBoolean("notfound_" +
							filename, false);
				}
			}
			if (!notFound) {
				if (!filename.equals(currentFile)) {
					Intent loadintent = new Intent(this, AudioCacheLoader.class);
					loadintent.putExtra("com.mivorio.dev130378.app157209.extra.FILENAME", filename);
					loadintent.putExtra("com.mivorio.dev130378.app157209.extra.MERGE_AND_DELETE", true);
					startService(loadintent);
				}
			}
		}

	}

	final void sendErrorMessage(String filename, String msg) {
		Intent broadCast = new Intent();
		broadCast.setAction("com.mivorio.dev130378.app157209.AudioCache.broadcast.ERROR");
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		broadCast.putExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE", msg);
		broadCast.putExtra("com.mivorio.dev130378.app157209.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(broadCast);
	}

	/**
	 * Naming the current file again does nothing. When no file was current yet, the switch uses
	 * autoSave true, so entries tracked in the unnamed map merge into the new file's map.
	 * Otherwise the outgoing map is registered and saved under its own name, and the switch does
	 * not merge. Example: with "a" current, setCurrent("b") saves "a" and then loads or adopts
	 * "b".
	 */
	public final void setCurrent(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFile)) {
					return;
				}
				if (currentFile == null || currentFile.length() <= 0) {
					switchFile(filename, true);
					return;
				}
				AudioCacheService.putCacheMap(currentFile, cacheMap);
				saveFile(currentFile);
			}
			// Also reached when no map exists, so a service without a map can still adopt a file.
			switchFile(filename, false);
		}
	}

	/**
	 * False for a null key and when nothing is pending.
	 */
	final boolean isPending(String key) {
		return (pendingUrls!=null && key!=null && pendingUrls.contains(key));
	}

	/**
	 * Plain download: no overwrite, no autoplay and no completion intent.
	 */
	public final boolean download(String fromUrl) {
		return startDownload(fromUrl, false, false, null);
	}

	/**
	 * Acts only on an item that is QUEUED or DOWNLOADING. The map is not changed here; the
	 * downloader's CANCELLED reply sets the state and updates the counters.
	 */
	public final void cancelDownload(String fromUrl) {
		if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
			CacheItem.CacheState queued = cacheMap.getState(fromUrl);
			if (queued != CacheItem.CacheState.QUEUED && queued != CacheItem.CacheState.DOWNLOADING) {
				return;
			}
			Intent cancelIntent = new Intent("com.mivorio.dev130378.app157209.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", fromUrl);
			cancelIntent.putExtra("com.mivorio.dev130378.app157209.extra.TIMESTAMP", System.currentTimeMillis());
			cancelIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUDIO_CACHE_FILENAME", currentFile);
			startService(cancelIntent);
		}
	}

	// Delete a downloaded file.
	public final boolean deleteCachedFile(String fromUrl) {
		if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0 || !CacheSettings.isStorageAvailable()
				|| !cacheMap.hasEntry(fromUrl)) {
			return false;
		}
		final String key = fromUrl;
		final String path = cacheMap.getPath(key);
		if (path == null || path.length() <= 0) {
			return true;
		}
		// An existing file is deleted asynchronously, and the callback marks the item unavailable
		// and READY and broadcasts DELETED, or reports an error. A missing file is marked at once
		// with no broadcast.
		File file = new File(path);
		if (file.exists()) {
			FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public final void onDeleted(boolean success) {
					if (success) {
						cacheMap.setAvailable(key, false);
						cacheMap.setState(key, CacheItem.CacheState.READY);
						sendDeleted(key, path);
					} else {
						// Show error message
						sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					}
				}
			});
			deleter.execute(path);
			return true;
		} else {
			cacheMap.setAvailable(key, false);
			cacheMap.setState(key, CacheItem.CacheState.READY);
			return true;
		}
	}

	/**
	 * Falls back to CacheItem.empty() instead of null when no map is present.
	 */
	public final CacheItem getItem(String fromUrl) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUrl);
		}
		return CacheItem.empty();
	}

	/**
	 * False when no map is present.
	 */
	public final boolean isTracked(String fromUrl) {
		if (cacheMap != null) {
			return cacheMap.isTracked(fromUrl);
		}
		return false;
	}

	/**
	 * False when no map is present.
	 */
	public final boolean hasEntry(String fromUrl) {
		if (cacheMap != null) {
			return cacheMap.hasEntry(fromUrl);
		}
		return false;
	}

	/**
	 * Returns an empty string when no map is present.
	 */
	public final String getPath(String fromUrl) {
		if (cacheMap != null) {
			return cacheMap.getPath(fromUrl);
		}
		return "";
	}

	/**
	 * Only the last name component of fileName is kept, so "x/y/song.mp3" resolves to "song.mp3"
	 * inside the cache directory.
	 */
	public final String getCachedFilePath(String fileName) {
		if (cacheMap != null) {
			return new File(cacheMap.getDirectory(), new File(fileName).getName()).getAbsolutePath();
		}
		return "";
	}

	/**
	 * Announces that a cache file finished loading; the FILENAME extra holds its name.
	 */
	final void sendLoaded(String filename) {
		Intent broadCast = new Intent();
		broadCast.setAction("com.mivorio.dev130378.app157209.AudioCache.broadcast.LOADED");
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		broadCast.putExtra("com.mivorio.dev130378.app157209.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadCast);
	}

	/**
	 * Announces that a load or save was cancelled; the FILENAME extra holds the file name.
	 */
	final void sendCancelled(String filename) {
		Intent broadCast = new Intent();
		broadCast.setAction("com.mivorio.dev130378.app157209.AudioCache.broadcast.CANCELLED");
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		broadCast.putExtra("com.mivorio.dev130378.app157209.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadCast);
	}

	/**
	 * Each bind returns a new binder that wraps this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * The channel has low importance, is hidden on the lock screen and has no badge, lights or
	 * vibration. A null or EMPTY map is replaced before stateListener is attached. Each receiver
	 * is registered once; an intent matches a filter only if every one of its categories is in the
	 * filter, so CATEGORY_DEFAULT is added to each filter to match broadcasts that carry it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService
				(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", name,
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.stateListener = stateListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev130378.app157209.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev130378.app157209.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev130378.app157209.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev130378.app157209.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev130378.app157209.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev130378.app157209.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Cleared here, so a name left from an earlier instance cannot block a save.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev130378.app157209.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev130378.app157209.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev130378.app157209.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Cleared here, so a name left from an earlier instance cannot block a load.
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev130378.app157209.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev130378.app157209.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no reply arrives after the map is cleared. The save
	 * must run before cacheMap is set to null, because startSave reads it. Listeners are detached
	 * because the map can stay in the static registry after this instance is gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.stateListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Only passes the call to the superclass.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	/**
	 * START and SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE fall
	 * back to currentFile when no name is given, and ONLY_IF_CHANGED makes a save happen only when
	 * isChanged is true. START_NOT_STICKY means the system does not restart the service after
	 * killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev130378.app157209.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev130378.app157209.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FILENAME");
			if ((filename == null || filename.length()==0) && currentFile !=null && currentFile
					.length()>0) {
				filename = currentFile;
			}
			boolean onlyifchanged = intent.getBooleanExtra(
					"com.mivorio.dev130378.app157209.extra.ONLY_IF_CHANGED", false);
			if (!onlyifchanged || isChanged()) {
				saveFile(filename);
			}
		} else if (action.equals("com.mivorio.dev130378.app157209.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FILENAME");
			if ((filename == null || filename.length()==0) && currentFile !=null && currentFile
					.length()>0) {
				filename = currentFile;
			}
			loadFile(filename);
		} else if (action.equals("com.mivorio.dev130378.app157209.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD")) {
			String fromUrl = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FROM_URI");
			boolean forced = intent.getBooleanExtra("com.mivorio.dev130378.app157209.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
			PendingIntent onComplete = intent.getParcelableExtra(
					"com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT");
			startDownload(fromUrl, forced, autoplay, onComplete);
		} else if (action.equals("com.mivorio.dev130378.app157209.AudioCache.action.DELETE")) {
			String fromUrl = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FROM_URI");
			deleteCachedFile(fromUrl);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Only passes the call to the superclass.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Handles loader replies. A reply marked MERGE_AND_DELETE folds another cache file into the
	 * current map. Any other reply finishes a load of the current file or reports that it was
	 * cancelled or failed.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app157209.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(
							"com.mivorio.dev130378.app157209.extra.MERGE_AND_DELETE", false);
					boolean hasMergedAndDeleted = false;
					// Example: with "a" current, mergeAndDelete("old") ends here. The map loaded
					// for "old" takes in the entries of the current map, becomes the current map
					// and is registered under "a". Then the stored "old" file is deleted, flagged
					// as not found and removed from the registry.
					if (mergeAndDelete) {
						if (filename != null && filename.length() > 0 && !filename.equals
								(currentFile)) {
							AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
							if (cacheMap != null) {
								cacheMap.deleteListener = deleteListener;
								cacheMap.stateListener = stateListener;
								if (cacheMap != AudioCacheService.this.cacheMap
								&& AudioCacheService.this.cacheMap != null) {
									cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
								}
								AudioCacheService.this.cacheMap = cacheMap;
								AudioCacheService.putCacheMap(currentFile,
										AudioCacheService.this.cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the cache file is stored.
								File fileToDelete = getFileStreamPath(filename);
								String filepath = fileToDelete.getAbsolutePath();
								if (fileToDelete.exists()) {
									FileDeleter deleteFile = new FileDeleter(new FileDeleter
											.DeleteCallback() {
										@Override
										public final void onDeleted(boolean success) {
											// Nothing to do
										}
									});
									deleteFile.execute(filepath);
								}
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length()>0 &&
										AudioCacheService.cacheMaps != null) {
									AudioCacheService.cacheMaps.remove(filename);
								}
								hasMergedAndDeleted = true;
							}
						}
						if (hasMergedAndDeleted) {
							lastChangedMillis = System.currentTimeMillis();
							sendLoaded(filename);
						}
						// Returns in every merge case, so a merge reply never changes loadingFile
						// or pendingFile.
						return;
					}
					// Replies for a file that is no longer current are ignored. For the current
					// file, switchFile adopts the map the loader registered, merging in any
					// interim entries.
					if (filename.equals(currentFile)) {
						switchFile(filename, true);
						if (filename.equals(pendingFile)) {
							pendingFile = "";
						}
						lastChangedMillis = System.currentTimeMillis();
						sendLoaded(filename);
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev130378.app157209.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FILENAME");
				// A cancellation is reported only for the load this service is tracking.
				if (filename!=null && filename.equals(loadingFile)) {
					sendCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.mivorio.dev130378.app157209.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.mivorio.dev130378.app157209.extra.MERGE_AND_DELETE", false);
				// In merge mode, a missing file is flagged so later mergeAndDelete calls skip it;
				// otherwise the failure is reported only for the tracked load.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename!=null && filename.equals(loadingFile)) {
						sendError();
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev130378.app157209.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.mivorio.dev130378.app157209.extra.MERGE_AND_DELETE", false);
				// Errors from a merge load are not reported.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFile)) {
						sendError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles downloader replies. AUDIO_CACHE_FILENAME is the file that was current when the
	 * download started; a reply changes the map when that file is still current or the URL is
	 * tracked in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.AUDIO_CACHE_FILENAME");
			boolean currentfile = (filename!=null && filename.equals(currentFile));
			if ("com.mivorio.dev130378.app157209.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FROM_URI");
				if (url!=null && url.length()>0) {
					if (currentfile || cacheMap.isTracked(url)) {
						String path = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.TO_PATH");
						cacheMap.setAvailable(url, true);
						cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(
								"com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent onComplete = intent.getParcelableExtra(
									"com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT");

							if (onComplete != null) {
								try {
									onComplete.send();
								} catch (PendingIntent.CanceledException e) {
									//
								}
							}
						}
						// Read before the URL is removed from pendingUrls, because removing it
						// changes what isPending returns.
						boolean hasPending  = (currentfile || isPending(url));
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						sendDownloaded(url, path);
						// The last outstanding download saves the map if it changed and removes
						// the foreground notification.
						if (hasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download for another cache file is recorded in that file by AudioCacheUpdater.
					if (!currentfile) {
						String path = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && url != null && !url
								.isEmpty() && path  != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent(
									"com.mivorio.dev130378.app157209.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							// All downloader extras are copied, including AUTOPLAY and
							// AUTOPLAY_INTENT, which the updater receiver's SAVED handler reads.
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUDIO_CACHE_FILENAME",
									filename);
							updaterIntent.putExtra("com.mivorio.dev130378.app157209.extra.KEY", url);
							updaterIntent.putExtra("com.mivorio.dev130378.app157209.extra.PATH", path);
							android.support.v4.content.ContextCompat.startForegroundService
									(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.mivorio.dev130378.app157209.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FROM_URI");
				if (url!=null && url.length()>0) {
					if (currentfile || cacheMap.isTracked(url)) {
						String path = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.TO_PATH");
						cacheMap.setState(url, CacheItem.CacheState.DOWNLOADING);
						// Marks the URL pending, so the result handlers can match it later; the
						// set ignores a duplicate.
						addPending(url);
						Intent broadCast = new Intent();
						broadCast.setAction("com.mivorio.dev130378.app157209.AudioCache.broadcast.DOWNLOADING");
						broadCast.addCategory(Intent.CATEGORY_DEFAULT);
						broadCast.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", url);
						broadCast.putExtra("com.mivorio.dev130378.app157209.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(broadCast);
					}
				}
			} else if ("com.mivorio.dev130378.app157209.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Update notification
				String url = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FROM_URI");
				if (url!=null && url.length()>0) {
					if (currentfile || cacheMap.isTracked(url)) {
						long progressBytes = intent.getLongExtra(
								"com.mivorio.dev130378.app157209.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra(
								"com.mivorio.dev130378.app157209.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.TO_PATH");
						String str = "";
						if (toPath != null) {
							str = toPath;
							int index = str.lastIndexOf('/');
							if (index < 0) {
								index = str.lastIndexOf('\\');
							}
							if (index >= 0) {
								str = str.substring(index + 1);
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(str)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.mivorio.dev130378.app157209.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FROM_URI");
				if (url!=null && url.length()>0) {
					if (currentfile || cacheMap.isTracked(url)) {
						cacheMap.setState(url, CacheItem.CacheState.CANCELLED);
						// A cancelled download releases its pending entry and its share of
						// activeDownloads, the same as a finished one.
						boolean hadPending = (currentfile || isPending(url));
						if (hadPending) {
							if (pendingUrls != null) {
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app157209.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FROM_URI");
				if (url!=null && url.length()>0) {
					if (currentfile || cacheMap.isTracked(url)) {
						cacheMap.setState(url, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra(
								"com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
						// A non-empty message travels in the FILE extra of the ERROR broadcast;
						// without one, the generic sendError broadcast is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadCast = new Intent();
							broadCast.setAction("com.mivorio.dev130378.app157209.AudioCache.broadcast.ERROR");
							broadCast.addCategory(Intent.CATEGORY_DEFAULT);
							broadCast.putExtra("com.mivorio.dev130378.app157209.extra.FILE", errorMessage);
							localBroadcastManager.sendBroadcast(broadCast);
						} else {
							sendError();
						}
						boolean hadPending = (currentfile || isPending(url));
						if (hadPending) {
							if (pendingUrls != null) {
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater for downloads recorded into a cache file that was not
	 * current. SAVED may fire the autoplay intent and always broadcasts DOWNLOADED. Every result
	 * releases the URL's pending entry and counter share only while it is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app157209.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.KEY");
				if (key != null && key.length()>0) {
					String path = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false)) {
						PendingIntent onComplete = intent.getParcelableExtra(
								"com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT");
						if (onComplete != null) {
							try {
								onComplete.send();
							} catch (PendingIntent.CanceledException e) {
								// No action
							}
						}
					}
					// The counter is decremented only when the URL is still pending, so a reply
					// for a download this service no longer tracks leaves it unchanged.
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						sendDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						sendDownloaded(key, path);

					}
				}
			} else  if ("com.mivorio.dev130378.app157209.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.KEY");
				if (key != null && key.length()>0) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev130378.app157209.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.KEY");
				if (key != null && key.length()>0) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles saver replies, acting only on replies for savingFile. SAVED stamps lastSavedMillis,
	 * so isChanged stays false until the next change. Each of the three results clears savingFile
	 * and starts any queued pendingFile load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app157209.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					lastSavedMillis = System.currentTimeMillis();
					Intent broadCast = new Intent();
					broadCast.setAction("com.mivorio.dev130378.app157209.AudioCache.broadcast.SAVED");
					broadCast.addCategory(Intent.CATEGORY_DEFAULT);
					broadCast.putExtra("com.mivorio.dev130378.app157209.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadCast);
					savingFile ="";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev130378.app157209.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					sendCancelled(filename);
					savingFile ="";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev130378.app157209.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					sendError();
					savingFile ="";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
}
