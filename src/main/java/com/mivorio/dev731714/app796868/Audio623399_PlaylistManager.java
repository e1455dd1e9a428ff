/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. Each
 * outcome goes out as a local broadcast, and progress is kept as a PlaylistStatus that setStatus
 * stores in a field and also persists to shared preferences, so other components can poll it
 * through readStatus and the is* helpers. A load reads a file through a PlaylistLoader, checks its
 * age and, on success, keeps the result in the static currentPlaylist. Expand and save both work
 * on that static playlist, so a load or setCurrentPlaylist must come first. Cancellation arrives
 * through onStartCommand on the main thread, which sets shared volatile fields that the worker
 * checks after loading and around expanding.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio623399_PlaylistManager extends IntentService {
    /**
     * Replaced for each load and each save; onStartCommand and onDestroy change its state from the
     * main thread while the worker uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created per expand request and cancelled from the main thread by onStartCommand or
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request on the main thread and read by the worker after loading and before
     * and after expanding.
     */
    private volatile boolean cancelled;
    /**
     * Last value given to setStatus; broadcastError and the not-loaded broadcast copy its name, so
     * it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent,
     * so every send finds it set.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and stays readable
     * through getCurrentPlaylist after the service stops.
     */
    private static Playlist currentPlaylist;

	public Audio623399_PlaylistManager() {
        super("Audio623399_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent sent
     * without that extra gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio623399_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        long maxAge = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so a save under way is left alone; a
        // pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Returns null when the load is cancelled, aborted, stale, missing or fails. Status stays
     * LOADING on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;

        // Stored in the field before reading so a cancel arriving during read reaches this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
	    		long startTime = System.currentTimeMillis();
	    		loader.read(this, filename);
				
				// Was the playlist cancelled?
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
        		// If not too old, then deserialize it
				else {
	        		// Example: with maxAge 86400000 and a timestamp 90000000 ms before startTime,
	        		// age is 90000000 and the result is STALE; a timestamp later than startTime
	        		// gives a negative age, also STALE; a maxAge of 0 or less skips the check.
	        		long age = startTime - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// FRESH and the AudioService notice come only after conversion, so an
						// IOException thrown by toPlaylist ends in ERROR_LOADING instead.
						ret = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				}
            } catch (FileNotFoundException fe) {
        		// Caught ahead of the general IOException, of which it is a subclass, so a missing
        		// file is reported as NOT_FOUND rather than ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}            
        }
        
        return ret;
    }

    /**
     * Every status change passes through here, which keeps the field and the persisted "STATUS"
     * entry in step.
     */
    private void setStatus(PlaylistStatus aStatus) {
    	status = aStatus;
    	writeStatus("STATUS", status);
    }
    
	/**
	 * Request actions read by onHandleIntent; CANCEL does its work in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.action.SAVE";
    
	public static final String BASE_ACTION_BROADCAST = "com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.broadcast.";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = BASE_ACTION_BROADCAST + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BASE_ACTION_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = BASE_ACTION_BROADCAST + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BASE_ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_ERROR = BASE_ACTION_BROADCAST + "ERROR";

	/**
	 * Extra keys use a prefix without the Audio623399 segment that the action names carry.
	 */
	public static final String BASE_EXTRA_DATA = "com.mivorio.dev731714.app796868.PlaylistManager.";
	public static final String EXTRA_PLAYLIST_ID = BASE_EXTRA_DATA + "extra.PLAYLIST_ID";    
	public static final String EXTRA_STATUS = BASE_EXTRA_DATA + "extra.STATUS";
    public static final String EXTRA_FILENAME = BASE_EXTRA_DATA + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRA_DATA + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = BASE_EXTRA_DATA + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = BASE_EXTRA_DATA + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRA_DATA + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = BASE_EXTRA_DATA + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRA_DATA + "extra.SAVE_AFTER_EXPANDING";    
    
    /**
     * Returns the prefix that every ACTION_BROADCAST_* value begins with.
     */
    public static String getActionPrefix() {
    	return BASE_ACTION_BROADCAST;
    }

	/**
	 * Name of the private preferences file that holds the single "STATUS" entry.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev731714.app796868.Audio623399.PlaylistManager";

	/**
	 * Sets the playlist that later expand and save requests operate on.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before it is queued,
            // so a cancel takes effect at once instead of waiting behind the request it should
            // stop; the cancel intent is still passed to super and queued, where onHandleIntent
            // ignores it.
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
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	Playlist playlist = null;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set before the filename is validated, so pollers see work under way;
            	// a null or empty filename then becomes ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Defaults to 86400000 ms, one day, when the sender set no max age.
        		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
        				86400000L);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
                else {
                	playlist = loadPlaylist(filename, maxAge);                
    				// Any of the three cancel signals overrides the load result, even when a
    				// playlist was read, and currentPlaylist is then left unchanged.
    				if (cancelled || (loader != null && loader.isCancelled()) 
    						|| (expander != null && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
    				else {
                        if (playlist != null) {
                            if (playlist != null) {
                            	Intent loadedIntent = new Intent();
                            	loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            	// Stored before broadcasting so receivers can fetch it with
                            	// getCurrentPlaylist.
                            	currentPlaylist = playlist;
                            	loadedIntent.putExtra(
                            			EXTRA_FILENAME, filename);
                            	loadedIntent.putExtra(
                            			EXTRA_PLAYLIST_ID, playlist.id);
                            	broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        else {
                        	Intent notLoadedIntent = new Intent();
                        	notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// status holds the reason set in loadPlaylist, such as NOT_FOUND,
                        	// STALE or ERROR_LOADING, which lets receivers tell the cases apart.
                        	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        	broadcastManager.sendBroadcast(notLoadedIntent);
                        	return;
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Expanding uses the static current playlist, so a successful load or
                // setCurrentPlaylist must come first.
                playlist = currentPlaylist;
                if (playlist == null)  {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                else {
                	String playlistId = playlist.id;                	            		
                    // Resource ids default to 0; all four must be supplied, because getStringArray
                    // throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one does not: with the extra
                    // true and no filename, savePlaylist is called with null and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : 
                    	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // Checked before any resource is read, so a cancel sent earlier skips the work
                    // entirely.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    	return;
                    }
                    else if (playlist != null) {
                    	Resources resources = this.getResources();
                    	if (resources != null) {
                    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    		if (expander != null) {
		                    	String[] aFiles = resources.getStringArray(filesResId);
		                    	String[] aTitles = resources.getStringArray(titlesResId);
		                    	String[] aDescriptions = resources.getStringArray(descriptionsResId);
		                    	String[] aTrackTypes = resources.getStringArray(trackTypesResId);
		                    	// The expander is built from only the id and name, so the other
		                    	// playlist fields are copied over before expanding.
		                    	expander.genre = playlist.genre;
		                    	expander.imageUrl = playlist.imageUrl;
		                    	expander.artist = playlist.artist;
		                    	expander.album = playlist.album;
		                    	expandedPlaylist = expander.expand(aFiles, aTitles, aDescriptions, aTrackTypes).build();
                    		}
                    	}
                    }
                    // A cancel that arrives while expanding discards the result.
                    if (expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    					return;
    				}
                    else if (expandedPlaylist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);

                    	AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                        	Intent loadedIntent = new Intent();
                        	loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// Replaced before the broadcast so receivers and later expand or save
                        	// requests see the expanded playlist.
                        	currentPlaylist = expandedPlaylist;
                        	loadedIntent.putExtra(
                        			EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        	broadcastManager.sendBroadcast(loadedIntent);
                        }
                        
                        if (saveAfterExpanding) {
                        	// Runs on the same worker thread after the broadcast, moving the
                        	// status on to SAVING and then SAVED or ERROR_SAVING.
                        	this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
        		// Saves the static current playlist; a null playlist or missing filename ends in
        		// ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
        		// Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Missing input yields ERROR_SAVING and an error broadcast; otherwise the playlist is written
     * through a PlaylistLoader built from it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
        else {
        	setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field points a later cancel at this writer; onDestroy leaves it
            // alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
            	return;
            }
            try {
        		loader.write(this, filename);
            	// SAVED is set only after write returns without an exception.
            	setStatus(PlaylistStatus.SAVED);
        		broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
            	broadcastError(filename, null);
			}
        }    	
    }

    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);		    	
    }
    
    /**
     * Carries the current status name, so callers set the failing status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(ACTION_BROADCAST_ERROR);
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
   
    private void writeStatus(String key, PlaylistStatus status) {    
    	// commit writes synchronously, so the new value is on disk by the time setStatus returns.
    	SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN until a status has been written; valueOf accepts the stored text because
     * writeStatus only ever stores enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
        	ret = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    	
    	return ret;
    }
    
    /**
     * Reports true for EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {    
    	PlaylistStatus status = Audio623399_PlaylistManager.readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);    	
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {    
    	PlaylistStatus status = Audio623399_PlaylistManager.readStatus(contextWrapper);
    	return (status == PlaylistStatus.EXPANDING);    	
    }
    
    /**
     * Reports true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {    
    	PlaylistStatus status = Audio623399_PlaylistManager.readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);    	
    }
    
}
