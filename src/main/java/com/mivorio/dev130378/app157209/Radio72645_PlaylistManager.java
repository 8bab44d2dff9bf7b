/*
 * Handles playlist load, expand and save requests on the IntentService worker thread, one intent
 * at a time, chosen by the intent action, and reports each outcome as a local broadcast with the
 * filename, playlist id or status. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so static helpers such as getStatus, isLoading and isSaving can
 * read progress from any context. A loaded or expanded playlist is published in static
 * sharedPlaylist, which later expand and save requests read. Cancel intents act in onStartCommand
 * by aborting the current loader or expander.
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

public class Radio72645_PlaylistManager extends IntentService
{
    /**
     * Last status set by setStatus; volatile because onHandleIntent writes it on the worker thread
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load, save or expand and kept in fields so onStartCommand and onDestroy can
     * abort the work in progress from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and read by the load and expand paths; once true it stays true for
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every result goes out through it, so broadcasts only reach receivers in
     * this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a service instance; holds the last loaded, expanded or externally set
     * playlist.
     */
    private static Playlist sharedPlaylist;

    public Radio72645_PlaylistManager()
    {
        super( "Radio72645_PlaylistManager" );
    }

    /**
     * Request actions matched in onHandleIntent and onStartCommand, all built on the
     * getActionPrefix prefix.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String ACTION_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, distinct from the action prefix.
     */
    private static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
    private static final String EXTRA_MAX_AGE = getExtraPrefix() + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = getExtraPrefix() + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Sets maxAge to 0, which makes loadPlaylist skip the age check, so any readable saved
     * playlist counts as fresh.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Radio72645_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE, 0L );
        return intent;
    }

    /**
     * Returns the playlist only when loading neither aborted nor failed and the saved copy is
     * young enough; otherwise null, with the status telling STALE, NOT_FOUND and ERROR_LOADING
     * apart. An abort or failure without an exception leaves the status as the caller set it.
     */
    private Playlist loadPlaylist( String filename, long maxAge )
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if ( loader != null )
        {
            try
            {
                long start = System.currentTimeMillis();
                loader.load( this, filename );
                if ( !loader.isAborted() && !loader.isFailed() )
                {
                    long age = start - loader.savedMillis;
                    // A positive maxAge enables the check, and a negative age counts as stale too;
                    // with the one-day default 86400000 and an age of 90000000 the result is null
                    // with STALE. A maxAge of 0 or less accepts any age.
                    if ( ( maxAge > 0 ) && ( ( age < 0 ) || ( age > maxAge ) ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                        result = null;
                    }
                    else
                    {
                        result = loader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService gets the playlist before onHandleIntent sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded( result );
                    }
                }
            }
            catch ( FileNotFoundException e )
            {
                // Caught before its superclass IOException so a missing file gets its own status.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return result;
    }

    /**
     * Reads the status saved by setStatus, possibly from another instance of this service; UNKNOWN
     * when nothing is stored. Enum valueOf throws IllegalArgumentException if the stored text
     * matches no constant.
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot, the same name
        // setStatus writes to.
        SharedPreferences preferences = context.getSharedPreferences( getActionPrefix().substring( 0, getActionPrefix().length() - 1 ), Context.MODE_PRIVATE );
        if ( ( preferences != null ) && preferences.contains( PREF_STATUS ) )
        {
            result = PlaylistStatus.valueOf(
                    preferences.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        }
        return result;
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev130378.app157209.Radio72645.PlaylistManager.";
    }

    private static String getExtraPrefix()
    {
        return "com.mivorio.dev130378.app157209.PlaylistManager.extra.";
    }

    static void setSharedPlaylist( Playlist list )
    {
        sharedPlaylist = list;
    }

    /**
     * A null list or a null or empty filename goes straight to ERROR_SAVING. Status turns SAVED
     * only after save returns, so a failing write leaves ERROR_SAVING plus an error broadcast
     * instead of a SAVED one.
     */
    private void savePlaylist( Playlist list, String filename )
    {
        if ( ( list != null ) && ( filename != null ) && !"".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );
            try
            {
                loader = new Playlist.PlaylistLoader( list );
                if ( loader != null )
                {
                    loader.save( this, filename );

                    setStatus( PlaylistStatus.SAVED );

                    Intent intent = new Intent();
                    intent.setAction( ACTION_SAVED );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                    intent.putExtra( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast( intent );
                }
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            }
        }
        else
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * Updates the field first, then commits synchronously so getStatus elsewhere sees the change
     * once this returns. broadcastError and the NOT_LOADED broadcast read the field, so callers
     * must set the status before broadcasting.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences( getActionPrefix().substring( 0, getActionPrefix().length() - 1 ), Context.MODE_PRIVATE );
        if ( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null )
            {
                editor.putString( PREF_STATUS, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name plus the filename or playlist id when given, so
     * receivers can tell which request failed and why.
     */
    private void broadcastError( String filename, String identity )
    {
        Intent intent = new Intent();
        intent.setAction( ACTION_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
        {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( identity != null )
        {
            intent.putExtra( EXTRA_PLAYLIST_ID, identity );
        }
        broadcastManager.sendBroadcast( intent );
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static boolean isExpanding( ContextWrapper context )
    {
        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading( ContextWrapper context )
    {
        // EXPANDING counts as loading here.
        PlaylistStatus status = getStatus( context );
        return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
    }

    static boolean isSaving( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        // EXPANDING also counts as saving, as an expand request may save its result.
        return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every path there broadcasts through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; any other loader read or write is marked ABORTED,
        // and a started or running expansion is aborted.
        if ( ( status != PlaylistStatus.SAVING ) &&
                ( loader != null ) && ( loader.isReading() || loader.isWriting() ) )
        {
            loader.state = Playlist.PlaylistLoader.State.ABORTED;
        }
        if ( ( expander != null ) && ( expander.isStarted() || expander.isRunning() ) )
        {
            expander.abort();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // A null intent is ignored.
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );

                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Defaults to one day.
                long maxAge = intent.getLongExtra( EXTRA_MAX_AGE, 86400000L );

                // A missing or empty filename fails at once with ERROR_LOADING and no load
                // attempt.
                if ( ( filename == null ) || "".equals( filename ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }
                else
                {
                    Playlist list = loadPlaylist( filename, maxAge );
                    // Cancellation wins over a result: if the flag is set or the loader or
                    // expander reports an abort, any loaded playlist is dropped and
                    // CANCELLED_LOADING is broadcast.
                    if ( cancelled ||
                            ( ( loader != null ) && loader.isAborted() ) ||
                            ( ( expander != null ) && expander.isAborted() ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                        return;
                    }
                    else if ( list != null )
                    {
                        if ( list != null )
                        {
                            Intent i = new Intent();
                            i.setAction( ACTION_LOADED );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            // Published before the broadcast so receivers calling
                            // getSharedPlaylist see the new list.
                            sharedPlaylist = list;
                            i.putExtra( EXTRA_FILENAME, filename );
                            i.putExtra( EXTRA_PLAYLIST_ID, list.playlistId );
                            broadcastManager.sendBroadcast( i );
                        }
                        return;
                    }
                    else
                    {
                        // The status extra tells why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        Intent i = new Intent();
                        i.setAction( ACTION_NOT_LOADED );
                        i.addCategory( Intent.CATEGORY_DEFAULT );
                        i.putExtra( EXTRA_STATUS, status.name() );
                        i.putExtra( EXTRA_FILENAME, filename );
                        broadcastManager.sendBroadcast( i );
                        return;
                    }
                }
            }
            // Expand the playlist in the background.
            else if ( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                // Works on whatever sharedPlaylist holds; with nothing there the request ends with
                // ERROR_EXPANDING.
                Playlist list = sharedPlaylist;
                Playlist result = null;
                String identity = null;
                if ( list != null )
                {
                    identity = list.playlistId;
                    int defaultResId = 0;
                    // Callers must supply four string-array resource ids, handed to expand as
                    // files, titles, descriptions and track types.
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, defaultResId );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, defaultResId );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, defaultResId );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, defaultResId );
                    String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // Saving follows only when the flag is true and the filename is not empty; a
                    // null filename passes this test and then fails in savePlaylist with
                    // ERROR_SAVING.
                    boolean saveNeeded = !"".equals( filename ) &&
                            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    // A cancel received before this request started stops it here.
                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, list.playlistId );
                        return;
                    }
                    else if ( list != null )
                    {
                        Resources resources = getResources();
                        if ( resources != null )
                        {
                            expander = new Playlist.PlaylistExpander( list.playlistId, list.name );
                            if ( expander != null )
                            {
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );
                                // Artist, year, album and genre carry over from the source
                                // playlist.
                                expander.artist = list.artist;
                                expander.year = list.year;
                                expander.album = list.album;
                                expander.genre = list.genre;
                                result = expander.
                                        expand( files, titles, descriptions, trackTypes ).
                                        getResult();
                            }
                        }
                    }

                    // Checked before result, so an abort discards whatever expand returned.
                    if ( ( expander != null ) && expander.isAborted() )
                    {
                        // The expansion may have been cancelled meanwhile.
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, identity );
                        return;
                    }
                    else if ( result != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // AudioService is told first, then sharedPlaylist is replaced and EXPANDED
                        // broadcast, and only then the save runs, so SAVED or a save error follows
                        // EXPANDED.
                        AudioService.onPlaylistExpanded( result );
                        if ( result != null )
                        {
                            Intent i = new Intent();
                            i.setAction( ACTION_EXPANDED );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            sharedPlaylist = result;
                            i.putExtra( EXTRA_PLAYLIST_ID, result.playlistId );
                            broadcastManager.sendBroadcast( i );
                        }

                        if ( saveNeeded )
                        {
                            savePlaylist( result, filename );
                        }
                        return;
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, identity );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, identity );
                    return;
                }
            }
            // Save the shared playlist.
            else if ( ACTION_SAVE.equals( action ) )
            {
                // Saves whatever sharedPlaylist holds; savePlaylist sets SAVING again and reports
                // ERROR_SAVING when it is null.
                setStatus( PlaylistStatus.SAVING );
                Playlist list = sharedPlaylist;
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist( list, filename );
                return;
            }
            else if ( ACTION_CANCEL.equals( action ) )
            {
                // Cancellation is handled in onStartCommand.
                return;
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Runs on the main thread while onHandleIntent may be busy on the worker, so the flag and
        // aborts reach a running load or expand. The cancel intent still goes to super and later
        // reaches onHandleIntent, which ignores it.
        if ( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            cancelled = true;
            if ( loader != null )
            {
                loader.state = Playlist.PlaylistLoader.State.ABORTED;
            }
            if ( expander != null )
            {
                expander.abort();
            }
            stopSelf();
        }
        return super.onStartCommand( intent, flags, startId );
    }
}
