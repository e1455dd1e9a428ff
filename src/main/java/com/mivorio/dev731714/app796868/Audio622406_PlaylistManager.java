/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus to a volatile
 * field and to SharedPreferences, so the static readStatus and isLoading, isExpanding and isSaving
 * helpers can query progress from other components. The loaded or expanded playlist is kept in a
 * static field, and EXPAND and SAVE work on it, so a LOAD or setLastPlaylist call must come first.
 * CANCEL is handled in onStartCommand on the main thread: it raises flags and cancels the current
 * loader or expander, and the worker checks these after its step.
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

/**
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio622406_PlaylistManager extends IntentService {

	/**
	 * Request actions handled in onHandleIntent; each starts with the string getActionPrefix
	 * returns.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.action.CANCEL";

	/**
	 * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * SharedPreferences file in which setStatus stores the status under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622406.PlaylistManager";

	/**
	 * Read on the main thread by onDestroy and written by the worker, hence volatile; setStatus
	 * keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives one service instance: IntentService stops once its queue is empty, and
	 * the next start creates a new instance that still sees this playlist.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Set in onCreate; every send method relies on it being set by then.
	 */
	private LocalBroadcastManager broadcastManager; 
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
	 * worker uses it.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; nothing in this class clears it during the instance's life.
	 */
	private volatile boolean cancelled;

    public Audio622406_PlaylistManager() {
        // The name given to the worker thread.
        super("Audio622406_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
     * accepted.
     */
    static Intent getLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,null,context,Audio622406_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled or fails, or when the file is stale, missing or hits
     * an IOException. On cancel the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader replaces the previous one, so a CANCEL that arrives now cancels this read.
        fileLoader = new Playlist.PlaylistLoader();
    	Playlist pl = null;
    	if (fileLoader != null) {
    		try {
				// Age is measured from before the read. Example: file timestamp one hour old,
				// limit one day, so 3,600,000 ≤ 86,400,000 and the file is FRESH.
				long now = System.currentTimeMillis();
				fileLoader.read(this,filename);
	    		// On cancel no status is set here; onHandleIntent sees the cancelled loader and
	    		// records CANCELLED_LOADING.
	    		if (fileLoader.isCancelled() || fileLoader.isFailed()) {
	    			//cancelled or failed
	    			if (fileLoader.isFailed()) {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
	    		} else {
	    			long age = now - fileLoader.timestamp;
	    			// With a positive limit, a timestamp later than now gives a negative age and
	    			// is treated as STALE.
	    			if (maxAgeMillis<=0 || (age>=0 && age<=maxAgeMillis)) {
	    				pl = fileLoader.toPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
	    				// broadcast.
	    				AudioService.onPlaylistLoaded(pl);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    		}
			} catch (FileNotFoundException e) {
				// A missing file gives no error broadcast here; the caller sends
				// PLAYLIST_NOT_LOADED carrying NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return pl; 
    }
    
   /**
    * Works with any context, even when the service is not running, and returns the last persisted
    * value, which can be a final state from an earlier request. valueOf throws if the stored name
    * matches no constant.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
       PlaylistStatus status = PlaylistStatus.UNKNOWN;
       SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ;
       if (prefs != null && prefs.contains("STATUS")) {
           status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
       }
       return status;
    }
    
   /**
    * Matches the start of the request and result action strings, so receivers can recognise them.
    * The extra keys use a different prefix.
    */
   public static String getActionPrefix() {
       return "com.mivorio.dev731714.app796868" + ".Audio622406.PlaylistManager.";
   }

   /**
    * Lets other code supply the playlist that EXPAND and SAVE will use without a LOAD.
    */
   static void setLastPlaylist(Playlist playlist) {
       lastPlaylist = playlist;
   }
   
   private void savePlaylist(Playlist playlist, String filename) {
	   // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
	   // below.
	   if (playlist != null && filename != null && !"".equals(filename)) {

		   setStatus(PlaylistStatus.SAVING);
		   fileLoader = new Playlist.PlaylistLoader(playlist);
		   if (fileLoader == null) {
			   return;
		   }
		   try {
			   fileLoader.write(this, filename);
			   setStatus(PlaylistStatus.SAVED);
			   // The return keeps a successful write from falling through to the error path.
			   sendPlaylistSaved(filename);
			   return;
		   } catch (IOException e) {
			   e.printStackTrace();
		   }
	   }

	   setStatus(PlaylistStatus.ERROR_SAVING);
	   // The error broadcast carries ERROR_SAVING, plus the filename when it is not null.
	   sendError(filename,null);
   }
    
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
        // Each change is written at once, so the static readers see it in step with the field.
        saveStatus("STATUS", status);
    }
    
    private void sendPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
    
    private void saveStatus(String name,PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit blocks the worker thread until the write finishes, so the status is
                // stored before the next step or broadcast.
                editor.commit();
            }
        }
    }
    
    private void sendError(String filename,String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell which operation failed by this status name, since every failure uses the
        // same ACTION_ERROR.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
	        i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
    
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context); 
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context); 
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context); 
        // EXPANDING also counts as saving, because an expand request can end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// onCreate runs before any onHandleIntent, so every broadcast has a manager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// When the status is SAVING, the loader is left running so a write already in progress is
    	// not cut off.
    	if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
    		fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
                // LOADING is stored even before the filename is checked, so readers see activity
                // for every request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                final Playlist playlist;
                if (filename != null && !"".equals(filename)) {
                	playlist = loadPlaylist(filename,maxAgeMilliseconds);
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	sendError(filename,null);
                	return;
                }
                // Cancellation is checked after the load, so a cancel overwrites even a FRESH
                // result with CANCELLED_LOADING.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                     setStatus(PlaylistStatus.CANCELLED_LOADING);
                     sendError(filename,null);
                } else {
                	if (playlist != null) {
                		if (playlist != null) {
                            
	                        Intent i = new Intent();
	                        i.setAction(ACTION_PLAYLIST_LOADED);
	                        i.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Stored so later EXPAND and SAVE requests act on this playlist.
	                        lastPlaylist = playlist;
	                        i.putExtra(EXTRA_FILENAME, filename);
	                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(i);
                      }
                	} else {
                        // Reached with status NOT_FOUND, STALE or ERROR_LOADING, and the receiver
                        // gets that status as an extra.
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                		
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
            	// Expands the playlist last loaded or set; if there is none, the request ends with
            	// ERROR_EXPANDING.
            	Playlist playlist = lastPlaylist;
            	Playlist expandedPlaylist = null;
            	String plid = null;
            	if (playlist != null) {
                	plid = playlist.id;
	                // The four resource IDs default to 0, which getStringArray cannot resolve, so
	                // the intent must supply all of them.
	                int files = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
	                int titles= intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
	                int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
	                int tracktypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this check, but savePlaylist then rejects it with
	                // ERROR_SAVING.
	                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null,plid);
                        return;
                    } else if (playlist != null) {
	                    Resources res = getResources();
	                    if (res != null) {
	                        // Kept in the field so a CANCEL or onDestroy can stop the expansion.
	                        expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
	                        if (expander != null) {
	                            String[] f = res.getStringArray(files);
	                            String[] t = res.getStringArray(titles);
	                            String[] d = res.getStringArray(descriptions);
	                            String[] tt = res.getStringArray(tracktypes);
	                            // The expanded playlist inherits the source's artist, album, genre
	                            // and image.
	                            expander.artist = playlist.artist;
	                            expander.album = playlist.album;
	                            expander.genre = playlist.genre;
	                            expander.imageUrl = playlist.imageUrl;
	                            expandedPlaylist = expander.expand(f, t, d,tt).build();
	                        }
	                    }
                    }
                    // A cancel during expansion discards the result, and lastPlaylist keeps the
                    // unexpanded playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null,plid);
                    } else if (expandedPlaylist != null) {
		                setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
		                if (expandedPlaylist != null) {
	                        Intent i = new Intent();
	                        i.setAction(ACTION_PLAYLIST_EXPANDED);
	                        i.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Replaces the source, so a later SAVE writes the expanded playlist.
	                        lastPlaylist = expandedPlaylist;
	                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        broadcastManager.sendBroadcast(i);
		                }
		                if (saveAfterExpanding) {
		                    // The save reports its own result as PLAYLIST_SAVED or ERROR, after
		                    // PLAYLIST_EXPANDED has gone out.
		                    savePlaylist(expandedPlaylist,filename);
		                }
		                
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null,plid);
                    }
            	} else {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            sendError(null,plid);
            	}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
            	// A null lastPlaylist or a missing filename ends in ERROR_SAVING.
            	savePlaylist(lastPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // the worker is still busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                	fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                // The request running on the worker goes on until it checks the flags.
                // IntentService's onDestroy quits its looper, so requests still queued are not
                // handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
