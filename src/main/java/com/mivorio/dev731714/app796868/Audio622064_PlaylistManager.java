/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each step both as a status kept in private shared preferences and as local
 * broadcasts. LOAD reads a file through a Playlist.PlaylistLoader, rejects it when older than the
 * max age, and publishes it as the static shared playlist. EXPAND builds a larger playlist from
 * the shared one plus four string-array resources, replaces the shared playlist and may save it,
 * while SAVE writes the shared playlist to a file. A CANCEL intent acts at once in onStartCommand
 * on the main thread, flagging the loader, the expander and a volatile field that the worker
 * checks between steps.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622064_PlaylistManager extends IntentService
{
	/**
	 * Base string for the preferences file name, with its trailing dot dropped, and returned by
	 * getPrefix; the action and extra strings below are written out in full rather than built from
	 * it.
	 */
	private final static String prefix = "com.mivorio.dev731714.app796868.Audio622064.PlaylistManager.";
	
	/**
	 * Last status set by this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
	 * its name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared, so it stays true for the
	 * rest of this instance's life and later LOAD or EXPAND work in the same instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save; volatile because the main thread cancels it in onStartCommand
	 * and onDestroy while the worker thread runs it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced by each expand and, like the loader, read and cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives one service instance; LOAD and a successful EXPAND set it, EXPAND and
	 * SAVE read it, and other classes in the package reach it through the accessors.
	 */
	private static Playlist sharedPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	/*
	 * IntentService needs a name for its worker thread.
	 */
	public Audio622064_PlaylistManager()
	{
		super( "Audio622064_PlaylistManager" );
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist( Playlist playlist )
	{
		sharedPlaylist = playlist;
	}
	
	public static String getPrefix()
	{
		return prefix;
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylistFile, because that check only
	 * runs for a positive max age.
	 */
	static Intent createLoadIntent( Context context, String fileName )
	{
		Intent intent = new Intent( "com.mivorio.dev731714.app796868.Audio622064.PlaylistManager.action.LOAD", null, context, Audio622064_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", fileName );
		intent.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they see what the latest service
	 * instance wrote even from another component or after the service has stopped.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status is stored; a stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name is prefix minus its final dot; saveStatus must use the same name
		// for readers to see its writes.
		SharedPreferences prefs = context.getSharedPreferences( prefix.substring( 0, prefix.length() - 1 ), MODE_PRIVATE );
		if ( prefs != null ) {
			if ( prefs.contains( "STATUS" ) ) {
				status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return status;
	}
	
	/**
	 * Returns the playlist only when the read succeeds, is not cancelled and is fresh; every other
	 * path returns null after recording STALE, NOT_FOUND or ERROR_LOADING, or on cancel records
	 * nothing, leaving the caller to set CANCELLED_LOADING.
	 */
	private Playlist loadPlaylistFile( String fileName, long maxAgeMillis )
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader == null ) return playlist;
		
		try {
			// Taken before the read, so time spent reading is not counted in the file's age.
			long now = System.currentTimeMillis();
			loader.read( this, fileName );
			
			// On cancel or failure this returns null; a failure records ERROR_LOADING.
			if ( loader.isCancelled() || loader.isFailed() ) {
				if ( loader.isFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );
				return playlist;
			}
			
			long age = now - loader.timestamp;
			// A timestamp later than now counts as stale too; with a max of 86,400,000 ms (one
			// day), a file loaded 25 hours ago has age 90,000,000 and is STALE.
			if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) ) {
				setStatus( PlaylistStatus.STALE );
				return playlist;
			}
			
			playlist = loader.toPlaylist(this);
			// FRESH is stored before AudioService hears of the playlist; the caller still
			// publishes and broadcasts it.
			setStatus( PlaylistStatus.FRESH );
			
			AudioService.onPlaylistLoaded( playlist );
		} catch ( FileNotFoundException e ) {
			setStatus( PlaylistStatus.NOT_FOUND );
		} catch ( IOException e ) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}

		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an ERROR
	 * broadcast; otherwise status moves from SAVING to SAVED, with a PLAYLIST_SAVED broadcast
	 * after a successful write.
	 */
	private void savePlaylistFile( Playlist playlist, String fileName )
	{
		if ( playlist == null || fileName == null || "".equals( fileName ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
			return;
		}
		// SAVING is set before the write so onDestroy leaves this loader running.
		setStatus( PlaylistStatus.SAVING );
		loader = new Playlist.PlaylistLoader( playlist );
		if ( loader == null ) return;
		
		try {
			loader.write( this, fileName );
			setStatus( PlaylistStatus.SAVED );
			broadcastPlaylistSaved( fileName );
		} catch ( IOException e ) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
			return;
		}
	}
	
	/**
	 * Keeps the in-memory field and the persisted copy in step.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		saveStatus( "STATUS", status );
	}
	
	private void saveStatus( String key, PlaylistStatus status )
	{
		SharedPreferences prefs = getSharedPreferences( prefix.substring( 0, prefix.length() - 1 ), MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor == null ) return;
			editor.putString( key, status.name() );
			// commit writes synchronously, so a readStatus right after sees the new value.
			editor.commit();
		}
	}
	
	/**
	 * The STATUS extra carries whatever status was set last, so callers set the error status
	 * first.
	 */
	private void broadcastError( String fileName, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( "com.mivorio.dev731714.app796868.Audio622064.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( "android.intent.category.DEFAULT" );
		intent.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name() );
		if ( fileName != null ) intent.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", fileName );
		if ( playlistId != null ) intent.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		broadcastManager.sendBroadcast( intent );
	}
	
	private void broadcastPlaylistSaved( String fileName )
	{	
		Intent intent = new Intent();
		intent.setAction( "com.mivorio.dev731714.app796868.Audio622064.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", fileName );
		broadcastManager.sendBroadcast( intent );
	}
	
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Broadcasts stay inside this app's process, so receivers must register with the same
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
	public void onDestroy()
	{
    	// A loader that is saving is not cancelled, so a write in progress at shutdown can finish.
    	if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) expander.cancel();
    	super.onDestroy();
	}
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still being handled; the CANCEL intent is still passed on and later
     * reaches onHandleIntent, which ignores it.
     */
    @Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
    	if ( intent != null && "com.mivorio.dev731714.app796868.Audio622064.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
			cancelled = true;
			if ( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( expander != null ) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.mivorio.dev731714.app796868.Audio622064.PlaylistManager.action.LOAD".equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				String fileName = intent.getStringExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME" );
				// Without the extra the max age defaults to 86,400,000 ms, one day;
				// createLoadIntent always sends 0 instead.
				long maxAgeMillis = intent.getLongExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24 );
				if ( fileName != null && !"".equals( fileName ) ) {
					Playlist playlist = loadPlaylistFile( fileName, maxAgeMillis );
					// Checked after loading, so a cancel during the read overrides both the result
					// and any status loadPlaylistFile recorded.
					if ( cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( fileName, null );
						return;
					}
					if ( playlist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.mivorio.dev731714.app796868.Audio622064.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						broadcastIntent.addCategory( "android.intent.category.DEFAULT" );
						// The shared playlist is replaced before the broadcast goes out, so a
						// receiver calling getSharedPlaylist sees the new one.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", fileName );
						broadcastIntent.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
						broadcastManager.sendBroadcast( broadcastIntent );
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.mivorio.dev731714.app796868.Audio622064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						// STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name() );
						broadcastIntent.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", fileName );
						broadcastManager.sendBroadcast( broadcastIntent );
						return;
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fileName, null );
					return;
				}
			} else if ( "com.mivorio.dev731714.app796868.Audio622064.PlaylistManager.action.EXPAND".equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				Playlist basePlaylist = sharedPlaylist;
				if ( basePlaylist == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				String playlistId = basePlaylist.id;
				// The four resource ids default to 0 when absent; each is passed straight to
				// getStringArray.
				int filesResId = intent.getIntExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0 );
				int titlesResId = intent.getIntExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0 );
				int descriptionsResId = intent.getIntExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
				int trackTypesResId = intent.getIntExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
				String fileName = intent.getStringExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME" );
				boolean saveAfterExpanding = false;
				// A missing file name passes this check, since null is not "", and
				// savePlaylistFile later rejects it with ERROR_SAVING.
				if ( !"".equals( fileName ) ) {
					saveAfterExpanding = intent.getBooleanExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
				}
				Playlist expandedPlaylist = null;
				if ( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, basePlaylist.id );
					return;
				} else if ( basePlaylist != null ) {
					Resources res = getResources();
					if ( res != null ) {
						// The expander starts from the base playlist's id and name, and copies its
						// artist, image URL, album and genre before expanding with the four
						// arrays.
						expander = new Playlist.PlaylistExpander( basePlaylist.id, basePlaylist.name );
						if ( expander != null ) {
							String[] files = res.getStringArray( filesResId );
							String[] titles = res.getStringArray( titlesResId );
							String[] descriptions = res.getStringArray( descriptionsResId );
							String[] trackTypes = res.getStringArray( trackTypesResId );
							expander.artist = basePlaylist.artist;
							expander.imageUrl = basePlaylist.imageUrl;
							expander.album = basePlaylist.album;
							expander.genre = basePlaylist.genre;
							expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}
				}
				// A cancel arriving during expand() is found here, after the work, and reported
				// with the base id captured earlier.
				if ( expander != null && expander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
				if ( expandedPlaylist != null ) {
					setStatus( PlaylistStatus.EXPANDED );
					AudioService.onPlaylistExpanded( basePlaylist );
					if ( expandedPlaylist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.mivorio.dev731714.app796868.Audio622064.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
						broadcastIntent.addCategory( "android.intent.category.DEFAULT" );
						// From here a later SAVE intent writes the expanded playlist.
						sharedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
						broadcastManager.sendBroadcast( broadcastIntent );
					}
					// Saving follows the EXPANDED broadcast, so status goes EXPANDED, SAVING, then
					// SAVED or ERROR_SAVING.
					if ( saveAfterExpanding ) savePlaylistFile( expandedPlaylist, fileName );
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
			} else if ( "com.mivorio.dev731714.app796868.Audio622064.PlaylistManager.action.SAVE".equals( action ) ) {
				// Writes whatever the shared playlist holds; if it is null, savePlaylistFile
				// reports ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylistFile( sharedPlaylist, intent.getStringExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME" ) );
			} else if ( "com.mivorio.dev731714.app796868.Audio622064.PlaylistManager.action.CANCEL".equals( action ) ) {
				/* Handled in onStartCommand(). */
			}
		}
	}
}
