/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onStartCommand handles cancel requests on the
 * calling thread, flagging the running loader or expander before the queued intent reaches
 * onHandleIntent. Status changes are kept both in a volatile field and, through a committed
 * SharedPreferences write under one key, on disk, so the static query methods can check progress
 * from any ContextWrapper. The last loaded or expanded playlist is held in a static field, which
 * expand and save read as their input.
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

public class Audio622410_PlaylistManager extends IntentService
{
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio622410_PlaylistManager()
	{
		super("Audio622410_PlaylistManager");
	}
	
	/**
	 * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.action.CANCEL";
	
	/**
	 * Actions of the local broadcasts sent back to listeners, each with CATEGORY_DEFAULT added.
	 */
	private static final String BROADCAST_LOADED = "com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Intent extra keys; the four resource-id extras name string arrays that are read together
	 * when expanding.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	
	/**
	 * Name of the preferences file holding the status, and also the base of getPrefix.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622410.PlaylistManager";
	private static final String PREFS_PLAYLIST_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives any one service instance; it is set by setCurrentPlaylist and just
	 * before the loaded or expanded broadcasts are sent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy and onStartCommand,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expandTask;
	
	//	keep a reference to the loader so it can be explicitly cancelled
	private volatile Playlist.PlaylistLoader loadTask;
	//	set to true if something tries to cancel an in-progress operation
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Needs a non-null playlist and a non-empty filename; if either is missing, or the write
	 * throws IOException, the status becomes ERROR_SAVING and an error broadcast carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null &&
				filename != null &&
				!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The loader built from the playlist does the writing and replaces loadTask; onDestroy
			// skips cancelling loadTask while SAVING for this reason.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null)
			{
				return;
			}
			
			try
			{
				loadTask.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error report below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	
		//	broadcast the error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//	load a playlist from file; a positive maxAgeMilliseconds
	//	rejects a file older than that as stale
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist result = null;
		
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null)
		{
			PlaylistStatus taskStatus = null;
			
			try
			{
				// The time is taken before reading, so the age is measured from the start of the
				// load.
				long onStartLoad = System.currentTimeMillis();

				loadTask.read(this, filename);
				
				if (!loadTask.isCancelled() && !loadTask.isFailed())
				{
					//	check age of file if required
					long fileAge = onStartLoad - loadTask.timestamp;
					// A maxAge of 0 or less accepts any file; with the default of 86400000 (24
					// hours), a file stamped 1000 ms before the load is accepted, while one
					// stamped in the future gives a negative age and counts as stale.
					if (maxAgeMilliseconds <= 0 ||
							(fileAge >= 0 && fileAge <= maxAgeMilliseconds))
					{
						// Only a fresh file becomes a Playlist and is passed on to AudioService;
						// every other path returns null.
						result = loadTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						//	file is stale
						taskStatus = PlaylistStatus.STALE;
					}
				}
				else if (loadTask.isFailed())
				{
					taskStatus = PlaylistStatus.ERROR_LOADING;
				}
				//	else task was cancelled
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so listeners
				// can tell the two apart through EXTRA_STATUS.
				taskStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				//	load failed
				e.printStackTrace();
				taskStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// On a cancelled load no status is chosen here, so the status stays LOADING and the
			// method returns null.
			if (taskStatus != null)
			{
				setStatus(taskStatus);
			}
		}
		
		return result;
	}

	/**
	 * Returns the preferences name plus a trailing dot, as a prefix for names built elsewhere.
	 */
	public static String getPrefix()
	{
		return PLAYLIST_MANAGER_PREFS_NAME + ".";
	}

