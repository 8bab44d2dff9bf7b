/*
 * Runs playlist loading, track expansion and saving one request at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast. Every step goes through setStatus,
 * which keeps the status in a volatile field for this instance and also persists it to
 * SharedPreferences, so the static getStatus helpers can read progress without reaching this
 * instance. The loaded or expanded result is kept in the static currentPlaylist, which later
 * expand and save requests work from. Cancel requests are caught in onStartCommand on the main
 * thread, which sets flags and aborts the loader or expander that the worker thread polls.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio163132_PlaylistManager extends IntentService {

    private static final String ACTIONPREFIX =  "com.mivorio.dev130378.app157209.Radio163132.PlaylistManager.";
    private static final String BROADCASTPREFIX =  ACTIONPREFIX + "broadcast.";
    private static final String EXTRAPREFIX =  "com.mivorio.dev130378.app157209.PlaylistManager.";
    /**
     * The preferences file name is the action prefix without its trailing dot.
     */
    private static final String PREFERENCESNAME =  ACTIONPREFIX.substring(0, ACTIONPREFIX.length() - 1);


    private static final String ACTION_LOAD =  ACTIONPREFIX + "action.LOAD";
    private static final String ACTION_SAVE =  ACTIONPREFIX + "action.SAVE";




    private static final String ACTION_CANCEL =  ACTIONPREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND =  ACTIONPREFIX + "action.EXPAND";

    // public interface ACTION methods
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit component intent, so it always reaches this service class.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio163132_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero switches off the age check, because loadPlaylist tests age only when the limit is
        // positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }
    
        
    private static final String BROADCAST_ERROR =  BROADCASTPREFIX + "ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED =  BROADCASTPREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =  BROADCASTPREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =  BROADCASTPREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =  BROADCASTPREFIX + "PLAYLIST_EXPANDED";



    
    private static final String EXTRA_MAX_AGE_MILLISECS =  EXTRAPREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME =  EXTRAPREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS =  EXTRAPREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =  EXTRAPREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  EXTRAPREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRAPREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRAPREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =  EXTRAPREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRAPREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it lives past this service instance and is shared with the static accessors; load
     * and expand both replace it on success.
     */
    private static Playlist currentPlaylist = null;

    
    
    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistFile;   
    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms; used when a load intent has no max-age extra.
     */
    private final static long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L; // one day
   
    // Expanding
    private volatile Playlist.PlaylistExpander expander;

    /** local broadcast manager to send broadcasts */
    private LocalBroadcastManager broadcastManager;

    public Radio163132_PlaylistManager() {
        super("Radio163132_PlaylistManager");
    }

    // Returns the playlist that was loaded, or null if no playlist was loaded
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
               
        Playlist pl = null;
        
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
	    	try {
	    		// The clock is read before loading, so the age is measured from when the load
	    		// began.
	    		long now = System.currentTimeMillis();

	    		playlistFile.load(this, filename);         
	    		// An aborted or failed load returns null without changing the status, so the
	    		// caller's LOADING value stays in place.
	    		if (playlistFile.isAborted() || playlistFile.isFailed()) {
	    			return pl;
	    		}
	    		
	    	    // check how old the data is
	    		long ageMilliSecs = now - playlistFile.savedMillis;
	    		
	    		// With a limit of 86400000 and a file saved two days ago, the age is 172800000,
	    		// which is over the limit, so the result is STALE and null. A negative age, from a
	    		// saved time later than now, is also treated as stale.
	    		if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
	    			setStatus(PlaylistStatus.STALE);
	    			return pl;
	    		}

    			// The playlist is built only after the age check passes, so a stale file is never
    			// parsed into a Playlist.
    			pl = playlistFile.getPlaylist(this);

	    		setStatus(PlaylistStatus.FRESH);
	    		
	    		// Pass the playlist on to the audio service
    			AudioService.onPlaylistLoaded(pl);
	    	} catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	} 
        }
        return pl;        
    }
    
   
    /**
     * A stored name is turned back into the enum with valueOf; an absent key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCESNAME, 0);
        if (preferences != null && preferences.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    	return status;
    }
    public static String getActionPrefix() {
		return ACTIONPREFIX;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

    /**
     * A null playlist or a null or empty filename skips writing entirely and ends in ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
    	
    	boolean success = false;
    	if (pl != null) {
    		if (filename != null && !"".equals(filename)) {
    	      	setStatus(PlaylistStatus.SAVING);

    	      	playlistFile = new Playlist.PlaylistLoader(pl);
    	        
    	        if (playlistFile == null) {
    	        	return;
    	        }

    	        try {
					playlistFile.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
    			
    		}
    	}
    	
    	// Success is set only after save returns without an IOException, so the SAVED broadcast
    	// follows a finished write.
    	if (success) {
    		setStatus(PlaylistStatus.SAVED);
    		
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);


            broadcastManager.sendBroadcast(intent);
    	} else {
   			setStatus(PlaylistStatus.ERROR_SAVING);
   			broadcastError(filename, null);
    	}
    }


	/**
	 * commit writes synchronously on the worker thread, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences =  getSharedPreferences(PREFERENCESNAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}	

	/**
	 * The error carries the status field, so callers must call setStatus before this to report the
	 * right cause.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	
	   	if (filename != null) {
	   		intent.putExtra(EXTRA_FILENAME, filename);
		}
	   	if (playlistId != null) {
	   		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	broadcastManager.sendBroadcast(intent);
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {	
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this manager; onHandleIntent runs only after onCreate has set
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left alone so the file is not cut short; a read or
		// write in progress is marked aborted for the loader to notice.
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
    		playlistFile.state = Playlist.PlaylistLoader.State.ABORTED;
		}
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
        	expander.abort(); 
	    }        
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; createLoadIntent passes zero
                // instead.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
               
                if (filename != null && !"".equals(filename)) {
            		Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
            		
            		// Results are broadcast only if no cancel arrived and neither worker was
            		// aborted; otherwise the request is reported as CANCELLED_LOADING.
            		if (!cancelled &&
    		        	(playlistFile == null || !playlistFile.isAborted()) &&
    		        	(expander == null || !expander.isAborted())) {
    		        	
    		        	if (pl != null) {
    		        		if (pl != null) {
    	    	                Intent intent2 = new Intent();
    	    	                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
    	    	                intent2.addCategory(Intent.CATEGORY_DEFAULT);
    	    	                currentPlaylist = pl;
    	    	                intent2.putExtra(EXTRA_FILENAME, filename);
    	    	                intent2.putExtra(EXTRA_PLAYLIST_ID, pl.playlistId);

    	    	                broadcastManager.sendBroadcast(intent2);
    		        		}
    		        	} else {
            	            Intent intent2 = new Intent();
            	            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            	            // The status here is what loadPlaylist left: STALE, NOT_FOUND,
            	            // ERROR_LOADING, or LOADING after an abort or failure.
            	            intent2.putExtra(EXTRA_STATUS, status.name());
            	            
                    	        	if (filename != null) {
                           	            intent2.putExtra(EXTRA_FILENAME, filename);
                    	        	}

            	            broadcastManager.sendBroadcast(intent2);
    		        	}
                	} else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);    		        		
                	}
                } else {
            		// A missing or empty filename never reaches the loader.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                }

        		            	    		            	 

            } else if (ACTION_EXPAND.equals(action)) {
                
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		Playlist pl = null;
        		// Taking a local copy means a change to the static field during expansion does not
        		// affect this request.
        		Playlist sourcePl = currentPlaylist;
                
        		if (sourcePl != null) {
            	String plId = sourcePl.playlistId;

            	// Each extra is a resource ID of a string array and defaults to 0 when absent.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
            	// "".equals(null) is false, so a null filename passes this test and savePlaylist
            	// then reports ERROR_SAVING.
            	boolean saveWhenDone = !"".equals(saveFileName) &&
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		
        	    // A cancel that arrived before expansion starts ends the request here, before any
        	    // resources are read.
        	    if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, sourcePl.playlistId);
	        		pl = null;
	        		return;
        	   	} else if (sourcePl != null) {
        	   		Resources res = getResources();
        	   		if (res != null) {
		    	   		expander = new Playlist.PlaylistExpander(sourcePl.playlistId, sourcePl.name); 
						if (expander != null) {
	    					// Parallel string arrays describing the tracks
	    					String[] files = res.getStringArray(filesResId);
	    					String[] titles = res.getStringArray(titlesResId);
	    					String[] descriptions = res.getStringArray(descsResId);
	    					String[] trackTypes = res.getStringArray(trackTypesResId);
	    					// Album metadata is copied from the source playlist, so the expanded
	    					// playlist keeps it.
	    					expander.artist = sourcePl.artist;
	    					expander.year = sourcePl.year;
	    					expander.album = sourcePl.album;
	    					expander.genre = sourcePl.genre;

	    					pl = expander.expand(files, titles, descriptions, trackTypes).getResult();
						}
        	   		}
        	    }
        	    
	    	    // The abort check comes first, so an expansion cancelled partway is reported as
	    	    // cancelled even if it produced a result.
	    	    if (expander != null && expander.isAborted()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, plId);
	    	    } else if (pl != null){
	          	   	setStatus(PlaylistStatus.EXPANDED);

	    	    	// Receives the expanded playlist; currentPlaylist is switched to it below.
	    	    	AudioService.onPlaylistExpanded(pl);
		    		if (pl != null) {
			            Intent intent2 = new Intent();
			            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            intent2.addCategory(Intent.CATEGORY_DEFAULT);
			            // The expanded playlist replaces the current one before the broadcast goes
			            // out, so receivers that call getCurrentPlaylist see it.
			            currentPlaylist = pl;
			            intent2.putExtra(EXTRA_PLAYLIST_ID, pl.playlistId);

		    	         broadcastManager.sendBroadcast(intent2);
		    		}
	    	        
	    	        // The save runs after the EXPANDED broadcast and moves the status on to SAVED
	    	        // or ERROR_SAVING.
	    	        if (saveWhenDone) {
		            	savePlaylist(pl, saveFileName);
		            }
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, plId);
	            }
        		} else {
        			// No current playlist exists to expand, so no playlist ID is sent.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
          		setStatus(PlaylistStatus.SAVING);
         	    String filename = intent.getStringExtra(EXTRA_FILENAME);
         	    // This saves whatever load or expand last stored; if nothing is stored, the
         	    // request ends in ERROR_SAVING.
         	    savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }        
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
    		if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
		    		playlistFile.state = Playlist.PlaylistLoader.State.ABORTED;
				}
		       	if (expander != null) {
	        		expander.abort(); 
		    	}
		    	stopSelf();
	    	}
        }
        // The superclass call queues the intent for onHandleIntent, which does nothing for a
        // cancel.
        return super.onStartCommand(intent, flags, startId);
	}
}
