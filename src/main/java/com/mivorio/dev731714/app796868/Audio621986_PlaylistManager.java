/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread.
 * Each outcome is reported through local broadcasts and as a status saved to shared preferences. A
 * load reads a file through a PlaylistLoader, checks its age and keeps the result in a static
 * field. An expand fills that stored playlist with tracks from resource arrays, replaces it, and
 * can then save it. A save writes the stored playlist. Cancel intents are caught in onStartCommand
 * on the main thread, where they flag and cancel the running loader or expander.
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

public class Audio621986_PlaylistManager extends IntentService {
	/**
	 * Preferences file shared by saveStatus and readStatus; the status is stored under the key
	 * "STATUS".
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev731714.app796868.Audio621986.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio621986.PlaylistManager.";
	// Extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";
	/**
	 * Static, so the playlist outlives a single service instance; load and expand successes
	 * replace it, and save and expand read it.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Set from the main thread in onStartCommand and read on the worker thread; once true, it
	 * stays true for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile so a cancel from the main thread reaches the loader or expander the worker is
	 * currently using.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Audio621986_PlaylistManager() {
		super("Audio621986_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD",
				null, context, Audio621986_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, since loadPlaylist only compares ages when
		// maxAge is above 0.
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
	 * status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				long currentTime = System.currentTimeMillis();
				store.read(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					long age = currentTime - store.timestamp;
					// For example, with maxAge 86400000 and a timestamp 90000000 ms old, the age
					// exceeds maxAge, so the result is STALE and null is returned. A future
					// timestamp, giving a negative age, is also stale.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (store.isFailed()) {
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

	/**
	 * Returns UNKNOWN when no status has been written. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist list, String sdcard) {
		// A missing playlist or an empty or null target gives ERROR_SAVING, and the error
		// broadcast may carry no filename.
		if ((list == null) || (sdcard == null) || "".equals(sdcard)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sdcard, null);
		} else {
			// While the status is SAVING, onDestroy leaves the loader's state alone, so the write
			// is not marked cancelled.
			setStatus(PlaylistStatus.SAVING);
			
			store = new Playlist.PlaylistLoader(list);
			if (store != null) {
				try {
					store.write(this, sdcard);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(sdcard);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(sdcard, null);
				}
			}
		}
	}

	/**
	 * Keeps two copies: the field feeds this instance's broadcasts, and the preferences copy
	 * serves readStatus callers in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent
				.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is on disk
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String planaylistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers set the status before calling this.
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (planaylistId != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", planaylistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These read the persisted status, so they report the last status any instance wrote, even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels the loader only when it is pending or running and no save is under way.
		if ((status != PlaylistStatus.SAVING) && (store != null)
				&& (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				// Persisted first, so isLoadingOrExpanding reports true during the read.
				setStatus(PlaylistStatus.LOADING);
				String sdcard = intent.getStringExtra(EXTRA_PREFIX
						+ "extra.FILENAME");
				// defaults to a maximum age of one day
				long maxAge = intent
						.getLongExtra(EXTRA_PREFIX
								+ "extra.MAX_AGE_MILLISECS",
								86400000L);
				if ((sdcard == null) || "".equals(sdcard)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sdcard, null);
				} else {
					Playlist playlist = loadPlaylist(sdcard, maxAge);
					// Checked before the result, so a cancel that arrives after a successful read
					// still yields CANCELLED_LOADING. An expander cancelled during an earlier
					// expand also counts.
					if (cancelled
							|| (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sdcard, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_PREFIX
											+ "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers that call getLoadedPlaylist get
							// the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PREFIX
									+ "extra.FILENAME", sdcard);
							broadcastIntent.putExtra(EXTRA_PREFIX
									+ "extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(ACTION_PREFIX
										+ "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", sdcard);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local snapshot so the static field can change without affecting this
				// expand.
				Playlist list = loadedPlaylist;
				String playlistId = null;
				Playlist expandedList = null;
				if (list != null) {
					playlistId = list.id;
					// Every resource id defaults to 0, so callers must supply all four
					// string-array ids for getStringArray to find them.
					int filesResId = intent.getIntExtra(EXTRA_PREFIX
							+ "extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX
							+ "extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX
							+ "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX
							+ "extra.TRACK_TYPES_RES_ID", 0);
					String sdcard = intent
							.getStringExtra(EXTRA_PREFIX
									+ "extra.FILENAME");
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean doStore = !"".equals(sdcard)
							&& intent.getBooleanExtra(EXTRA_PREFIX
									+ "extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
						return;
					} else if (list != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									list.id, list.name);
							if (expander != null) {
								String[] filenames = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Copies the album metadata from the loaded playlist so the built
								// list keeps it.
								expander.album = list.album;
								expander.genre = list.genre;
								expander.artist = list.artist;
								expander.imageUrl = list.imageUrl;
								expandedList = expander.expand(filenames, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
					} else if (expandedList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original list, before loadedPlaylist is
						// replaced with the expanded one.
						AudioService.onPlaylistExpanded(list);
						if (expandedList != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_PREFIX
											+ "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedList;
							broadcastIntent.putExtra(EXTRA_PREFIX
									+ "extra.PLAYLIST_ID", expandedList.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (doStore) {
							// Runs after the expanded broadcast, so the status moves from EXPANDED
							// to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expandedList, sdcard);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no loaded playlist, playlistId is still null, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent
						.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// nothing special to do in here.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while the worker may be busy, so this is where a
		// cancel can reach running work. The intent is still passed to super, which queues it, and
		// onHandleIntent then does nothing for it.
		if ((intent != null)
				&& ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