	/**
	 * Reads the last committed status; with no stored value the result is UNKNOWN, and a stored
	 * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains(PREFS_PLAYLIST_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	/**
	 * prefsName serves as the key inside the manager's own preferences file; commit writes
	 * synchronously, so a readStatus call after setStatus returns sees the new value.
	 */
	private void putStatus(String prefsName, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefsName, status.name());
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * The field feeds EXTRA_STATUS in the broadcasts and the check in onDestroy, and the
	 * preference feeds the static queries, so both must change together.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREFS_PLAYLIST_STATUS, status);
	}
	
	/**
	 * Nothing is sent for a null playlist; the static field is set before sending so that
	 * receivers calling getCurrentPlaylist get this playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status comes from the field, so callers set it first; after a stale load this
		// carries STALE.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
	
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
	
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Filename and id are added only when non-null, so receivers must allow for either extra being
	 * absent.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	////////////////////////////////////////
	//	s t a t i c   m e t h o d s
	////////////////////////////////////////
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622410_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off for loads started through this helper.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These checks read the stored status, not the field, so they work without a reference to the
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
    ////////////////////////////////////////////////////////////////////////
    //	S e r v i c e   m e t h o d s
    ////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts stay inside this app's process through LocalBroadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		//	cancel any unfinished load or expand task
		if (status != PlaylistStatus.SAVING &&
				loadTask != null &&
				(loadTask.isPending() || loadTask.isRunning()))
		{
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expandTask != null &&
				(expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}
				

		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on its single worker thread, so one action finishes before the
        // next begins.
        if (intent != null)
        {
            String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
            	// LOADING is stored before the filename check so the static queries report
            	// progress at once.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Without the extra, a file older than 24 hours is treated as stale.
		        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		        
            	if (filename == null ||
            			"".equals(filename))
            	{
            		//	there is no filename so give up
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else
            	{
            		Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            		// loadTask is copied to a local because onStartCommand can change its state
            		// from another thread.
            		Playlist.PlaylistLoader realTask = loadTask;
            		
            		// A flag from onStartCommand, a cancelled loader or a cancelled expander left
            		// from an earlier expand all end the load as CANCELLED_LOADING, even if a
            		// playlist was read.
            		if (cancelled ||
            				(realTask != null && realTask.isCancelled()) ||
            				(expandTask != null && expandTask.isCancelled()))
            		{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if (playlist != null)
            		{
            			broadcastPlaylistLoaded(filename, playlist);
            		}
            		else
            		{
            			broadcastPlaylistNotLoaded(filename);
            		}
            	}
            }
            else if (ACTION_EXPAND.equals(action))
     	    {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding works on the static current playlist, so a load or setCurrentPlaylist
            	// must come first, or the result is ERROR_EXPANDING.
            	final Playlist playlist = getCurrentPlaylist();
            
            	if (playlist == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	else
            	{
	            	final String currentId = playlist.id;
	            	Playlist newPlaylist = null;
	            	
			        // Each resource id must be supplied; a missing extra gives 0, which
			        // getStringArray cannot resolve.
			        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        final String filename = intent.getStringExtra(EXTRA_FILENAME);
			        // Only an empty filename turns saving off; a null filename with the flag set
			        // still calls savePlaylist, which then reports ERROR_SAVING.
			        final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            	
	            	// Checked before the arrays are read, so a cancel that arrived earlier skips
	            	// the expand entirely.
	            	if (cancelled)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	            		return;
	            	}
	            	else
	            	{
	            		Resources resources = getResources();
	            		if (resources != null)
	            		{
	            			expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	            			if (expandTask != null)
	                		{
	            				String[] files = resources.getStringArray(filesResId);
	        			        String[] titles = resources.getStringArray(titlesResId);
	        			        String[] descriptions = resources.getStringArray(descriptionsResId);
	        			        String[] trackTypes = resources.getStringArray(trackTypesResId);
	        			        
	        			        // Album, image, artist and genre are copied from the current
	        			        // playlist, while the track data comes from the resource arrays.
	        			        expandTask.album = playlist.album;
	        			        expandTask.imageUrl = playlist.imageUrl;
	        			        expandTask.artist = playlist.artist;
	        			        expandTask.genre = playlist.genre;
	                			
	                			newPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
	                		}
	            		}
	            	}
	            	
	                // Cancellation takes priority over a built playlist, as in the load branch.
	                if (expandTask != null && expandTask.isCancelled())
	                {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, currentId);
	                }
	                else if (newPlaylist != null)
	                {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	AudioService.onPlaylistExpanded(playlist);
	                	
		                // The broadcast replaces the static current playlist with the expanded one
		                // before any save.
		                broadcastPlaylistExpanded(newPlaylist);
	                    
		                if (saveAfterExpand)
		                {
		                	// The save runs after the EXPANDED broadcast, so listeners hear of the
		                	// expansion before the SAVED or error broadcast.
		                	savePlaylist(newPlaylist, filename);
		                }
	                }
	                else
	                {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, currentId);
	                }
            	}
            }
            else if (ACTION_SAVE.equals(action))
     	    {
            	// savePlaylist sets SAVING again, but setting it here also covers the null checks
            	// inside it.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = getCurrentPlaylist();
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
	        }
            else if (ACTION_CANCEL.equals(action))
            {
            	//	cancelling is handled in onStartCommand
            }
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    if (intent != null)
        {
	    	String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
            	// The flag is raised on the calling thread while onHandleIntent may still be busy
            	// on the worker, which checks it after loading or before expanding.
            	cancelled = true;
            	if (loadTask != null)
    		    {
            		loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		    }
            	if (expandTask != null)
    		    {
            		expandTask.cancel();
    		    }
            	// stopSelf leads to onDestroy, which cancels any pending or running loader or
            	// expander again.
            	stopSelf();
            }
        }
		
		// The cancel intent is still queued by super, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
