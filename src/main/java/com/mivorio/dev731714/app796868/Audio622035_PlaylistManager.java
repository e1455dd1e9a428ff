/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by the
 * intent action, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through readStatus and the static is* helpers. A loaded or expanded playlist is kept
 * in a static field that later EXPAND and SAVE intents read, so those jobs only have input after a
 * successful load or a call to setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand
 * on the main thread, flagging the running loader or expander, and the worker checks those flags
 * after its job returns.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev731714.app796868.Playlist.PlaylistExpander;
import com.mivorio.dev731714.app796868.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622035_PlaylistManager extends IntentService {

	/**
	 * Last status set by setStatus; broadcastNotLoaded and broadcastError copy its name into
	 * EXTRA_STATUS, so setStatus must be called before them.
	 */
	private volatile PlaylistStatus							status				= PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean								cancelled;
	private volatile PlaylistLoader							loader;
	private volatile PlaylistExpander						expander;
	/**
	 * Static, so it outlives one service instance within the process; set by broadcastLoaded,
	 * broadcastExpanded and setCurrentPlaylist.
	 */
	private static Playlist									currentPlaylist;

	private LocalBroadcastManager							broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public Audio622035_PlaylistManager() {
		super("Audio622035_PlaylistManager");
	}

	@Override
	public void onDestroy()
	{
		// A loader that is writing during SAVING is left to finish; a loader that is still pending
		// or running a read is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent sends 0, which turns the
				// age check off in loadPlaylist.
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Validate parameters
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, max_age);
				// Checked after the load returns because a cancel can arrive while loader.read
				// runs; a cancelled run is reported as an error even if a playlist came back.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastLoaded(playlist, filename);
				} else {
					// With no cancellation, a null playlist leaves the status that loadPlaylist
					// set (STALE, NOT_FOUND or ERROR_LOADING), and that status name goes into the
					// broadcast.
					broadcastNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expanding so the error broadcasts below can name the source
				// playlist.
				final String playlistId = playlist.id;

				final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// False when the filename is empty or the extra is absent; a null filename still
				// passes here, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist newPlaylist = null;
				if (cancelled) {
					// Reported as cancelled here, and nothing further is reported
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							// The four arrays come from the resource ids sent in the intent and
							// are handed to expand together.
							final String[] files = res.getStringArray(files_res_id);
							final String[] titles = res.getStringArray(titles_res_id);
							final String[] descriptions = res.getStringArray(descriptions_res_id);
							final String[] trackTypes = res.getStringArray(trackTypes_res_id);
							// The expanded playlist inherits the source playlist's genre, album,
							// artist and image.
							expander.genre = playlist.genre;
							expander.album = playlist.album;
							expander.artist = playlist.artist;
							expander.imageUrl = playlist.imageUrl;
							PlaylistExpander expandedResults = expander.expand(files, titles, descriptions, trackTypes);
							newPlaylist = expandedResults.build();
						}
					}
				}
				// A cancel during expansion takes precedence over any result that was built.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist, while broadcastExpanded then
						// makes newPlaylist the current one.
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							broadcastExpanded(newPlaylist);
						}
						if (saveAfterExpanding) {
							// savePlaylist moves the status through SAVING to SAVED or
							// ERROR_SAVING, so the final status after a saved expand is not
							// EXPANDED.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so the
				// running job sees the cancel at once instead of after it finishes.
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long max_age)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the file is read. Example: a timestamp 1,000 ms older
				// than millis with the default 86,400,000 ms limit gives age 1,000, which is
				// FRESH; a timestamp later than millis gives a negative age, which is STALE unless
				// max_age is 0 or less.
				long millis = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = millis - loader.timestamp;
					if ((max_age <= 0) || ((age >= 0) && (age <= max_age))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so onDestroy's SAVING check refers to this writing loader.
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// writeStatus uses commit, which writes synchronously, so readStatus sees the new value
		// once setStatus returns.
		writeStatus(STATUS, status);
	}

	private void broadcastLoaded(final Playlist playlist, String filename)
	{
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers that call getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist playlist)
	{
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when known; a failed expand sends only the id.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shared by the action and broadcast names; the extras use their own prefix.
	 */
	private static final String		PREFIX_				= "com.mivorio.dev731714.app796868.Audio622035.PlaylistManager.";
	private static final String		PREFS_NAME			= "com.mivorio.dev731714.app796868.Audio622035.PlaylistManager";
	private static final String		ACTION_LOAD			= PREFIX_ + "action.LOAD";
	private static final String		ACTION_EXPAND		= PREFIX_ + "action.EXPAND";
	private static final String		ACTION_SAVE			= PREFIX_ + "action.SAVE";
	private static final String		ACTION_CANCEL		= PREFIX_ + "action.CANCEL";

	private static final String		STATUS				= "STATUS";

	private static final String		BROADCAST_PLAYLIST_LOADED		= PREFIX_ + "broadcast.PLAYLIST_LOADED";
	private static final String		BROADCAST_PLAYLIST_NOT_LOADED	= PREFIX_ + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String		BROADCAST_PLAYLIST_EXPANDED		= PREFIX_ + "broadcast.PLAYLIST_EXPANDED";
	private static final String		BROADCAST_PLAYLIST_SAVED		= PREFIX_ + "broadcast.PLAYLIST_SAVED";
	private static final String		BROADCAST_ERROR					= PREFIX_ + "broadcast.ERROR";

	private static final String		EXTRA_FILENAME				= "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	private static final String		EXTRA_MAX_AGE_MILLISECS		= "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String		EXTRA_FILES_RES_ID			= "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String		EXTRA_TITLES_RES_ID			= "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String		EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String		EXTRA_TRACK_TYPES_RES_ID	= "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String		EXTRA_PLAYLIST_ID			= "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	private static final String		EXTRA_STATUS				= "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	private static final String		EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Limit used by LOAD intents that carry no max-age extra.
	 */
	private static final long		DEFAULT_MAX_AGE_MILLISECS	= DateUtils.DAY_IN_MILLIS * 1;

	/**
	 * Exposes the prefix that action and broadcast names are built from.
	 */
	public static String getPrefix()
	{
		return PREFIX_;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN until writeStatus has stored a value; stored values are enum names, which
	 * valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void writeStatus(String key, PlaylistStatus val)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, val.name());
				ed.commit();
			}
		}
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622035_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes any file age acceptable, so a load from this intent is never reported as
		// STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		// Counts EXPANDING as loading too.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		// True for SAVING and also for EXPANDING.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		// Lets other code set the playlist that later EXPAND and SAVE intents act on.
		currentPlaylist = playlist;
	}
}
