/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the single in-memory playlist in a static field, and reports each outcome through local
 * broadcasts. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences. Other components can therefore poll it through readStatus and the isX helpers
 * without binding to the service. A cancel intent is caught in onStartCommand on the main thread
 * and flips flags on the running loader or expander, which onHandleIntent checks once the work
 * returns. Loading and expanding both replace the static playlist just before broadcasting, so
 * receivers read it through getCurrentPlaylist.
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

public class Audio622391_PlaylistManager extends IntentService
{
	/**
	 * Preferences file that the shown code writes only under the STATUS key; it outlives the
	 * service, so the last status can still be read after the service stops.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622391.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622391.PlaylistManager.";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields from the worker thread; the loader field holds the reader during a load
	 * and the writer during a save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value persisted by setStatus; the status extra in the error and not-loaded
	 * broadcasts is read from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Shared across instances and callers: written by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist, and read as the input to expand and save.
	 */
	private static Playlist currentPlaylist;

	public Audio622391_PlaylistManager()
	{
		super("Audio622391_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so any readable file is accepted however old its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent load = new Intent(ACTION_LOAD, null, context, Audio622391_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return load;
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. After a cancel
	 * the status stays at whatever the caller set, LOADING in onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxLatencyMills)
	{
		Playlist loadedPlaylist = null;
		
		this.playlistLoader = new Playlist.PlaylistLoader();
		if(null != this.playlistLoader)
		{
			try
			{
				// Captured before reading, so the time spent reading does not count toward the
				// playlist's age.
				long timeNow = System.currentTimeMillis();
				
				this.playlistLoader.read(this, filename);
				
				if(!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed())
				{
					// Example: with the default max of 86,400,000 ms and a timestamp 90,000,000 ms
					// before timeNow, latency exceeds the max and the result is STALE. A timestamp
					// in the future gives a negative latency and is also STALE, while a max of 0
					// or less skips the check.
					long latencyMillis = timeNow - this.playlistLoader.timestamp;
					if(maxLatencyMills > 0 && (latencyMillis < 0 || latencyMillis > maxLatencyMills))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = this.playlistLoader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified here on the worker thread, before
						// onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if(this.playlistLoader.isFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e)
			{
				// Caught ahead of its superclass IOException so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * Defaults to UNKNOWN when nothing was ever saved; the stored name comes from
	 * PlaylistStatus.name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(null != prefs)
		{
			if(prefs.contains(STATUS))
			{
				String statusName = prefs.getString(STATUS,  PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return
			PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	/**
	 * These checks read the persisted status rather than the instance field, so they answer from
	 * any component even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return
			PlaylistStatus.LOADING == status ||
			PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return
			PlaylistStatus.SAVING == status ||
			PlaylistStatus.EXPANDING == status;
	}
	
	/**
	 * A null playlist, a null or empty filename or a write IOException all end in ERROR_SAVING
	 * plus an error broadcast; only a completed write sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saveFailed = true;
		
		if(null != playlist && null != filename && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader for writing, replacing any reader left in the field
			// by an earlier load.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(null != this.playlistLoader)
			{
				try
				{
					this.playlistLoader.write(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					
					saveFailed = false;
					
					this.broadcastPlaylistSaved(filename);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if(saveFailed)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created once per service instance; every broadcast sent by this class stays inside the
		// app.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while a
		// long load or expand is still running in onHandleIntent rather than after it.
		if(null != intent)
		{
			if(ACTION_CANCEL.equals(intent.getAction()))
			{
				this.cancelled = true;
				if(null != this.playlistLoader)
				{
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(null != this.playlistExpander)
				{
					this.playlistExpander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		// A cancel intent is still passed on here, reaches onHandleIntent later and is ignored
		// there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// commit() writes synchronously, so by the time a broadcast goes out the persisted status
		// already matches it.
		this.saveStatus(STATUS, status);
	}
	
	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(null != prefs)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(null != prefsEditor)
			{
				prefsEditor.putString(name, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the failure kind from this status, so every caller sets the status before
		// calling.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if(null != filename)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(null != playlistId)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onDestroy()
	{
		// During a save the loader field holds the writer, so it is left running to finish the
		// file; otherwise a pending or running read is marked cancelled.
		if(PlaylistStatus.SAVING != this.status)
		{
			if(null != this.playlistLoader)
			{
				if(this.playlistLoader.isPending() || this.playlistLoader.isRunning())
				{
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if(null != this.playlistExpander)
		{
			if(this.playlistExpander.isPending() || this.playlistExpander.isRunning())
			{
				this.playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(null != intent)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				// Set before the filename is validated so isLoadingOrExpanding is true for other
				// components during the read.
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the intent has no max age;
				// createLoadIntent always supplies 0 instead.
				long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L);
				
				if(null != filename && !"".equals(filename))
				{
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSeconds);
					// Any of the three cancel signals outweighs the load result, even a playlist
					// that did load, and is reported as CANCELLED_LOADING.
					if(!this.cancelled && (null == this.playlistLoader || !this.playlistLoader.isCancelled()) && (null == this.playlistExpander || !this.playlistExpander.isCancelled()))
					{
						if(null != playlist)
						{
							this.broadcastPlaylistLoaded(filename, playlist);
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Expands the static playlist rather than one passed in the intent, so a load or
				// setCurrentPlaylist must come first; with none set the result is ERROR_EXPANDING
				// with no id.
				Playlist playlistToExpand = Audio622391_PlaylistManager.currentPlaylist;
				String playlistId = null;
				
				if(null != playlistToExpand)
				{
					playlistId = playlistToExpand.id;
					
					boolean saveAfterExpanding = false;
					
					// The four extras are string-array resource ids handed in parallel to expand.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if(!"".equals(filename))
					{
						// The save flag is read only when the filename is not the empty string;
						// otherwise it stays false.
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					}
					
					// Catches a cancel that arrived before any expander existed, when
					// onStartCommand had nothing to cancel but the flag.
					if(this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToExpand.id);
						return;
					}
					else
					{
						Resources resources = this.getResources();
						if(null != resources)
						{
							this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if(null != this.playlistExpander)
							{
								// carry the playlist's own properties over to the expanded playlist
								this.playlistExpander.album = playlistToExpand.album;
								this.playlistExpander.imageUrl = playlistToExpand.imageUrl;
								this.playlistExpander.artist = playlistToExpand.artist;
								this.playlistExpander.genre = playlistToExpand.genre;
								playlist = 
									this.playlistExpander
									.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), 
											resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId))
									.build();
							}
						}
					}
						
					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if(null != this.playlistExpander  && this.playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if(null != playlist)
					{	
						this.setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlistToExpand);
						
						if(null != playlist)
						{
							this.broadcastPlaylistExpanded(playlist);
						}
						
						// The save runs within the same request, moving the status from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
						{
							this.savePlaylist(playlist, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and turns a null current playlist or missing
				// filename into ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(Audio622391_PlaylistManager.currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if(null != playlist)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending so a receiver calling getCurrentPlaylist sees the expanded
			// playlist; the intent itself carries only the id.
			Audio622391_PlaylistManager.currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
			this.broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Same order as the expand broadcast: the static playlist is swapped first, and only the
		// filename and id travel in the intent.
		Audio622391_PlaylistManager.currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
		broadcastManager.sendBroadcast(broadcast);
	}
}
