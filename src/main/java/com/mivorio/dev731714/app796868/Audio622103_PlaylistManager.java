/*
 * Handles load, expand and save requests that arrive as intents. onStartCommand sees each intent
 * first on the main thread, so a cancel request can flag the running loader or expander at once;
 * onHandleIntent then processes the queued intents one by one. Each request records a
 * PlaylistStatus both in a volatile field and under the STATUS key of a private preferences file,
 * which the static isLoading, isBusy and isExpanding checks read back. The playlist produced by a
 * load or expand is kept in a static field, so a later expand or save acts on whatever that field
 * holds, and every outcome is reported as a local broadcast.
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
 * Runs in another thread to load, expand and save playlists.
 * <p/>
 * The state of the manager is saved to shared preferences as it changes.
 */
public class Audio622103_PlaylistManager extends IntentService
{
	/** Sent when a playlist has been successfully loaded. */
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/** Sent when a playlist has not been successfully loaded. */
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** Sent when a playlist has been successfully saved. */
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/** Sent when a playlist has been successfully expanded. */
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/** Sent when a playlist operation has failed. */
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	/** Called to load a playlist file. */
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";

	/** Called to save a playlist file. */
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";

	/** Called to generate a playlist from resources. */
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";

	/** Called to cancel a running request. */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * EXTRA_FILENAME and EXTRA_PLAYLIST_ID appear both in request intents and in outgoing
	 * broadcasts, while EXTRA_STATUS is only put on broadcasts and holds a PlaylistStatus name.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";

	/**
	 * An expand request reads four string array resource IDs from these keys.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Time-To-Live. If the loaded playlist is older than this, it is reported as stale. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** If set, the expanded playlist is saved to the file after expanding the playlist tracks. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Maximum playlist time-to-live to use by default (1 day). */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * The current status of the manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader and expander of the request in progress are held in fields so that onStartCommand and
	 * onDestroy, which run on the main thread, can mark them cancelled while the worker thread is
	 * using them; volatile makes those writes visible across threads.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and checked by the load and expand paths; nothing in this class
	 * clears it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * The current playlist that has been loaded.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Assigned in onCreate; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio622103_PlaylistManager()
	{
		// Names the worker thread that IntentService creates for onHandleIntent.
		super("Audio622103_PlaylistManager");
	}

	/**
	 * Creates an intent to load the specified file without an age limit.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST);
		intent.setClass(context, Audio622103_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the staleness test, which loadPlaylist applies only to a
		// positive limit; an intent without this extra gets DEFAULT_MAX_AGE_MILLISECS, 86,400,000
		// ms.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the read was neither cancelled, failed nor stale; otherwise
	 * returns null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING), or, on
	 * cancellation, leaves status unchanged for the caller to detect.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Sampled before the read, so age is measured from the start of the request rather
				// than the end of reading.
				long currentTime = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (!(playlistLoader.isCancelled() || playlistLoader.isFailed()))
				{
					long age = currentTime - playlistLoader.timestamp;
					// A negative age means the saved timestamp lies in the future and is treated
					// as stale too. Example: with the one-day default of 86,400,000 ms, a file
					// stamped 90,000,000 ms earlier gives an age of 90,000,000, which exceeds the
					// limit and yields STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before the caller stores the playlist in the
						// static field and broadcasts.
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
				// FileNotFoundException must be caught before IOException because it is a subclass
				// of it.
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

	/**
	 * Get the current status of the playlist manager using the playlist shared preferences.
	 * @param context
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Reads what setStatus persisted, so any component with a Context can query it; with no
		// STATUS key the result is UNKNOWN, and a stored name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622103.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				currentStatus = PlaylistStatus.valueOf(statusString);
			}
		}
		return currentStatus;
	}

	public static String getActionPrefix()
	{
		// Used by the static initializers of the action constants, so it must not depend on
		// instance state.
		return "com.mivorio.dev731714.app796868.Audio622103.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		// Lets other code fill the static slot that expand and save requests act on.
		loadedPlaylist = playlist;
	}

	/**
	 * Saves a playlist to the specified file.
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty name skips the write and falls to the ERROR_SAVING
		// path below, as does an IOException from write.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Returning here keeps the success path from reaching the error status and
				// broadcast at the end.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The field feeds broadcastError and onDestroy; the same value is written with commit,
		// which stores it before returning, so the static status checks see it at once.
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/**
	 * Notifies the client that the playlist has been saved successfully.
	 */
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent newIntent = new Intent();
		newIntent.setAction(ACTION_PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(newIntent);
	}

