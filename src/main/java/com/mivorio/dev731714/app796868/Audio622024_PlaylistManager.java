/*
 * Loads a playlist file, expands the loaded playlist with tracks listed in string-array resources,
 * and saves it back, reporting each outcome through local broadcasts. Load, expand and save run
 * one at a time on the worker thread in onHandleIntent. Every status change goes through
 * setStatus, which sets the instance field and also persists it to shared preferences, so the
 * static helpers can report progress to other components. The last loaded or expanded playlist
 * lives in a static field, so expand and save act on whatever an earlier load or expand left
 * there. Cancel requests are handled in onStartCommand on the main thread by setting flags that
 * the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous playlist actions.
 */
public class Audio622024_PlaylistManager extends IntentService {

	public Audio622024_PlaylistManager()
	{
		// The name passed to IntentService names its worker thread.
		super("Audio622024_PlaylistManager");
	}

    // Actions, broadcasts & extras //
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622024.PlaylistManager.";
    /**
     * Exposes the prefix so other components can build or match this service's action strings.
     */
    public static String getActionPrefix(){ return ACTION_PREFIX; }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The extra keys use a different prefix from the actions, without the Audio622024 segment, so
     * receivers must read them through these exact constants.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * Used only when an ACTION_LOAD intent has no max-age extra; onHandleIntent converts it to
     * milliseconds as 1 * 86400000.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_DAYS = 1;

    // Local statuses //
    private static final String STATUS_KEY = "STATUS";
    /**
     * Preference file holding the status under STATUS_KEY; writeStatus writes it and readStatus
     * reads it.
     */
    private static final String SHARED_PREFS = "com.mivorio.dev731714.app796868.Audio622024.PlaylistManager";

    
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread; nothing shown resets
	 * it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty;
	 * expand and save read it, and load and expand replace it.
	 */
	private static Playlist loadedPlaylist;

    // Intent handling //
    static Intent createLoadIntent(Context context, String playlistFile) {
        final Intent intent = new Intent(Audio622024_PlaylistManager.ACTION_LOAD, null, context, Audio622024_PlaylistManager.class);
        intent.putExtra(Audio622024_PlaylistManager.EXTRA_FILENAME, playlistFile);
        // A limit of 0 makes loadPlaylist skip the freshness check, so any file that reads
        // successfully is parsed whatever its timestamp.
        intent.putExtra(Audio622024_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /* ##### Playlist Loading ##### */

	private Playlist loadPlaylist(String url, long mustBeNewerThanMilliseconds) {
		// Returns null whenever nothing is parsed (stale, cancelled, failed or missing file), and
		// the status set along the way tells the caller which case it was.
		Playlist playlist = null;

        // load playlist, parse if different from last time //
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // open playlist //
                long now = System.currentTimeMillis();
                playlistStore.read(this, url);

                // On cancel no status is set here; a failure sets ERROR_LOADING. Null is returned.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
	                // parse playlist if fresh enough //
	                long age = now - playlistStore.timestamp;
	                // A negative age (timestamp later than now) counts as stale unless the
	                // limit is zero or less.
	                if (mustBeNewerThanMilliseconds <= 0 || (age >= 0 && age <= mustBeNewerThanMilliseconds)) {
		                // Worked case: limit 86400000 and a timestamp two hours before now give an
		                // age of 7200000, which is within the limit, so the playlist is parsed and
		                // marked FRESH.
		                playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		                // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
		                AudioService.onPlaylistLoaded(playlist);
	                } else {
						// Stale data is not parsed, so null is returned and onHandleIntent
						// broadcasts NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
	                }
                } else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return playlist;
	}

    /**
	 * Reads the last persisted status.
	 */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// Returns UNKNOWN when the key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if( settings != null ) {
			if( settings.contains(STATUS_KEY) ) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio622024_PlaylistManager.loadedPlaylist = playlist;
	}

