/*
 * A background IntentService that loads, expands and saves a playlist on its worker thread, one
 * queued intent at a time. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can query progress through the static readers without a
 * service instance. A load reads a file through PlaylistLoader, checks its age and publishes the
 * result as the static current playlist. An expand builds a new playlist from that current one
 * plus string-array resources and can then save it. Outcomes go out as local broadcasts, and a
 * cancel intent is intercepted in onStartCommand before it reaches the queue.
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

public class Audio622134_PlaylistManager extends IntentService
{
	// Actions
	public static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622134.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622134.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622134.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622134.PlaylistManager.action.CANCEL";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622134.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622134.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio622134.PlaylistManager.broadcast.ERROR";
	
	// Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";

	// Default values
	public static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 1000 * 60 * 24; // 24 hours

	// For internal usage
	private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622134.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum constant's name and readStatus parses it back.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true on the main thread in onStartCommand and read by the worker between steps.
	 */
	volatile private boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a destroyed service instance and stays reachable through
	 * getCurrentPlaylist for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Both are volatile because cancellation changes their state from the main thread while the
	 * worker is using them.
	 */
	volatile private Playlist.PlaylistLoader loader; 
	volatile private Playlist.PlaylistExpander expander; 
	
	public Audio622134_PlaylistManager()
	{
		super("Audio622134_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622134_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylistFile, so a saved file is
		// accepted whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when cancelled, on loader error, when stale, when not found, or on I/O failure.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;

		try
		{
			// The time is taken before reading, so age is measured from when the read started.
			long now = System.currentTimeMillis();
			loader.read(this, filename);
			// A failed read sets ERROR_LOADING. A cancelled read returns null without changing
			// status, and onHandleIntent then turns that into CANCELLED_LOADING.
			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed()) return playlist;
			
			long age = now - loader.timestamp;
			// Example: with a max age of 86,400,000 and a file written 90,000,000 ms ago, the age
			// exceeds the limit and the result is STALE. A negative age, where the timestamp is
			// ahead of the clock, is also STALE. A max age of zero or less skips this test.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told about the playlist before onHandleIntent sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// This catch must come before the IOException catch because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not an exact constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}
		
		return result;
	}
	
	public static String getPrefsName()
	{
		// The returned name has a period appended after the preferences name.
		return PREFS_NAME + ".";
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips writing and falls through to
		// ERROR_SAVING and an error broadcast. So does an IOException during the write. Only a
		// successful write returns early.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;

			try
			{
				loader.write(this, filename);
				
				// The status is persisted before the saved broadcast, so receivers that call
				// readStatus see SAVED.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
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
	
	/**
	 * Every status change goes through here so that the field, which broadcasts read, and the
	 * stored preference, which the static readers read, never disagree.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		writeStatusPref(PREF_STATUS, value);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();	
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatusPref(String name, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefedit = prefs.edit();
			if (prefedit != null)
			{
				prefedit.putString(name, value.name());
				// commit writes synchronously, blocking the worker thread until the value is
				// stored, so the status is on disk before the next step runs.
				prefedit.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// These checks read the persisted value rather than the field, so they work from any
		// component even when no service instance exists.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// The broadcast manager must exist before any broadcast is sent, and onCreate always runs
		// before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so a write in progress can finish. A running
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Tell the world that we are working upon the playlist.
				setStatus(PlaylistStatus.LOADING);

				// Get the extras.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default is used only when the extra is absent.
				long maxageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Enforce the filename.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Try to load the playlist file.
				Playlist playlist = loadPlaylistFile(filename, maxageMillisecs);
				// Cancellation is checked after the load returns and takes priority over any
				// result, including a playlist that loaded successfully. The status is set first
				// because broadcastError reports the current status.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent;
						broadcastIntent = new Intent();	
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast goes out, so receivers can
						// fetch it with getCurrentPlaylist and match it by the broadcast id.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent;
					broadcastIntent = new Intent();	
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist srcPlaylist = getCurrentPlaylist();
				Playlist playlist = null;
				
				if (srcPlaylist != null)
				{
					String id = srcPlaylist.id;
					// Each extra names a string-array resource holding one field per track. The
					// four arrays are passed to expand in the order files, titles, descriptions,
					// types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfter = false; 
					// A saved copy is requested only when the flag is true and the filename is not
					// empty. A null filename passes this test, but savePlaylist later rejects it
					// with ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfter = true; 
					}

					// A cancel that arrived before this point ends the expand without loading any
					// resources.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					}
					else if (srcPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								
								// The id and name go to the constructor; the remaining metadata is
								// copied from the source so the expanded playlist keeps it.
								expander.album = srcPlaylist.album;
								expander.genre = srcPlaylist.genre;
								expander.artist = srcPlaylist.artist;
								expander.imageUrl = srcPlaylist.imageUrl;
	
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// Cancellation during expand takes priority over a built playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(srcPlaylist);

						if (playlist != null)
						{
							Intent broadcastIntent;
							broadcastIntent = new Intent();	
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as the current playlist
							// before the broadcast.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfter)
						{
							// Saving runs after the expanded broadcast, so status moves on to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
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
				// savePlaylist sets SAVING again, but only after its argument checks pass.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME); 

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, before the
			// IntentService queues it, so a cancel reaches the loader or expander even while the
			// worker is busy with another intent.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// The cancel intent is still passed to super below and queued, and onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(String filename, String playlistId)
	{
		// The current status field is sent as EXTRA_STATUS, so callers set the final status before
		// calling this. A null filename or playlist id is simply left out.
		Intent intent = new Intent();	
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!= null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
