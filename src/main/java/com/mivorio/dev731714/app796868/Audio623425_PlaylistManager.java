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
 * IntentService handles one intent at a time on a single worker thread. The status is stored in
 * SharedPreferences so that other components can read it through getStatus. Cancel requests are
 * caught in onStartCommand, which runs on the main thread while onHandleIntent may still be busy.
 */
public class Audio623425_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes these fields and onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private final static String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio623425.PlaylistManager.";
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance. Each new service instance sees the last
	 * loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio623425_PlaylistManager()
	{
		// This name is given to the IntentService worker thread.
		super("Audio623425_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist asynchronously.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio623425_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 overrides the one-day default that onHandleIntent applies when this extra
		// is missing.
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // do not care about how old it is
		return playlistIntent;
	}

	/**
	 * Load the playlist from the specified file (we assume that we're in a separate thread at this point).
	 * @param filename the name of the file with the playlist.
	 * @param maxAgeMilliSecs the maximum age of the playlist, in milliseconds. If it's more "old" than this,
	 * it will be discarded. Set to 0 to ignore the file age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist plist = null;
		PlaylistStatus statusToSet = null;
		// Kept in a field so that a cancel on the main thread can mark this loader as cancelled
		// while read() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long currentMilliSecs = System.currentTimeMillis();
				// this will run in a separate thread, so it will not block the client activity
				loader.read(this, filename);
				// On a cancel no status is set here, so the caller's LOADING remains. A cancel is
				// then reported by the caller.
				if (!loader.isCancelled() && !loader.isFailed()) // make sure it wasn't cancelled or it didn't have errors
				{
					// A timestamp in the future gives a negative age. That counts as stale unless
					// maxAgeMilliSecs is 0 or less.
					long age = currentMilliSecs - loader.timestamp;
					// With the default of 86,400,000 ms (one day), a file saved 2 days ago is
					// STALE and is not returned.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) // make sure it's not too old
					{
						plist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// set the current playlist in the audio service
						AudioService.onPlaylistLoaded(plist);
					}
					else
					{
						statusToSet = PlaylistStatus.STALE;
					}
				}
				else if (loader.isFailed())
				{
					statusToSet = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException fnfe)
			{
				statusToSet = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				statusToSet = PlaylistStatus.ERROR_LOADING;
			}
			if (statusToSet != null)
			{
				setStatus(statusToSet);
			}
		}
		return (plist);
	}

	/**
	 * Return the current playlist loader status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus pstat = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in storeStatus, or statuses are written and
		// read in different files.
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences("com.mivorio.dev731714.app796868.Audio623425.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				// The value is only ever written as an enum name(). Renaming a PlaylistStatus
				// constant makes valueOf throw on values already stored.
				pstat = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return pstat;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Store a reference to the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Handle the saving of a playlist.
	 * @param playlistToSave the playlist to save.
	 * @param saveFilename the name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlistToSave, String saveFilename)
	{
		// check this is a reasonable sequence
		if (playlistToSave == null || saveFilename == null || "".equals(saveFilename))
		{
			// broadcast an error
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The status is set first because broadcastError copies the current status into the
			// intent.
			broadcastError(saveFilename, null);
		}
		else
		{
			// proceed with the save
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader, so a later cancel affects this save. onDestroy skips
			// cancelling while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null)
			{
				try
				{
					// this will run in a separate thread, so it will not block the client activity
					loader.write(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveFilename);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveFilename, null);
				}
			}
		}
	}

	/**
	 * Persist and set the status of this manager.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// set the status in the class
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcast the playlist file name of a saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		// notify the playlist activity that the playlist was saved
		Intent plSavedIntent = new Intent();
		plSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		plSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		plSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(plSavedIntent);
	}

	/**
	 * Store the status of a worker thread in a property.
	 */
	private void storeStatus(String propName, PlaylistStatus pstatus)
	{
		// store the status so then the UI can check the worker thread status
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app796868.Audio623425.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(propName, pstatus.name());
				// commit writes synchronously on this worker thread, so the stored status is
				// current before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// notify the playlist activity about the error
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this, since the status field is what receivers see.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Get a reference to the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * See if a worker thread managed by the supplied manager
	 * is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * See if a worker thread managed by the supplied manager
	 * is loading a playlist.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * See if a worker thread managed by the supplied manager
	 * is saving a playlist.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expansion may end with a save.
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before onHandleIntent runs, since every broadcast goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is allowed to finish. A pending or running load or expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			// cancel the thread that handles the playlist if it doesn't save
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold
	 * up other requests to this "service". But it doesn't block other activities.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String playlistFilename;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// handle a playlist loading
				setStatus(PlaylistStatus.LOADING);
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (playlistFilename != null && !"".equals(playlistFilename))
				{
					Playlist playlistToSet = loadPlaylist(playlistFilename, maxAgeMilliSecs);
					// Cancellation is checked after loading, so a cancel that arrives mid-load is
					// reported as CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlistToSet != null)
						{
							// broadcast an intent announcing a loaded playlist
							if (playlistToSet != null)
							{
								Intent plLoadedIntent = new Intent();
								plLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								plLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so that receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlistToSet;
								plLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
								plLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSet.id);
								broadcastManager.sendBroadcast(plLoadedIntent);
							}
						}
						else
						{
							Intent plNotLoadedIntent = new Intent();
							plNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							plNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, for example STALE or
							// NOT_FOUND.
							plNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							plNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(plNotLoadedIntent);
						}
					}
					else
					{
						// notify whoever started us about the error
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				}
				else
				{
					// notify whoever started us about the error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// get the current playlist so that its expanded version is set properly
				Playlist currPlaylist = getCurrentPlaylist();
				if (currPlaylist != null)
				{
					String streamId = currPlaylist.id;
					Playlist expandedPlaylist = null;
					// All four resource ids must be supplied. A missing one defaults to 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check. savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(playlistFilename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// get the playlist expander
					if (cancelled)
					{
						// broadcast an error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					}
					else if (currPlaylist != null)
					{
						Resources rsrcs = getResources();
						if (rsrcs != null)
						{
							// Stored in a field so that onStartCommand and onDestroy can cancel it
							// during expand().
							expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
							if (expander != null)
							{
								String[] files = rsrcs.getStringArray(filesResId);
								String[] titles = rsrcs.getStringArray(titlesResId);
								String[] descriptions = rsrcs.getStringArray(descrResId);
								String[] trackTypes = rsrcs.getStringArray(trackTypesResId);
								// Carries the current playlist's metadata over to the expanded
								// one.
								expander.artist = currPlaylist.artist;
								expander.imageUrl = currPlaylist.imageUrl;
								expander.album = currPlaylist.album;
								expander.genre = currPlaylist.genre;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence over an expansion result.
					if (expander != null && expander.isCancelled())
					{
						// set the cancelled status before broadcasting the error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, streamId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// notify the audio service that a playlist was expanded
						AudioService.onPlaylistExpanded(currPlaylist);
						// send out a broadcast with the expanded playlist ID
						if (expandedPlaylist != null)
						{
							// broadcast an intent announcing an expanded playlist
							Intent plExpandedIntent = new Intent();
							plExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							plExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so that receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							plExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(plExpandedIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast. The status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else
					{
						// set the error status before broadcasting the error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, streamId);
					}
				}
				else
				{
					// broadcast an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// handle a playlist saving request
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// nothing here as cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Never reset in this instance, so any intents already queued behind the cancel are
			// also treated as cancelled.
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}

			// stop the service
			stopSelf();
		}
		// The cancel intent is still queued to onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