    /**
     * These checks read the persisted status, so they reflect the last setStatus call even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	/* ##### Lifecycle ##### */

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent reaches onHandleIntent, and every
		// broadcast path uses this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while status is SAVING, so a save in progress keeps its loader state.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
				// Persisted before the read starts, so isLoadingOrExpanding returns true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                long mustBeNewerThanMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_DAYS * 86400000L);
                // A null or empty filename never reaches loadPlaylist and is reported as
                // ERROR_LOADING.
                if (playlistFile != null && !"".equals(playlistFile)) {
                    Playlist playlist = loadPlaylist(playlistFile, mustBeNewerThanMilliseconds);
                    // Cancellation is checked before the result, so a cancelled read, for which
                    // loadPlaylist sets no status, is reported here as CANCELLED_LOADING through
                    // the error broadcast.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(playlistFile, null);
                    } else if (playlist != null) {
	                    if (playlist != null) {
			                // signal loaded //
			                final Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Stored before the broadcast, so receivers that call
		                    // getLoadedPlaylist see the new playlist.
		                    loadedPlaylist = playlist;
			                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
			                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                broadcastManager.sendBroadcast(broadcastIntent);
	                    }
                    } else {
	    				// broadcast not loaded from url//
	                    final Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
	                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
	                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
	                    broadcastManager.sendBroadcast(broadcastIntent);
	                }
                } else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
                boolean doSave = false;
                // Takes a snapshot of the static field, so this whole expand works on one playlist
                // even if the field is replaced meanwhile.
                Playlist local = loadedPlaylist;
	            int filesResId = 0;
	            int titlesResId = 0;
	            int descriptionsResId = 0;
	            int trackTypesResId = 0;
	            String playlistFile = null;
	            Playlist expanded = null;
	            String playlistId = null;
				
				if (local != null) {
	                playlistId = local.id;
		            // Each resource id defaults to 0 when its extra is missing.
		            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            playlistFile = intent.getStringExtra(EXTRA_FILENAME);
		            // With a null filename, "".equals(null) is false, so doSave follows the flag
		            // alone; savePlaylist then rejects the null file and reports ERROR_SAVING.
		            doSave = !"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		            // Returns at once, so the result checks below never run for a cancel that came
		            // before expansion.
		            if (cancelled) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, local.id);
			            expanded = null;
			            return;
		            } else if (local != null) {
			            Resources res = getResources();
			            if (res != null) {
				            // expand loaded playlist with audiofiles from Resources
				            expander = new Playlist.PlaylistExpander(local.id, local.name);
				            if (expander != null) {
					            // All four ids must name string-array resources; the arrays are
					            // passed to expand together as files, titles, descriptions and
					            // types.
					            String[] files = res.getStringArray(filesResId);
					            String[] titles = res.getStringArray(titlesResId);
					            String[] descriptions = res.getStringArray(descriptionsResId);
					            String[] types = res.getStringArray(trackTypesResId);
					            // The expander takes its folder and tags from the loaded
					            // playlist.
					            expander.folder = local.folder;
					            expander.artist = local.artist;
					            expander.album = local.album;
					            expander.genre = local.genre;
					            expanded = expander.expand(files, titles, descriptions, types).build();
					        } else {
					            expanded = null;
					        }
						} else {
							expanded = null;
						}
					}

	                // Expander cancellation takes precedence over a result, so a cancelled run
	                // reports CANCELLED_EXPANDING even if build returned a playlist.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                } else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(local);
						if (expanded != null) {
							// announce expanded playlist //
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the loaded playlist, so a later ACTION_SAVE writes the
							// expanded version.
							loadedPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
	                    if (doSave) {
	                        // Runs after the EXPANDED broadcast, so the status moves on to SAVING
	                        // and then to SAVED or ERROR_SAVING.
	                        savePlaylist(expanded, playlistFile);
	                    }
	                } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
                } else {
					// Reached when no playlist has been loaded yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, file);
            
            } else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist, a null or empty file, or an IOException all fall through to ERROR_SAVING
     * and the error broadcast; only a successful write returns early.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if (playlist != null && file != null && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a cancel that arrives during the write marks
            // this writer's state.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, file);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(file);
				return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
    }

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// persist status so other components can read it //
		writeStatus(status);
	}

	/**
	 * Persists the status in the shared preferences.
	 */
	private void writeStatus(PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows, and readers who react to that broadcast see it.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String playlistFile) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The broadcast includes the current status field, which is why every caller sets the status
	 * before calling this.
	 */
	private void broadcastError(String file, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * intent is still running instead of waiting behind it; stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, including CANCEL, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
