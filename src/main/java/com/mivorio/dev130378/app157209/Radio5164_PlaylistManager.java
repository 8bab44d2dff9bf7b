/*
 * Runs playlist work on a background worker: loading a saved playlist file, expanding the current
 * playlist from four string-array resources, and saving it back to a file. Requests arrive as
 * intents; onHandleIntent dispatches each action, records progress through setStatus, and reports
 * the outcome as a local broadcast carrying the filename, playlist id or status. The status lives
 * both in a volatile field and in private shared preferences, so the static helpers can query it
 * from any context. The static currentPlaylist holds the latest loaded or expanded playlist across
 * requests, and a CANCEL intent sets volatile flags and aborts that the worker then sees.
 */
package com.mivorio.dev130378.app157209;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio5164_PlaylistManager extends IntentService
{		
	/**
	 * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;	
	/**
	 * Set by the worker thread and read on the main thread by onStartCommand and onDestroy, which
	 * abort it to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Raised by a CANCEL intent; the worker tests it after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by every instance and the static accessors; EXPAND builds on it and SAVE writes it,
	 * so one of them needs a playlist loaded or set first.
	 */
	private static Playlist currentPlaylist;
	
	public Radio5164_PlaylistManager ()
	{
		super("Radio5164_PlaylistManager");
	}
	
	
	/**
	 * Builds a LOAD request with a maximum age of zero, which loadPlaylist treats as accepting a
	 * saved playlist of any age.
	 */
	static Intent createLoadIntent (Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.action.LOAD", null, 
				context, Radio5164_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}


	/**
	 * Returns the playlist only when the file reads completely and is young enough; otherwise
	 * returns null after recording NOT_FOUND, ERROR_LOADING or STALE, or leaving the status at
	 * LOADING when the loader aborts or fails without throwing.
	 */
	private Playlist loadPlaylist (String filePath, long maxAgeMilliseconds)
	{
		Playlist playlist;
		PlaylistStatus errorStatus;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			playlist = null;
			
			try 
			{
				long now = System.currentTimeMillis();				
				loader.load(this, filePath);
				if (!loader.isAborted() && !loader.isFailed())
				{
					// Example: with a limit of 86400000, a file saved two hours earlier has age
					// 7200000 and is FRESH, while one saved two days earlier is STALE; a save time
					// later than now gives a negative age, which is STALE unless the limit is
					// non-positive.
					long age = now - loader.savedMillis;
					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds))
					{
						playlist = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
				this.setStatus(errorStatus);				
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
				this.setStatus(errorStatus);				
			}
		}
		else
		{
			playlist = null;
		}
		
		return playlist;
	}		

	
	/**
	 * Uses commit, which writes synchronously, so the stored status is in place before the worker
	 * goes on to its next step.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
			
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) 
		{    				
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putString("STATUS", status.name());
					edit.commit();
				}
		}		
	}

	
	/**
	 * Reads the last persisted status, or UNKNOWN if none was stored; a stored name that is not a
	 * PlaylistStatus constant makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = Enum.valueOf(PlaylistStatus.class, prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	public static String getPrefsName ()
	{
		return "com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.";
	}	
	
	
	@Override
	public void onCreate ()
	{
		super.onCreate();
		// Every result broadcast from the worker goes through this local broadcast manager.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);		
	}	


	@Override
	public void onDestroy ()
	{
		// An in-progress save is left to finish; outside SAVING, a reading or writing loader is
		// aborted by setting its state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isReading() || loader.isWriting()))
			{
				loader.state = Playlist.PlaylistLoader.State.ABORTED;
			}
		}
	
		if (expander != null && (expander.isStarted() || expander.isRunning()))
		{
			expander.abort();
		}	        
		
		super.onDestroy();
	}
	

	/**
	 * Runs on the IntentService worker thread, one intent at a time; CANCEL arrives here too but
	 * was already acted on in onStartCommand.
	 */
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if ((intent != null))
		{
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.action.LOAD".equals(action))
			{		
				this.setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
				// The default of 86400000 milliseconds is one day and applies only when the extra
				// is absent; createLoadIntent always sets zero.
				long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);						
				// An empty or missing filename is reported as ERROR_LOADING without a filename
				// extra.
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);					
					this.broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation outranks a result: the playlist is not stored as current and
					// CANCELLED_LOADING is broadcast, though loadPlaylist may already have passed
					// it to the audio service.
					if (cancelled || (loader != null && loader.isAborted()) || (expander != null && expander.isAborted()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							android.content.Intent broadcastIntent = new android.content.Intent();
							broadcastIntent.setAction("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcastIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);			
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Reached for STALE, NOT_FOUND, ERROR_LOADING, or a failed read that left
						// the status at LOADING; the status extra tells receivers which.
						android.content.Intent broadcastIntent = new android.content.Intent();
						broadcastIntent.setAction("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);			
						broadcastIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}	
				}
			}			
			else if ("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion builds on the current playlist, reusing its id and name and copying
				// its artist, year, album and genre into the expander.
				Playlist previousPlaylist = currentPlaylist;
				if (previousPlaylist != null)
				{
					String id = previousPlaylist.playlistId;				
					// Each resource id defaults to zero when absent; getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers supply
					// all four.
					int filesArrayId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", 0);				
					int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);				
					int typesArrayId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);											
					String saveAsFilename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
					// A missing filename still passes the empty-string test; savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveAsFilename)
							&& intent.getBooleanExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, previousPlaylist.playlistId);					
						return;
					}
					else if (previousPlaylist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(previousPlaylist.playlistId, previousPlaylist.name);

							if (expander != null)
							{
								String files[] = resources.getStringArray(filesArrayId);
								String titles[] = resources.getStringArray(titlesArrayId);
								String descriptions[] = resources.getStringArray(descriptionsArrayId);
								String types[] = resources.getStringArray(typesArrayId);

								expander.artist = previousPlaylist.artist;
								expander.year = previousPlaylist.year;
								expander.album = previousPlaylist.album;
								expander.genre = previousPlaylist.genre;

								// An abort from onStartCommand during expand is caught by the
								// isAborted check below, which reports CANCELLED_EXPANDING.
								playlist = expander
										.expand(files, titles, descriptions, types)		
										.getResult();
							}
						}
					}

					if (expander != null && expander.isAborted())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);			
					}
					else if (playlist != null)
					{		
						this.setStatus(PlaylistStatus.EXPANDED);

						// The audio service receives the new, expanded playlist.
						AudioService.onPlaylistExpanded(playlist);						
						
						if (playlist != null)
						{
							android.content.Intent broadcastIntent = new android.content.Intent();
							broadcastIntent.setAction("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

							// The expanded playlist becomes current before the broadcast is sent,
							// so getCurrentPlaylist already returns it when receivers react.
							currentPlaylist = playlist;

							broadcastIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);			
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Saving follows the EXPANDED broadcast, so receivers see that first and
						// then SAVED or an error.
						if (saveAfterExpanding)
						{
							this.savePlaylist(playlist, saveAsFilename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);				
					this.broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.action.SAVE".equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * A null playlist or empty name skips the write and falls through to the failure branch; an
	 * IOException is printed and reported the same way.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{		
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the shared loader lets a CANCEL intent abort this write, while onDestroy
			// leaves it running because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
			{
				return;
			}

			try 
			{
				loader.save(this, filename);
				success = true;
			} 
			catch (IOException e)
			{
				e.printStackTrace();						
			}
		}
		
		if (success)
		{		
			this.setStatus(PlaylistStatus.SAVED);		
			
			android.content.Intent intent = new android.content.Intent();
			intent.setAction("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent);
		}
		else
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);				
			this.broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Carries the status field as it stands, so callers set the status before calling this;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError (String filename, String playlistId)
    {
		android.content.Intent intent = new android.content.Intent();
		intent.setAction("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
    }
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches work already
	 * running on the worker: it raises the flag, aborts any loader and expander, and stops the
	 * service, which leads to onDestroy. The intent still goes to the superclass, and
	 * onHandleIntent ignores it.
	 */
	@Override 
	public int onStartCommand (Intent intent, int flags, int startId)
	{  
		if (intent != null)
		{
		    String action = intent.getAction();
		    if ("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.action.CANCEL".equals(action)) 
			{
		    	cancelled = true;

		    	if (loader != null)
		    	{
		    		loader.state = Playlist.PlaylistLoader.State.ABORTED;
		    	}
		    	
		    	if (expander != null)
		    	{
		    		expander.abort();
		        }
		    	
		    	stopSelf();  	
		    }	
		}
		
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Lets other components read the playlist that SAVE and EXPAND operate on.
	 */
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}


	/**
	 * Replacing the playlist here changes what the next SAVE writes and what the next EXPAND
	 * builds on.
	 */
	static void setCurrentPlaylist (Playlist playlist) 
	{		
		currentPlaylist = playlist;
	}


	/**
	 * These checks read the persisted status, so they work from any context and reflect only the
	 * latest value written by setStatus.
	 */
	static boolean isExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		boolean result;
	
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) 
		{
			result = true;
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	
	
	/**
	 * End states such as SAVED or ERROR_SAVING, like every status but SAVING and EXPANDING, yield
	 * false.
	 */
	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		boolean result;
	
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) 
		{
			result = true;
		}
		else
		{
			result = false;
		}
		
		return result;
	}	
}
