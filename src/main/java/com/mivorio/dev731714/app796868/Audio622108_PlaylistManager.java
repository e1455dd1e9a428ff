/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each outcome as a local broadcast and stores a status in shared preferences, which the
 * static query methods read from any component. Requests arrive as intents built from the action
 * and extra names below. A cancel intent is handled on the main thread by flagging the running
 * loader or expander, and the worker checks those flags after each step. A static current playlist
 * links the steps: a load or expand sets it, and later save and expand requests read it.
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

public class Audio622108_PlaylistManager extends IntentService {
	
    /**
     * Preference file that holds only the status name under STATUS_KEY. The service and the static
     * readers share it.
     */
    private static final String PREFERENCES = "com.mivorio.dev731714.app796868.Audio622108.PlaylistManager";
    
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622108.PlaylistManager.";
    
    // Intent extras use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";
    
    /**
     * Lets other classes build or match action and broadcast names with the same prefix.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String STATUS_KEY = "STATUS";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * Static, so it outlives each service instance. It is written by setCurrentPlaylist and by the
     * loaded and expanded broadcasts, and read by save and expand requests.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while the worker thread uses them. During a save the loader also serves as the writer.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status set. setStatus keeps it in step with the stored
     * preference, and the broadcasts read it from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio622108_PlaylistManager() {
        super("Audio622108_PlaylistManager");
    }
    
    /**
     * A maximum age of 0 makes loadPlaylist accept a saved file of any age. Without this extra the
     * worker falls back to its own default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622108_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * read leaves the status at whatever the caller set.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        
	        try {
	            // The time is taken before the read, so age counts from the start of the request.
	            // Example: with a maximum age of 5000, a file stamped 3000 ms earlier gives 3000 ≤
	            // 5000, so FRESH. A file stamped 8000 ms earlier is STALE. A timestamp later than
	            // now gives a negative age and is also STALE.
	            long nowMillis = System.currentTimeMillis();
	            loader.read(this, fileName);
	            if (!loader.isCancelled() && !loader.isFailed()) {
		            long ageMillis = nowMillis - loader.timestamp;
		            // A non-positive maximum age accepts a saved playlist of any age.
		            if (maxAgeMillis <= 0
		                    || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
		                result = loader.toPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                // The audio service learns of the new playlist here, before the worker
		                // broadcasts it.
		                AudioService.onPlaylistLoaded(result);
		            } else {
		            	setStatus(PlaylistStatus.STALE);
		            }
	            } else if (loader.isFailed()) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        } catch (FileNotFoundException e) {
	            // Keeping a missing file apart from other read errors lets the not-loaded
	            // broadcast carry NOT_FOUND.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
        
        return result;
    }
    
    /**
     * These checks read the stored status, not the instance field, so they work from any component
     * with a context even when the service isn't running. A status left over from an earlier run
     * still counts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING 
    			|| status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING 
    			|| status == PlaylistStatus.EXPANDING);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored name is turned back
	 * into its enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
		// During a save the loader field holds the writer, so it is left running and only a read
		// is cancelled. An expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
	        if (loader != null &&
	        		(loader.isPending()
	        				|| loader.isRunning())) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
		}
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
            
        }
    	super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the request the
	 * worker is handling now. The cancel intent is still passed to super and later reaches
	 * onHandleIntent, where no branch matches it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        if (intent != null) {
            final String action = intent.getAction();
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

    /**
     * Writes the field and the preference together, so checks inside the service and the static
     * readers agree.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
    }

	private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	        	editor.putString(name, value.name());
	        	// commit writes synchronously, so the status is stored before the worker sends the
	        	// next broadcast.
	        	editor.commit();
	        }
        }
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;
        if (intent != null) {
            final String action = intent.getAction();
            // A save writes the static current playlist. Its status goes to SAVING here and again
            // inside savePlaylist.
            if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is absent, because createLoadIntent
                // always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
	                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
	                // Any of the three cancel signals turns the result into CANCELLED_LOADING,
	                // even if a playlist was read.
	                if (!cancelled
	                		&& (loader == null || !loader.isCancelled())
	                		&& (expander == null || !expander.isCancelled())) {
			            if (playlist != null) {
			                broadcastPlaylistLoaded(fileName, playlist);
			            } else {
		                	// The not-loaded broadcast carries the status loadPlaylist left, such
		                	// as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
		                	// nothing loaded.
		                	broadcastIntent = new Intent();
		                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		
		            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            		
		            		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

		            		broadcastManager.sendBroadcast(broadcastIntent);
			            }
	                } else {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(fileName, null);
	                }
                } else {
                	// A null or empty file name is rejected before any read is tried.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist originalPlaylist = currentPlaylist;
            	if (originalPlaylist != null) {
	            	String originalPlaylistId = originalPlaylist.id;
	                // Each of the four id extras must name a string-array resource. A missing
	                // extra yields id 0.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String fileName = intent.getStringExtra(EXTRA_FILENAME);
	                boolean saveAfterExpanding = false;
	                // Saving after expansion needs the flag. savePlaylist still rejects a null or
	                // empty name, which ends in ERROR_SAVING.
	                if (!"".equals(fileName)) {
	                	if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
	                		saveAfterExpanding = true;
	                	}
	                }
	                
	                Playlist expandedPlaylist = null;
	                
	                // A cancel that arrived before expansion started skips the resource reads
	                // entirely.
	                if (!cancelled) {
		                if (originalPlaylist != null) {
		                	Resources resources = getResources();
		                	if (resources != null) {
			                	expander = new Playlist.PlaylistExpander(originalPlaylist.id,
			                			originalPlaylist.name);
				                if (expander != null) {
				                    String[] files = resources.getStringArray(filesResId);
				                    String[] titles = resources.getStringArray(titlesResId);
				                    String[] descriptions = resources.getStringArray(descriptionsResId);
				                    String[] trackTypes = resources.getStringArray(trackTypesResId);
				                    Playlist.PlaylistExpander currentExpander = expander;
				                    // The expander takes the original playlist's artist, image, album and genre, and
				                    // the resource arrays give its tracks.
				                    currentExpander.artist = originalPlaylist.artist;
				                    currentExpander.imageUrl = originalPlaylist.imageUrl;
				                    currentExpander.album = originalPlaylist.album;
				                    currentExpander.genre = originalPlaylist.genre;
				                    // On success, build() produces the new playlist, and
				                    // broadcastPlaylistExpanded makes it the current one.
				                    expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
				                }
		                	}
		                }
	                } else {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, originalPlaylistId);
	                	return;
	                }
	                
	                // An expander cancelled during expand or build reports cancellation instead
	                // of success or error.
	                if (!(expander != null && expander.isCancelled())) {
		                if (expandedPlaylist != null)  {
		                	// The status is set before broadcasting, so EXPANDED is already stored
		                	// when receivers get the expanded broadcast and poll readStatus.
		                	setStatus(PlaylistStatus.EXPANDED);
		                	AudioService.onPlaylistExpanded(originalPlaylist);
		                	broadcastPlaylistExpanded(expandedPlaylist);
		                	// The save runs after the expanded broadcast, so a save failure moves
		                	// the status from EXPANDED to ERROR_SAVING.
		                	if (saveAfterExpanding) {
		                		savePlaylist(expandedPlaylist, fileName);
		                	}
		                } else {
		                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                	broadcastError(null, originalPlaylistId);
		                }
	                } else {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, originalPlaylistId);
	                }
            	} else {
                	// With no current playlist there is nothing to expand, so the error carries
                	// neither a file name nor an id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            }
        }
    }

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The loaded playlist becomes the shared current playlist before receivers are told,
			// so they can fetch it with getCurrentPlaylist.
			currentPlaylist = playlist;
			
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
    /**
     * A null playlist or an empty name skips the write and ends at ERROR_SAVING with an error
     * broadcast. An IOException during the write does the same after its stack trace is printed.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
        	setStatus(PlaylistStatus.SAVING);
        	// The loader built from a playlist acts as the writer and is stored in the shared
        	// field. onDestroy checks that field against the SAVING status.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
		        try {
		            loader.write(this, fileName);
		            setStatus(PlaylistStatus.SAVED);
		            broadcastPlaylistSaved(fileName);
		            saved = true;
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
        	} else {
        		return;
        	}
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);        	
        }
    }

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The expanded playlist replaces the current one, so a following save or expand works
			// on it.
			currentPlaylist = playlist;
			
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * The status extra comes from the current field, so each caller sets the failing status first.
	 * The file name and id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
