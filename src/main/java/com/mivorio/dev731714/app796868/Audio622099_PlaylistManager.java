/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it to a file. Progress is kept in a status value that is also
 * written to private shared preferences, and results go out as local broadcasts. Requests arrive
 * as intents whose actions are built from getActionPrefix(), and onHandleIntent runs them one at a
 * time on the worker thread. onStartCommand, which runs on the main thread, handles CANCEL at once
 * by setting a flag and marking the active loader and expander cancelled. A playlist that loads or
 * expands successfully goes into a static field, which SAVE and EXPAND later read.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous Playlist related requests in
 * a service on a separate handler thread.
 */
public class Audio622099_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service; set after a successful load or expansion and read
	 * by the EXPAND and SAVE actions and by getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread; setStatus also
	 * persists each change for readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so that onStartCommand and onDestroy can mark
	 * it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by onStartCommand on a CANCEL intent; LOAD checks it after loading and EXPAND
	 * checks it before expanding.
	 */
	private volatile boolean cancelled;

	public Audio622099_PlaylistManager() {
		super("Audio622099_PlaylistManager");
	}

	/**
	 * Returns null after setting the status to the reason (ERROR_LOADING, STALE, NOT_FOUND), or
	 * leaves the status untouched on cancel; on success it sets FRESH and notifies AudioService
	 * before returning, and the caller sends the broadcast.
	 */
	private Playlist loadPlaylist(String playlistLocation, long maxAgeMillis) {

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		}

		Playlist playlist = null;
		try {
			long timeLoaded = System.currentTimeMillis();
			playlistFile.read(this, playlistLocation);

			// A cancel leaves the status as the caller set it, normally LOADING.
			if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
			}

			// if the age of the playlist is more than maxAgeMillis then ignore it
			long age = timeLoaded - playlistFile.timestamp;
			// A maxAgeMillis of 0 skips the age check; otherwise, with timestamp 900,000 loaded at
			// 1,000,000, age is 100,000 and passes a one-day limit, while a timestamp later than
			// the load time gives a negative age and counts as STALE.
			if (maxAgeMillis > 0 && ((age < 0) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			else {
				playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}

			AudioService.onPlaylistLoaded(playlist);

			return playlist;
		}
		catch (FileNotFoundException e) {
			// This catch must stay before the IOException one, because FileNotFoundException is a
			// subclass and would otherwise be swallowed there.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}

	/**
	 * A null or empty filename, or a null playlist, fails at once with ERROR_SAVING; otherwise the
	 * playlist is wrapped in a new loader and written, ending in SAVED plus PLAYLIST_SAVED, or
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting under the key "STATUS" lets the static readers see the state from other
		// components without binding to the service.
		saveStatus("STATUS", this.status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622099.PlaylistManager",Context.MODE_PRIVATE);
		if (sharedPrefs == null) {
			return;
		}
		SharedPreferences.Editor edit = sharedPrefs.edit();
		if (edit == null) {
			return;
		}
		edit.putString(key, status.name());
		// commit writes synchronously on this worker thread, so the value is stored before the
		// next step runs.
		edit.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so receivers can tell which failure or cancel produced the
		// error.
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app796868.Audio622099.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; in this class, only setStatus writes the
	 * key, and it uses name(), so valueOf gets a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622099.PlaylistManager",Context.MODE_PRIVATE);
		if ((sharedPrefs == null) || (!sharedPrefs.contains("STATUS"))) {
			return playlistStatus;
		}
		String statusString = sharedPrefs.getString("STATUS",PlaylistStatus.UNKNOWN.name());
		playlistStatus = PlaylistStatus.valueOf(statusString);
		return playlistStatus;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING also counts as loading here.
		if ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		if (playlistStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING counts as saving too, because an expansion can end in savePlaylist.
		if ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio622099_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",filename);
		// A max age of 0 turns off the staleness check; a LOAD intent without this extra gets the
		// 86,400,000 ms (one day) default instead.
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts need this manager, and onCreate runs before any onHandleIntent call, so it is
		// set in time.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onDestroy() {

		// A save in progress is not cancelled, so its write can finish; a pending or running load
		// is marked cancelled, and a pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// get the filename extra
			final String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the intent omits the extra.
			final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// an empty filename is an error!
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancel is reported as
				// CANCELLED_LOADING even when loadPlaylist returned a playlist.
				if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					// broadcast the fact that the playlist has been successfully loaded
					if (playlist != null) {
						Intent intentPlaylistloaded = new Intent();
						intentPlaylistloaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						intentPlaylistloaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so receivers can
						// read it through getCurrentPlaylist.
						setCurrentPlaylist(playlist);
						intentPlaylistloaded.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",filename);
						intentPlaylistloaded.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
						broadcastManager.sendBroadcast(intentPlaylistloaded);
					}
				}
				else {
					Intent intentPlaylistNotLoaded= new Intent();
					intentPlaylistNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why there is no playlist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					intentPlaylistNotLoaded.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
					intentPlaylistNotLoaded.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
				}
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			// EXPAND builds a new playlist from four string-array resources plus the current
			// playlist's metadata, stores it as current, and can then save it.
			setStatus(PlaylistStatus.EXPANDING);
			// get the currently loaded playlist
			Playlist sourcePlaylist = currentPlaylist;
			Playlist playlist = null;
			String sourcePlaylistId = null;
			if (sourcePlaylist != null) {
				sourcePlaylistId = sourcePlaylist.id;
				// get the resources for this playlist
				int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
				String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");

				// The flag must be true and the filename not empty; a null filename passes this
				// check, but savePlaylist then reports ERROR_SAVING.
				boolean saveExpandedPlaylist = (!"".equals(filename) &&
						intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));
				// A cancel that arrives before this point stops the work before the expander is
				// created.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// loads meta-data into the expander
							playlistExpander.album = sourcePlaylist.album;
							playlistExpander.artist = sourcePlaylist.artist;
							playlistExpander.genre = sourcePlaylist.genre;
							playlistExpander.imageUrl = sourcePlaylist.imageUrl;
							// expand the playlist
							playlist = playlistExpander.expand(files,titles,descriptions,trackTypes)
									.build();
						}
					}
				}
				// An expander cancelled during expand() takes priority over any result it built.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// pass the source playlist to the audio service
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (playlist != null) {
						// broadcast the fact that the playlist has been successfully expanded
						Intent intentPlaylistExpanded = new Intent();
						intentPlaylistExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						intentPlaylistExpanded.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
						broadcastManager.sendBroadcast(intentPlaylistExpanded);
					}
					// Saving runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and ends as SAVED or ERROR_SAVING.
					if (saveExpandedPlaylist) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			}
			else {
				// With no current playlist there is nothing to expand, so the error carries a null
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
			// Saves whatever the static current playlist is; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// an earlier request is still in onHandleIntent; stopSelf then leads to onDestroy.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
