/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL actions, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can query progress through the static readStatus helpers. The working playlist lives in the
 * static currentPlaylist field, so EXPAND and SAVE act on whatever a successful LOAD, an earlier
 * EXPAND or setCurrentPlaylist last stored. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the loader and expander and stops the service.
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

public class Audio622419_PlaylistManager extends IntentService {

	/**
	 * Actions and outgoing broadcasts share this prefix, which getActionPrefix exposes so
	 * receivers can build matching filters.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622419.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Name of the private preferences file that holds the last status under the STATUS key.
	 */
	private static final String PREFERENCES = "com.mivorio.dev731714.app796868.Audio622419.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio622419_PlaylistManager() {
		super("Audio622419_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; stored values come only from setStatus
	 * via name(), so valueOf gets back a valid constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctxt.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			result = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper ctxt) {
		return readStatus(ctxt) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A loader that is writing during SAVING is left alone so the save can finish; an expander
		// still pending or running is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        
		if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	
                // Status is set before the extras are checked, so readers see LOADING even when
                // the request turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);
                
            	// Load an existing playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day, 1000*60*60*24 = 86,400,000 ms; a value of 0, as
                // createLoadIntent sends, turns the staleness check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                
            	// A null or empty filename is an error; with null, broadcastError adds no filename
            	// extra.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else {
            		final Playlist p = loadPlaylist(filename, maxAge);
                	
            		// Cancellation is checked after the read, so any flag set meanwhile (the
            		// service flag, the loader, or the expander field from an earlier EXPAND)
            		// reports CANCELLED_LOADING even if a playlist was read.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                	else if (p != null) {
                	    if (p != null) {
                    		final Intent successIntent = new Intent();
                    		successIntent.setAction(ACTION_PLAYLIST_LOADED);
                    		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// currentPlaylist changes only on a fresh, uncancelled load.
                    		currentPlaylist = p;
                    		successIntent.putExtra(EXTRA_FILENAME, filename);
                    		successIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    		broadcastManager.sendBroadcast(successIntent);
                		}
            		}
            		else {
                		// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                		// ERROR_LOADING.
                		final Intent failIntent = new Intent();
                		failIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                		failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		failIntent.putExtra(EXTRA_STATUS, status.name());
                		failIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(failIntent);
                	}
            	}
            } // End of load playlist
             
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                
                // Works on a snapshot of the static field so the whole expansion uses one
                // playlist.
                final Playlist p = currentPlaylist;
                
                if (p != null) {
                	final String playlistId = p.id;
                	Playlist expandedPlaylist = null;
                	
                	// Expand the current playlist
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename passes this test when the flag is set, but savePlaylist then
                	// rejects it and reports ERROR_SAVING.
                	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	
                	if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, p.id);
	                    return;
                	}
                	else if (p != null) {
                        final Resources rsrcs = getResources();
                        if (rsrcs != null) {
                        	// The expander gets the id and name here and the artist, album, image
                        	// and genre below, so the expanded playlist keeps the source metadata.
                        	expander = new Playlist.PlaylistExpander(p.id, p.name);
                        	if (expander != null) {
                        		final String files[] = rsrcs.getStringArray(filesResId);
                        		final String titles[] = rsrcs.getStringArray(titlesResId);
                        		final String descriptions[] = rsrcs.getStringArray(descResId);
                        		final String trackTypes[] = rsrcs.getStringArray(typesResId);
                        		expander.artist = p.artist;
                        		expander.album = p.album;
                        		expander.imageUrl = p.imageUrl;
                        		expander.genre = p.genre;
                        		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        	}
                        }
                	}
                	
                	// A cancel that arrived during expansion wins over any result that was built.
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
                	}
                	else if (expandedPlaylist != null) {
	                    
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService is told about p, the playlist as it was before expansion,
	                    // while currentPlaylist becomes expandedPlaylist below.
	                    AudioService.onPlaylistExpanded(p);
	                    
	                    if (expandedPlaylist != null) {
	                		final Intent successIntent = new Intent();
	                		successIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		currentPlaylist = expandedPlaylist;
	                		successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                		broadcastManager.sendBroadcast(successIntent);
	            		}
	                    
	            		// Saving runs after the EXPANDED broadcast, so listeners hear of the
	            		// expansion first; status then moves on to SAVING and SAVED or
	            		// ERROR_SAVING.
	            		if (saveAfterExpanding) {
	            			savePlaylist(expandedPlaylist, filename);
	            		}
                	}
                	else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
                	}
                }
                else {
                    // No playlist has been loaded or set, so the error carries neither filename
                    // nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // End of expand playlist
            
            else if (ACTION_SAVE.equals(action)) {
            	
            	setStatus(PlaylistStatus.SAVING);
            	Playlist p = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null playlist or a null or empty filename ends in ERROR_SAVING inside
            	// savePlaylist.
            	savePlaylist(p, filename);
            } // End of save playlist
            
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent reaches the worker queue, so it can
            // interrupt a job in progress; the cancelled flag stays set for the rest of this
            // instance's life.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
            	if (expander != null) {
            		expander.cancel();
            	}
            	
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Keeps the field and the preferences copy in step; commit writes synchronously, so readStatus
	 * elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent successIntent = new Intent();
		successIntent.setAction(ACTION_PLAYLIST_SAVED);
		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
		successIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(successIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the current status, so callers set the status before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Returns a playlist only when the file was read, not cancelled or failed, and not stale;
	 * every other path returns null and leaves a status that explains why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
        
		if (loader != null) {
	        try {
                // The time is taken before reading, so the read's own duration is not added to the
                // age.
                final long now = System.currentTimeMillis();
	        	loader.read(this, filename);
	        	if (!loader.isCancelled() && !loader.isFailed()) {
	        		boolean stale = false;
	        		
	        		long age = now - loader.timestamp;
	        		
	        		// Example: maxAge 86,400,000 and a timestamp 25 hours old gives age
	        		// 90,000,000, which exceeds maxAge, so the status is STALE and p stays null; a
	        		// timestamp in the future gives a negative age and is stale too.
	        		if (maxAge > 0) {
		        		if (age < 0 || age > maxAge) {
		        			stale = true;
		        		}
	        		}
	        		
	        		if (stale) {
	        			setStatus(PlaylistStatus.STALE);
	        		}
	        		else {
			        	p = loader.toPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		
			        	AudioService.onPlaylistLoaded(p);
	        		}
	        	}
	        	else if (loader.isFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        } catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } 
	        catch (IOException e) {
                e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
        
        return p;
	}
	
	/**
	 * Requires a playlist and a non-empty filename; anything else, or a write error, falls through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
    	if (p != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		// The writer is stored in the loader field so onStartCommand can still mark it
    		// cancelled; onDestroy skips it while the status is SAVING.
    		loader = new Playlist.PlaylistLoader(p);
        	if (loader != null) {
    			try {
    				loader.write(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(filename);
    				// Returning here skips the error reporting below, which only failed or
    				// rejected saves reach.
    				return;
    			} catch (IOException e) {
    				e.printStackTrace();
    			} 
        	}
    	}
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other components supply the playlist that EXPAND and SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A max age of 0 disables the staleness check, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context ctxt, String filename) {
		Intent intent = new Intent(ACTION_LOAD,  null, ctxt, Audio622419_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Static, so the playlist outlives each service instance and is shared by every intent handled
	 * afterwards.
	 */
	private static Playlist currentPlaylist;
}
