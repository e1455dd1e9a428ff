/*
 * Loads, expands and saves a playlist on an IntentService worker thread, choosing the job by the
 * intent's action and reporting each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * such as isLoading can read the last status from any context. A loaded or expanded playlist is
 * kept in a static field that outlives the service instance. Cancel intents are acted on in
 * onStartCommand on the main thread, which flags the loader and expander the worker is using; the
 * load and expand branches check those flags after their work. Expanding works on that static
 * playlist, so a load must have set it first, or the expand branch broadcasts an error.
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

public class Audio622008_PlaylistManager extends IntentService {
	/**
	 * Action strings matched in onHandleIntent; CANCEL is also caught earlier in onStartCommand.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.action.CANCEL";

	/**
	 * BASE prefixes every broadcast action and is returned by getActionPrefix, while extras use
	 * the separate EXTRA_BASE prefix.
	 */
	private static final String BASE = "com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.";
	private static final String EXTRA_BASE = "com.mivorio.dev731714.app796868.PlaylistManager.";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = BASE + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = BASE + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_ERROR = BASE + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a load intent has no max-age
     * extra.
     */
    private static long MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000;

    /**
     * Static so the playlist stays readable through getCurrentPlaylist after the service stops.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used for both reading and writing; loadPlaylist and savePlaylist each replace it, so
     * cancellation reaches whichever job ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander builder;

    private LocalBroadcastManager broadcastManager;

	public Audio622008_PlaylistManager() {
		super(Audio622008_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds the intent a caller passes to startService to load a playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio622008_PlaylistManager.ACTION_LOAD, null, context, Audio622008_PlaylistManager.class);
		intent.putExtra(Audio622008_PlaylistManager.EXTRA_FILENAME, filename);

        // A max age of 0 disables the staleness check
		intent.putExtra(Audio622008_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Reads the status persisted by saveStatus; it is UNKNOWN when the key is absent, and a stored
	 * name that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                String strStatus = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(strStatus);
            }
        }
        return status;
	}

    public static String getActionPrefix() {
        return BASE;
    }

    @Override
	public void onCreate() {
		super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast below finds the manager
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

		// An expander still pending or running is cancelled as the service goes away.
		if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the file is read, so isLoading is true for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing; intents from createLoadIntent
                // always carry 0.
                final long maxAgeMillis = intent.getLongExtra(Audio622008_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio622008_PlaylistManager.MAX_AGE_MILLISECS_DEFAULT);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation may come from onStartCommand, from the loader, or from an
					// expander left over from an earlier expand in this instance.
					boolean cannotContinue = cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled());
					if (!cannotContinue) {
						// A null playlist here means the status is STALE, NOT_FOUND or
						// ERROR_LOADING, and that status name is sent with the NOT_LOADED
						// broadcast.
						if (playlist != null) {
							if (playlist != null) {
                                Intent bcIntent = new Intent(Audio622008_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before sending, so a receiver calling
                                // getCurrentPlaylist sees the new one.
                                setCurrentPlaylist(playlist);
                                bcIntent.putExtra(Audio622008_PlaylistManager.EXTRA_FILENAME, filename);
                                bcIntent.putExtra(Audio622008_PlaylistManager.EXTRA_ID, playlist.id);
                                broadcastManager.sendBroadcast(bcIntent);
							}
						} else {
                            Intent bcIntent = new Intent(Audio622008_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcIntent.putExtra(Audio622008_PlaylistManager.EXTRA_STATUS, status.name());
                            bcIntent.putExtra(Audio622008_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bcIntent);
						}
					} else {
                        // Cancellation is reported as an error broadcast whose status extra is
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					}
				} else {
                    // A null or empty filename is an immediate load error with no file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
				// The static field is read once into a local, so the rest of this branch works on
				// one playlist.
				Playlist pl = currentPlaylist;
				if (pl != null) {
					String id = pl.id;

					// Each id must name a string array resource; a missing extra gives 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean shouldSave = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        if (pl != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the current playlist's id and name;
                                // album, artist, image and genre are copied below.
                                builder = new Playlist.PlaylistExpander(pl.id, pl.name);

                                if (builder != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(trackTypesResId);

                                    // Copy the playlist's settings to the expander
                                    builder.album = pl.album;
                                    builder.artist = pl.artist;
                                    builder.imageUrl = pl.imageUrl;
                                    builder.genre = pl.genre;
                                    // The four arrays go to expand together, and build returns the
                                    // new playlist.
                                    playlist = builder.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // A cancel during expand wins even if a playlist was built, giving
                    // CANCELLED_EXPANDING with the old id.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);

                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed pl, the playlist as it was before expansion.
                            AudioService.onPlaylistExpanded(pl);

                            if (playlist != null) {
                                Intent bcIntent = new Intent(Audio622008_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the static one before the
                                // broadcast goes out.
                                setCurrentPlaylist(playlist);
                                bcIntent.putExtra(Audio622008_PlaylistManager.EXTRA_ID, playlist.id);
                                broadcastManager.sendBroadcast(bcIntent);
                            }

                            // Saving runs on this same worker thread after the broadcast, moving
                            // the status through SAVING to SAVED or ERROR_SAVING.
                            if (shouldSave) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none is, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread even while the worker is busy, so a cancel
		// reaches running work at once instead of waiting in the queue.
		if ((intent != null) && (Audio622008_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

			if (builder != null) {
				builder.cancel();
            }
			// stopSelf without a start id stops the service even with intents still queued, which
			// leads to onDestroy.
			stopSelf();
		}
		// The parent still queues the intent, so a cancel also reaches onHandleIntent, where its
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled, or when open fails.
	 * The status says which, except on cancel, where it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			boolean freshStations = true;
			try {
                // The time is taken before reading, so the age is measured from the start of the
                // read.
                long nowMillis = System.currentTimeMillis();
                loader.read(this, filename);
				// The loader sets its own cancelled and failed flags while reading.
				boolean cannotContinue = loader.isCancelled() || loader.isFailed();
                if (!cannotContinue) {
                    long ageMillis = nowMillis - loader.timestamp;
                    // With max 86,400,000 and age 90,000,000 the cache is stale; a timestamp in
                    // the future gives a negative age and is stale too.
                    if (maxAgeMillis > 0 && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        // Playlist cache is stale
                        setStatus(PlaylistStatus.STALE);
                        freshStations = false;
                    }
                    if (freshStations) {
                        // Only a fresh cache is converted, and only then is AudioService told of
                        // the load.
                        playlist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Also true while EXPANDING, because an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus state = loadStatus(context);
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while EXPANDING, so callers treat an expand as a load in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus state = loadStatus(context);
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus state = loadStatus(context);
        return state == PlaylistStatus.EXPANDING;
    }

	/**
	 * Rejects a null playlist or a null or empty filename, otherwise writes the playlist through a
	 * new loader and broadcasts SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The writer replaces the loader field, so onStartCommand and onDestroy now act on it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                boolean error = false;
                try {
                    loader.write(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
                if (!error) {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
	}

    // Broadcasts an error carrying the current status
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(Audio622008_PlaylistManager.ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field, so it is whatever the last setStatus stored.
        intent.putExtra(Audio622008_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio622008_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(Audio622008_PlaylistManager.EXTRA_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio622008_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Only the filename is sent; receivers get the playlist through getCurrentPlaylist.
        intent.putExtra(Audio622008_PlaylistManager.EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);
    };

    /**
     * One preferences file shared by the instance writer saveStatus and the static reader
     * loadStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622008.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Updates the field for this instance and the stored copy for the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
        saveStatus(PREF_STATUS, status);
	}

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously on the worker thread, so loadStatus sees the new
                // status once setStatus returns.
                spe.commit();
            }
        }
    }

    /**
     * Static, so activities can read the playlist without binding to the service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
	}
}
