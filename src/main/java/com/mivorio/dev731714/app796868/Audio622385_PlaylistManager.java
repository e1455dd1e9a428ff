/*
 * Runs playlist loading, expansion and saving one request at a time on the worker thread of an
 * IntentService, chosen by the action of each queued intent. Every step records its outcome
 * through setStatus, which keeps both the volatile status field and a shared-preferences entry;
 * the static readStatus, isLoading, isSaving and isExpanding read that entry from any context.
 * Results go out as local broadcasts, and the static mPlaylist holds the current playlist, which
 * the expand and save actions read and the loaded and expanded broadcasts replace. Cancel intents
 * are acted on in onStartCommand on the main thread, flagging the loader and expander that the
 * worker thread checks.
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

public class Audio622385_PlaylistManager extends IntentService {
    /**
     * Action names, broadcast names and the preferences file name all derive from this prefix,
     * while the extra keys below use a separate prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622385.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.extra";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	// One day
	private static final long DEFAULT_MAX_AGE = 86400000L;

	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + ".action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + ".ERROR";

	private static final String STATUS_PREF_KEY = "STATUS";
	/**
	 * The preferences file holds a single key, STATUS_PREF_KEY, whose value is the name of a
	 * PlaylistStatus constant.
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reused for both reading and writing, so whichever operation ran last is what onStartCommand
	 * and onDestroy cancel.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Once set by a cancel intent it stays true for the rest of this service instance.
     */
    private volatile boolean mCancelled;

	/**
	 * Static, so it outlives any single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist mPlaylist;

	/**
	 * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager mBroadcastKeeper;

    public Audio622385_PlaylistManager() {
		super("Audio622385_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio622385_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the default one-day
		// limit applies only to intents that omit this extra.
		intent.putExtra(EXTRA_MAX_AGE, (long)0);
		return intent;
	}
	
	/**
	 * Returns null when the load is stale, missing, failed, cancelled or hits an IO error. A
	 * cancelled loader leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		mLoader = new Playlist.PlaylistLoader();	
		if (mLoader != null) {
			try {
				// The time is taken before read, so time spent reading is not counted toward the
				// playlist's age.
				final long current = System.currentTimeMillis();
				mLoader.read(this, filename);
				// If we're cancelled while loading, don't return a playlist
				if (!mLoader.isCancelled() && !mLoader.isFailed()) {
					
					// Check if the playlist is too old - ignore the age if no maximum age is given
					long age = current - mLoader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp 25 hours old, age is 90000000,
					// which exceeds the limit, so STALE; a negative age, meaning a timestamp later
					// than now, is also treated as stale.
					if (maxAgeMillis > 0 && (age <0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					
					// The playlist is built and AudioService notified only after both the cancel
					// check and the age check pass.
					playlist = mLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (mLoader.isFailed()) {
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

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF_KEY)) {
				// Only names written by saveStatusPref are stored here; valueOf throws
				// IllegalArgumentException for any string that is not a constant name.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
        mPlaylist = playlist;
    }

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename or a null playlist is reported as ERROR_SAVING without touching
		// any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replacing mLoader means a cancel during the save reaches this writer, although onDestroy
		// leaves it running while status is SAVING.
		mLoader = new Playlist.PlaylistLoader(playlist);			
		if (mLoader != null) {
			try {
				mLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);				
				broadcastError(filename, null);
				return;
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// The field is set before the preference, and broadcastError reads the field, so callers
		// must call setStatus before broadcasting an error.
		saveStatusPref(STATUS_PREF_KEY, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastKeeper.sendBroadcast(intent);		
	}

	private void saveStatusPref(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// persisted before the next step runs.
				editor.commit();
			}
		}
	}

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is whatever setStatus last stored, which tells receivers which stage
        // failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastKeeper.sendBroadcast(intent);
    }
	
	static Playlist getCurrentPlaylist() {
		return mPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expansion
		// may finish with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mBroadcastKeeper = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // Stop the loader if we're shutting down - unless we are in process of saving
        if (status != PlaylistStatus.SAVING) {
            // The loader is left running while saving, so an interrupted write does not leave a
            // partial file.
            if (mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop any expansion still in progress
        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            // The expander is cancelled even during a save.
            mExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is persisted first, so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always supplies 0, so DEFAULT_MAX_AGE is used only for intents
				// built elsewhere without this extra.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                // Any of the three cancel signals turns the result into CANCELLED_LOADING, even
                // when a playlist was read.
                if (!mCancelled && (mLoader ==null || !mLoader.isCancelled()) && (mExpander ==null || !mExpander.isCancelled())) {
                    if (playlist != null) {
                        // The playlist was loaded fresh from media - tell the activity so it can possibly update its UI
                        broadcastPlaylistLoaded(playlistFilename, playlist);
                    } else {
                        // The playlist has either timed out or hasn't been cached locally at all - broadcast that it was not loaded
                        final Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING, as set inside
                        // loadPlaylist.
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);

                        mBroadcastKeeper.sendBroadcast(loadIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                }
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expansion works only on the playlist held in mPlaylist, so one must have been
				// loaded or set beforehand.
				setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();

                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // The intent should include the resource IDs for various arrays we need to get, plus a flag
                    // as to whether to save the playlist to a file once we've expanded it

                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null and passes the empty check, so a save is
                    // attempted, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (mExpander != null) {
                                // A missing resource-ID extra gives 0, which is not a valid
                                // resource ID, so getStringArray throws
                                // Resources.NotFoundException.
                                final String[] files = resources.getStringArray(filesArrayId);
                                final String[] titles = resources.getStringArray(titlesArrayId);
                                final String[] descriptions = resources.getStringArray(descrArrayId);
                                final String[] types = resources.getStringArray(typesArrayId);

                                mExpander.album = playlist.album;
                                mExpander.imageUrl = playlist.imageUrl;
                                mExpander.artist = playlist.artist;
                                mExpander.genre = playlist.genre;

                                // The four arrays go to expand in the order files, titles,
                                // descriptions, types, and build produces the new playlist.
                                expandedPlaylist = mExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // If we're cancelled while expanding, don't return a playlist
                    if (mExpander != null && mExpander.isCancelled()) {
                        // Cancellation is checked before the result, so a playlist built after a
                        // cancel is dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        // The playlist was expanded fully - broadcast so the activity can use it to update any UI
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // If requested, attempt to save the expanded playlist for use "offline"
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread and overwrites EXPANDED with
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // When saving, we take the current playlist and attempt to save it to the provided filename
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Uses whatever playlist mPlaylist holds at this moment, which may be null, in
				// which case savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent loadIntent = new Intent();
            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is replaced before sending, so a receiver calling
            // getCurrentPlaylist gets this one.
            setCurrentPlaylist(playlist);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            mBroadcastKeeper.sendBroadcast(loadIntent);
        }
    }

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist == null) {
			return;
		}
		
		final Intent expandIntent = new Intent();
		expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

		setCurrentPlaylist(playlist);
		expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		mBroadcastKeeper.sendBroadcast(expandIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so a cancel reaches a load
			// or expansion that is still running rather than waiting behind it.
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				mCancelled = true;
				if (mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
				}
				
				// stopSelf stops the service once the worker returns, and onDestroy then cancels
				// whatever is still pending.
				stopSelf();
			}
		}
		
		// The superclass queues the intent for onHandleIntent, including cancel intents, which do
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
