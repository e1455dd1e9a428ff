/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every status change is kept
 * both in the `status` field and in private SharedPreferences, so other components can query
 * progress through the static getters without binding to the service. A successful load or expand
 * stores its result in the static `currentPlaylist`, which later expand and save requests read.
 * That means a load, or a `setCurrentPlaylist` call, has to come before either of those requests.
 * Cancel requests are caught on the main thread in `onStartCommand` and set flags that the worker
 * checks once a load or expand returns.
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

public class Audio622096_PlaylistManager extends IntentService
{
	/**
	 * Every broadcast action name starts with this prefix, so receivers can use `getActionPrefix`
	 * to tell this service's broadcasts apart.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622096.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622096.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622096.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622096.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622096.PlaylistManager.action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622096.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622096.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622096.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.mivorio.dev731714.app796868.Audio622096.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622096.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * This is static, so it outlives any single service instance and is shared with callers
	 * through `getCurrentPlaylist` and `setCurrentPlaylist`.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because the worker thread assigns them while the main thread reads them
	 * in `onStartCommand` and `onDestroy`.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel request, this stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;


	/**
	 * A max age of 0 makes `loadPlaylist` accept the file whatever its timestamp; without this
	 * extra the 24 hour default would apply.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622096_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * The field supplies the status extra in broadcasts, and the stored copy is what the static
	 * `getStatus` reads from other contexts.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}


	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// `commit` writes synchronously, so the stored status is in place before the
				// broadcast that follows it is sent.
				editor.commit();
			}
		}
	}


	/**
	 * This returns UNKNOWN when nothing has been stored yet. A stored name that matches no
	 * `PlaylistStatus` constant makes `valueOf` throw `IllegalArgumentException`.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio622096_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}


	public Audio622096_PlaylistManager()
	{
		super("Audio622096_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a load or
	 * expand that is already running on the worker thread. The cancel intent is still passed to
	 * super and queued, and `onHandleIntent` then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (fileTask != null)
				{
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null)
				{
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000, used only when the caller sets no max age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); //24H
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after `loadPlaylist` returns. A cancelled read
					// therefore ends as CANCELLED_LOADING with an error broadcast, not as a
					// not-loaded broadcast.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						broadcastPlaylistLoaded(playlist, filename);
					}
					else
					{
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist that an earlier load or `setCurrentPlaylist` has put
				// in place; without one, this ends in ERROR_EXPANDING with no ids in the
				// broadcast.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// Each resource id defaults to 0, so callers must supply all four string-array
					// ids for `getStringArray` to find the arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A missing filename does not, and
					// `savePlaylist` then rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expandTask != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copying the artist, image and playback modes lets the expanded playlist
								// keep them.
								expandTask.artist = playlist.artist;
								expandTask.repeatMode = playlist.repeatMode;
								expandTask.shuffleMode = playlist.shuffleMode;
								expandTask.imageUrl = playlist.imageUrl;
								newPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives through `onStartCommand` while `expand` is running
					// shows up here, and it takes priority over any result that was built.
					if (expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(newPlaylist);
						// Saving starts only after the expanded broadcast has gone out, so the
						// status moves on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, `savePlaylist` sets ERROR_SAVING and broadcasts an
				// error.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}



	/**
	 * Returns null unless the file was read and is fresh enough. A cancelled read leaves the status
	 * at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null)
		{
			try
			{
				final long startTime = System.currentTimeMillis();

				fileTask.read(this, filename);
				if (!fileTask.isCancelled() && !fileTask.isFailed())
				{
					// The age is measured from when the read began back to the file's stored
					// timestamp.
					final long age = startTime - fileTask.timestamp;

					// `&&` binds tighter than `||`, so a max age of 0 or less accepts any file.
					// Otherwise the age must fall in 0..maxAgeMillis. For example, with the 24
					// hour default, a file written 2 hours ago has an age of 7200000, which is
					// fresh. A timestamp later than the start time gives a negative age, which
					// counts as stale.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis )
					{
						playlist = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (fileTask.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The static playlist is set before sending, so receivers that call
			// `getCurrentPlaylist` see the new playlist.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}


	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a stale file from one that is missing or unreadable.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}


	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and playlist id are added only when they are known. Receivers must expect
		// either one, or both, to be absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}


	@Override
	public void onDestroy()
	{
		// A loader created for saving is left alone while the status is SAVING, so destroying the
		// service does not mark a write in progress as cancelled.
		if(status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending()))
		{
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
		{
			expandTask.cancel();
		}
		super.onDestroy();
	}


	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The expanded playlist replaces the one it came from, so a later save request writes
			// the expanded tracks.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}


	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips writing and falls through to the
		// ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader built from a playlist becomes `fileTask`, which `onStartCommand` and
			// `onDestroy` inspect while the write runs.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null)
			{
				return;
			}
			try
			{
				fileTask.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error reporting below;
				// an `IOException` falls through to it.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
}
