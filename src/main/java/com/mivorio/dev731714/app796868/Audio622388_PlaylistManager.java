/*
 * A background IntentService that loads, expands and saves one playlist on its worker thread,
 * taking queued requests one at a time and reporting each outcome through local broadcasts.
 * onStartCommand runs on the main thread and handles the cancel action before it is queued: it
 * sets a flag and cancels whichever loader or expander is current. onHandleIntent then dispatches
 * load, expand and save. Each step records a PlaylistStatus both in an instance field and in
 * private shared preferences, so other components can poll progress through the static readStatus
 * helpers. The playlist lives in a static field, and expand and save work on whatever a previous
 * load or setCurrentPlaylist left there.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio622388_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; it is written on the worker thread and read in onDestroy on
	 * the main thread, hence volatile, and it is copied into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the request in progress, replaced by each load and save; onStartCommand and
	 * onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset, so every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; written only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Created in onCreate, so every broadcast stays inside this app's process.
	 */
	private LocalBroadcastManager broadcaster;
	
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Preference key under which the status name is stored.
	 */
	private static final String STATUS_NAME = "STATUS";
	private static final String ACTION_ERROR = "com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
		
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio622388_PlaylistManager() {
		super("Audio622388_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * regardless of its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio622388_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, whereas a missing extra makes
		// onHandleIntent use a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String PREFIX = "com.mivorio.dev731714.app796868.Audio622388.PlaylistManager";
	public static String getPrefix() {
		return PREFIX + ".";
	}
	private SharedPreferences getPreferences() {
		return getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
	}
	/**
	 * commit writes synchronously, so the stored status is on disk before setStatus returns to the
	 * worker thread.
	 */
	private void storeStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the same preferences file that storeStatus writes, keyed by PREFIX; before any status
	 * has been stored it returns UNKNOWN, otherwise it maps the stored enum name back with
	 * valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_NAME)) {
			value = PlaylistStatus.valueOf(preferences.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The current status name is always attached so receivers can tell which stage failed;
	 * filename and playlist id are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}
	/**
	 * Returns the playlist only when it was read and is young enough, leaving the outcome in
	 * status; if the loader ends up cancelled without failing, status stays as it was and null is
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before the read so the time spent reading does not count toward the age.
				final long nowMillisecs = System.currentTimeMillis();
				storage.read(this, filename); //can throw IOException
 				
				if (!storage.isCancelled() && !storage.isFailed()) {
					long pl_downloadDate = storage.timestamp; //in milliseconds, based on System.currentTimeMillis()
					final long ageMillisecs = (nowMillisecs - pl_downloadDate); 
					// Example: with a limit of 86,400,000 ms and a timestamp two hours old, the
					// age is 7,200,000 ms and the playlist is FRESH; a timestamp in the future
					// gives a negative age and is STALE unless the limit is 0 or less.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.isFailed()) {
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
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS_NAME, status);
	}
	/**
	 * These helpers read the persisted status, so they work from any context without a reference
	 * to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is the writer and is left alone, so only loads in progress are
		// cancelled here; an expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); //default = max age of 1 day
				// A missing or empty filename fails at once without touching storage.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					//can be long-running... check cancelled
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Update everyone on the fabulous news!
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success, so a failed load
							// keeps the previous one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist; if none has been loaded the request ends with
				// ERROR_EXPANDING and an error broadcast carrying no id.
				final Playlist originalPlaylist = currentPlaylist;
				Playlist finalPlaylist = null;
				if (originalPlaylist != null) {
					final String playlistId = originalPlaylist.id;
					// The caller must supply all four string-array resource ids; the arrays are
					// handed to expander.expand together.
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME); //can be null if we don't want to save the playlist
 					// An empty filename turns saving off; a null filename still passes this test,
 					// and savePlaylist then rejects it and reports ERROR_SAVING.
 					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

 					// A cancel already received skips the expansion entirely.
 					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							//can be long-running... check cancelled
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if (expander != null) {
									final String[] files_ar = resources.getStringArray(files);
									final String[] titles_ar = resources.getStringArray(titles);
									final String[] descriptions_ar = resources.getStringArray(descriptions);
									final String[] trackTypes_ar = resources.getStringArray(trackTypes);
									// The expander constructor takes only id and name, so the
									// remaining metadata is copied over by hand.
									expander.album = originalPlaylist.album; //transfer all properties to expanded playlist
									expander.artist = originalPlaylist.artist;
									expander.genre = originalPlaylist.genre;
									expander.imageUrl = originalPlaylist.imageUrl;

									final Playlist expandedPlaylist = expander.expand(files_ar, titles_ar, descriptions_ar, trackTypes_ar).build();
									finalPlaylist = expandedPlaylist;
								}
							}
						}
					}
					//long-running - check cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (finalPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist; the static field is
						// switched to the expanded one just after.
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (finalPlaylist != null) {
							// Update everyone on the fabulous news!
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = finalPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// The save runs synchronously on this worker thread, so the status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(finalPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none, or with a missing filename,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist originalPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(originalPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand()
			}
		}
	}
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while a request may still be running on the worker,
			// which is why cancelling happens here; the intent still goes to super and reaches
			// onHandleIntent, where it is ignored.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }	
	/**
	 * Invalid input skips the write and SAVING entirely; an IOException from write leaves saved
	 * false, so both cases end in ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces storage with a writer for this playlist, which is why onDestroy skips
			// cancelling storage while the status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.write(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saved) {
			// Update everyone on the fabulous news!
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
