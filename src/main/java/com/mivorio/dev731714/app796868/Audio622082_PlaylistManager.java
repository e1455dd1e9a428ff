/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast whose action starts with getActionPrefix(). Every step
 * goes through setStatus, which keeps the status both in a field and in shared preferences, so the
 * static isLoading/isExpanding/isSaving helpers can answer from any context without a reference to
 * the service. The working playlist lives in the static currentPlaylist: LOAD and EXPAND replace
 * it on success, and EXPAND and SAVE read it, so those two need a prior LOAD or
 * setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand, which flags the running
 * loader and expander; onHandleIntent checks those flags after they return.
 */
package com.mivorio.dev731714.app796868;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio622082_PlaylistManager extends android.app.IntentService 
{
    /**
     * Loader for the current load or save; savePlaylist reuses this field, which is why onDestroy
     * checks the status before cancelling it. It is volatile because onStartCommand and onDestroy
     * touch it on the main thread while onHandleIntent uses it on the worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent; onHandleIntent reads it after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Shared by all requests and by callers of getCurrentPlaylist/setCurrentPlaylist; within the
     * service it is replaced only by a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix()
    {
    	return "com.mivorio.dev731714.app796868.Audio622082.PlaylistManager.";
    }
    
    /**
     * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness check
     * and accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio622082_PlaylistManager.class);
    	i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
    	return i;
    }  
    
    /**
     * Reads the status that setStatus persists, and returns UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxt)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = ctxt.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622082.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS"))
        	status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	
    	return status;
    }
  	    	
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so an expansion shows as
     * busy under both checks.
     */
    static boolean isLoading(ContextWrapper ctxt)
    {
    	PlaylistStatus status = getStatus(ctxt);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper ctxt)
    {
    	PlaylistStatus status = getStatus(ctxt);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper ctxt)
    {
    	PlaylistStatus status = getStatus(ctxt);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    public Audio622082_PlaylistManager() 
    {
        super("Audio622082_PlaylistManager");
    }

    /* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this); 
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
        if (intent != null) 
        {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread rather than in onHandleIntent, because the
            // worker takes one intent at a time and would only reach a queued CANCEL after the
            // running load or expansion had finished.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) 
            {
            	this.cancelled = true;
            	
            	if (this.loader != null)
            		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	
            	if (this.expander != null)
            		this.expander.cancel();
            	
            	stopSelf();
            }    
        }		
		
		// The intent is still queued, CANCEL included; onHandleIntent does nothing when it reaches
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() 
	{
		// A save also runs through this.loader, so while SAVING the loader is left running and
		// only the expander is cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		
		super.onDestroy();
	}

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call stopSelf().
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
		if (intent == null)
			return;
		
		Intent i;
	    final String action = intent.getAction();
	    // LOAD sends PLAYLIST_LOADED with the playlist id on success, PLAYLIST_NOT_LOADED when
	    // loadPlaylist returns nothing, and ERROR when the filename is missing or the load was
	    // cancelled.
	    if ((getActionPrefix() + "action.LOAD").equals(action)) 
	    {
	    	setStatus(PlaylistStatus.LOADING);
	    	
	    	String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
	    	// Without the extra, the max age defaults to one day (1000*60*60*24 = 86,400,000 ms);
	    	// createLoadIntent always sets 0 instead.
	    	long maxAge = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
	
	    	if (filename == null || "".equals(filename))
	    	{
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
	    	}
	    	else
	    	{
		    	Playlist playlist = loadPlaylist(filename, maxAge);
		    	
		    	// Cancellation is tested before the result. A cancelled read leaves the status at
		    	// LOADING and returns null, so without this test PLAYLIST_NOT_LOADED would go out
		    	// carrying LOADING.
		    	if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
		    		(this.expander != null && this.expander.isCancelled()))
		    	{
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    	}
		    	else if (playlist != null)
		    	{
		    		if (playlist != null)
		    		{
		            	i = new Intent();
		            	i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		            	i.addCategory(Intent.CATEGORY_DEFAULT);

		            	// currentPlaylist is replaced before the broadcast is sent, so receivers
		            	// calling getCurrentPlaylist get the new playlist.
		            	currentPlaylist = playlist;
		            	i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		            	i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

		            	// Send off broadcast
		            	this.broadcastManager.sendBroadcast(i);
		        	}
		    	}
		    	else
		    	{
	            	// Didn't get playlist
	            	i = new Intent();
	            	i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	            	i.addCategory(Intent.CATEGORY_DEFAULT);
	            	// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
	            	i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", this.status.name());
	            	i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);

	            	// Send off broadcast
	            	this.broadcastManager.sendBroadcast(i);
		    	}
	    	}
	    }
	    else if ((getActionPrefix() + "action.EXPAND").equals(action)) 
	    {
        	// EXPAND builds a new playlist from four string-array resources whose ids come from
        	// the extras. It keeps the current playlist's id, name, genre, album, artist and image
        	// URL, and can save the result afterwards.
        	setStatus(PlaylistStatus.EXPANDING);

	    	Playlist orgPlaylist = currentPlaylist;
	    	if (orgPlaylist != null)
	    	{
		    	Playlist expanded = null;
		    	String expPlaylistID = orgPlaylist.id;
		    	int filesArrayID = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
		    	int titlesArrayID = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
		    	int descriptionsArrayID = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    	int trackTypesArrayID = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    	String saveFilename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
		    	// Saving after expansion needs the SAVE_AFTER_EXPANDING extra set and a filename
		    	// that isn't empty; savePlaylist turns a null filename into ERROR_SAVING.
		    	boolean savePlaylist = (!"".equals(saveFilename) && 
		    		intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		    	
		    	// A CANCEL that arrived before this point stops the expansion before any resources
		    	// are read.
		    	if (this.cancelled)
		    	{
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, orgPlaylist.id);
		    		return;
		    	}
		    	else if (orgPlaylist != null)
		    	{
		    		Resources res = getResources();
		    		if (res != null)
		    		{
			    		this.expander = new Playlist.PlaylistExpander(expPlaylistID, orgPlaylist.name);
			        	if (this.expander != null)
			        	{
					    	String filesArray[] = res.getStringArray(filesArrayID);
					    	String titlesArray[] = res.getStringArray(titlesArrayID);
					    	String descriptionsArray[] = res.getStringArray(descriptionsArrayID);
					    	String trackTypesArray[] = res.getStringArray(trackTypesArrayID);
			        		
					    	this.expander.genre = orgPlaylist.genre;
					    	this.expander.album = orgPlaylist.album;
					    	this.expander.artist = orgPlaylist.artist;
					    	this.expander.imageUrl = orgPlaylist.imageUrl;
					    	expanded = this.expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
			        	}
		    		}
		    	}
		    	
		    	// The expander's cancel flag is tested before the result, so a cancelled expansion
		    	// reports CANCELLED_EXPANDING even if build() returned a playlist.
		    	if (this.expander != null && this.expander.isCancelled())
		    	{
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, expPlaylistID);
		    	}
		    	else if (expanded != null)
		    	{
		    		setStatus(PlaylistStatus.EXPANDED);
		    		
		        	// AudioService receives the original playlist, before currentPlaylist is
		        	// swapped for the expanded one.
		        	AudioService.onPlaylistExpanded(orgPlaylist);
		        	
		    		if (expanded != null)
			    	{
			        	i = new Intent();
			        	i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			        	i.addCategory(Intent.CATEGORY_DEFAULT);

			        	currentPlaylist = expanded;
			        	i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

			        	// Send off broadcast
			        	this.broadcastManager.sendBroadcast(i);
			    	}    		
		    		
			    	// The save runs after PLAYLIST_EXPANDED has been sent, so receivers get that
			    	// broadcast before the PLAYLIST_SAVED or ERROR broadcast.
			    	if (savePlaylist)
			    		savePlaylist(expanded, saveFilename);
		    	}
		    	else
		    	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, expPlaylistID);
		    	}
	    	}
	    	else
	    	{
        		// There is no current playlist to expand, so the error broadcast carries neither a
        		// filename nor an id.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
	    	}
	    }
	    else if ((getActionPrefix() + "action.SAVE").equals(action)) 
	    {
        	// SAVE writes whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if the
        	// playlist or the filename is missing.
        	setStatus(PlaylistStatus.SAVING);

        	Playlist playlist = currentPlaylist;
	    	String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
	    	
	    	savePlaylist(playlist, filename);
	    }
	    else if ((getActionPrefix() + "action.CANCEL").equals(action)) 
	    {
	    }    
    }
    
    /**
     * Reads the file through a new loader and converts it only when it is recent enough. It sets
     * FRESH on success, STALE when the file is too old, and NOT_FOUND or ERROR_LOADING on failure;
     * a cancelled read leaves LOADING and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist playlist = null;
    	this.loader = new Playlist.PlaylistLoader();
    	if (this.loader != null)
    	{
	   		try 
    		{
    			long startTime = System.currentTimeMillis();
    			
	   			this.loader.read(this, filename);
	   			
	   			if (!this.loader.isCancelled() && !this.loader.isFailed())
	   			{
	   				// Age runs from the loader's timestamp to the start of the read. With maxAge
	   				// 86,400,000 and a timestamp 90,000,000 ms before the start, 90,000,000 >
	   				// maxAge, so the result is STALE. A timestamp after the start gives a negative
	   				// age, which is also STALE, and a maxAge of 0 accepts any age.
	   				long timeElapsed = startTime - this.loader.timestamp;
	   				if (maxAge > 0 && (timeElapsed < 0 || timeElapsed > maxAge))
	   					setStatus(PlaylistStatus.STALE);
	   				else
	   				{
			   			playlist = this.loader.toPlaylist(this);
			   			setStatus(PlaylistStatus.FRESH);
			   			AudioService.onPlaylistLoaded(playlist);
	   				}
	   			}
	   			else if (this.loader.isFailed())
	   				setStatus(PlaylistStatus.ERROR_LOADING);
    		} 
	    	catch (FileNotFoundException e)
	    	{
	    		// FileNotFoundException extends IOException, so it has to be caught first to tell
	    		// a missing file apart from other read errors.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException e) 
    		{
    			e.printStackTrace();
        		this.setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
		
    	return playlist;
    }
    
    /**
     * Wraps the playlist in a new loader stored in this.loader and writes it out, then sends
     * PLAYLIST_SAVED with the filename on success, or ERROR with ERROR_SAVING on any IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist == null || filename == null || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    	else 
    	{
        	setStatus(PlaylistStatus.SAVING);
	    
	    	this.loader = new Playlist.PlaylistLoader(playlist);
	    	if (this.loader != null)
	    	{
	    		try
	    		{
	    			this.loader.write(this, filename);
	    			
	    			setStatus(PlaylistStatus.SAVED);
	    			
	        		broadcastPlaylistSaved(filename);
	    		}
    			catch (IOException e) 
	    		{
	    			e.printStackTrace();	    			
	        		setStatus(PlaylistStatus.ERROR_SAVING);
	        		broadcastError(filename, null);
	    		}
	    	}
    	}
    }
    
    /**
     * Every status change goes through here so the field and the stored preference stay in step;
     * callers set the status before broadcastError, which reads it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	this.status = newStatus;
    	saveStatus("STATUS", newStatus);
    }
    
    private void saveStatus(String name, PlaylistStatus newStatus)
    {
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622082.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
            	editor.putString(name, newStatus.name());
                // commit writes synchronously, so the stored status is already current when the
                // following broadcast is sent.
                editor.commit();
            }
        }    	
    }
    private void broadcastPlaylistSaved(String filename)
    {
    	Intent i;
    	
        i = new Intent();
    	i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    	i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);

        // Send off broadcast
    	this.broadcastManager.sendBroadcast(i);    	    	
    }
    
    /**
     * ERROR broadcasts always carry the current status name; the filename and playlist id are
     * added only when non-null, so receivers must cope with either being absent.
     */
    private void broadcastError(String filename, String playlistID)
    {
    	Intent i;
    	
        i = new Intent();
    	i.setAction(getActionPrefix() + "broadcast.ERROR");
    	i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", this.status.name());
        
        if (filename != null)
        	i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        
        if (playlistID != null)
        	i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        
        // Send off broadcast
    	this.broadcastManager.sendBroadcast(i);    	    	
    }
}
