/*
 * Runs playlist jobs on a background queue, each picked by the intent action: it loads a saved
 * playlist file, expands the current playlist with track data from string-array resources, or
 * saves it back to a file. Results go out as local broadcasts that carry the filename, the
 * playlist id or a status name. Each outcome writes a PlaylistStatus both to a field and to
 * private SharedPreferences, so other components can poll it through the static helpers. The
 * loaded or expanded playlist is kept in a static field that later expand and save requests read.
 * A load or setCurrentPlaylist must therefore supply a playlist before those requests can succeed.
 * Cancel requests skip the queue and flag the running loader or expander directly.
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
 * As an IntentService, it handles queued intents one at a time on a worker thread, while
 * onStartCommand and the lifecycle callbacks run on the main thread.
 */
public class Audio622114_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names are built from this prefix and extras from EXTRA_PREFIX, so
	 * senders and receivers must use these constants, not literal strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622114.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";

	static public final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static public final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static public final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static public final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static public final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static public final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used only when a load intent carries no
	 * max-age extra.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * onStartCommand sets this on the main thread and onHandleIntent reads it on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the value last persisted by updateStatus; broadcasts report this field's name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reused for both reading and writing, because savePlaylist replaces it, so cancel and
	 * onDestroy act on whichever operation set it last.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Static, so the playlist outlives each service instance between requests and is shared with
	 * setCurrentPlaylist and getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster;
	private static final String MY_PREF_NAME = "com.mivorio.dev731714.app796868.Audio622114.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	public Audio622114_PlaylistManager()
	{
		super("Audio622114_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, 
								   String playlistFilename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio622114_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
		// accepted.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Reads the persisted status, so callers can check it without binding to the service. A
	 * missing key gives UNKNOWN, and a stored name must match an enum constant or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(MY_PREF_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS_KEY)))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private void writeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(MY_PREF_NAME, MODE_PRIVATE);
		if (prefs != null)
		{		
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void updateStatus(PlaylistStatus status)
	{
		// The field is set first so that a broadcastError made after this call reports the same
		// status that was persisted.
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or reported as an
	 * error by the loader. On cancel the status is left unchanged.
	 */
	private Playlist loadPlaylist(String playlistFilename,
								  long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// The time is taken before the read, so the read's own duration does not count
				// toward the file's age.
				long current = System.currentTimeMillis();
				loader.read(this, playlistFilename);
				// A loader that was cancelled but did not fail updates no status here; the method
				// returns null and the caller detects the cancel.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = (current - loader.timestamp);
					// With maxAge 86,400,000 and a file written two hours ago, age is 7,200,000
					// and the playlist is FRESH. A timestamp in the future gives a negative age,
					// which counts as STALE unless maxAge is 0 or less.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
					{
						playlist = loader.toPlaylist(this);
						
						updateStatus(PlaylistStatus.FRESH);
						
						// Hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);				
					}
					
					else
					{
						updateStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{		
		if (intent != null)
		{
			Playlist playlist;
			String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before any work, so isLoadingOrExpanding reports true
				// during the read.
				updateStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the one-day default applies; createLoadIntent always sends 0
				// instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if ((filename != null) && (!"".equals(filename)))
				{					
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					Intent response;
					
					// A cancel can arrive through onStartCommand while the read is in progress, so
					// the service flag and both worker flags are checked after loadPlaylist
					// returns.
					if (!cancelled &&
						((loader == null) || !loader.isCancelled()) &&
						((expander == null) || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{								
								response = new Intent();
								response.setAction(BROADCAST_PLAYLIST_LOADED);
								response.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before the broadcast is sent, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								response.putExtra(EXTRA_FILENAME, filename);
								response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(response);						
							}
						}
						
						else
						{
							response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);

							// Tells receivers why nothing loaded, for example STALE, NOT_FOUND or
							// ERROR_LOADING as set by loadPlaylist.
							response.putExtra(EXTRA_STATUS, status.name());
							response.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(response);						
						}
					}
					
					else
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
					
				else
				{
					// A null or empty filename is reported as a load error without touching the
					// file system.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				
				// The source is whatever the last load, expansion or setCurrentPlaylist left in
				// the static field.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					String playlistId = sourcePlaylist.id;
					
					// Get playlist expansion data from intents
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Each of the four resource ids defaults to 0 when absent, so callers must
					// supply all of them for getStringArray below.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);				
					// Only an empty filename forces this off. A null filename still reads the
					// extra, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Resources res;
					
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						// Returns before building anything, so a cancel flagged earlier stops
						// every later expand request too.
						return;
					}
						
					else if ((res = getResources()) == null)
					{
						playlist = null;
					}
						
					else if ((expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name)) == null)
					{
						playlist = null;
					}								
					
					else
					{
						String files[] = res.getStringArray(filesResId);
						String titles[] = res.getStringArray(titlesResId);
						String descriptions[] = res.getStringArray(descriptionsResId);
						String trackTypes[] = res.getStringArray(trackTypesResId);

						// Copy fields from originating playlist to new playlist
						expander.artist = sourcePlaylist.artist;
						expander.genre = sourcePlaylist.genre;
						expander.album = sourcePlaylist.album;
						expander.imageUrl = sourcePlaylist.imageUrl;
						  
						// expand takes the four parallel arrays, and build produces the new
						// playlist that carries the copied artist, genre, album and image fields.
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
					
					// Stays true only when the expander was not cancelled and a playlist was
					// built; the branches below clear it on error.
					boolean playlistOK = ((expander == null) || !expander.isCancelled());

					if ((expander != null) && expander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					else
					{
						
						if (playlist != null)
						{
							updateStatus(PlaylistStatus.EXPANDED);
						}
						else
						{
							playlistOK = false;
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					
					if (playlistOK)
					{
						// The audio service is passed the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						if (playlist != null)
						{
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the source, so a later ACTION_SAVE
							// writes the expanded version.
							currentPlaylist = playlist;
							response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcaster.sendBroadcast(response);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
				}
				
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}			
	}
	
	/**
	 * Save the given playlist under the given filename.
	 * 
	 * If playlist or filename is null or empty then nothing is saved
	 * and an error is broadcast.
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist,
						  final String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
			
		else
		{
			updateStatus(PlaylistStatus.SAVING);
			
			// The loader field now wraps the playlist for writing. Because status is SAVING,
			// onDestroy leaves this writer running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, filename);								
					// SAVED is recorded and broadcast only once write returns without an
					// IOException.
					updateStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				
				catch (IOException e)
				{
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}		
			}
		}
	}
	
	private void broadcastSaved(String filename)
	{
		Intent response = new Intent();
		response.setAction(BROADCAST_PLAYLIST_SAVED);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(response);
	}
	
	/**
	 * Call after updateStatus, since EXTRA_STATUS takes the current status field. A null filename
	 * or playlist id is left out of the intent.
	 */
	private void broadcastError(String filename,
								String playlistId)
	{
		Intent response = new Intent();
		response.setAction(BROADCAST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			response.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(response);
	}
	
	@Override
	public int onStartCommand(Intent intent, 
							  int flags, 
							  int startId)
	{
		if (intent != null)
		{			
			String action = intent.getAction();
			
			// Cancel is handled here on the main thread because onHandleIntent would only see it
			// after the running job finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					// Setting the loader state directly makes isCancelled true for the running
					// read or write.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// The super call still queues the intent, so a cancel intent also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);		
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			// Only a loader that is still running or pending is marked cancelled; a finished one
			// keeps its state.
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
			
		super.onDestroy();
	}
	
	/**
	 * Lets other components install a playlist directly, so that expand or save can proceed
	 * without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
