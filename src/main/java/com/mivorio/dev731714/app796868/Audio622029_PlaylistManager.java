/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * volatile status field and also in private SharedPreferences under "STATUS". This lets the static
 * helpers such as readStatus check progress from other components. The loaded or expanded playlist
 * is kept in the static currentPlaylist, which EXPAND reads and SAVE writes out, so both need an
 * earlier LOAD or setCurrentPlaylist. Cancel requests go through onStartCommand on the main
 * thread, and the worker checks for them after its long-running step.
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

public class Audio622029_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622029.PlaylistManager.";
	public static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";
	/**
	 * Name of the preferences file that holds the persisted status; writeStatus and readStatus
	 * must use the same name.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622029.PlaylistManager";
	// one day
	public static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL is acted on in onStartCommand,
	 * before it reaches the queue.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Resource IDs of string arrays for EXPAND; an absent extra reads as 0, which getStringArray
	 * rejects with Resources.NotFoundException.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent, LOAD uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance; other components reach it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio622029_PlaylistManager()
	{
		super("Audio622029_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio622029_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts any readable file however old it is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(i);
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed. On cancel the
	 * status is left as it was; on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before read, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				// A missing file surfaces as FileNotFoundException and becomes NOT_FOUND.
				playlistLoader.read(this, filename);
				if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled read returns null and leaves the status unchanged; onHandleIntent
				// tells cancel apart from failure through isCancelled.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
					return(playlist);
				long age = now - playlistLoader.timestamp;
				// Example: maxAgeMs 86,400,000 and a file stamped 90,000,000 ms before now gives
				// an age over the limit, so STALE. A timestamp later than now gives a negative
				// age, which is also STALE unless maxAgeMs is 0 or less.
				if (maxAgeMs <= 0L || (age >= 0L && age <= maxAgeMs))
				{
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent stores it and
					// sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
					setStatus(PlaylistStatus.STALE);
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
		return(playlist);
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return(status);
	}
	
	/**
	 * These read the persisted status, so any Context can call them without binding to the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return(readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix()
	{
		return(ACTION_PREFIX);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio622029_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Setting SAVING first stops onDestroy from cancelling the loader partway through a
			// write.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try
			{
				playlistLoader.write(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Both rejected input and an IOException end here; the error broadcast carries the
		// filename, which may be null.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set up before any intent is handled, because every broadcast path uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so a CANCEL takes effect while the worker is still busy; every
		// intent, CANCEL included, is still passed to super and queued.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
        return(super.onStartCommand(intent, flags, startId));
    }

	@Override
	public void onDestroy()
	{
		// The loader is left alone while saving, but a pending or running expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			PlaylistStatus newStatus = null;
			String filename = null;
			long maxAgeMs = DEFAULT_MAX_AGE_MILLISECS;
			if (ACTION_LOAD.equals(action))
			{
				Playlist playlist = null;
				newStatus = PlaylistStatus.LOADING;
				setStatus(newStatus);
				if (newStatus != null)
				{
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// createLoadIntent passes 0 here; other callers without the extra get
					// DEFAULT_MAX_AGE_MILLISECS.
					maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
					if (filename != null && !"".equals(filename))
					{
						playlist = loadPlaylist(filename, maxAgeMs);
						// loadPlaylist returns null both on cancel and on failure, so the cancel
						// flags are checked here to report CANCELLED_LOADING rather than
						// NOT_LOADED.
						if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
						{
							newStatus = PlaylistStatus.CANCELLED_LOADING;
							setStatus(newStatus);
							broadcastError(filename, null);;
							return;
						}
					}
					else
					{
						newStatus = PlaylistStatus.ERROR_LOADING;
						setStatus(newStatus);
						broadcastError(filename, null);
						return;
					}
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name (for example NOT_FOUND, STALE or ERROR_LOADING) tells the
					// receiver why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				newStatus = PlaylistStatus.EXPANDING;
				setStatus(newStatus);
				Playlist playlist = null;
				// The static is read once into a local, and the rest of EXPAND works from that
				// snapshot.
				Playlist currentPlaylist = Audio622029_PlaylistManager.currentPlaylist;
				String playlistId = currentPlaylist != null ? currentPlaylist.id : null;
				if (currentPlaylist != null)
				{
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving after expansion is requested only when the filename is not the empty
					// string.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						newStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, currentPlaylist.id);;
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander starts from the current playlist's id and name, then
							// copies genre, image URL, artist and album across before building.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.genre = currentPlaylist.genre;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.artist = currentPlaylist.artist;
								playlistExpander.album = currentPlaylist.album;
								// The four arrays are passed to expand together; build yields the
								// expanded playlist.
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand, because a cancel can arrive from the main thread while
					// expansion runs.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						newStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, currentPlaylist.id);;
						return;
					}
					if (playlist != null)
					{
						newStatus = PlaylistStatus.EXPANDED;
						setStatus(newStatus);
						// AudioService gets the pre-expansion playlist here; the static is
						// replaced with the expanded one just below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio622029_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						newStatus = PlaylistStatus.ERROR_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, playlistId);;
					}
				}
				else
				{
					newStatus = PlaylistStatus.ERROR_EXPANDING;
					setStatus(newStatus);
					broadcastError(null, playlistId);;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				newStatus = PlaylistStatus.SAVING;
				setStatus(newStatus);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever the static currentPlaylist holds; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Keeps the in-memory field and the persisted copy in step; broadcastError reads the field.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus elsewhere sees
				// the new value as soon as this returns.
				e.commit();
			}
		}
	}
	
	/**
	 * Includes the current status so receivers can tell which stage failed; the filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
