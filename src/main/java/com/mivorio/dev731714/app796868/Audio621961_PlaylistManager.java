/*
 * A background IntentService that loads, expands and saves playlists on a worker thread, one
 * queued intent at a time, and reports each outcome as a local broadcast. Each step records a
 * status that is written to private SharedPreferences, so the static query methods can read it
 * from other components. The last playlist that was loaded or expanded is kept in a static field,
 * and the expand and save requests read it from there instead of taking a playlist in the intent.
 * A cancel intent is caught in onStartCommand on the main thread, which flags the service and
 * cancels the active loader or expander before the queue reaches that intent.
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

public class Audio621961_PlaylistManager extends IntentService
{
	/**
	 * Key under which the status name is stored in the shared preferences file.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Actions routed by onHandleIntent; CANCEL is also checked in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.broadcast.ERROR";

	/**
	 * Keys read from request intents and also written into outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance; a successful load or expand sets it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the worker in use so that a cancel request and onDestroy can reach it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;

	public Audio621961_PlaylistManager()
	{
		super("Audio621961_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the age check in loadPlaylist, so the one-day default in onHandleIntent
	 * applies only to intents that leave the extra out.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		String action = ACTION_LOAD;
		Intent intent = new Intent(action, null, context, Audio621961_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from storage, unless it is older than maxAgeMillis.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before the read, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				// A cancelled read leaves the status at LOADING here; onHandleIntent then sees the
				// loader's cancelled state.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					// Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now
					// give an age above the limit, so the result is STALE and null is returned; a
					// future timestamp gives a negative age and is also STALE.
					long age = now - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
// Too old!
						setStatus(PlaylistStatus.STALE);
					else
					{
						// If the read was cancelled or failed, this is skipped and null is
						// returned.
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
// Playlist file may not yet exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null whenever the playlist was stale, missing, failed or cancelled.
		return playlist;
	}

	private void broadcastError(String filename, String playlistId)
	{
		// The current status name tells receivers which kind of failure this is; the filename and
		// id are added only when known.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// commit writes synchronously, so a static getStatus call from another component sees the
		// new value at once.
		status = newStatus;
		saveStatus(STATUS, status);
	}

	public static String getActionPrefix()
	{
		// Shared by every action and broadcast name, but not by the extra keys.
		return "com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.";
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Rejected input and an IOException both fall through to the error broadcast at the end;
		// only a successful write returns early.
		if (playlist == null || filename == null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy sees it; while the status is SAVING, onDestroy
			// leaves it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			else
			{
				try
				{
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
				}
			}
		}
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// Returns UNKNOWN when no status was ever stored; reads the same preferences file that
		// saveStatus writes.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences
			(
				"com.mivorio.dev731714.app796868.Audio621961.PlaylistManager", MODE_PRIVATE
			);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(STATUS))
			{
				String name = sharedPreferences.getString(STATUS,
					PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(name);
			}
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		// EXPANDING also counts as loading here.
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained before any intent is handled, since every branch of onHandleIntent broadcasts
		// through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a loader or expander that is still at work, unless a save is in progress.
	 */
	@Override
	public void onDestroy()
	{
		// The loader is cancelled by setting its state directly, while the expander has its own
		// cancel method.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
			&& (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null
			&& (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// Runs on the worker thread, one queued intent at a time.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				// Default maximum age of the cached playlist: 1 day (86,400,000 milliseconds)
				long maxAge = 24L * 60L * 60L * 1000L;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default applies: 24 × 60 × 60 × 1000 = 86,400,000
				// ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a playlist that was loaded is still
					// discarded if a cancel arrived during the read.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
// It's good if we get here
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status may be STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the stored playlist; with none stored, the error broadcast
				// carries neither a filename nor an id.
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = playlist.id;
					int typedArrayIdFiles =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int typedArrayIdTitles =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int typedArrayIdDescriptions =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typedArrayIdTypes =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String localFilename = intent.getStringExtra
						(
							EXTRA_FILENAME
						);
					// True only when the flag is set and the filename is not empty; a missing
					// filename passes this check and is then rejected by savePlaylist as
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(localFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					String[] files;
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion began ends the request here.
					if (cancelled)
					{
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, playlist.id);
return;
					}
					else if (playlist == null)
					{
					}
					else
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander takes the id and name, then copies the source
							// playlist's metadata; the four string arrays are passed in parallel
							// to expand.
							playlistExpander = new Playlist.PlaylistExpander
								(
									playlist.id, playlist.name
								);
							if (playlistExpander != null)
							{
								files = res.getStringArray(typedArrayIdFiles);
								String[] titles = res.getStringArray(typedArrayIdTitles);
								String[] descriptions = res.getStringArray(
									typedArrayIdDescriptions);
								String[] trackTypes = res.getStringArray(typedArrayIdTypes);
								playlistExpander.artist = playlist.artist;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.album = playlist.album;
								playlistExpander.genre = playlist.genre;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion takes priority over any result that was built.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the original playlist object, since currentPlaylist is
						// replaced only below.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the optional save, so savePlaylist writes the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, localFilename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load or expand stored; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the intent now running.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		// The cancel intent is still passed on and queued, where it reaches the empty CANCEL
		// branch.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		// Carries only the filename that was written.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String miniTitle, PlaylistStatus status)
	{
		// Same file name that getStatus reads.
		SharedPreferences sharedPreferences = getSharedPreferences
			(
				"com.mivorio.dev731714.app796868.Audio621961.PlaylistManager", MODE_PRIVATE
			);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(miniTitle, status.name());
				editor.commit();
			}
		}
	}
}
