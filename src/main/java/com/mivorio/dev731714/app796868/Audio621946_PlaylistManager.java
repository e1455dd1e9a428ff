/*
 * Runs playlist work on a background worker thread. A LOAD request reads a stored playlist through
 * a Playlist.PlaylistLoader and rejects it when it is older than a limit. An EXPAND request builds
 * a fuller playlist from four string-array resources and may then save it, and a SAVE request
 * writes the shared playlist to a named file. Each outcome is reported with a local broadcast
 * carrying the filename, playlist id or status name, and every status change is kept both in a
 * field and in private SharedPreferences so the static isLoading, isSaving and isExpanding queries
 * can read it from other components.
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

public class Audio621946_PlaylistManager extends IntentService
{
    /**
     * Actions and broadcasts share this prefix, but the extra keys below use a different root, so
     * receivers must use the EXTRA_ constants rather than build keys from getActionPrefix.
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio621946.PlaylistManager.";
    public final static String ACTION_ROOT = ACTION_PREFIX + "action.";
    public final static String ACTION_CANCEL = ACTION_ROOT + "CANCEL";
    public final static String ACTION_EXPAND = ACTION_ROOT + "EXPAND";
    private final static String ACTION_LOAD = ACTION_ROOT + "LOAD";
    private final static String ACTION_SAVE = ACTION_ROOT + "SAVE";
    private final static String BROADCAST_ROOT = ACTION_PREFIX + "broadcast.";
    public final static String BROADCAST_ERROR = BROADCAST_ROOT + "ERROR";

    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ROOT + "PLAYLIST_EXPANDED";

    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_ROOT + "PLAYLIST_LOADED";

    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ROOT + "PLAYLIST_NOT_LOADED";

    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_ROOT + "PLAYLIST_SAVED";

    private final static String EXTRA_ROOT = "com.mivorio.dev731714.app796868.PlaylistManager.extra.";

    public final static String EXTRA_FILENAME = EXTRA_ROOT + "FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_ROOT + "PLAYLIST_ID";
    public final static String EXTRA_STATUS = EXTRA_ROOT + "STATUS";

    // The following extra keys are used when expanding or loading the playlist.

    public final static String EXTRA_FILES_RES_ID = EXTRA_ROOT + "FILES_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_ROOT + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_ROOT + "MAX_AGE_MILLISECS";

    private final static String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio621946.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    /** The playlist loaded, expanded or saved.  As a static field,
	 * this object is accessible from the main activity and any other
	 * activities that are created.
	 */    
    private static Playlist sharedPlaylist = null;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never cleared in this service instance, so later LOAD or EXPAND
     * requests handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * 
	 * @param context the context to pass to the Intent c'tor
	 * @return the Intent to pass to Context.startService()
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio621946_PlaylistManager.ACTION_LOAD, null, context,
				Audio621946_PlaylistManager.class);
		intent.putExtra(Audio621946_PlaylistManager.EXTRA_FILENAME,
				filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, overriding the one-day
		// default used when this extra is absent.
		intent.putExtra(
				Audio621946_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * 
	 * @return the action prefix common to all intent actions and broadcasts
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * 
	 * @return the current playlist; can be null
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * 
	 * @return true if expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it reflects the last status written by any instance,
		// which may be left over from an earlier run.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * 
	 * @return true if loading or expanding the playlist
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, so a caller checking either one sees an
		// expansion in progress.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * 
	 * @return true if saving or expanding the playlist
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
     * Makes the playlist accessible from the main activity and other activities.
	 * @param playlist the playlist to share
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * The service Intent's action must start with ACTION_PREFIX and must be one of the following:
	 * ACTION_EXPAND
	 * ACTION_LOAD
	 * ACTION_SAVE
	 * ACTION_CANCEL
	 *
	 */
	public Audio621946_PlaylistManager() {
		super("Audio621946_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast from this service goes through this manager, so only receivers
		// registered locally in the app get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
    	// The loader field also holds the writer created by savePlaylist, so it is left alone
    	// while saving to avoid abandoning a write part way.
    	if(status != PlaylistStatus.SAVING) { // careful about saving
			if(loader != null) {
		    	if(loader.isPending() || loader.isRunning()) {
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // hardly an instant kill, but try
		    	}
			}
    	}
    	if(expander != null) {
    		if(expander.isPending() || expander.isRunning()) {
    			expander.cancel(); // hardly an instant kill, but try
    		}
    	}
		super.onDestroy();
	}

    /**
	 * Handles the LOAD, EXPAND and SAVE actions on the service's worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				Playlist playlist = null;
				// A missing or empty filename skips loading entirely and is reported as
				// ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked only after the read returns; it can also come from
					// an expander left by an earlier EXPAND, and it overrides any status
					// loadPlaylist set.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// EXTRA_STATUS carries the reason loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						if(playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so a
								// receiver calling getSharedPlaylist sees the new one.
								setSharedPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if( ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the current shared playlist; with none,
				// ERROR_EXPANDING is broadcast without an id.
				Playlist playlist = sharedPlaylist;
				if(playlist != null) {
					String id = playlist.id;
					String[] files = null;
					String[] descriptions = null;
					String[] titles = null;
					String[] types = null;
					// A missing resource-id extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; if saving was requested, savePlaylist then
					// reports ERROR_SAVING.
					boolean doSave = !"".equals(filename);
					doSave = doSave && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources resources;
					Playlist expanded = null;
					// A CANCEL that arrived before this point stops the request before any
					// resources are read.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if(playlist != null && (resources = getResources()) != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descrResId);
								types = resources.getStringArray(typesResId);
								// The metadata is copied from the source playlist so the expanded
								// playlist keeps its album, image, artist and genre.
								expander.album = playlist.album;
								expander.imageUrl = playlist.imageUrl;
								expander.artist = playlist.artist;
								expander.genre = playlist.genre;
								Playlist.PlaylistExpander expandedExpander = expander.expand(files, titles, descriptions, types);
								expanded = expandedExpander.build();
							}
						}
					}
					// A cancel during expand wins even when build returned a playlist, so that
					// result is discarded.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if(expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is handed the source playlist here, while the shared
							// playlist becomes the expanded one.
							AudioService.onPlaylistExpanded(playlist);
							if(expanded != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setSharedPlaylist(expanded);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving happens after the EXPANDED broadcast, so receivers get it
							// before any SAVED or save-error broadcast.
							if(doSave) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever the shared playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if( ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if( ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread as soon as the intent arrives, so the
				// flag reaches the work in progress instead of waiting in the queue behind it;
				// stopSelf then leads to onDestroy, which repeats the cancellation.
				cancelled = true;
				if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, which onHandleIntent receives and
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Broadcasts the current status as an error.
	 * @param filename of the playlist; can be null
	 * @param playlistId of the playlist; can be null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_ERROR);
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);	
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);	
	}
	  
	/**
	 * 
	 * @param filename for storing the playlist xml
	 * @param maxAgeMs maximum age of the stored playlist; 0 or less means no limit
	 * @return the loaded playlist, or null if it is stale, cancelled or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel the read while it runs.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before the read, so time spent reading does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				// If the open is cancelled, the status stays LOADING and null is returned.
				if(!loader.isCancelled() && !loader.isFailed()) {
					// Example: with now 100,000,000, a timestamp of 10,000,000 and maxAgeMs
					// 86,400,000, the age is 90,000,000, which is over the limit, so the result is
					// STALE and null; a timestamp later than now gives a negative age and is also
					// stale.
					long age = now - loader.timestamp;
					if(maxAgeMs > 0L
							&& (age < 0L || age > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);	
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null && settings.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {	
			setStatus(PlaylistStatus.SAVING);
			// The writer replaces the loader field, which is why onDestroy skips cancelling it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void saveStatus(final String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the following broadcast goes out.
				editor.commit();
			}
		}
	}
	
	/**
	 * Every status change goes through here so the field and the stored preference agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
}
