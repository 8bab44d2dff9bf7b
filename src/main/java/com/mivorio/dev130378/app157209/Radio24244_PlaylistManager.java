/*
 * Runs playlist load, expand and save jobs as queued intents and reports each outcome through
 * local broadcasts. LOAD reads a playlist file and may reject it as stale, EXPAND builds a
 * playlist from four string-array resources, and SAVE writes the shared current playlist to a
 * file. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers can read progress without a service instance. The
 * static current playlist links the jobs: LOAD sets it, EXPAND reads and replaces it, and SAVE
 * writes it. A CANCEL intent is acted on at once in onStartCommand, outside the queue, and aborts
 * the running loader or expander.
 */
package com.mivorio.dev130378.app157209;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio24244_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; it holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with callers through the
	 * accessors below.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	public Radio24244_PlaylistManager() {
		super("Radio24244_PlaylistManager");
		
	}
	
	public static String getActionPrefix() { return "com.mivorio.dev130378.app157209.Radio24244.PlaylistManager."; }
	
	/**
	 * Reads the last status persisted by setStatus, or UNKNOWN when none was stored yet; valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus sts = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev130378.app157209.Radio24244.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {

			if (settings.contains("STATUS")) {
				String s = settings.getString("STATUS", sts.name());
				sts = PlaylistStatus.valueOf(s);
			}
		}
		
		return sts;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus sts = getStatus(context);
		return (sts == PlaylistStatus.LOADING || sts == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus sts = getStatus(context);
		return (sts == PlaylistStatus.SAVING || sts == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus sts = getStatus(context);
		return (sts == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio24244_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent =  new Intent(getActionPrefix() + "action.LOAD", null, ctx, Radio24244_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, filename);
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus sts) {
		status = sts;
		
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev130378.app157209.Radio24244.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				
				ed.putString("STATUS", sts.name());
				ed.commit();
			}
		}

	}
	
	/**
	 * Sends the current status field as the STATUS extra, so setStatus must run before this to
	 * report the right failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.STATUS, status.name());
		if (filename != null) intent.putExtra(Extras.FILENAME, filename);
		if (playlistId != null) intent.putExtra(Extras.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		// A loader is not aborted while saving, which lets a write already started finish when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) 
			if (loader != null && (loader.isReading() || loader.isWriting())) loader.state = Playlist.PlaylistLoader.State.ABORTED;
		
		if (expander != null && (expander.isStarted() || expander.isRunning())) expander.abort();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist p = null;
            if (Actions.LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                // Without the extra the maximum age falls back to 86400000 ms, which is 24 hours;
                // createLoadIntent always passes 0.
                final long maxAgeMill = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000);

                	// An empty or missing filename skips loading entirely and ends with
                	// ERROR_LOADING.
                	if (filename != null && !"".equals(filename)) {

                    	p = loadPlaylist(filename, maxAgeMill);
                    	
                    	// An abort from CANCEL wins over the result; a null playlist without an
                    	// abort means a stale, missing, unreadable or failed load.
                    	if (!this.cancelled &&
                    		(this.loader == null || !this.loader.isAborted()) &&
                    		(this.expander == null || !this.expander.isAborted())) {
		                	if (p != null) {

		                		Intent intent2 = new Intent();
		                		intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		                		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		                		currentPlaylist = p;
		                		intent2.putExtra(Extras.FILENAME, filename);
		                		intent2.putExtra(Extras.PLAYLIST_ID, p.playlistId);
		                		broadcastManager.sendBroadcast(intent2);
		                	} else {
		                		Intent intent2 = new Intent();
		                		intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		                		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		                		// The status here tells receivers why: STALE, NOT_FOUND or
		                		// ERROR_LOADING, or still LOADING when the loader reported failure
		                		// without throwing.
		                		intent2.putExtra(Extras.STATUS, status.name());
		                		intent2.putExtra(Extras.FILENAME, filename);
		                		broadcastManager.sendBroadcast(intent2);
		                	}
                    	} else {
                    		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    		broadcastError(filename, null);
                    	}
                	} else {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                		broadcastError(filename, null);
                		return;
                		
                	}
            } else if (Actions.EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion needs a playlist from an earlier load or expansion; without one the
            	// job ends with ERROR_EXPANDING and no playlist id.
            	Playlist p2 = currentPlaylist;
            	if (p2 != null) {
            	
	            	final String playlistId = p2.playlistId;
	            	// Resource ids default to 0 when an extra is missing.
	            	int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(Extras.FILENAME);
	            	boolean saveAfter = false;
	            	// A null filename is not equal to "", so the flag is still read; savePlaylist
	            	// then ends with ERROR_SAVING.
	            	if (!"".equals(filename)) {
	            		saveAfter = intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
	            	}
	
	            	
	            	
	    			if (this.cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, p2.playlistId);
	    				return;
	            		
	            	} else if (p2 != null) {
		                	
	
		    			Resources res = this.getResources();
		    			if (res != null) {
		    				
		    				this.expander = new Playlist.PlaylistExpander(p2.playlistId, p2.name);
		    				if (this.expander != null) {
		    					this.expander.artist = p2.artist;
		    					this.expander.year = p2.year;
		    					this.expander.album = p2.album;
		    					this.expander.genre = p2.genre;
			    				String[] files = res.getStringArray(filesResId);
			    				String[] titles = res.getStringArray(titlesResId);
			    				String[] descriptions = res.getStringArray(descriptionsResId);
			    				String[] trackTypes = res.getStringArray(trackTypesResId);
			    				// This local shadows the field; its getResult supplies the
			    				// expanded playlist.
			    				Playlist.PlaylistExpander expander
			    					= this.expander.expand(files, titles, descriptions, trackTypes);
			    				Playlist p3 = expander.getResult();
			    				

				        		p = p3;
				        		
			    			}
		    			}
	
	            	}
	        		// An abort during expand takes priority over any partial result.
	        		if (this.expander != null && this.expander.isAborted()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        			
	        		} else if (p != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				// AudioService is told before the broadcast goes out, and currentPlaylist
        				// is replaced so a later SAVE writes the expanded playlist.
        				AudioService.onPlaylistExpanded(p);

                		if (p != null) {
    	            		Intent intent3 = new Intent();
    	            		intent3.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    	            		intent3.addCategory(Intent.CATEGORY_DEFAULT);
    	            		currentPlaylist = p;
    	            		intent3.putExtra(Extras.PLAYLIST_ID, p.playlistId);
    	            		broadcastManager.sendBroadcast(intent3);
                		}
                		if (saveAfter) {
                			savePlaylist(p, filename);
                		}
	        			

        			} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
            		}

            	} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}

            } else if (Actions.SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current at the moment this queued intent runs, which
            	// may be null and then ends with ERROR_SAVING.
            	Playlist p2 = currentPlaylist;
            	String filename = intent.getStringExtra(Extras.FILENAME);
            	savePlaylist(p2, filename);
            } else if (Actions.CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
		
	}
	
	/**
	 * Returns the playlist only when loading succeeds and passes the age check; every other path
	 * returns null with the reason left in status. An aborted or failed load leaves the status at
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
	    	try {
		    	// The current time is taken before load, so the file's age is measured from when
		    	// this call started.
		    	long fileMod = System.currentTimeMillis();
		    	
				this.loader.load(this, filename);
	
				if (!this.loader.isAborted() && !this.loader.isFailed()) {
		    	
			    	// Age of the file in ms, e.g. now 10000 and savedMillis 4000 gives 6000.
			    	long age = fileMod - this.loader.savedMillis;
	
			    	// With maxAgeMillis 86400000 and an age of 90000000 the playlist is STALE; a
			    	// negative age, where the saved time lies in the future, is also rejected.
			    	if (maxAgeMillis > 0 
			    	   && (age < 0 || age > maxAgeMillis)) {
			    		
			            setStatus(PlaylistStatus.STALE);
			            
			        } else {
			    		Playlist p = this.loader.getPlaylist(this);
			    		
			    		result = p;
			    		setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(p);
			    	}
		    	}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Validates the playlist and filename, writes through a new loader, and reports SAVED or
	 * ERROR_SAVING with the matching broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Replacing the loader field lets CANCEL and onDestroy reach this save's loader.
				this.loader = new Playlist.PlaylistLoader(playlist);
				if (this.loader != null) {
			    	try {
				    	
			    		this.loader.save(this, filename);
			    		saved = true;
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		}
		
		if (saved) {

			setStatus(PlaylistStatus.SAVED);
    		Intent intent2 = new Intent();
    		intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    		intent2.addCategory(Intent.CATEGORY_DEFAULT);
    		intent2.putExtra(Extras.FILENAME, filename);
    		broadcastManager.sendBroadcast(intent2);
		} else {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can abort work that the
	 * worker thread is doing.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
            if (Actions.CANCEL.equals(action)) {
            	this.cancelled = true;
            	if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.State.ABORTED;
            	if (this.expander != null) this.expander.abort();
            	// The CANCEL intent is still handed to the superclass and queued, where
            	// onHandleIntent ignores it.
            	this.stopSelf();
            }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Action strings include the radio-specific prefix; createLoadIntent builds the same LOAD
	 * string by hand.
	 */
	private static class Actions {
		public static final String LOAD  = getActionPrefix() + "action.LOAD";
		public static final String CANCEL  = getActionPrefix() + "action.CANCEL";
		public static final String EXPAND  = getActionPrefix() + "action.EXPAND";
		public static final String SAVE  = getActionPrefix() + "action.SAVE";

		
	}
	
	// extra keys use a prefix without the radio id, unlike the actions
	private static class Extras {
		public static final String FILENAME  = "com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME";
		public static final String FILES_RES_ID  = "com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID  = "com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID  = "com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID  = "com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String STATUS  = "com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS";
		public static final String SAVE_AFTER_EXPANDING  = "com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		public static final String PLAYLIST_ID  = "com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID";
		public static final String MAX_AGE_MILLISECS  = "com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS";
	}
	

}
