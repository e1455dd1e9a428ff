/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, choosing the work
 * by intent action. A load reads a stored playlist through Playlist.PlaylistLoader, rejects it as
 * stale when it is older than the requested age, makes it the static current playlist and
 * announces the outcome by local broadcast. An expand builds a fuller playlist from four
 * string-array resources with Playlist.PlaylistExpander and can save it straight after. A save
 * writes the current playlist. Every step goes through setStatus, which keeps the status both in a
 * field and in shared preferences, so readStatus and the is* helpers can query it from other
 * components. Cancel is handled in onStartCommand on the main thread, so it can flag the work
 * already running.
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

public class Audio621991_PlaylistManager extends IntentService {

	// ....................
	// Intent actions
	// ....................

	// Actions

	private static final String ACTION_PREFIX = getActionPrefix();
	/**
	 * Action names are built from getActionPrefix, so callers outside this class can rebuild them
	 * from the same public prefix.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras

	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Outgoing broadcast actions share the action prefix and are sent only through the local
	 * broadcast manager.
	 */
	private static final String BROADCAST_ = ACTION_PREFIX + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_ + "ERROR";

	/**
	 * Name of the private preferences file where setStatus stores the status name under
	 * STATUS_PREF.
	 */
	private static final String SHARED_PREF_NAME = "com.mivorio.dev731714.app796868.Audio621991.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	// ....................
	// Intent helper methods
	// ....................

	static Intent createLoadIntent(Context ctx, String filename) {
		// Explicit intent aimed at this service; the age of 0 turns off the staleness test in
		// loadPlaylist, because that test only applies when the limit is above zero.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio621991_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// no age limit
		return intent;
	}

	// ....................
	// Fields
	// ....................

	// Current playlist

	private static Playlist currentPlaylist = null;

	// Playlist manipulators

	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Status

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Cancellation flag

	private volatile boolean cancelled;

	// Local Broadcast Manager

	private LocalBroadcastManager broadcastManager;

	// ....................
	// Constructor
	// ....................