	/**
	 * Update saved status values.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		// Must use the same preferences file name as getStatus, or reads and writes would go to
		// different files.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622103.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Informs the client than an error has occurred.
	 * @param fileName
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent newIntent = new Intent();
		newIntent.setAction(ACTION_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so callers set the failure status first, as every caller
		// here does.
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			newIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(newIntent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// isLoading counts EXPANDING as loading, and isBusy counts SAVING and EXPANDING but not
		// LOADING; all three read the persisted value, not a live instance.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is the file writer and is not marked cancelled on destroy; in
		// other states a pending or running loader is flagged CANCELLED, and the expander is
		// cancelled regardless of status.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null &&
					(playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before super.onStartCommand queues the intent, so a cancel
		// reaches the request in progress instead of waiting behind it; the cancel intent is still
		// queued and then ignored by onHandleIntent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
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
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// Persisted before the file name is checked, so isLoading reports true for the
				// whole read.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (fileName == null || "".equals(fileName))
				{
					// We can't load a playlist if we have no file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

					// Checked before the result, so a cancel that arrived during the read wins
					// even when a playlist came back; since loadPlaylist leaves status untouched
					// on cancellation, CANCELLED_LOADING is recorded here.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent newIntent = new Intent();
							newIntent.setAction(ACTION_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The local variable shadows the static field, so this.loadedPlaylist
							// is needed to reach the shared slot read by later expand and save
							// requests.
							this.loadedPlaylist = loadedPlaylist;
							newIntent.putExtra(EXTRA_FILENAME, fileName);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(newIntent);
						}
					}
					else
					{
						Intent newIntent = new Intent();
						newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds what loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(newIntent);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once, so the whole expansion works on one playlist even if the static
				// field is replaced meanwhile.
				final Playlist currentPlaylist = loadedPlaylist;
				String loadedPlaylistId = null;
				Playlist newPlaylist = null;

				if (currentPlaylist != null)
				{
					loadedPlaylistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes the empty-string test; with the save flag set, saveFile
					// is then true and savePlaylist reports ERROR_SAVING. Only an empty name or an
					// absent flag turns saving off.
					final boolean saveFile = !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before any resource was read ends the request with
					// CANCELLED_EXPANDING and an error broadcast carrying the playlist id.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// Stored in the field before expanding so that a cancel request
								// can reach it during expand.
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (playlistExpander != null)
								{
									// Each ID must name a string array resource; getStringArray
									// throws Resources.NotFoundException for an ID such as the
									// default 0.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Carries artist, image, album and genre over so the
									// expanded playlist keeps them.
									playlistExpander.artist = currentPlaylist.artist;
									playlistExpander.imageUrl = currentPlaylist.imageUrl;
									playlistExpander.album = currentPlaylist.album;
									playlistExpander.genre = currentPlaylist.genre;

									newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel during expansion takes precedence over a built playlist, which is
					// then discarded, so the static field keeps its old value.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else
					{
						if (newPlaylist != null)
						{
							// EXPANDED and its broadcast come before any save, so a receiver sees
							// them first, followed by a SAVED or ERROR broadcast while status
							// moves through SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives currentPlaylist, the playlist as it was before
							// expansion, while newPlaylist takes the static slot just below.
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (newPlaylist != null)
							{
								Intent newIntent = new Intent();
								newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								this.loadedPlaylist = newPlaylist;
								newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(newIntent);
							}
							if (saveFile)
							{
								savePlaylist(newPlaylist, fileName);
							}
						}
						else
						{
							// Reached when no playlist was built, for instance when getResources
							// returned null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylistId);
						}
					}
				}
				else
				{
					// We can't expand a playlist that wasn't loaded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static slot holds; before any load or expand it is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}
}
