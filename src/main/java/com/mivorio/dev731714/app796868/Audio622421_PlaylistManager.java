/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast plus a status name persisted in private
 * SharedPreferences. Load reads a file through a PlaylistLoader, accepts it only if its timestamp
 * is within the requested age, and publishes it as the process-wide loaded playlist. Expand takes
 * that stored playlist, adds tracks from four string-array resources through a PlaylistExpander,
 * and can then save the result; save writes the stored playlist to a file. A cancel intent is
 * caught in onStartCommand on the main thread, so it can flag and cancel work the worker thread is
 * still running. Static helpers let other components read the persisted status and the loaded
 * playlist without a service instance.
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

public class Audio622421_PlaylistManager
		extends IntentService {

	// Constants
	private final static String actionPrefix = "com.mivorio.dev731714.app796868.Audio622421.PlaylistManager.";
	private final static String extraPrefix = "com.mivorio.dev731714.app796868.PlaylistManager.";
	private final static String prefsName = "com.mivorio.dev731714.app796868.Audio622421.PlaylistManager";
	/**
	 * Actions accepted by onHandleIntent; actionCancel is acted on in onStartCommand instead.
	 */
	static final String actionLoadPlaylist = actionPrefix + "action.LOAD";
	static final String actionExpandPlaylist = actionPrefix + "action.EXPAND";
	static final String actionSavePlaylist = actionPrefix + "action.SAVE";
	static final String actionCancel = actionPrefix + "action.CANCEL";
	/**
	 * Outcome broadcasts sent through the LocalBroadcastManager; error and not-loaded broadcasts
	 * carry the status name in extraStatus.
	 */
	public final static String broadcastPlaylistLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public final static String broadcastPlaylistNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String broadcastPlaylistExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public final static String broadcastPlaylistSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public final static String broadcastError = actionPrefix + "broadcast.ERROR";
	public final static String extraFilename = extraPrefix + "extra.FILENAME";
	public final static String extraMaxAgeMilliseconds = extraPrefix + "extra.MAX_AGE_MILLISECS";
	static final String extraFilesResId = extraPrefix + "extra.FILES_RES_ID";
	static final String extraTitlesResId = extraPrefix + "extra.TITLES_RES_ID";
	static final String extraDescriptionsResId = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	static final String extraTrackTypesResId = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	public final static String extraPlaylistId = extraPrefix + "extra.PLAYLIST_ID";
	public final static String extraStatus = extraPrefix + "extra.STATUS";
	static final String extraSaveAfterExpanding = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

	// Preference keys
	public final static String pkStatus = "STATUS";

	// State
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel these while the
	 * worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status that setStatus also persists; broadcasts read this copy for
	 * extraStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	public Audio622421_PlaylistManager() {
		super("Audio622421_PlaylistManager");
	}
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (actionLoadPlaylist.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extraFilename);
				// The default of 86400000 ms is one day; createLoadIntent passes 0, which
				// loadPlaylist treats as no age limit.
				final long ttlMillis = intent.getLongExtra(extraMaxAgeMilliseconds, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, ttlMillis);
					// Any of these conditions reports CANCELLED_LOADING instead of the result. A
					// loader or expander that was cancelled counts too.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						}
						else {
							// Reached when loadPlaylist returned null without cancellation, so
							// extraStatus tells why, such as STALE, NOT_FOUND or ERROR_LOADING.
							final Intent broadcast = new Intent();
							broadcast.setAction(broadcastPlaylistNotLoaded);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(extraStatus, status.name());
							broadcast.putExtra(extraFilename, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
				else {
					// A missing or empty filename fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (actionExpandPlaylist.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getLoadedPlaylist();
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(extraFilesResId, 0);
					final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
					final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
					final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
					final String saveToFilename = intent.getStringExtra(extraFilename);
					boolean saveAfterExpanding = false;
					// A null filename passes this check, so the flag is read; savePlaylist then
					// rejects the null name and reports ERROR_SAVING.
					if (!"".equals(saveToFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(extraSaveAfterExpanding, false);
					}
					// Checked before the resource arrays are read, so a cancel that arrived
					// earlier skips the whole expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] fileList = resources.getStringArray(filesResId);
								final String[] titleList = resources.getStringArray(titlesResId);
								final String[] descriptionList = resources.getStringArray(descriptionsResId);
								final String[] trackTypeList = resources.getStringArray(trackTypesResId);
								// The expander takes the loaded playlist's artist, image, album
								// and genre, and expand() adds the resource arrays.
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								expandedPlaylist = expander.expand(fileList, titleList, descriptionList, trackTypeList).build();
							}
						}
					}
					// The expander's own cancel flag is checked after build, so a cancel during
					// expand() discards the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							// This also stores the expanded playlist as the loaded one, and it
							// happens before saving so listeners hear of the expansion first.
							broadcastPlaylistExpanded(expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveToFilename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (actionSavePlaylist.equals(action)) {
				// SAVE uses the stored loaded playlist; if none is stored, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(extraFilename);
				savePlaylist(playlist, filename);
			}
			else if (actionCancel.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public void onCreate() {
		// The broadcaster is created here because IntentService runs onCreate before any intent
		// reaches onHandleIntent, and every broadcast helper uses it.
		super.onCreate();
		// Get a local broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (actionCancel.equals(action)) {
				// Set on the main thread while the worker may be busy; it is never reset here, so
				// later load or expand intents handled by this instance report cancellation.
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
		// The super call still queues the intent for onHandleIntent, where the cancel branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file is read and fresh; every other path returns null with
	 * the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long ttl) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before reading so the file's read time does not count toward its age.
				final long timeNow = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// See if the playlist file is still valid
					final long playlistAge = timeNow - loader.timestamp;
					// Example: with ttl 86400000 and a timestamp two hours old, the age is
					// 7200000, within the limit, so FRESH; a timestamp in the future gives a
					// negative age and STALE.
					if (ttl <= 0L || playlistAge <= ttl && playlistAge >= 0) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every path ends in exactly one broadcast: SAVED with the filename on success, or
	 * ERROR_SAVING otherwise, where the filename may be null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced, so a cancel or onDestroy during the write acts on this
			// writing loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Updates the field first and then persists, so broadcasts and readStatus callers see the same
	 * status.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus(pkStatus, s);
	}
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(broadcastPlaylistSaved);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(extraFilename, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the stored status is in place before the
				// broadcast that follows a status change.
				editor.commit();
			}
		}
	}
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(broadcastPlaylistLoaded);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(playlist);
			broadcast.putExtra(extraFilename, filename);
			broadcast.putExtra(extraPlaylistId, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(broadcastPlaylistExpanded);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(playlist);
			broadcast.putExtra(extraPlaylistId, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(broadcastError);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(extraStatus, status.name());
		if (filename != null) {
			broadcast.putExtra(extraFilename, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(extraPlaylistId, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	private LocalBroadcastManager broadcaster;

	/**
	 * Returns UNKNOWN when nothing is stored; Enum.valueOf throws if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null && prefs.contains(pkStatus)) {
			status = PlaylistStatus.valueOf(prefs.getString(pkStatus, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static void setLoadedPlaylist(Playlist playlist) {
		Audio622421_PlaylistManager.loadedPlaylist = playlist;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading because an expansion replaces the loaded playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as saving because an expand request may save afterwards.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(actionLoadPlaylist, null, context, Audio622421_PlaylistManager.class);
		intent.putExtra(extraFilename, playlistFileName);
		intent.putExtra(extraMaxAgeMilliseconds, 0L);
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not cancelled, so destruction does not interrupt a
		// write.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}
}
