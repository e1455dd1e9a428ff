/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts whose action names start with PREFIX. onHandleIntent dispatches
 * on LOAD, EXPAND or SAVE. Loading and saving go through a Playlist.PlaylistLoader, while
 * expanding goes through a Playlist.PlaylistExpander fed from string-array resources, and an
 * expansion may go on to a save. Every status change goes through setStatus, which keeps it in a
 * field and in a private preferences file so the static helpers can read it from any Context.
 * CANCEL is acted on in onStartCommand on the main thread, where it flags the loader and expander
 * that the current job holds.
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

public class Audio622073_PlaylistManager extends IntentService 
{
	/**
	 * Preferences file holding the last status under the STATUS key, written by putStatus and read
	 * by getStatus.
	 */
	private static final String PREFERENCE_FILE = "com.mivorio.dev731714.app796868.Audio622073.PlaylistManager";
	private static final String PREFIX = "com.mivorio.dev731714.app796868.Audio622073.PlaylistManager.";
	private static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance; set only after a successful load or
	 * expansion, or through setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These four are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio622073_PlaylistManager()
	{
		super("Audio622073_PlaylistManager");
	}

	/**
	 * Callers build intent filters and actions from this, for example PREFIX + "broadcast.ERROR".
	 */
	public static String getActionPrefix()
	{
		return PREFIX;
	}
	
	/**
	 * Carries the current status name so receivers can tell which stage failed; the filename and
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent =
				new Intent();
		intent.setAction(PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = 
				new Intent();
		intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, whereas a LOAD intent lacking
	 * this extra falls back to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = 
				new Intent(PREFIX + "action.LOAD", null, context, Audio622073_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
			context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS))
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both saving and loading, so isLoading and isSaving both return true
	 * during an expansion.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null on STALE, NOT_FOUND or ERROR_LOADING. A cancelled read with no exception also
	 * returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		
		// Kept in the field, not a local, so onStartCommand and onDestroy can mark this loader
		// cancelled during the read.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Time is taken before the read, so with a max age of 3600000 and a timestamp 2
				// hours old the age is 7200000 and the result is STALE; a timestamp in the future
				// gives a negative age and is also STALE unless the max age is 0 or less.
				long currentTime = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long playlistAge = currentTime - playlistLoader.timestamp;
					if (maxAgeMilliseconds <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMilliseconds))
					{
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.isFailed())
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
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While SAVING, the loader is doing a write, and it is left unflagged on destroy; the
		// expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null)
		{
			return;
		}

		String intentAction = intent.getAction();
		if ((PREFIX + "action.LOAD").equals(intentAction))
		{
			// Set before the filename is checked, so a null or empty filename moves LOADING
			// straight to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked before the null result so a cancelled load reports CANCELLED_LOADING
				// through an ERROR broadcast rather than NOT_LOADED. The flag and the expander
				// persist across intents on this instance, so an earlier cancel or cancelled
				// expansion also lands here.
				if (cancelled || 
					(playlistLoader != null && playlistLoader.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null)
				{
					// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart, since each gives a null playlist.
					Intent localIntent = 
							new Intent();
					localIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
					localIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(localIntent);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent localIntent = 
								new Intent();
						localIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist sees the new playlist.
						setCurrentPlaylist(playlist);
						localIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
						localIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ((PREFIX + "action.EXPAND").equals(intentAction))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist put there by an earlier successful LOAD or by
			// setCurrentPlaylist.
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			boolean saveAfterExpanding = false;
			String playlistId = playlist.id;
			// Ids default to 0; getStringArray throws Resources.NotFoundException for an id that
			// does not exist, so callers must supply all four.
			int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
			// Saving happens only when the flag is true and the filename is not empty; a null
			// filename with the flag set still yields true, and savePlaylist then reports
			// ERROR_SAVING.
			if ("".equals(filename) || !intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
			{
				saveAfterExpanding = false;
			}
			else
			{
				saveAfterExpanding = true;
			}
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedPlaylist = null;
				return;
			}
			else
			{
				Resources resources = null;
				if (playlist == null)
				{
					expandedPlaylist = null;
				}
				else if ((resources = getResources()) == null)
				{
					expandedPlaylist = null;
				}
				else if ((playlistExpander = 
						new Playlist.PlaylistExpander(
							playlist.id, 
							playlist.name)) == null)
				{
					expandedPlaylist = null;
				}
				else
				{
					// Load all the resource arrays from resources
					String locations[] = resources.getStringArray(filesResId);
					String titles[] = resources.getStringArray(titlesResId);
					String descriptions[] = resources.getStringArray(descriptionsResId);
					String typeStrings[] = resources.getStringArray(typesResId);
					
					// Manually set the non-resource-based properties
					playlistExpander.album = playlist.album;
					playlistExpander.artist = playlist.artist;
					playlistExpander.genre = playlist.genre;
					playlistExpander.imageUrl = playlist.imageUrl;
					
					// Runs synchronously on the worker thread; a cancel arriving meanwhile is
					// picked up by the isCancelled check that follows.
					expandedPlaylist = 
							playlistExpander
								.expand(
									locations, 
									titles, 
									descriptions, 
									typeStrings)
								.build();
				}
			}
			
			// Cancellation takes precedence over any result the expander built.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null)
			{
				// When a save follows, savePlaylist then moves the status on from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null)
				{
					Intent localIntent = 
							new Intent();
					localIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					localIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
				if (saveAfterExpanding)
				{
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ((PREFIX + "action.SAVE").equals(intentAction))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
			// Writes whatever playlist is current; if none has been loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
		}
		else if ((PREFIX + "action.CANCEL").equals(intentAction))
		{
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Handled here because onStartCommand runs on the main thread as the intent arrives,
			// so the job already inside onHandleIntent sees the flags instead of the cancel
			// waiting in the queue behind it.
			if ((PREFIX + "action.CANCEL").equals(intent.getAction()))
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
				// Stopping the service runs onDestroy, which also cancels a running expander.
				stopSelf();
			}
		}
		// Still passed on, so the CANCEL intent is queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = 
			getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so once setStatus returns, getStatus from another
				// component sees the new value.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio622073_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Shared by SAVE and by EXPAND with save; it replaces the playlistLoader field so that
	 * onDestroy's SAVING check applies to the writer.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || (filename == null || "".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The only place status changes; keeps the field used in broadcast extras and the persisted
	 * value read by getStatus in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS, status);
	}
}
