/*
 * Runs playlist loading, expansion and saving as queued jobs on a background worker thread, driven
 * by intents whose actions are defined here. Each job records its progress as a PlaylistStatus in
 * private shared preferences, so the static status checks can query it from anywhere with a
 * context. Each job announces its outcome through local broadcasts that carry the filename,
 * playlist id or status. Loaded and expanded playlists go into a static field, and expand and save
 * jobs act on whatever a previous load, expansion or setCurrentPlaylist call left there. A cancel
 * intent is intercepted in onStartCommand, so it can flag and stop the loader and expander while
 * another job is still running.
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

public class Audio622018_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.mivorio.dev731714.app796868";
	/**
	 * Actions and broadcast names share ACTION_PREFIX, but extras use META_PREFIX, which lacks the
	 * class segment, so receivers should use these constants rather than rebuild the strings.
	 */
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio622018.PlaylistManager.";
	private static final String PER_PACKAGE_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String META_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
		
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = META_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = META_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = META_PREFIX + "extra.PLAYLIST_ID";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = META_PREFIX + "extra.MAX_AGE_MILLISECS";
	//These are used with ACTION_EXPAND
	public static final String EXTRA_FILES_RES_ID = META_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = META_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = META_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = META_PREFIX + "extra.TRACK_TYPES_RES_ID";
	//Used with ACTION_EXPAND if we want to save the expanded playlist immediately
	public static final String EXTRA_SAVE_AFTER_EXPANDING = META_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These go through LocalBroadcastManager, so only receivers registered in this process with
	 * that manager get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PER_PACKAGE_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PER_PACKAGE_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PER_PACKAGE_BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PER_PACKAGE_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PER_PACKAGE_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * This names the private preferences file that holds the last status under SAVED_STATUS_KEY.
	 */
	private static final String PREFERENCES_KEY = "com.mivorio.dev731714.app796868.Audio622018.PlaylistManager";
	private static final String SAVED_STATUS_KEY = "STATUS";
	
	/**
	 * These are volatile because onDestroy and onStartCommand touch them on the main thread, while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	//Set from onStartCommand when a cancel request arrives
	private volatile boolean cancelled;
	
	/**
	 * It is static so that it outlives each service instance, which IntentService stops once its
	 * queue is empty; the package-level accessors let other classes read or seed it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
			
	/**
	 * The in-memory copy is what error and not-loaded broadcasts report, while readStatus sees
	 * only the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Each change is written through with commit, which blocks until stored, so a readStatus call
	 * right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(SAVED_STATUS_KEY, status);
	}
	
    public Audio622018_PlaylistManager()
	{
        // The name is given to the worker thread.
        super("Audio622018_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * The max age of 0 here differs from a bare LOAD intent, whose missing extra falls back to one
	 * day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio622018_PlaylistManager.ACTION_LOAD, null, context, Audio622018_PlaylistManager.class);
		intent.putExtra(Audio622018_PlaylistManager.EXTRA_FILENAME, filename);
		//Zero disables the age check when loading
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The write happens only for a non-null playlist and a non-empty filename; anything else, and
	 * any IOException from the write, falls through to ERROR_SAVING and an error broadcast with
	 * the filename. Replacing the loader field lets onDestroy and a cancel reach this writer.
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.write(this, filename);
				// The success path returns early, so the error lines below run only on failure.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns the playlist only when it is fresh enough; null means stale, missing, failed or
	 * cancelled, with the reason left in status. A cancelled read sets no status here, so the
	 * status stays LOADING until onHandleIntent checks the loader.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
		loader = new PlaylistLoader();	
		if (loader == null) {
			return null;
		}
		try {
			// now is taken before the read, so the age includes the read time. Example: with the
			// one-day default of 86400000 and a timestamp two hours before now, age is 7200000 and
			// the playlist is FRESH. A timestamp after now gives a negative age, which is STALE
			// unless maxAgeMillis is zero or less.
			long now = System.currentTimeMillis();
			loader.read(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long age = now - loader.timestamp;
				
				//A max age of zero or less accepts a playlist of any age
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller updates currentPlaylist or
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        catch (FileNotFoundException ex) {
          setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
        }
		return playlist;
	}
	
	/**
	 * Reads the persisted status so callers outside the service can check it; with no stored entry
	 * the result is UNKNOWN. The stored string must match a PlaylistStatus constant name for
	 * valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(SAVED_STATUS_KEY)) {
				String value = preferences.getString(SAVED_STATUS_KEY, PlaylistStatus.UNKNOWN
						.name());
				status = PlaylistStatus.valueOf(value);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The key is always SAVED_STATUS_KEY in this class, so each write overwrites the previous
	 * status.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name()).commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio622018_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio622018_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Null arguments are left out of the intent, so receivers must handle a missing filename or
	 * id. The status extra reads the current field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio622018_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio622018_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio622018_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio622018_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		//A playlist being saved is left to finish
		if (status != PlaylistStatus.SAVING) {
			// The loader is stopped by setting its state directly, while the expander is stopped
			// through its cancel method.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on its worker thread, so jobs never
		// overlap within one service instance.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			//Defaults to one day
			final long maxAgeMillisc = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
			
			// A missing or empty filename stops the job before any file access.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisc);
			// A cancel can arrive during the read, so this check comes after loadPlaylist and
			// replaces whatever result it produced with CANCELLED_LOADING and an error broadcast.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// EXTRA_STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null) {
				Intent notLoaded = new Intent();
				notLoaded.setAction(Audio622018_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				notLoaded.putExtra(Audio622018_PlaylistManager.EXTRA_STATUS, status.name());
				notLoaded.putExtra(Audio622018_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoaded);
			}
			else {
				Intent loaded = new Intent();
				loaded.setAction(Audio622018_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced only on success, so a failed load leaves the
				// previous playlist in place.
				currentPlaylist = playlist;
				loaded.putExtra(Audio622018_PlaylistManager.EXTRA_FILENAME, filename);
				loaded.putExtra(Audio622018_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loaded);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Copying the static field into a local keeps every later step on the same playlist,
			// even if the field changes meanwhile.
			Playlist originalCurrentPlaylist = currentPlaylist;
			if (originalCurrentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			String source = originalCurrentPlaylist.id;
			// Missing resource id extras default to 0 and are passed unchanged to getStringArray.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an explicitly empty filename turns saving off; a missing filename still passes,
			// and savePlaylist then records ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// A cancel that arrived before the expansion started ends the job, reporting the
			// original playlist id.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalCurrentPlaylist.id);
				return;
			}
			else if (originalCurrentPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new PlaylistExpander(originalCurrentPlaylist.id, originalCurrentPlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						PlaylistExpander currentExpander = expander;
						// The metadata is copied from the original playlist before expand runs, so
						// the built playlist carries it.
						currentExpander.folder = originalCurrentPlaylist.folder;
						currentExpander.artist = originalCurrentPlaylist.artist;
						currentExpander.imageUrl = originalCurrentPlaylist.imageUrl;
						currentExpander.album = originalCurrentPlaylist.album;
						playlist = currentExpander.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			
			//The expander has been cancelled so it's irrelevant what data we retrieved
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the playlist as it was before expansion; currentPlaylist
				// switches to the expanded one just after.
				AudioService.onPlaylistExpanded(originalCurrentPlaylist);
				
				if (playlist != null) {
					Intent expanded = new Intent();
					expanded.setAction(Audio622018_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expanded.putExtra(Audio622018_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(expanded);
				}

				// Saving runs on the same worker thread after the expanded broadcast, so status
				// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, source);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// SAVING is set here and again inside savePlaylist, which treats a null
			// currentPlaylist as a save error.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			//Cancelling is handled in onStartCommand, so that it takes effect immediately
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				//If cancelled is true, it should stop any of the other functions which are set to remember this flag
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
