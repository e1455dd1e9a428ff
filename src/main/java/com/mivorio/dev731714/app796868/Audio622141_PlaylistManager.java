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
 * Manages playlist in a background thread.
 *
 * see IntentService
 */
public class Audio622141_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value given to setStatus. It is volatile because onDestroy reads it on the
	 * main thread and the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the latest loader, whether it loads or saves. onStartCommand and onDestroy cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * ACTION_CANCEL sets this in onStartCommand on the main thread, possibly while the worker is
	 * still inside onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * This is static, so it outlives this service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist. ACTION_EXPAND and ACTION_SAVE work on whatever it
	 * holds.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

    public Audio622141_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio622141_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service perform action Load with the
     * given filename.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
			   Audio622141_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
	    // Zero disables the age check, so it is never stale
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
			    0L);
        return intent;
    }

    /**
     * Do a complete load of a playlist from a file given its filename.
     *
     * @param filename to load
     * @param maxAgeMillis max age of a playlist
     * @return the loaded playlist or null if this didn't work for some reason
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
	    // Only the fresh path assigns this. It stays null on a cancelled or failed open, a stale
	    // file, a missing file or a read error.
	    Playlist playlist = null;

	    loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
		    try {
			    // Current time, taken before the file is opened.
			    long whenCreatedMillis = System.currentTimeMillis();

			    // Try to actually open the file
			    loader.read(this, filename);

			    // A cancelled open changes no status here, so the status stays LOADING as the
			    // caller set it.
			    if (!loader.isCancelled() && !loader.isFailed()) {
				    // Check the age of the file we have opened
				    long ageMillis = whenCreatedMillis - loader.timestamp;
				    // A max age of zero or less skips the check. Otherwise the age must be from 0
				    // to maxAgeMillis inclusive. A file stamped 1,000 ms ago passes a one-day
				    // limit of 86,400,000 ms. A timestamp in the future gives a negative age and
				    // is stale.
				    if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
					    // Read the playlist
					    playlist = loader.toPlaylist(this);
					    // AudioService receives the playlist before onHandleIntent checks for
					    // cancellation, so a cancel after this point still leaves AudioService
					    // holding it.
					    setStatus(PlaylistStatus.FRESH);
					    // And hand the playlist to the AudioService
					    AudioService.onPlaylistLoaded(playlist);
				    } else {
					    // The saved playlist is too old
					    setStatus(PlaylistStatus.STALE);
				    }
			    } else if (loader.isFailed()) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
			    }
		    } catch (FileNotFoundException e) {
			    // The status set on each failure path here is what broadcastPlaylistNotLoaded
			    // later sends as EXTRA_STATUS.
			    setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
			    e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
		    }
	    }

	    return playlist;
    }

    /**
     * Save the current playlist to a given file.
     *
     */
    private void savePlaylist(Playlist playlist, final String filename) {
	    // Every path that does not save ends in ERROR_SAVING and an error broadcast: a null
	    // playlist, a null or empty filename, or an IOException.
	    boolean ok = false;
	    if (playlist != null && filename != null && !"".equals(filename)) {
		    setStatus(PlaylistStatus.SAVING);
		    // This replaces the loader field, so a cancel arriving now reaches the saving loader.
		    loader = new Playlist.PlaylistLoader(playlist);
		    if (loader != null) {
			    try {
				    loader.write(this, filename);
				    ok = true;
				    // SAVED is stored before the broadcast, so receivers calling readStatus see
				    // it.
				    setStatus(PlaylistStatus.SAVED);
				    broadcastPlaylistSaved(filename);
			    } catch (IOException e) {
				    e.printStackTrace();
			    }
		    }
	    }
	    if (!ok) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    // The filename may be null here, and broadcastError then leaves EXTRA_FILENAME out.
		    broadcastError(filename, null);
	    }
    }

	/**
	 * Read the status of this class from shared preferences
	 *
	 * @return status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// Enum.valueOf throws IllegalArgumentException if the stored name is not a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * Save a status to the shared preferences.
	 *
	 * @param prefKey is key to store in preferences
	 * @param playlistStatus status to store
	 */
	private void saveStatus(String prefKey, PlaylistStatus playlistStatus) {
		SharedPreferences prefs =
				getSharedPreferences(PREF_FILE,MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, playlistStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Set the status
	 *
	 * @param newStatus to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Both copies must change: the field for this instance, and the preferences for the static
		// checks that have no service instance.
		status = newStatus;
		// Make sure it gets saved.
		saveStatus(PREF_STATUS, newStatus);
	}

	/**
	 * This should be used to determine if currently expanding.
	 *
	 * @param contextWrapper is wrapper from which common information can
     *                       be read
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// This reads the persisted status, so it reports the last stored value even after the
		// service has stopped.
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	/**
	 * This should be used to determine if currently loading or expanding.
	 *
	 * @param contextWrapper is wrapper from which common information can
     *                       be read
	 * @return true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus= readStatus(contextWrapper);
		return PlaylistStatus.LOADING == currentStatus ||
				PlaylistStatus.EXPANDING == currentStatus;
	}

	/**
	 * This should be used to determine if currently saving or expanding.
	 *
	 * @param contextWrapper is wrapper from which common information can
     *                       be read
	 * @return true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus= readStatus(contextWrapper);
		return PlaylistStatus.SAVING == currentStatus ||
				PlaylistStatus.EXPANDING == currentStatus;
	}

	/**
	 * Called when the service is created
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method needs this. They are called only from onHandleIntent, which runs
		// after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Cancels a started or running load and expansion, but leaves the loader alone while the
	 * status is SAVING.
	 */
	@Override
	public void onDestroy() {
		// Cancel any outstanding loading or expanding
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Broadcast manager to send out message that this process
	 * failed.
	 *
	 * @param filename to save to
	 * @param uuid of playlist that failed to expand 
	 */
	private void broadcastError(String filename, String uuid) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status just set, so receivers can tell a cancellation from a failure. The
		// filename and id extras are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (uuid != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, uuid);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast manager to send out data that the playlist has loaded.
	 *
	 * @param playlist containing tracks
	 * @param filename to save to
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before the broadcast so a receiver calling getCurrentPlaylist gets this playlist.
		// The playlist must be non-null here.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast manager to send out data that the playlist has not loaded.
	 *
	 * @param filename to save to
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast manager to send out data that the playlist has expanded.
	 *
	 * @param expandedPlaylist containing full tracks
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the original, so later ACTION_SAVE and ACTION_EXPAND
		// requests work on it.
		currentPlaylist = expandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID,
				expandedPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast manager to send out data that the playlist has saved.
	 *
	 * @param filename to save to
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent with command to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
		    final String action = intent.getAction();

		    if (ACTION_LOAD.equals(action)) {
			    // Start with this playlist to load
			    setStatus(PlaylistStatus.LOADING);

			    // Intents from createLoadIntent carry a max age of 0. The one-day default of
			    // 86,400,000 ms applies only when the extra is absent.
			    final String filename =
					    intent.getStringExtra(EXTRA_FILENAME);

			    // Maximum age of the saved playlist (a day by default)
			    final long maxAgeMillis = intent.getLongExtra(
					    EXTRA_MAX_AGE_MILLISECS,
					    (long) 1000 * 3600 * 24);

			    if (filename != null && !"".equals(filename)) {
				    // Try to do the load
				    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				    // If a cancellation occurred during the load
				    // then go with the cancelled status
				    if (cancelled || (loader != null && loader.isCancelled()) ||
						       (expander != null && expander.isCancelled())) {
					    // A cancel seen after the load overrides its result, even a fresh playlist
					    // already given to AudioService.
					    setStatus(PlaylistStatus.CANCELLED_LOADING);
					    // Send message that playlist was cancelled.
					    broadcastError(filename, null);
				    } else {
					    // The not-loaded broadcast carries the status left by loadPlaylist: STALE,
					    // NOT_FOUND or ERROR_LOADING.
					    if (playlist != null) {
						    // Send message that playlist was loaded.
						    broadcastPlaylistLoaded(playlist, filename);
					    } else {
						    // Send message that playlist was not loaded.
						    broadcastPlaylistNotLoaded(filename);
					    }
				    }
			    } else {
				    setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(filename, null);
			    }

		    } else if (ACTION_EXPAND.equals(action)) {
			    // Start with this playlist to expand
			    setStatus(PlaylistStatus.EXPANDING);

			    // Get playlist to expand
			    final Playlist original = currentPlaylist;

			    if (original != null) {
				    // Taken before expanding so the error broadcasts can still name the playlist.
				    String uuid = original.id;

				    // All four resource ids are required. An absent extra gives 0, which names no
				    // resource.
				    int filesIdNum =
						    intent.getIntExtra(EXTRA_FILES_RES_ID,
								    0);

				    int titlesIdNum =
						    intent.getIntExtra(EXTRA_TITLES_RES_ID,
								    0);

				    int descriptionsIdNum =
						    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
								    0);

				    int trackTypesIdNum =
						    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
								    0);

				    String filename =
						    intent.getStringExtra(EXTRA_FILENAME);

				    // A null filename passes this test, and savePlaylist then reports
				    // ERROR_SAVING.
				    boolean save = (
						    !"".equals(filename) &&
						    intent.getBooleanExtra(
								    EXTRA_SAVE_AFTER_EXPANDING,
								    false)
				    );

				    Playlist playlist = null;

				    // Only the flag is checked before starting. A cancel during expansion shows up
				    // through the expander afterwards.
				    if (cancelled) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    // Send message that playlist did not expand
					    broadcastError(null, original.id);
					    return;
				    } else {

					    Resources res = this.getResources();
					    if (res != null) {

						    expander =
								    new Playlist.PlaylistExpander(original.id,
										    original.name);
						    if (expander != null) {

							    // Retrieve the local data lists
							    String[] files = null;
							    String[] titles = null;
							    String[] descriptions = null;
							    String[] trackTypes = null;

							    files = res.getStringArray(filesIdNum);
							    titles = res.getStringArray(titlesIdNum);
							    descriptions = res.getStringArray(descriptionsIdNum);
							    trackTypes = res.getStringArray(trackTypesIdNum);

							    // Copy the playlist's settings to the expander
							    expander.imageUrl = original.imageUrl;
							    expander.album = original.album;
							    expander.genre = original.genre;
							    expander.artist = original.artist;

							    // Expand the playlist with the local track lists
							    // and then retrieve it
							    playlist =
									    expander
											    .expand(files,
													    titles,
													    descriptions,
													    trackTypes).build();
						    }
					    }
				    }

				    // Expanding was cancelled.
				    if (expander != null && expander.isCancelled()) {
					    // A cancelled expander takes precedence over a non-null result.
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    // Send message that playlist did not expand
					    broadcastError(null, uuid);
				    } else if (playlist != null) {
					    // AudioService receives the original, while the broadcast and
					    // currentPlaylist get the expanded playlist.
					    setStatus(PlaylistStatus.EXPANDED);
					    // Hand the original playlist to the AudioService
					    AudioService.onPlaylistExpanded(original);
					    // Send message that playlist did expand
					    broadcastPlaylistExpanded(playlist);
					    if (save) {
						    // Saving runs after the expanded broadcast, so the stored status ends
						    // as SAVED or ERROR_SAVING rather than EXPANDED.
						    savePlaylist(playlist, filename);
					    }
				    } else {
					    setStatus(PlaylistStatus.ERROR_EXPANDING);
					    broadcastError(null, uuid);
				    }
			    } else {
				    // With no playlist to expand, the error broadcast carries no id.
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
			    }
		    } else if (ACTION_SAVE.equals(action)) {
			    // Saves whatever currentPlaylist holds. A null playlist or filename ends in
			    // ERROR_SAVING.
			    setStatus(PlaylistStatus.SAVING);
			    savePlaylist(currentPlaylist,
					    intent.getStringExtra(EXTRA_FILENAME));
		    } else if (ACTION_CANCEL.equals(action)) {
			    // Handled in onStartCommand
		    }
	    }
    }

	/**
	 * Runs on the main thread as soon as the intent arrives, rather than waiting in the
	 * IntentService queue behind a running load or expansion.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation command needs to be handled immediately NOT after the current
		// thread has finished.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Stop any outstanding loading or expanding
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf with no start id stops the service even with intents still queued,
				// which leads to onDestroy.
				this.stopSelf();
			}
		}
		// The cancel intent still reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This instance and the static status checks share this preference file and key.
	 */
	public static final String PREF_FILE =
			"com.mivorio.dev731714.app796868.Audio622141.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

    /**
     * Base for actions
     */
    protected static final String ACTION_BASE =
		    "com.mivorio.dev731714.app796868.Audio622141.PlaylistManager.action.";

    /**
     * Base for broadcasts
     */
    protected static final String ACTION_BASE_BROADCAST =
		    "com.mivorio.dev731714.app796868.Audio622141.PlaylistManager.broadcast.";

	/**
	 * Base for intent extras
	 */
	private static final String EXTRA_BASE =
			"com.mivorio.dev731714.app796868.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	/**
	 * Get the prefix for this specific intent service
	 *
	 * @return action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * Intent action accessible from outside of the service to
	 * load a playlist
	 */
	public static final String ACTION_LOAD =
			ACTION_BASE + "LOAD";

	/**
	 * Intent action accessible from outside of the service to
	 * expand a loaded playlist.
	 *
	 */
	public static final String ACTION_EXPAND =
			ACTION_BASE + "EXPAND";

	/**
	 * Intent action accessible from outside of the service to
	 * save a loaded playlist.
	 *
	 */
	public static final String ACTION_SAVE =
			ACTION_BASE + "SAVE";

	/**
	 * Intent action accessible from outside of the service to cancel
	 * loading or expanding.
	 */
	public static final String ACTION_CANCEL =
			ACTION_BASE + "CANCEL";

	/**
	 * Intent broadcast accessible from outside of the service for
	 * when a playlist has been loaded
	 */
	public static final String ACTION_PLAYLIST_LOADED =
			ACTION_BASE_BROADCAST + "PLAYLIST_LOADED";

	/**
	 * Intent broadcast accessible from outside of the service for
	 * when a playlist hasn't been loaded successfully.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_BASE_BROADCAST + "PLAYLIST_NOT_LOADED";

	/**
	 * Intent broadcast accessible from outside of the service for
	 * when a playlist has been expanded.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_BASE_BROADCAST + "PLAYLIST_EXPANDED";

	/**
	 * Intent broadcast accessible from outside of the service for
	 * when a playlist has been saved.
	 */
	public static final String ACTION_PLAYLIST_SAVED =
			ACTION_BASE_BROADCAST + "PLAYLIST_SAVED";

	/**
	 * Intent broadcast accessible from outside of the service for
	 * some kind of error.
	 */
	public static final String ACTION_ERROR =
			ACTION_BASE_BROADCAST + "ERROR";

	/**
	 * Get current playlist being managed
	 *
	 * @return playlist being managed
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set playlist being managed
	 *
	 * @param playlist to use
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
