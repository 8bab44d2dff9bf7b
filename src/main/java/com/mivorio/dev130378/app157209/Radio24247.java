/*
 * An Android screen that lists radio streams and tracks, drives a bound playback service and a
 * bound cache service, and mirrors playback in its play/pause buttons, elapsed-time view, seek bar
 * and title line. The list is either built at once from four resource arrays or requested from a
 * separate playlist manager service, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. Playback commands go out as startService intents built from the
 * service's own action strings. State comes back as local broadcasts that AudioServiceReceiver
 * acts on only when the service holds a list with the same content as this one. An item context
 * menu opens a track-info dialog fed by background tasks, shares text, sets ringtones through a
 * two-step permission flow, and manages cache entries. onStart binds the services and registers
 * the receivers, and onStop undoes both, so the playlist, audioService and cacheService fields are
 * only dependable between those two calls.
 */
package com.mivorio.dev130378.app157209;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev130378.app157209.AudioService.PlaybackState;
import com.mivorio.dev130378.app157209.CacheItem.CacheState;
import com.mivorio.dev130378.app157209.Playlist.AdvanceReason;
import com.mivorio.dev130378.app157209.Playlist.ExpandMode;
import com.mivorio.dev130378.app157209.Playlist.RepeatMode;
import com.mivorio.dev130378.app157209.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own transport buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter it creates, so list rows call back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Radio24247 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Configuration

	private static String getEventName() {

		// Lower-cases the literal and appends the suffix, so the result is radio_event; callers
		// use it only alongside getActivityTitleForAnalytics when playback starts or the list is
		// refreshed.
		return "Radio".toLowerCase() + "_event";
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	private static boolean compatFlag = true;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// State

	private AudioService audioService;
	/**
	 * Set by cacheConnection once bound. Several context-menu actions fall back to startService
	 * intents aimed at AudioCacheService while this is still null.
	 */
	private AudioCacheService cacheService;

	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds. serviceBindRequested
	 * keeps onStart and playTrack from issuing a second bindService while a bind is already under
	 * way; onStop clears both together.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Used both to lay out the list and to read the first fully visible row, which
	 * savePlaybackState stores under listIndex and refreshPlaylistView scrolls back to.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Holds the options-menu refresh entry only while the menu keeps it (refreshNeeded);
	 * updateRefreshAction and hideRefreshProgress expand or collapse its action view to show
	 * refresh progress.
	 */
	private MenuItem refreshItem;

	/**
	 * The list this screen shows. It can be replaced by a newly loaded list, or by the service's
	 * own instance when both hold the same content, so that the screen and the service then share
	 * one index and playback state.
	 */
	private Playlist playlist;
	private MetadataLoader metadataLoader;

	/**
	 * Remember which context-menu group (1 ringtone, 2 notification, 3 alarm) and which row
	 * started a permission flow, so that onRequestPermissionsResult or onActivityResult can finish
	 * the job after the system returns; -1 in both means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Replaced in every onStart by the value read from PodcastPreferences.
	 */
	private PlaybackMode streamMode = PlaybackMode.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * Tint for the control icons and texts until applyToolbarColors replaces it with a theme
	 * control color or a toolbar swatch color; secondaryColor is derived from it there.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether to blank the title
	 * when playback stops.
	 */
	private String statusText;
	private SeekBar seekBar;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean playlistExpandable;
	/**
	 * Cancelled and dropped in onStop, so a background cache scan does not outlive the screen's
	 * visible period.
	 */
	private CacheSyncTask cacheSyncTask;
	private int displayRotation = -1;

	/**
	 * Filled once from AppResources.getThemeColor in onCreate and passed to
	 * AppResources.getActivityTitle when share text falls back to the activity title.
	 */
	int iconRes = -1;

	/**
	 * Each flag gates its entry in the item context menu and the matching handler group in
	 * onContextItemSelected; the ringtone entry also needs hasTelephony().
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * shareAllowed gates the share entry in the item context menu, shareVisible the share action
	 * in the options menu.
	 */
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean blinkState = false;
	/**
	 * True when the list comes from the playlist manager (needs expansion); it keeps the refresh
	 * item in the options menu and is saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Records that refresh progress should be showing when refreshItem does not exist yet, so
	 * onCreateOptionsMenu can start it once the menu is built; saved across recreation.
	 */
	private boolean progressActive;
	private boolean cacheBound;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Options menu

	private android.widget.Toast toast = null;
	/**
	 * Requests playback of the first row once a playlist and the service are both present;
	 * consumed by refreshPlaylistView or onServiceConnected.
	 */
	private boolean autoPlayPending;
	/**
	 * Row index taken from the AutoPlayTrack intent extra; -1 means none. It is reset to -1 as
	 * soon as it has been acted on, so a later refresh does not start it again.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when the activity hands over a non-configuration instance during recreation and cleared
	 * again in onPause.
	 */
	private boolean retainingInstance;


	/**
	 * Builds the options menu from the resource and then prunes it to match the share and refresh
	 * flags before handing it on to the base class.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing visible, the share item is pinned to the action bar with its icon;
		// otherwise it is removed from the menu altogether.
		if (shareVisible) {

			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {

				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {

					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {

			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for manager-driven lists. Finding it here also lets
		// updateRefreshAction start progress that was requested before the menu existed.
		if (refreshNeeded) {

			refreshItem = menu.findItem(R.id.refresh);

			// updateRefreshAction clears progressActive once refreshItem is non-null, so the
			// deferred progress starts exactly once.
			if (progressActive) {

				updateRefreshAction();
			}
		} else {

			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * Sets the shuffle mode on the screen's list and on the service's list, which can be separate
	 * objects, then stores the mode name under PLAYLIST_MODE in the shared preferences. A null or
	 * empty message shows no toast, which is how the options-menu entries change the mode
	 * silently.
	 */
	private void setShuffleMode(final ShuffleMode mode, final String message) {

		if (playlist != null) {

			playlist.shuffleMode = mode;
		}

		// The service may hold a different Playlist instance with the same content, so it is
		// updated separately rather than assumed to be the same object.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {

			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes to disk synchronously on the calling thread and returns only when
				// done.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {

			showToast(message);
		}
	}


	/**
	 * Same pattern as setShuffleMode, except that the service is told through setRepeatMode
	 * instead of a direct field write, and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final RepeatMode mode, final String message) {

		// The service is updated first; the screen's list may be a separate object and is updated
		// next.
		if (audioService != null) {

			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {

			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {

			showToast(message);
		}
	}


	/**
	 * Shows nothing for a null or empty message; otherwise shows it in a short toast.
	 */
	private void showToast(final String message) {

		if (message != null && message.length() > 0) {

			// One Toast is created lazily and then reused, so rapid taps replace its text instead
			// of creating a new toast for each call.
			if (toast == null) {

				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {

				toast.setText(message);
				toast.show();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Track info

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the deprecated showDialog mechanism: 2 is the result dialog and 3 the progress
	 * dialog shown while a track's info is fetched.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Inflated once in onCreateDialog and then filled again on every onPrepareDialog for the
	 * result dialog.
	 */
	private View trackInfoView;
	/**
	 * The item whose info is being fetched; non-null while a request is outstanding.
	 * onSaveInstanceState stores it so the fetch can be treated as in progress after recreation.
	 */
	AudioItem trackInfoItem;

	/**
	 * Texts shown in the result dialog, written by showTrackInfo and read by onPrepareDialog; all
	 * of them and the scroll offset are saved and restored with the instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True while the result dialog is meant to be open; cleared by its OK button and by cancel,
	 * and used by onPrepareDialog to decide whether to fill the views.
	 */
	boolean showingTrackInfo;
	/**
	 * Compared with a stream url before fetching its metadata; a match skips the network request
	 * and shows the dialog with only the title and description.
	 */
	volatile String lastBadHtml;


	/**
	 * Each dialog is built once per id and cached by the activity until removeDialog;
	 * onPrepareDialog runs before every show and does the per-item work.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {

			case DIALOG_TRACK_INFO:

				final LayoutInflater factory = LayoutInflater.from(this);
				// Inflated without a parent because the AlertDialog supplies the container when
				// setView attaches it.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialog, int whichButton) {
								// Clearing the flag on OK and on cancel keeps a closed dialog from
								// being filled again, or reopened after recreation, because the
								// flag is saved.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

			case DIALOG_GETTING_TRACK_INFO:

				// Indeterminate because the fetch tasks report no progress, only completion.
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface cancelDialog) {

						// Cancelling the wait stops the running fetch and forgets its item;
						// removeDialog discards the cached dialog so the next request builds a
						// fresh one with a fresh listener.
						if (infoTask != null) {

							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
		}

		return super.onCreateDialog(id);
	}


	/**
	 * The running fetch, cancelled by the progress dialog's cancel listener and in onDestroy, and
	 * cleared when a result arrives.
	 */
	TrackInfoTask infoTask;

	/**
	 * Preparing the progress dialog is what starts the fetch. Streams use StreamMetadataTask on
	 * the url, packaged assets go to AssetMetadataTask through a file descriptor, and any other
	 * item goes to HtmlFetchTask. The callbacks handed to those tasks receive this activity and
	 * the item.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		TextView textView;
		View heading;
		View line;

		switch (id) {

			case DIALOG_GETTING_TRACK_INFO:

				// Read into a local so the branches below work on one item even if the field is
				// cleared meanwhile.
				final AudioItem item = trackInfoItem;

				if (item != null) {

					if (item.type.isStream()) {

						String url = item.url;

						// A url equal to lastBadHtml gets no request; the dialog is shown at once
						// with LoadResult.empty(), i.e. only the title and the item's description.
						if (isDifferentFromLastHtml(url)) {

							trackInfoItem = item;

							StreamMetadataTask streamTask = new StreamMetadataTask(new Radio24247LoadCallback(this, item));

							infoTask = streamTask;
							streamTask.execute(new String[]{url});
						} else {

							showTrackInfo(item, LoadResult.empty());
						}
					} else {

						trackInfoItem = item;

						TrackInfoTask.Callback listener = new Radio24247TrackInfoCallback(this, item);

						// Asset items are read from the APK through an AssetFileDescriptor instead
						// of a url request.
						if (item.isAsset()) {

							AssetMetadataTask assetTask = new AssetMetadataTask(listener);

							infoTask = assetTask;

							try {
								String assetName = item.url;
								String folder = playlist != null ? playlist.folder : null;

								// Assets are looked up under the playlist's folder when it has
								// one; for example, folder radio and url intro.mp3 open
								// radio/intro.mp3, and with a null or empty folder the url is used
								// as is.
								if (folder != null && !"".equals(folder)) {

									assetName = folder + "/" + assetName;
								}

								// openFd throws IOException for a missing asset or one stored
								// compressed, which lands in the catch below.
								final AssetFileDescriptor descriptor = getAssets().openFd(assetName);

								assetTask.execute(new AssetFileDescriptor[]{descriptor});
							} catch (IOException e) {

								// On failure the fetch state is cleared before anything else, and
								// Radio24247ShowTrackInfoTask is posted to the UI handler with the
								// item.
								e.printStackTrace();

								infoTask = null;
								trackInfoItem = null;

								if (uiHandler != null) {

									uiHandler.post(new Radio24247ShowTrackInfoTask(this, item));
								}
							}
						} else {

							// Neither a stream nor an asset: the item's url goes to HtmlFetchTask
							// with the same callback as the asset case.
							HtmlFetchTask htmlTask = new HtmlFetchTask(listener);

							infoTask = htmlTask;
							htmlTask.execute(new String[]{item.url});
						}
					}
				} else {

					// A missing item means nothing can be fetched, so the progress dialog is
					// removed with the error toast.
					if (uiHandler != null) {

						uiHandler.post(new Radio24247UnableToGetTrackInfoTask(this));
					}
				}
				break;

			case DIALOG_TRACK_INFO:

				// Views are filled only while the dialog is meant to be showing and after the
				// layout has been inflated by onCreateDialog.
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// A null or empty title still shows a line, the track_has_no_title string,
						// unlike the sections below, which disappear.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (artist, album, year, stream status, description)
					// shows its heading, rule and text together when the value is non-empty, or
					// hides all three with GONE so no gap is left.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Scrolling is posted so that it runs after layout, when the
							// description's height is known; it restores the offset saved in
							// onSaveInstanceState, or the top after showTrackInfo resets it to 0.
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
		}
	}


	// A file's info is in: the request is over, and the dialog opens at its top.
	void resetTrackInfoState() {
		infoTask = null;
		trackInfoItem = null;
		trackInfoScrollY = 0;
	}


	/**
	 * Ends a fetch and opens the result dialog. The fetch fields are cleared at once, but the
	 * dialog work is posted to uiHandler so that the views and dialogs are only touched on the
	 * main thread.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {

		infoTask = null;
		trackInfoItem = null;

		// uiHandler is created with the activity, on the main thread, so the runnable runs there
		// even when a task callback calls this method.
		if (uiHandler != null) {

			uiHandler.post(new Runnable() {
				@Override
				public void run() {

					// The progress dialog is removed rather than dismissed so its cached instance
					// is dropped and rebuilt for the next request.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastText = "";

					// A null result, or the very object LoadResult.empty() returns (compared by
					// reference), means no stream metadata: the title is the item title alone and
					// the status section stays empty and hidden.
					if (result == null || result == LoadResult.empty()) {

						trackInfoTitle = item.title;
					} else {

						String lineBreak = System.getProperty("line.separator");
						String description = result.getDescription();

						// A non-empty metadata description is appended after a blank line; for
						// example, title Jazz FM and description Smooth jazz give Jazz FM, a blank
						// line, then Smooth jazz.
						if (description.length() > 0) {

							trackInfoTitle = item.title + lineBreak + lineBreak
									+ result.getDescription();
						} else {

							trackInfoTitle = item.title;
						}

						// Five lines, in order: online or offline (online is any non-zero value),
						// current and unique listeners, peak, maximum, and bitrate, each formatted
						// by its string resource.
						shoutcastText = getString(result.online != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ lineBreak
								+ getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners)
								+ lineBreak
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ lineBreak
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ lineBreak
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}

					// Artist, album and year are set empty so onPrepareDialog hides those sections
					// for fetched info; the description always comes from the item itself.
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Reset so the newly opened dialog starts at the top instead of a previous
					// item's scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastHtml(item.url);
				}
			});
		}
	}


	/**
	 * False for a null url, so a null stream url never starts a metadata request; otherwise true
	 * unless it equals lastBadHtml.
	 */
	private boolean isDifferentFromLastHtml(final String url) {

		String compareWith = lastBadHtml;

		return url != null && !url.equals(compareWith);
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	// Radio feed

	private static final String PLAYLIST_KEY = "com.mivorio.dev130378.app157209.AudioActivity";
	/**
	 * File name the playlist manager reads and writes this list under; the same name goes into the
	 * load, save and expand intents and into the load PendingIntent of the download-and-play
	 * action.
	 */
	private static final String PLAYLIST_FILENAME = "Radio24247_playlist.json";


	/**
	 * Shows the current playlist: the adapter is created on the first call with this activity as
	 * its listeners and the row layout, and later calls just swap its list. It then restores the
	 * saved scroll row and starts any pending autoplay.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {

			return;
		}

		// Only an empty RecyclerView gets a new adapter, so scroll state and view holders survive
		// later refreshes.
		if (recyclerView.getAdapter() == null) {

			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio24247));
		} else {

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {

				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is this activity's own preferences file, separate from the shared file
		// that getPrefs returns; listIndex lives here.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {

			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {

				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {

			// An index from the AutoPlayTrack extra takes priority over the plain pending flag.
			if (autoPlayTrack >= 0) {

				boolean sameContent = playlist.isSameAs(audioService.getPlaylist());

				// Autoplay starts only when the service is preparing or stopped, or is paused on a
				// different playlist. A service paused on this same playlist is left alone.
				if (audioService.isPreparing() || audioService.isStopped()
						|| (audioService.isPaused() && !sameContent)) {

					playTrack(autoPlayTrack);
				}

				// Both markers are consumed whether or not playback started, so a later refresh
				// does not start the track again.
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {

				// Without an index the first row is played, but only while the service is
				// preparing or paused on another list; unlike the indexed case, a stopped service
				// is not enough.
				boolean sameContent = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isPreparing()
						|| (audioService.isPaused() && !sameContent)) {

					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}


	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAge in milliseconds
	 * (86400000 is 24 hours) under MAX_AGE_MILLISECS. The outcome reaches PlaylistManagerReceiver
	 * as a broadcast.
	 */
	private void loadPlaylist(final long maxAge) {

		Intent intent = new Intent(
				"com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.action.LOAD",
				null, this, Radio24247_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	/**
	 * Redraws the time, title and buttons from the service, but only while it holds this list's
	 * content. When playing, it schedules progressUpdater a second ahead, which keeps rescheduling
	 * itself for as long as the service plays.
	 */
	private void refreshPlaybackUi() {

		if (audioService != null && isPlayingThisPlaylist()) {

			if (audioService.hasTrack()) {

				// trackTitleView is dropped in onStop and in playTrack, so a null view signals
				// that the title should be fetched again from the service; setTrackTitle then
				// looks the view up.
				if (trackTitleView == null) {

					setTrackTitle(audioService.getTrackTitle());
				}

				int position = audioService.getPosition();

				// A position of -1 means the service has none, shown as 0:00; otherwise
				// TimeFormatter turns it into text.
				if (position != -1) {

					setTimeText(TimeFormatter.formatTime(position));
				} else {

					setTimeText("0:00");
				}

				// Scheduled on the time view, so nothing is scheduled when that view cannot be
				// found.
				if (audioService.isPlaying() && timeCurrentView != null) {

					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {

				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	/**
	 * Exactly one of play and pause is visible: pause only while playing this list, play in every
	 * other case, including playback of some other list. Buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {

		boolean playingThis = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {

			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {

			if (playingThis) {

				playButton.setVisibility(View.GONE);
			} else {

				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {

			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			if (playingThis) {

				pauseButton.setVisibility(View.VISIBLE);
			} else {

				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Shared preferences file keyed by PLAYLIST_KEY, where the shuffle and repeat modes are
	 * stored.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences(PLAYLIST_KEY, MODE_PRIVATE);
	}


	/**
	 * Prefers the screen's list, then the service, and falls back to SEQUENTIAL when neither
	 * exists; a list whose own shuffleMode is null yields null.
	 */
	private ShuffleMode getShuffleMode() {

		ShuffleMode mode = null;

		if (mode == null) {

			if (playlist != null) {

				mode = playlist.shuffleMode;
			} else if (audioService != null) {

				mode = audioService.getShuffleMode();
			} else {

				return ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}


	/**
	 * Writes the first fully visible row to listIndex (0 when none is fully visible and the layout
	 * manager returns -1) and, when a playlist exists, its playback state name and current index.
	 * Nothing is written without a layout manager.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {

			// Fully visible rather than first visible, so a partly scrolled-off row is not the one
			// restored.
			int childIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (childIndex == -1) {

				childIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {

				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {

					editor.putInt("listIndex", childIndex);

					if (playlist != null) {

						editor.putString("playerState", playlist.playbackState.name());
						// getCurrentIndex may be -1 when no track is selected, and it is stored as
						// is.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}


	/**
	 * Asks the playlist manager to save; only the file name travels in the intent.
	 */
	private void savePlaylist() {

		Intent intent = new Intent(
				"com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.action.SAVE",
				null, this, Radio24247_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The list object itself is handed over through the manager's static holder and must be
		// set before startService so the service finds it.
		Radio24247_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings is granted at install; from then on
	 * Settings.System.canWrite reports whether the user allowed it.
	 */
	private boolean canWriteSettings() {

		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}


	/**
	 * First step for a ringtone when writing system settings is not allowed: it remembers the
	 * request, explains, and on OK opens the system screen for this package. onActivityResult with
	 * REQUEST_WRITE_SETTINGS resumes the flow; a negative button or cancel forgets it.
	 */
	private void requestWriteSettingsAndSet(final int type, final int trackIndex) {

		pendingRequestType = type;
		pendingTrackIndex = trackIndex;

		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {

						switch (which) {

							case DialogInterface.BUTTON_POSITIVE:

								// The result comes back to onActivityResult, which re-checks
								// canWriteSettings because the user may leave the screen without
								// granting.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							// Any answer other than OK, including a dismissal reported through
							// which, drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:

								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {

						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}


	/**
	 * Second step: needs storage write permission. Without it, it either explains first or asks
	 * straight away; with it, the tone is set at once. The request code is the menu group (1-3),
	 * which onRequestPermissionsResult maps back to a RingtoneManager type.
	 */
	private void requestRingtonePermissionAndSet(final int type, final int trackIndex) {

		pendingRequestType = type;
		pendingTrackIndex = trackIndex;

		// checkSelfPermission reports granted on versions before runtime permissions, so there the
		// tone is set directly.
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface dialog, final int which) {

								switch (which) {

									case DialogInterface.BUTTON_POSITIVE:

										// pendingRequestType equals type here and serves as the
										// request code onRequestPermissionsResult switches on.
										ActivityCompat.requestPermissions(
												Radio24247.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:

										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {

				// No rationale needed (first request, or the user chose not to be asked again):
				// the system prompt is shown, or denied at once, without a dialog from this
				// screen.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {

			// Request types 1-3 are the context menu groups; they map to RingtoneManager types.
			switch (type) {

				case 1:

					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:

					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:

					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The request is finished, so the pending markers are cleared to keep a later result
			// from acting on it again.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back presses and outside taps, which click neither button.
	 */
	private void showPermissionRationale(
			final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(Radio24247.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a ringtone has telephony; any failure
	 * shows a long toast. Only then does SetRingtoneService receive the item, the playlist folder
	 * and the type.
	 */
	private void setRingtoneFromItem(final int trackIndex, final int type) {

		AudioItem item;
		Playlist itemPlaylist;

		// The service needs external storage, so an unmounted or read-only card stops here with a
		// message naming the tone type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			itemPlaylist = playlist;

			if (itemPlaylist != null) {

				item = itemPlaylist.isValidIndex(trackIndex) ? itemPlaylist.getItem(trackIndex) : null;

				if (item != null) {

					// Live streams cannot become a tone; the message names the requested type
					// through getRingtoneTypeName.
					if (item.type.isStream()) {

						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

						// Only ringtones need a phone; notification and alarm sounds still work on
						// devices without telephony.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {

						// The folder is sent with the item so the service can find assets stored
						// under the playlist's folder.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", itemPlaylist.folder);
						intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {

					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {

				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {

			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
	 * without a phone radio, counts as none.
	 */
	private boolean hasTelephony() {

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// getPhoneType reports the radio type without needing any permission.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Playback service

	private ServiceConnection playbackConnection = new ServiceConnection() {

		// Unwraps the service from the ServiceBinder, redraws the controls, restarts blinking when
		// this list is paused, and then settles which Playlist object the screen and service
		// share.
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {

			// The binder holds the service through a reference object whose get() yields the
			// instance.
			audioService = (AudioService) ((ServiceBinder) service).service.get();

			serviceBound = true;

			refreshPlaybackUi();

			// A paused service on this list means the elapsed time should blink as it does after a
			// Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == PlaybackState.Paused) {

				if (blinker != null) {

					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {

				Playlist existingPlaylist = audioService.getPlaylist();

				// A service with no list, or an empty one, takes the screen's list; a service on
				// some other list is left untouched.
				if (existingPlaylist == null || existingPlaylist.size() == 0) {

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setForceStart(false);
				} else if (playlist.isSameAs(existingPlaylist)) {

					// Same content: the screen adopts the service's instance so the current index
					// and playback state are shared, and the adapter is pointed at it as well.
					playlist = existingPlaylist;
					audioService.playerType = 3;
					audioService.setForceStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {

						adapter.setPlaylist(existingPlaylist);
					}
				}

				// Pending autoplay runs here without the service-state checks that
				// refreshPlaylistView applies, since binding has just completed.
				if (autoPlayTrack >= 0) {

					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {

					playTrack(0);
					autoPlayPending = false;
				}
			}
		}


		// Called when the service process goes away; only the bound flag is cleared.
		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {

			serviceBound = false;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Each connection points the cache service at the shared audio_cache.dat file and passes
		// this screen's own file name to mergeAndDelete.
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {

			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			// setCurrent comes before mergeAndDelete so the merge has a target file.
			cacheService.setCurrent("audio_cache.dat");
			cacheService.mergeAndDelete("Radio24247_cache.dat");
		}


		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {

			// The metadata loader is dropped together with the cache binding.
			cacheBound = false;
			metadataLoader = null;
		}
	};


	// Blinks the elapsed time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each run flips the elapsed-time view between visible and invisible; BlinkTimer decides
		// when it runs, and start and stop are called from the playback callbacks.
		@Override
		public void run() {

			if (timeCurrentView != null) {

				if (blinkState) {

					timeCurrentView.setVisibility(View.VISIBLE);
				} else {

					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				// Toggled only when the view exists, so visibility and the flag stay in step.
				blinkState = !blinkState;
			}
		}
	});

	////////////////////////////////////////////////////////////////////////////////////////////////
	// List

	private void syncServicePlaylist(final Playlist newPlaylist) {

		// Hands a newly loaded list to the service while keeping the track the service is on. When
		// the service list is neither equal to the screen's list nor the same content as the new
		// one, it returns without touching the service. Call sites assign playlist = newPlaylist
		// beforehand, so the equality test compares the service list with the new list.
		if (audioService != null && newPlaylist != null) {

			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {

				Playlist.ensureInitialized();

				// An equal list needs no remapping; only the playback state is copied below.
				if (!serviceList.isEqualTo(playlist)) {

					if (!serviceList.isSameAs(newPlaylist)) {

						return;
					}

					// The service list's own index is trusted only if the item there is the one
					// the service reports. Otherwise the reported item is looked up in the new
					// list, first as an item and then by url, because items can be rebuilt when a
					// list is loaded.
					int currentIndex = serviceList.getCurrentIndex();

					if (currentIndex == -1
							|| !AudioItem.isSameItem(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {

						AudioItem current = audioService.getCurrentItem();

						if (current != null) {

							// For example, if the service plays a stream whose url sits at row 4
							// of the new list, currentIndex becomes 4 even when the item object
							// differs.
							currentIndex = newPlaylist.indexOf(current);

							if (currentIndex == -1) {

								currentIndex = newPlaylist.indexOf(current.url);
							}
						} else {

							currentIndex = -1;
						}
					}

					// -1 (not found) or an index past the end leaves the new list's own index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {

						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new list takes the service's playback state so rows can show what is
				// actually playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached also when the service had no list at all; the new list is installed either
			// way.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	/**
	 * Handles the playlist manager's answers. Loaded and expanded both replace the list with the
	 * manager's, reset repeat to off, keep the current shuffle mode, sync the service and redraw.
	 * Only loaded saves again and restarts blinking; only expanded ends refresh progress. Not
	 * loaded starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();
			String statusCode;
			PlaylistStatus status;

			if ("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided against the old list before it is replaced: true when the service has no
				// list or holds the old list's content.
				boolean playCurrent = false;

				if (audioService != null) {

					if (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist)) {

						playCurrent = true;
					}
				}

				// Repeat always restarts off for a loaded list, while shuffle keeps the current
				// mode from getShuffleMode.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio24247_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync comes before the redraw so the new list already carries the service's
					// index and state when rows are bound.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// The loaded list is written back through the manager with the current modes.
					savePlaylist();

					// playCurrent is only true when audioService was non-null, so the service is
					// present here.
					if (playCurrent) {

						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {

						if (blinker != null) {

							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved list (for instance, too old or missing): the list is rebuilt from the
				// resource arrays through the manager.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playCurrent = false;

				if (audioService != null) {

					if (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist)) {

						playCurrent = true;
					}
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio24247_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (playCurrent) {

						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Progress ends even when the manager supplied no list.
				hideRefreshProgress();
			} else if ("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// Do nothing
			} else if ("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.broadcast.ERROR".equals(action)) {

				statusCode = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");

				if (statusCode != null) {

					// valueOf throws IllegalArgumentException for a status name the enum does not
					// define.
					status = PlaylistStatus.valueOf(statusCode);

					switch (status) {

						// Only an expansion error ends the refresh progress; loading and saving
						// errors are ignored here.
						case ERROR_EXPANDING:

							hideRefreshProgress();
							break;

						case ERROR_LOADING:

							break;

						case ERROR_SAVING:

							break;

						default:

							break;
					}
				}
			}
		}

	} // PlaylistManagerReceiver


	/**
	 * Present but handles no broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}


	/**
	 * Builds share text as title (album, artist, year) url, leaving out empty parts. For example,
	 * title Jazz FM, artist Ana, year 1999 and a url give Jazz FM (Ana, 1999) followed by the url;
	 * with no title only the url is used. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem item) {

		String url = "";

		if (item != null && item.title != null && item.title.length() > 0) {

			url = item.title;

			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if (hasAlbum || hasArtist || hasYear) {

				url = url + " (";

				if (hasAlbum) {

					url = url + album;

					if (hasArtist) {

						url = url + ", " + artist;
					}

					if (hasYear) {

						url = url + ", " + year;
					}
				} else if (hasArtist) {

					url = url + artist;

					if (hasYear) {

						url = url + ", " + year;
					}
				} else if (hasYear) {

					url = url + year;
				}

				url = url + ")";
			}

			// A space separates the url from the title part only when hasUrl() is true.
			if (item.hasUrl()) {

				if (url.length() > 0) {

					url = url + " ";
				}

				url = url + item.url;
			}
		} else if (item != null && item.url != null && item.url.length() > 0) {

			// Without a title the url alone is used; with neither, an empty string goes into
			// listening_to.
			url = item.url;
		}

		return getString(R.string.listening_to, url);
	}


	/**
	 * Expanding the refresh item's action view shows the progress; if the menu item does not exist
	 * yet, progressActive records the request for onCreateOptionsMenu.
	 */
	private void updateRefreshAction() {

		if (refreshItem != null) {

			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressActive = false;
		} else {

			progressActive = true;
		}
	}


	/**
	 * Collapses the refresh action view if there is one and clears the deferred request either
	 * way.
	 */
	private void hideRefreshProgress() {

		if (refreshItem != null) {

			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressActive = false;
	}


	/**
	 * Compares content with isSameAs rather than identity, because the screen and service can hold
	 * different instances of the same list.
	 */
	private boolean isPlayingThisPlaylist() {

		if (audioService != null && playlist != null) {

			return (playlist.isSameAs(audioService.getPlaylist()));
		}

		return false;
	}


	/**
	 * Mirrors playback broadcasts into the controls. Broadcasts are dropped up front when the
	 * service is on another list, so this screen only reflects its own playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();

			// Checked before reading the action, so every broadcast type is filtered the same way.
			if (!isPlayingThisPlaylist()) {

				return;
			}

			if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action)) {

				final String stateCode = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
				// The player type extra is read but does not affect what follows.
				intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// name IllegalArgumentException.
				final PlaybackState state = PlaybackState.valueOf(stateCode);

				// Preparing already counts as playing for the buttons, so pause shows while the
				// stream buffers; blinking stops and the time and seek bar restart at zero.
				if (state == PlaybackState.Preparing) {

					if (audioService != null) {

						setTrackTitle(audioService.getTrackTitle());
					}

					updatePlayPauseButtons(true);

					if (blinker != null && timeCurrentView != null) {

						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {

						seekBar.setProgress(0);
					}

					setTimeText("0:00");
				} else if (state == PlaybackState.Playing) {

					// refreshPlaybackUi also restarts the once-a-second progress polling for the
					// newly playing track.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);

					if (blinker != null && timeCurrentView != null) {

						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
				} else if (state == PlaybackState.Paused) {

					// Paused keeps the last time text and makes it blink instead of resetting it.
					updatePlayPauseButtons(false);

					if (blinker != null) {

						blinker.start();
					}
				} else if (state == PlaybackState.Stopped) {

					// The seek bar is dropped in onStop and looked up again here on demand.
					if (seekBar == null) {

						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {

						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					updatePlayPauseButtons(false);

					if (blinker != null && timeCurrentView != null) {

						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					// The title is blanked unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

						setTrackTitle("");
					}
				}

				// Every state change redraws all rows so the playing, paused or stopped row
				// marking follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {

					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {

				// The position extra, 0 when absent, is in the same units as the service's
				// getPosition and is formatted the same way.
				if (seekBar != null) {

					int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.formatTime(position));
				} else {

					int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.formatTime(position));
				}
			} else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String text = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track; while stopped, any other text is blanked unless
				// the title already reads no_track, matching what the Stopped branch does.
				if (text == null || text.length() == 0) {

					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {

					text = "";
				}

				setTrackTitle(text);
			} else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action)) {

				// A service error message replaces the title; a broadcast without one leaves the
				// title as it is.
				String text = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");

				if (text != null) {

					setTrackTitle(text);
				}
			}
		}

	} // AudioServiceReceiver


	/**
	 * Listens for the result of SetRingtoneService; both outcomes are accepted without any change
	 * on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action)) {

				// Do nothing
			} else if ("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}


	/**
	 * Turns a RingtoneManager type into its display name for toasts.
	 */
	private String getRingtoneTypeName(final int type) {

		int resource;

		switch (type) {

			case RingtoneManager.TYPE_NOTIFICATION:

				resource = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:

				resource = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:

				resource = R.string.ringtone;
				break;

			default:

				// Callers pass only the three RingtoneManager constants, so this is reached only
				// with some other value.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resource);
	}


	/**
	 * Sets the title line; the view is looked up lazily because onStop and playTrack drop it.
	 */
	private void setTrackTitle(final String text) {

		// Stored even when the view cannot be found, so onSaveInstanceState and the stop logic
		// still see the latest text.
		statusText = text;

		if (trackTitleView == null) {

			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {

			trackTitleView.setText(text);
		}
	}


	/**
	 * Created on the main thread along with the activity, so anything posted to it runs on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Polls the service about once a second while it plays and stops rescheduling itself once
	 * isPlaying turns false. It is posted on the seek bar when one exists, otherwise on the time
	 * view, and -1 from getPosition shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService != null) {

				if (seekBar != null) {

					int position = audioService.getPosition();

					if (position != -1) {

						seekBar.setProgress(position);
						setTimeText(TimeFormatter.formatTime(position));
					} else {

						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// Rescheduled only while playing, so pause or stop ends the polling loop
					// without an explicit cancel.
					if (audioService.isPlaying()) {

						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {

					int position = audioService.getPosition();

					if (position != -1) {

						setTimeText(TimeFormatter.formatTime(position));
					} else {

						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {

						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	/**
	 * Finds the time view on first use and ignores the text when the layout has no such view.
	 */
	private void setTimeText(final String text) {

		if (timeCurrentView == null) {

			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {

			timeCurrentView.setText(text);
		}
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	// Activity

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}


	/**
	 * Saves the fetch item, the dialog texts and scroll, the refresh flags and the title text. The
	 * keys must match those read back in onCreate, including LastBad7Html as it stands.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {

			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// Stored even when null so a restored activity starts with the same skip-url comparison.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {

			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {

				// Read from the live view so a reopened dialog lands on the same line; the field
				// is updated too, since onPrepareDialog reads it.
				trackInfoScrollY = scrollView.getScrollY();

				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		// Saved under StartProgressWhenActionReady and restored into progressActive, so refresh
		// progress survives a rotation.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}


	/**
	 * Everything is restored in onCreate; this only lets the base class restore the view
	 * hierarchy.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected boolean isParentReachable() {

		return helper.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}


	@Override
	protected boolean isDetailActivity() {

		return false;
	}


	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Radio24247_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {

		return "Radio";
	}


	/**
	 * A toolbarColor of -1 means no swatch color, so the controls keep their background; the text
	 * color is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, final int bodyTextColor) {

		// The controls bar behind the buttons takes the toolbar color so both read as one band.
		if (toolbarColor != -1) {

			this.toolbarColor = toolbarColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {

				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(bodyTextColor);
	}


	/**
	 * Kept apart from the permission request codes 1 to 3 that onRequestPermissionsResult uses.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Sets up the controls and list, restores dialog and refresh state, reads the autoplay extra,
	 * and either builds the playlist from resources or hands loading to the manager. Binding and
	 * receiver registration wait until onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio24247_activity_title);

		// The ViewStub is replaced by the radio controls layout before any button lookup, because
		// those buttons exist only after inflation.
		ViewStub settings = (ViewStub) findViewById(R.id.music_controls);

		if (settings != null) {

			int layoutId = R.layout.radio_controls;

			settings.setLayoutResource(layoutId);
			// NO_ID leaves the inflated root with whatever id its own layout gives it.
			settings.setInflatedId(View.NO_ID);

			View inflated = settings.inflate();

			if (inflated == null) {

				settings.setVisibility(View.GONE);
			}
		}

		// Each control routes clicks to this activity's onClick, which switches on the view id.
		if (playButton == null) {

			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {

			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {

			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {

			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null) {

			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Fixed size lets the RecyclerView skip relayouts when only row contents change, as with
		// notifyDataSetChanged.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled only once, even if onCreate runs again on the same instance.
		if (iconRes == -1) {

			iconRes = AppResources.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;

		// Restored before the playlist branch because showingTrackInfo and the fetch item change
		// the max age passed to loadPlaylist.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved fetch item means a request was running when the activity went away.
			if (trackInfoItem != null) {

				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// A saved title is shown at once instead of waiting for the service to send one.
			if (statusText != null) {

				setTrackTitle(statusText);
			}

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {

			// -1 when the extra is missing, which disables indexed autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading: an expandable list is requested from the
		// manager, otherwise the list is built straight from the resource arrays and shown at
		// once. While the manager is busy, its own broadcasts will deliver the list.
		if (!Radio24247_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.needsExpansion(this,
					R.array.Radio24247_track_types,
					R.array.Radio24247_track_files);

			if (playlistExpandable) {

				refreshNeeded = true;

				// 86400000 ms is 24 hours; 0 is passed instead while the info dialog is open or a
				// fetch is pending.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {

				// Resource-built lists share the storage path, modes and class-name id that
				// expandPlaylist uses, so isSameAs can match the two kinds of list.
				Playlist.Builder builder = new Playlist.Builder(this);

				builder.storagePath = "Radio24247/radio_playlist_157209_130378_24247";

				Playlist.Builder resourceBuilder = builder.withResources(this,
						R.array.Radio24247_track_files,
						R.array.Radio24247_track_titles,
						R.array.Radio24247_track_descriptions,
						R.array.Radio24247_track_types);

				resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				// The class name as id ties the list to this screen when compared with the
				// service's list.
				resourceBuilder.id = getClass().getName();

				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		} else {

			// After recreation the saved flags are already set, so they are recomputed only on a
			// fresh start.
			if (savedInstanceState == null) {

				playlistExpandable = Playlist.needsExpansion(this,
						R.array.Radio24247_track_types,
						R.array.Radio24247_track_files);

				refreshNeeded = playlistExpandable;
			}

			// An expansion already running shows its progress again on the new activity.
			if (Radio24247_PlaylistManager.isExpanding(this)) {

				updateRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream even when nothing plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation is stored once here; a rotation recreates the activity and runs this again.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {

			displayRotation = display.getRotation();
		}

		// Theme colors are applied now and replaced later if onToolbarSwatchReady supplies a
		// swatch color.
		applyToolbarColors(-1);
	}


	/**
	 * -1 selects the control color of the toolbar theme, if that attribute resolves to a theme;
	 * any other value is used directly. The same color then tints the play, pause and stop icons
	 * and both texts.
	 */
	private void applyToolbarColors(final int bodyTextColor) {

		if (bodyTextColor == -1) {

			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0) {

				primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
			}
		} else {

			primaryColor = bodyTextColor;
		}

		// secondaryColor starts as primaryColor and is changed only when the toolbar theme
		// resolves, through ThemeUtils.getTintColor.
		secondaryColor = primaryColor;

		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0) {

			secondaryColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);

		if (image != null) {

			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);

		if (image != null) {

			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);

		if (text != null) {

			text.setTextColor(primaryColor);
		}

		text = (TextView) findViewById(R.id.time_current);

		if (text != null) {

			text.setTextColor(primaryColor);
		}

		image = (ImageView) findViewById(R.id.stop);

		if (image != null) {

			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Request codes 1 to 3 come from requestRingtonePermissionAndSet and map to ringtone,
	 * notification and alarm; the row comes from pendingTrackIndex. A denial or an empty result
	 * (an interrupted request) sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {

		switch (requestCode) {

			case 1:

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:

				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared in every case, including codes passed on to the base class.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * Handles the return from the system write-settings screen, then lets the base class see every
	 * result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {

		if (requestCode == REQUEST_WRITE_SETTINGS) {

			// Granted: the flow continues to the storage-permission step with the remembered group
			// and row.
			if (canWriteSettings()) {

				if (pendingRequestType != -1 && pendingTrackIndex != -1) {

					requestRingtonePermissionAndSet(pendingRequestType, pendingTrackIndex);
				}

			} else {

				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		// Called last, and for every request code, so the base class still receives the results it
		// asked for.
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Entries that set handled are fully dealt with here; the rest, including both shuffle
	 * entries, fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		int itemId;
		boolean handled = false;

		itemId = item.getItemId();

		switch (itemId) {

			case R.id.stop:

				if (audioService != null) {

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;

			case R.id.refresh:

				// The scroll row is saved first because the expanded list replaces the adapter
				// contents.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.goto_current_track:

				// This screen has no current-track jump, so the entry only shows a message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Changes the mode without a toast; handled stays false, so the base class also sees
			// the item.
			case R.id.shuffle_mode_on:

				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:

				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat entries act only with a playlist and otherwise go to the base class.
			case R.id.repeat_mode_single:

				if (playlist != null) {

					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {

					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:

				if (playlist != null) {

					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			// Prefers the service's title plus current url, then the screen's current item, and
			// finally falls back to the activity title; the text goes out as a plain-text
			// ACTION_SEND.
			case R.id.share:

				String text = "";

				if (audioService != null && audioService.hasTrack()) {

					String title = audioService.getTrackTitle();

					// A title equal to no_track is not shared; the url can still be added.
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {

						text = getString(R.string.listening_to, title);
					}

					AudioItem item1 = audioService.getCurrentItem();

					if (item1 != null && item1.hasUrl()) {

						if (text.length() > 0) {

							text = text + " ";
						}

						text = text + item1.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {

					// Used only while the service has no track.
					AudioItem item1 = playlist.getCurrentItem();

					text = buildNowPlayingText(item1);
				}

				// Still empty when there was no title and no url, so the activity title is shared
				// instead.
				if (text.length() == 0) {

					text = getString(R.string.listening_to, AppResources.getActivityTitle(this, iconRes));
				}

				android.content.Intent sendIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);

				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);

				handled = true;
				break;
		}

		if (!handled) {

			return super.onOptionsItemSelected(item);
		}

		return true;
	}


	/**
	 * Saving here covers every way of leaving the screen, since onPause always comes before
	 * onStop.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}


	/**
	 * After coming back, an expandable list is refreshed according to the manager's status: an
	 * expanded list is expanded again and a saved one reloaded with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (playlistExpandable) {

			AdManager.onActivityRestarted();

			// Other statuses leave the list as it is.
			PlaylistStatus status = Radio24247_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {

				loadPlaylist(86400000L);
			}
		}
	}


	@Override
	protected void onResume() {

		super.onResume();
	}


	/**
	 * Marks that the activity is being recreated for a configuration change rather than closed.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}


	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Reads the playback mode, binds the playback and cache services, registers the three local
	 * receivers and redraws the controls. Each step is guarded so a repeated onStart does not bind
	 * or register twice; onStop undoes them in the same groups.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		// Read on each start so a change made on another screen takes effect.
		streamMode = PodcastPreferences.getPlaybackMode(this);

		// Skipped while a bind from playTrack is still pending, which avoids a second connection.
		if (!serviceBound && !serviceBindRequested) {

			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this,
					AudioService.class);

			intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		// cacheBound is set only once connected, so an onStart before that connection would bind
		// again.
		if (!cacheBound) {

			Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Receivers are kept in fields so onStop can unregister exactly the instances registered
		// here and null them for the next start.
		if (audioReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");

			filter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {

				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {

				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {

				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Redraws with whatever the service showed before; when not yet bound it does nothing
		// until onServiceConnected.
		refreshPlaybackUi();
	}


	/**
	 * Saves an expandable list, cancels the cache scan, unbinds both services, unregisters the
	 * receivers and drops cached views, so that no callbacks reach a stopped screen.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		// Skipped while the manager is already saving, to avoid starting a second save.
		if (playlistExpandable && !Radio24247_PlaylistManager.isSaving(this)) {

			savePlaylist();
		}

		// cancel(true) may interrupt the background scan; onPostExecute then skips the redraw.
		if (cacheSyncTask != null) {

			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding before unregistering means no new service state arrives while the receivers
		// are torn down.
		if (serviceBound) {

			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {

			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {

			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {

			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {

			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped so they are looked up again after the next start, when the views may be new.
		trackTitleView = null;
		seekBar = null;

		// Progress is hidden now; onStart does not restore it, but onRestart may start a new
		// expansion.
		hideRefreshProgress();
	}


	/**
	 * The info fetch is cancelled before the base class tears down, so its callback does not post
	 * to a destroyed activity.
	 */
	@Override
	protected void onDestroy() {

		// cancel(true) interrupts a fetch that is still running and drops the reference.
		if (infoTask != null) {

			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}


	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * Transport buttons send intents built from the service's own action strings; prev and next
	 * only move the local selection when the service is on another list, and the shuffle and
	 * repeat indicators cycle their modes with a toast.
	 */
	@Override
	public void onClick(final View v) {

		if (v == null) {

			return;
		}

		switch (v.getId()) {

			// Play hands the screen's list to the service before starting it, so the play button
			// also switches the service over from another list.
			case R.id.play:

				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					// Plays the list's current row; without a playlist the index is 0.
					intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}

				break;

			case R.id.pause:

				if (audioService != null) {

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;

			case R.id.stop:

				if (audioService != null) {

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;

			// Prev and next use the same rule: service command when this list is playing,
			// otherwise only a local move and a redraw.
			case R.id.prev:

				// isPlayingThisPlaylist is true only with a non-null audioService, so the service
				// is present here.
				if (isPlayingThisPlaylist()) {

					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else {

					// Moves the highlighted row without starting playback.
					if (playlist != null) {

						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {

							adapter.notifyDataSetChanged();
						}
					} else {

						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			// AdvanceReason.MANUAL tells the list the move came from the user rather than from the
			// end of a track.
			case R.id.next:

				if (isPlayingThisPlaylist()) {

					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {

					if (playlist != null) {

						playlist.advance(AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {

							adapter.notifyDataSetChanged();
						}
					} else {

						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			// A null mode from getShuffleMode is not SEQUENTIAL, so it switches to SEQUENTIAL.
			case R.id.indicator_shuffle:

				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {

					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {

					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it
				// starts from OFF.
				switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {

					case OFF:

						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:

						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:

						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:

						break;
				}
				break;
		}
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	// List of tracks

	@Override
	public final void onItemClick(final int position) {

		// Negative positions, such as -1 for a row no longer bound, are ignored.
		if (position < 0) {

			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * Selects the row in the list, takes the item from the adapter, and starts it through the
	 * service; it needs both an item and a service, otherwise only the selection changes.
	 */
	private void playTrack(int position) {

		AudioItem item;
		PlaylistAdapter adapter;

		if (playlist != null) {

			// The index is set even when playback cannot start, so the row still shows as
			// selected.
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter, which shows the same list after setPlaylist.
		adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null) {

			item = adapter.getItem(position);
		} else {

			item = null;
		}

		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setForceStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the view makes refreshPlaybackUi fetch the title from the service again,
			// since it sets the title only when this field is null.
			trackTitleView = null;

			// The play intent also serves as the bind intent when the service was not yet bound;
			// onServiceConnected then redraws the controls.
			if (!serviceBound) {

				serviceBindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {

				refreshPlaybackUi();
			}
		}
	}


	/**
	 * Every entry uses the row position as its item id, which onContextItemSelected reads back.
	 * Groups: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share; the header shows the track
	 * title, or a generic title when the item is null.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {

		if (playlist == null || !playlist.isValidIndex(position)) {

			return;
		}

		final AudioItem item = playlist.getItem(position);

		if (item != null) {

			menu.setHeaderTitle(item.title);
			// Info is offered only when the item exists, since the fetch needs it.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {

			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtones need both the flag and a phone radio; notification and alarm need only their
		// flags.
		if (ringtoneAllowed && hasTelephony()) {

			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {

			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {

			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {

			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}


	/**
	 * The item id carries the row position and the group id picks the action; ids of -1 and
	 * unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		AudioItem list;

		// The row position stored by onCreateItemContextMenu.
		int position = item.getItemId();

		// -1 means an entry that does not belong to a row.
		if (position == -1) {

			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {

			// Shares the chosen row's text rather than the currently playing one.
			case 4:

				android.content.Intent shareIntent = null;

				if (shareAllowed) {

					AudioItem audioItem;

					if (playlist != null) {

						audioItem = playlist.getItem(position);

						if (audioItem != null) {

							String title = buildNowPlayingText(audioItem);

							if (title.length() == 0) {

								title = getString(R.string.listening_to, AppResources.getActivityTitle(this, iconRes));
							}

							shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
						} else {

							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {

						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {

						startActivity(shareIntent);
					}
				}
				break;

			// Setting trackInfoItem before showDialog matters: onPrepareDialog reads it to start
			// the fetch.
			case 6:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {

						audioItem.type.isStream();
						trackInfoItem = audioItem;
						// A null field at preparation time leads onPrepareDialog to post its error
						// task instead of fetching.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Ringtone, notification and alarm share one flow: write-settings permission first
			// where it is needed, then the storage permission step.
			case 1:

				if (ringtoneAllowed) {

					// When writing settings is already allowed, the second step starts
					// immediately.
					if (canWriteSettings()) {

						requestRingtonePermissionAndSet(1, position);
					} else {

						requestWriteSettingsAndSet(1, position);
					}
				}

				break;

			case 2:

				if (notificationAllowed) {

					if (canWriteSettings()) {

						requestRingtonePermissionAndSet(2, position);
					} else {

						requestWriteSettingsAndSet(2, position);
					}
				}

				break;

			case 3:

				if (alarmAllowed) {

					if (canWriteSettings()) {

						requestRingtonePermissionAndSet(3, position);
					} else {

						requestWriteSettingsAndSet(3, position);
					}
				}

				break;

			// Both groups play the row just like a tap on it.
			case 14:

			case 15:

				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Downloads the row and plays it afterwards. A PLAY intent carrying the index, player
			// type, playlist id, manager prefix, title and a PendingIntent that reloads the
			// playlist is wrapped in a PendingIntent for the cache service to fire once the
			// download completes.
			case 11:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);

					// Only cacheable, non-stream items can be downloaded.
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isStream()) {

						// Fresh request codes keep each PendingIntent distinct, because intents
						// that differ only in extras would otherwise match and reuse an existing
						// one.
						int downloadId = IdGenerator.nextId();
						Playlist contextPlaylist = playlist;
						String title1 = audioItem.title;

						Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null,
								this, AudioService.class);

						intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);

						if (contextPlaylist != null) {

							intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID",
									contextPlaylist.playlistId);
						}

						intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX",
								Radio24247_PlaylistManager.getActionPrefix());

						if (title1 != null && !title1.isEmpty()) {

							intent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", title1);
						}

						// The reload intent lets the service rebuild this list from
						// PLAYLIST_FILENAME if the screen is gone by then.
						Intent loadIntent = Radio24247_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

						intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						// Flags 0 keep any matching PendingIntent, which is why the unique request
						// code above matters.
						PendingIntent pendingIntent = PendingIntent.getService(
								this, downloadId, intent, 0);

						if (pendingIntent != null) {

							// A bound cache service is called directly; otherwise the same request
							// goes to it as a DOWNLOAD intent with the autoplay intent attached.
							if (cacheService != null) {

								cacheService.startDownload(audioItem.url, false, true,
										pendingIntent);
							} else {

								// The application context is used so the intent does not reference
								// this activity.
								Intent tmpIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								tmpIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", audioItem.url);
								tmpIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);

								tmpIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(tmpIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {

							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			// Download only: the same checks as group 11, with AUTOPLAY false and no intent to
			// fire afterwards.
			case 12:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isStream()) {

						if (cacheService != null) {

							cacheService.download(audioItem.url);
						} else {

							Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);

							startService(cacheIntent);
						}
					}
				}

				break;

			// Cancelling needs the bound cache service; otherwise nothing happens.
			case 13:

				if (playlist != null && cacheService != null) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {

						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			// Pauses only when the row is the current track of the service's list, so pausing
			// another row does not stop unrelated playback.
			case 16:

				boolean isPlaying = false;

				if (audioService != null && playlist != null) {

					// Same content plus current index identifies the row being played.
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {

						isPlaying = true;
					}
				}

				if (isPlaying) {

					audioService.playerType = 3;
					audioService.setForceStart(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());

					startService(pauseIntent);
				}
				break;

			// Same test as group 16, but sends the stop action.
			case 17:

				isPlaying = false;

				if (audioService != null && playlist != null) {

					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {

						isPlaying = true;
					}
				}

				if (isPlaying) {

					audioService.playerType = 3;
					audioService.setForceStart(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(stopIntent);
				}
				break;

			// Resets a row's saved progress to 0; for the row the service is playing, the player
			// itself is reset too. The rows are redrawn only when something was reset.
			case 18:

				if (audioService != null && playlist != null) {

					boolean dataChanged = false;

					// The current row needs the player reset as well as the saved progress
					// cleared.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

						audioService.playerType = 3;
						audioService.setForceStart(false);
						audioService.resetPlayer();

						if (cacheService != null) {

							cacheService.setProgress(playlist.getUrl(position), 0);
						}

						dataChanged = true;
					} else if (cacheService != null) {

						// Other rows only need their stored progress cleared, which requires the
						// cache service.
						cacheService.setProgress(playlist.getUrl(position), 0);
						dataChanged = true;
					}

					if (dataChanged) {

						RecyclerView.Adapter adapter1 = recyclerView.getAdapter();

						if (adapter1 != null) {

							adapter1.notifyDataSetChanged();
						}
					}
				}

				break;

			// Deletes the row's cached file, directly or through a DELETE intent when the cache
			// service is not bound.
			case 19:

				if (playlist != null) {

					list = playlist.getItem(position);

					if (list != null) {

						if (cacheService != null) {

							cacheService.deleteCachedFile(list.url);
						} else {

							Intent deleteIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);

							deleteIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", list.url);

							startService(deleteIntent);
						}
					}
				}

				break;


			// Unknown groups fall back to the base class, and its answer is returned as is.
			default:

				return super.onContextItemSelected(item);
		}

		return true;
	}


	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays and to save it
	 * afterwards. The builder's list, with the usual storage path, modes and id, is handed over
	 * first through the static holder. PLAYLIST_EXPANDED or ERROR comes back to
	 * PlaylistManagerReceiver, which ends the progress started here.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio24247_PlaylistManager.class);

		// Built the same way as the resource list in onCreate, so an expanded list matches the one
		// the service may already hold.
		Playlist.Builder builder = new Playlist.Builder(this);

		builder.storagePath = "Radio24247/radio_playlist_157209_130378_24247";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.id = getClass().getName();

		// Must be set before startService, since the service reads it from the holder.
		Radio24247_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio24247_track_files);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio24247_track_titles);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio24247_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio24247_track_types);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Saving after expanding lets the next start load the file instead of expanding again.
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Progress starts after the request is sent; if the menu does not exist yet, it is
		// deferred.
		updateRefreshAction();
	}


	/**
	 * Walks the playlist in the background, reconciling cache entries with the files on storage
	 * and with the service's playback state, and returns whether anything changed. onPostExecute
	 * redraws the rows only in that case. host must be set before execute, since every access goes
	 * through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * The activity whose playlist and services are read; it is set before the task runs and is
		 * not cleared afterwards.
		 */
		Radio24247 host;


		@Override
		protected Object doInBackground(final Object[] params) {

			boolean changed = false;

			// With no cache service there is nothing to reconcile, and the result is false.
			if (host.playlist != null && host.cacheService != null) {

				// Both settings are read once per run, so a change during the scan takes effect on
				// the next run.
				boolean cacheEnabled = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (host.audioService != null) {

					// When the service is on another list, an empty item stands in as current so
					// that no row matches.
					boolean isSamePlaylist = host.playlist
							.isSameAs(host.audioService.getPlaylist());
					// Only the service's current item can be marked as playing or paused.
					AudioItem currentItem = isSamePlaylist ? host.audioService
							.getCurrentItem() : AudioItem.empty();

					for (int i = 0, count = host.playlist.size(); i < count
							&& !isCancelled(); ++i) {

						AudioItem item = host.playlist.getItem(i);

						if (item == null) {

							continue;
						}

						String url = item.url;
						// Compared with matches instead of identity, because the list and the
						// service can hold different item objects.
						boolean isCurrent = item.matches(currentItem);

						if (host.cacheService.hasEntry(url)) {

							CacheItem cacheItem = host.cacheService.getItem(
									url);

							// Kept entries are marked unavailable when cache storage is off or
							// their file is gone; a file that is still present changes nothing.
							if (cacheItem.keep) {

								boolean needCache = false;

								if (cacheEnabled) {

									if (host.cacheService != null
											&& cacheItem.path != null
											&& cacheItem.path.length() > 0) {

										File cached = new File(
												host.cacheService
														.getCachedFilePath(
																cacheItem.path));
										needCache = cached.exists();
									}
								}

								// needCache is true only with storage enabled, a non-empty path
								// and an existing file; anything else marks the entry unavailable.
								if (!needCache) {

									host.cacheService.setAvailable(url,
											false);

									changed = true;
								}
							} else {

								// A downloaded entry is marked available when its file exists, or
								// else reset to NONE so it can be downloaded again.
								if (cacheItem.state == CacheState.DOWNLOADED) {

									boolean needCache = false;

									if (cacheEnabled) {

										if (host.cacheService != null
												&& cacheItem.path != null
												&& cacheItem.path
												.length() > 0) {

											File cached = new File(
													host.cacheService
															.getCachedFilePath(
																	cacheItem.path));
											needCache = cached.exists();
										}
									}

									// Either way the entry was touched, so changed is set.
									if (needCache) {

										host.cacheService.setAvailable(
												url, true);
									} else {

										host.cacheService.setState(url,
												CacheState.NONE);
									}

									changed = true;
								}
							}

							CacheState state = cacheItem.state;

							// With auto-download on, queued, cacheable, non-stream items start
							// downloading; the state read here is from before any change made
							// above.
							if (autoDownload
									&& state == CacheState.QUEUED) {

								if (item.isCacheable()
										&& !item.type.isStream()) {

									host.cacheService.download(item.url);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
									&& (!isSamePlaylist || !isCurrent)) {

								// Rows marked playing or streaming that are not the service's
								// current item are set to STOPPED, so only one row looks active.
								host.cacheService.setState(url,
										CacheState.STOPPED);

								changed = true;
							}
						}

						// The current row takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (isSamePlaylist && isCurrent) {

							if (host.audioService.isPlaying()) {

								if (host.audioService.isStreaming()) {

									host.cacheService.setState(url,
											CacheState.STREAMING);
								} else {

									host.cacheService.setState(url,
											CacheState.PLAYING);
								}
							} else if (host.audioService.isPaused()) {

								host.cacheService.setState(url,
										CacheState.PAUSED);
							} else {

								// Any other service state, such as preparing or stopped, leaves
								// the row as it is and does not count as a change.
								continue;
							}

							changed = true;
						}
					}
				} else {

					// Without a playback service only the file checks run; no row is marked
					// playing, paused or stopped.
					for (int i = 0, count = host.playlist.size(); i < count
							&& !isCancelled(); ++i) {

						AudioItem item = host.playlist.getItem(i);

						if (item == null) {

							continue;
						}

						String url = item.url;

						if (host.cacheService.hasEntry(url)) {

							CacheItem cacheItem = host.cacheService
									.getItem(url);

							// Same kept-entry check as above, but a file that is still present
							// skips the row entirely.
							if (cacheItem.keep) {


								boolean needCache = false;

								if (cacheEnabled) {

									if (host.cacheService != null
											&& cacheItem.path != null
											&& cacheItem.path.length() > 0) {

										File cached = new File(
												host.cacheService
														.getCachedFilePath(
																cacheItem.path));
										needCache = cached.exists();
									}
								}

								if (!needCache) {

									host.cacheService.setAvailable(url,
											false);
								} else {

									continue;
								}

								changed = true;
							} else {

								// Non-kept entries that are not downloaded have nothing to
								// reconcile.
								if (cacheItem.state != CacheState.DOWNLOADED) {

									continue;
								}

								boolean needCache = false;

								if (cacheEnabled) {

									if (host.cacheService != null
											&& cacheItem.path != null
											&& cacheItem.path.length() > 0) {

										File cached = new File(
												host.cacheService
														.getCachedFilePath(
																cacheItem.path));
										needCache = cached.exists();
									}
								}

								if (needCache) {

									host.cacheService.setAvailable(
											url, true);
								} else {

									host.cacheService.setState(url,
											CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			} else if (host.playlist != null) {

				AudioCacheService service = host.cacheService;
			}

			// Boxed so onPostExecute can cast the generic result back.
			return new Boolean(changed);
		}


		/**
		 * Runs on the main thread, where touching the adapter is allowed.
		 */
		@Override
		protected void onPostExecute(final Object result) {

			Boolean changed = (Boolean) result;

			// A cancelled run makes no redraw.
			if (!isCancelled()) {

				if (changed.booleanValue()) {

					if (host.recyclerView != null) {

						RecyclerView.Adapter adapter = host
								.recyclerView.getAdapter();

						if (adapter != null) {

							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}


		@Override
		protected void onCancelled() {

		}

	} // CacheSyncTask

}
