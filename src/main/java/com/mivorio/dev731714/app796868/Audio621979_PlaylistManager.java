/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome through local broadcasts and records a status in SharedPreferences so other components
 * can query progress. A load reads a file through PlaylistLoader and stores the result as the
 * static current playlist. An expand builds a new playlist from that current one plus four
 * string-array resources through PlaylistExpander, and may save it. A save writes the current
 * playlist. Cancel requests are caught in onStartCommand before queueing, and they reach the
 * active loader or expander through the shared volatile fields.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev731714.app796868.Playlist.PlaylistExpander;
import com.mivorio.dev731714.app796868.Playlist.PlaylistLoader;
import com.mivorio.dev731714.app796868.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621979_PlaylistManager extends IntentService {
	/**
	 * Names the private SharedPreferences file where the status is kept under STATUS_KEY.
	 */
	public static final String KEY = "com.mivorio.dev731714.app796868.Audio621979.PlaylistManager";
	public static final String KEY_PREFIX = KEY+".";
	public static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio621979.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio621979.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio621979.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio621979.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio621979.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio621979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio621979.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio621979.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio621979.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS_KEY = "STATUS";
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the loaded or expanded playlist outlives one intent and one service instance;
	 * EXPAND and SAVE both start from whatever the last load or expand left here.
	 */
	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
	
	public static String getKeyPrefix()
	{
		return KEY_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file with any timestamp is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621979_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Reads the persisted status rather than the instance field, so callers need no running
     * service; the result is UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
        {
        	String statusName = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    /**
     * Each of these helpers re-reads preferences, so its answer reflects the last setStatus commit
     * from any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.EXPANDING;
    }
    public Audio621979_PlaylistManager() {
        super("Audio621979_PlaylistManager");
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy()
    {
    	// While saving, a running loader is left alone so the write can finish; an expander is
    	// cancelled whatever the status.
    	if(status != PlaylistStatus.SAVING)
    	{
    		if(loader != null)
    		{
    			if(loader.isPending() || loader.isRunning())
    			{
    				// Cancellation is signalled by writing the loader's state directly; the loader
    				// is expected to notice it while reading.
    				loader.state = LoaderState.CANCELLED;
    			}
    		}
    	}
    	if(expander != null)
    	{
    		if(expander.isPending() || expander.isRunning())
    		{
    			expander.cancel();
    		}
    	}
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the max age defaults to 86400000 ms, one day;
                // createLoadIntent always supplies 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename ends the load at once with ERROR_LOADING, and the error
                // broadcast then carries no filename if it was null.
                if(filename != null && !"".equals(filename))
                {
                	playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                	return;
                }
                // Cancellation is checked before the result, so a playlist read just before a
                // cancel is still reported as CANCELLED_LOADING and not stored.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(playlist != null)
                {
                	if(playlist != null)
                	{
                         Intent newIntent = new Intent();
                         newIntent.setAction(Audio621979_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                         newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                         // The current playlist is set before the broadcast goes out, so receivers
                         // that call getCurrentPlaylist see the new one.
                         Audio621979_PlaylistManager.setCurrentPlaylist(playlist);
                         newIntent.putExtra(Audio621979_PlaylistManager.EXTRA_FILENAME, filename);
                         newIntent.putExtra(Audio621979_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                         this.broadcastManager.sendBroadcast(newIntent);
                	}
                }
                else
                {
                    // The null result here carries whatever status loadPlaylist set, such as
                    // STALE, NOT_FOUND or ERROR_LOADING, in EXTRA_STATUS.
                    Intent newIntent = new Intent();
                    newIntent.setAction(Audio621979_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(Audio621979_PlaylistManager.EXTRA_STATUS, status.name());
                    newIntent.putExtra(Audio621979_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(newIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
                // Expansion needs an earlier load or expand to have set the current playlist.
                Playlist playlist = Audio621979_PlaylistManager.getCurrentPlaylist();
                if(playlist == null)
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                	return;
                }
                String playlistId = playlist.id;
                
            	// Each of the four extras must name a string-array resource; a missing one leaves
            	// id 0, which getStringArray cannot resolve.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename is null, and !"".equals(null) is true, so only the boolean
                // extra decides. With a null filename and the extra true, the flag is true and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename);
                
                saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
            	Playlist expandedPlaylist = null;
            	// This catches a cancel that arrived before expansion began; once the instance
            	// flag is set it is never cleared.
            	if(cancelled)
            	{
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                	return;
            	}
            	else if(playlist != null)
            	{
            		Resources resources = getResources();
                	if(resources != null)
                	{
            	    	// The expander is stored in the field before work starts so onStartCommand
            	    	// or onDestroy can cancel it mid-expansion.
            	    	expander = new PlaylistExpander(playlist.id, playlist.name);
                    	if(expander != null)
                    	{
                        	String[] files = resources.getStringArray(filesResId);
                        	String[] titles = resources.getStringArray(titlesResId);
                        	String[] descriptions = resources.getStringArray(descriptionsResId);
                        	String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist inherits the source playlist's image, artist,
                            // album and genre.
                            expander.imageUrl = playlist.imageUrl;
                            expander.artist = playlist.artist;
                            expander.album = playlist.album;
                            expander.genre = playlist.genre;
                        	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    	}
                	}
            	}
                // A cancel seen by the expander overrides any playlist it built.
                if(expander != null && expander.isCancelled())
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(expandedPlaylist != null)
                {
                	setStatus(PlaylistStatus.EXPANDED);

                	// AudioService is told about the source playlist, not the expanded one.
                	AudioService.onPlaylistExpanded(playlist);
                	
                	if(expandedPlaylist != null)
                	{
                        Intent newIntent = new Intent();
                        newIntent.setAction(Audio621979_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later SAVE intent
                        // writes the expanded version.
                        Audio621979_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        newIntent.putExtra(Audio621979_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(newIntent);
                	}
                	if(saveAfterExpanding)
                	{
                		// Saving runs after the expanded broadcast, so the status moves on from
                		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                		savePlaylist(expandedPlaylist, filename);
                	}
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// A save writes whatever is current; savePlaylist turns a null playlist or
            	// filename into ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
                Playlist playlist = Audio621979_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // NOTE: Cancel requests are actually handled immediately in
                // onStartCommand().
            } 
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService handles queued intents one at a time, so a cancel left to onHandleIntent
        // would run only after the current work ended; handling it here on the main thread reaches
        // the work while it runs. The intent is still passed to super, and onHandleIntent later
        // ignores it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
        	// This flag is never reset within the instance, so any later load or expand that this
        	// instance handles also reports cancellation.
        	cancelled = true;
        	if(loader != null)
        	{
        		loader.state = LoaderState.CANCELLED;
        	}
        	if(expander != null)
        	{
        		expander.cancel();
        	}
        	stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
    }
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
    	
        // Each load replaces the field with a fresh loader so a cancel targets the current read.
        loader = new PlaylistLoader();
        if(loader == null)
        {
            return playlist;
        }
    	try
    	{
    		// The time is taken before the read, so time spent reading does not count toward the
    		// age.
    		long now = System.currentTimeMillis();

    		loader.read(this, filename);
    		
            // A cancelled read returns null without changing status; onHandleIntent's cancel check
            // then reports CANCELLED_LOADING.
            if(loader.isCancelled())
            {
            	return null;
            }
            else if(loader.isFailed())
            {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	return null;
            }

        	long dateTimeLoaded = loader.timestamp;
        	long ageInMillisecs = now - dateTimeLoaded;
            // With maxAge 86400000 and a timestamp 90000000 ms old, the age exceeds the limit and
            // the result is STALE. A timestamp in the future gives a negative age, which is also
            // treated as stale; a maxAge of 0 or less skips the check entirely.
            if(maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs))
            {
            	setStatus(PlaylistStatus.STALE);
                return null;
            }

    		playlist = loader.toPlaylist(this);
    		
        	setStatus(PlaylistStatus.FRESH);

            // AudioService is notified only after the status is FRESH.
            AudioService.onPlaylistLoaded(playlist);
    	}
    	catch(FileNotFoundException fnfe)
    	{
        	setStatus(PlaylistStatus.NOT_FOUND);
    	}
    	catch(IOException ioe)
    	{
    		ioe.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Saving replaces the loader field with one built from the playlist, so onDestroy sees
            // it; while the status is SAVING, onDestroy does not cancel it.
            loader = new PlaylistLoader(playlist);
            
            if(loader != null)
            {
            	try
            	{
            		loader.write(this, filename);
            	}
            	catch(IOException ioe)
            	{
            		ioe.printStackTrace();
                	setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                	return;
            	}
            	// SAVED is set and broadcast only when write completes without an IOException.
            	setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
        }
        else
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the status extras in broadcasts, and the persisted copy serves the static
     * queries such as getStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	persistStatus(STATUS_KEY, status);
    }
    private void persistStatus(String key, PlaylistStatus status)
    {
    	SharedPreferences sharedPreferences = this.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    	if(sharedPreferences != null)
    	{
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		if(editor != null)
    		{
    			editor.putString(key, status.name());
    			// commit writes synchronously on the worker thread, so the new status is stored
    			// before any broadcast that follows.
    			editor.commit();
    		}
    	}
    }
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the current status name so receivers can tell a cancel from
        // a load, expand or save failure; filename and playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
