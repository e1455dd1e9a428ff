/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions start with the broadcast prefix.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so other components can poll it through readStatus and the isLoading, isSaving and isExpanding
 * helpers. A successful load or expand replaces the static currentPlaylist, which later save and
 * expand requests read. Cancel intents are handled in onStartCommand on the main thread, where
 * they flag whichever loader or expander is in progress while onHandleIntent keeps working through
 * its queue.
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

public class Audio622069_PlaylistManager extends IntentService {

	/**
	 * Set by onStartCommand when a cancel intent arrives and read by the load and expand branches
	 * of onHandleIntent; volatile because those run on different threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name so receivers can tell why a request failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save and kept in a field so that onStartCommand and onDestroy can
	 * cancel the one in progress from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives any one service instance; it changes only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	
	public Audio622069_PlaylistManager() {
		super("Audio622069_PlaylistManager");
	}

	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.action.LOAD";	
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.action.CANCEL";
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.";
	
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast."; 
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622069.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Without the max age extra, onHandleIntent would apply its one day default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622069_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// a max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled, and setStatus records
	 * which case it was. On cancellation the caller's LOADING status is left in place. For
	 * example, with a max age of 86,400,000 and a file written 172,800,000 ms ago, fileAge exceeds
	 * the limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}
		
		try {
			// Taken before the read, so the time spent reading does not count toward the file's
			// age.
			long now = System.currentTimeMillis();
			loader.read(this, fileName);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long fileAge = now - loader.timestamp;
				// A negative age means the stored timestamp is later than now, and it is treated
				// as stale as well.
				if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService gets the new playlist before currentPlaylist is replaced and
					// the load is broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			} else if (!loader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));				
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
	 * broadcast without passing through SAVING. An IOException from the write ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = true;
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.write(this, fileName);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			} catch(IOException e) {
				e.printStackTrace();
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field and the preference are always updated together, so a broadcast and a readStatus
	 * poll report the same value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		storeStatus(PREF_STATUS, value);
	}
	
	private void broadcastSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		
		broadcaster.sendBroadcast(i);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Null file names or ids are left out of the intent, so receivers must check whether each
	 * extra is present.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, while isExpanding matches only
	 * EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every result is reported through this manager, so it must be set here before
		// onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is writing and is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so pollers see the request as
				// soon as it starts.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when the intent has no max age
				// extra.
				long defaultMaxAgeMilliSecs = (1000 * 60 * 60 * 24);	// 1 day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMilliSecs);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist newPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation is checked only after loadPlaylist returns, and any of the
					// three flags overrides whatever status the load stored.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							i.putExtra(EXTRA_FILENAME, fileName);
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							
							broadcaster.sendBroadcast(i);
						}
						
						return;
					} else {
						// Sent for STALE, NOT_FOUND and ERROR_LOADING, as well as when a
						// cancellation flag was not set on any of the three objects checked above.
						Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, fileName);
						
						broadcaster.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a playlist from an earlier load or from setCurrentPlaylist;
				// without one the request fails at once.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist newPlaylist = null;

				String playlistId = oldPlaylist.id;
				// Callers must supply valid string-array ids, because getStringArray throws
				// Resources.NotFoundException for an id of 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off, but a null one does not, and savePlaylist
				// then reports ERROR_SAVING for it.
				final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Keeps the old playlist's id and name and copies its other metadata
						// below, so only the tracks change.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							final String[]	fileNamesData = resources.getStringArray(filesResId),
											titlesData = resources.getStringArray(titlesResId),
											descriptionsData = resources.getStringArray(descriptionsResId),
											trackTypesData = resources.getStringArray(trackTypesResId);
							
							expander.album = oldPlaylist.album;
							expander.genre = oldPlaylist.genre;
							expander.artist = oldPlaylist.artist;
							expander.imageUrl = oldPlaylist.imageUrl;
	
							// The four arrays are passed in the same order they were read, one per
							// track field.
							newPlaylist = expander.expand(fileNamesData, titlesData, descriptionsData, trackTypesData).build();
						}
					} 	 
				}
				
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the old playlist before currentPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(oldPlaylist);
					if (newPlaylist != null) {
						Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						
						broadcaster.sendBroadcast(i);
					}
					
					// The save comes after the expanded broadcast, so the status moves from
					// EXPANDED through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this intent reaches the front of the
				// queue.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread, so a cancel takes effect while the worker thread is still busy. The
	 * cancel intent is still passed to super, which queues it, and onHandleIntent then ignores it.
	 * stopSelf() asks the service to stop, which leads to onDestroy cancelling anything still
	 * pending or running.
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
}