	public Audio621991_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio621991_PlaylistManager");
	}

	// ....................
	// Service life-cycle methods
	// ....................

	@Override
	public void onCreate() {
		super.onCreate();

		// ... obtain the Local Broadcast Manager instance

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left alone while the status is SAVING, so a write that is in progress is not
	 * marked cancelled; in every other case a running or pending loader or expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		// ... cancel the loader operation

		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isRunning() || playlistStore.isPending())
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// ... cancel the expander operation

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	// ....................
	// Service command processing
	// ....................

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// ... extract the action parameters

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit defaults to 86400000 ms, one day;
				// createLoadIntent always sets 0 instead.
				final long _maxPlaylistAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename never reaches the loader and ends as ERROR_LOADING with
				// an error broadcast.
				if (filename != null && !"".equals(filename)) {
					// ... load the playlist

					Playlist playlist = loadPlaylist(filename, _maxPlaylistAgeMilliseconds);
					
					// Any of the three cancel signals (service flag, loader or expander) turns the
					// outcome into CANCELLED_LOADING, even when a playlist was read; this
					// overwrites the FRESH status that loadPlaylist set.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
									  (playlistExpander == null || !playlistExpander.isCancelled())) {

						// The loading operation was completed

						if (playlist != null) {
							// A null result sends the not-loaded broadcast carrying the status
							// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistLoaded(filename, playlist);
						}
						else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else {
						// ... The loading operation was cancelled

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// ... failed to load playlist: invalid filename

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// ... extract the action parameters

				Playlist _currentPlaylist = currentPlaylist;

				// These defaults remain in place when there is no current playlist, and only that
				// branch uses them.
				Playlist playlistExpanded = null;
				String playlistId = null;
				int playlistFilesID = 0;
				int playlistTitlesID = 0;
				int playlistDescriptionsID = 0;
				int playlistTrackTypesID = 0;
				boolean saveAfterExpanding = false;
				String savePlaylistFilename = "";

				if (_currentPlaylist != null) {
					playlistId = _currentPlaylist.id;
					playlistFilesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					playlistTitlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					playlistDescriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					playlistTrackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// saveAfterExpanding is read only when the filename is not the empty string; a
					// null filename still passes this test, and savePlaylist later turns it into
					// ERROR_SAVING.
					savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					if (!"".equals(savePlaylistFilename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The cancel flag is checked before any resources are read, so a cancel that
					// arrived earlier skips the expansion entirely.
					if (cancelled) {
						// ... The expansion was cancelled by the user

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, _currentPlaylist.id);
						return;
					}
					else if (_currentPlaylist != null) {
						// ... expand the playlist
						
						Resources res = getResources();
						if (res != null) {
							// A new expander is stored in the field before expanding, so
							// onStartCommand or onDestroy can cancel this run.
							playlistExpander = new Playlist.PlaylistExpander(_currentPlaylist.id, _currentPlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(playlistFilesID);
								String[] titles = res.getStringArray(playlistTitlesID);
								String[] descriptions = res.getStringArray(playlistDescriptionsID);
								String[] trackTypes = res.getStringArray(playlistTrackTypesID);
								
								playlistExpander.album = _currentPlaylist.album;
								playlistExpander.genre = _currentPlaylist.genre;
								playlistExpander.artist = _currentPlaylist.artist;
								playlistExpander.imageUrl = _currentPlaylist.imageUrl;
								// The album, genre, artist and image URL are copied from the
								// current playlist before expand runs on the four parallel arrays
								// and build produces the new playlist.
								playlistExpanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is tested first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// ... The expansion was cancelled by the user

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlistExpanded != null) {
						// ... Playlist expansion succeeded

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion; the
						// broadcast on the next line then replaces currentPlaylist with the
						// expanded one.
						AudioService.onPlaylistExpanded(_currentPlaylist);
						broadcastPlaylistExpanded(playlistExpanded);

						// ... save the expanded playlist?

						if (saveAfterExpanding) {
							// When saving follows, the status goes from EXPANDED to SAVING, then
							// to SAVED or ERROR_SAVING.
							savePlaylist(playlistExpanded, savePlaylistFilename);
						}
					}
					else {
						// ... Playlist expansion failed

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// ... The current playlist is not set!

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Expansion needs a playlist that was loaded or set earlier; without one, the
					// error broadcast carries neither a filename nor an id.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// ... extract the action parameters

				Playlist _currentPlaylist = currentPlaylist;
				// The save uses the static current playlist; if it is null, or the filename is
				// null or empty, the result is ERROR_SAVING.
				savePlaylist(_currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	// ....................
	// Starting service
	// ....................

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// A cancel runs here rather than waiting in the queue behind the work it is meant to
			// stop: it sets the flag, marks the loader cancelled, cancels the expander and stops
			// the service.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}
		
		// The cancel intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	// ....................
	// Playlist loading method
	// ....................

	private Playlist loadPlaylist(String filename, long _maxPlaylistAgeMilliseconds) {
		Playlist result = null;
		// Each load replaces the stored loader, so a cancel always reaches the most recent one.
		playlistStore = new Playlist.PlaylistLoader();

		// ... load the playlist

		if (playlistStore != null) {
			try {
				result = null;
				if (playlistStore != null) {
					// The time is taken before the read, so the age is measured from when the
					// request started.
					long currentTime = System.currentTimeMillis();

					playlistStore.read(this, filename);

					if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
						long playlistAge = currentTime - playlistStore.timestamp;

						// Example: with a limit of 86400000 and a timestamp 90000000 ms in the
						// past, the age exceeds the limit, giving STALE and a null result. A
						// timestamp in the future, which gives a negative age, also counts as
						// stale.
						if ((_maxPlaylistAgeMilliseconds > 0) && ((playlistAge < 0) || (playlistAge > _maxPlaylistAgeMilliseconds))) {
							// The cached playlist is too old

							setStatus(PlaylistStatus.STALE);
						}
						else {
							// Only a fresh playlist is converted and reported to AudioService.
							result = playlistStore.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
					}
					else if (playlistStore.isFailed()) {
						// A cancelled read that did not fail keeps the LOADING status and a null
						// result; onHandleIntent then sets CANCELLED_LOADING.
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException ex) {
				// FileNotFoundException must be caught before its superclass IOException to get
				// the distinct NOT_FOUND status.
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				result = null;
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	// ....................
	// Playlist saving method
	// ....................

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// ... save the playlist store

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					
					// ... The playlist has been saved
	
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ex) {
					ex.printStackTrace();

					// ... Error saving playlist

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			// ... failed to save playlist: invalid filename or playlist

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// ....................
	// Status methods
	// ....................

	private void setStatus(PlaylistStatus status) {
		// The status is written before the caller sends any broadcast, so receivers that call
		// readStatus see the same value as the extra.
		this.status = status;
		saveStatusPreference(STATUS_PREF, status);
	}

	// ....................
	// Methods for broadcasting events
	// ....................

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The loaded playlist becomes current before the broadcast is sent, so receivers that
			// call getCurrentPlaylist get it.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		currentPlaylist = playlist;
		
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels by enum name; receivers can parse it back with
		// PlaylistStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and id are added only when present, so receivers must handle missing extras.
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	// ....................
	// PlaylistManager utility methods
	// ....................

	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app796868.Audio621991.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS_PREF)) {
			// The stored string always comes from an enum name in saveStatusPreference, so valueOf
			// can parse it.
			status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatusPreference(String pref, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();

			if (ed != null) {
				ed.putString(pref, value.name());
				// commit writes synchronously, so the new value is stored before setStatus
				// returns.
				ed.commit();
			}
		}
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they give the last status written
	 * even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
