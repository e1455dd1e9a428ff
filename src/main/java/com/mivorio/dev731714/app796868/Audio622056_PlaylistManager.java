/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the result in a process-wide static playlist, and reports each outcome through local
 * broadcasts. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so static helpers such as isLoadingOrExpanding can read progress without a service
 * instance. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds a larger
 * playlist from the loaded one plus four string-array resources and may then save it, and SAVE
 * writes the current playlist. CANCEL is acted on in onStartCommand on the main thread, which sets
 * flags that the worker checks after each long step.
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

public class Audio622056_PlaylistManager extends IntentService
{
	/**
	 * Latest status. The worker writes it while the main thread may read it in onDestroy, and
	 * broadcastError copies it into each error intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked by the LOAD and EXPAND branches; nothing in this class
	 * clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Whichever loader is busy: the reader made by loadPlaylist or the writer made by
	 * savePlaylist. It is kept in a field so onStartCommand and onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Null until onCreate, so every broadcast helper depends on onCreate having run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the loaded or expanded playlist outlives the service instance and stays visible
	 * to getCurrentPlaylist callers after the service stops.
	 */
	private static Playlist currentPlaylist;

	
	public Audio622056_PlaylistManager()
	{
		// The name given to the superclass labels the worker thread that runs onHandleIntent.
		super("Audio622056_PlaylistManager");
	}

	/**
	 * Every action string used below begins with this prefix; the extra keys use a different one.
	 */
	public static String getActionPrefix() 
	{
		return "com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.";
	}
	
	/**
	 * Build the intent for loading a playlist from a file 
	 * 
	 * @param filename The file containing the playlist to load
	 * @return An intent
	 */
    static Intent buildLoadIntent(Context context, String filename) 
    {
        /*
         * Try to load the playlist from the file regardless of how old it is.
         */
    	final long maxAgeMillis = 0;
    	
    	// loadPlaylist only compares ages when the limit is above zero, so a max age of zero skips
    	// its age test. Leaving the extra out would instead apply the one-day default read in
    	// onHandleIntent.
    	Intent i = new Intent("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.action.LOAD", null, context, Audio622056_PlaylistManager.class);
        i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
   		i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	    	
    	return i;
    }

	/**
	 * Get the saved playlist status of the app
	 */
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		// Same preferences file and key that putStatus writes. valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus name.
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return playlistStatus;
	}

	/**
	 * Get the playlist that is currently loaded
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	/**
	 * Set the playlist that is currently loaded
	 */
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Check whether the playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) 
	{
		// Reads the persisted status, so it reports the last value any instance wrote, even one
		// that has since stopped.
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		
		return false;
	}

	
	/**
	 * Check whether a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		
		return false;
	}
	

	/**
	 * Check whether a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		
		return false;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// Don't cancel saving
		if (status != PlaylistStatus.SAVING)
		{
			// While the status is SAVING, the loader is the writer, so skipping it lets a save
			// finish. The expander is cancelled in every case.
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}


	/**
	 * Handle a command from an intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.action.LOAD".equals(action)) 
			{
				// LOADING is written before the filename check, so isLoadingOrExpanding sees this
				// request at once.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
				// The max acceptable age of a saved file
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);				
				
				// A missing max-age extra means 86400000 ms, twenty-four hours. For example, a
				// file written 30 hours earlier has age 108000000, which is over the limit, so
				// loadPlaylist sets STALE. An empty or missing filename fails here before any file
				// access.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after the load because a CANCEL that arrives mid-read only sets flags.
				// This branch is where a cancelled read gets its CANCELLED_LOADING status.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null) 
					{
						Intent i = new Intent();
						i.setAction("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before sending, so a receiver that calls
						// getCurrentPlaylist gets the playlist whose id the broadcast carries.
						currentPlaylist = playlist;
						i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					Intent i = new Intent();
					i.setAction("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				}
				
				return;
			}
			
			if ("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.action.EXPAND".equals(action)) 
			{
				/*
				 * Try to expand the playlist that's already loaded
				 */
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works only from a playlist already held in the static field, so a LOAD
				// must have succeeded first in this process. Otherwise the else branch reports
				// ERROR_EXPANDING with neither filename nor id.
				Playlist basePlaylist = currentPlaylist;
				
				if (basePlaylist != null)
				{
					final String basePlaylistId = basePlaylist.id;

					Playlist expandedPlaylist = null;

					{
						// Expand the playlist
						final int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
						// Each resource id defaults to 0, and Resources.getStringArray throws
						// NotFoundException for an id that does not exist, so the sender must
						// supply all four array ids.
						final int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

						// The file to which to save the expanded playlist after expanding it
						final String saveToFilename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
						
						// Saving needs SAVE_AFTER_EXPANDING set to true and a filename other than
						// the empty string. A null filename passes this test and is then refused
						// by savePlaylist, which sets ERROR_SAVING.
						final boolean saveExpandedPlaylist = !"".equals(saveToFilename) && intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						
						if (cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, basePlaylistId);
							return;
						}
						else if (basePlaylist != null)
						{
							Resources resources = getResources();
		
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(basePlaylistId, basePlaylist.name);
								
								if (expander != null)
								{
									final String[] filenames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Carry the base playlist's album, genre, image and artist into
									// the expanded one.
									expander.album = basePlaylist.album;
									expander.genre = basePlaylist.genre;
									expander.imageUrl = basePlaylist.imageUrl;
									expander.artist = basePlaylist.artist;

									/*
									 * When expanding additionally specify the filenames, titles & descriptions
									 */
									expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
						
						// The expander sits in a field so a CANCEL on the main thread can cancel
						// it during expand. This check turns that cancel into CANCELLED_EXPANDING
						// instead of a result.
						if (expander != null && expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, basePlaylistId);
							return;
						}
						
						if (expandedPlaylist != null) 
						{
							// EXPANDED is written first, but a following save overwrites it with
							// SAVING and then SAVED or ERROR_SAVING. After a saving expansion, the
							// persisted status therefore reflects the save.
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(basePlaylist);

							
							if (expandedPlaylist != null) 
							{
								Intent i = new Intent();
								i.setAction("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, for the same reason as in the
								// LOAD branch.
								currentPlaylist = expandedPlaylist;
								i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
								
							/*
							 * Save it after expanding it
							 */
							if (saveExpandedPlaylist)
								savePlaylist(expandedPlaylist, saveToFilename);
						} 
						else 
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
						
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}

			if ("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.action.SAVE".equals(action)) 
			{
				// Saves whatever the static field holds. A null field or an empty filename ends in
				// ERROR_SAVING and an error broadcast from savePlaylist.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
				
				// Writing SAVING here makes onDestroy leave the writing loader alone.
				setStatus(PlaylistStatus.SAVING);				
				savePlaylist(playlist, filename);
				return;
			}

			// Cancelling is handled in onStartCommand
			if ("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.action.CANCEL".equals(action)) 
			{
				return;
			}
		}
	}
  
  
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis) 
  {
		Playlist playlist = null;
		
		// Stored in the field before reading so that a CANCEL arriving during read can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		
		try 
		{
			// Taken before reading, so age is measured from when the request started. For example,
			// now 10000 and timestamp 4000 give an age of 6000.
			final long now = System.currentTimeMillis();
			
			loader.read(this, filename);
			
			// A cancel returns without changing status; the caller detects cancellation itself.
			if (loader.isCancelled()) 
				return null;

			if (loader.isFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			long age = now - loader.timestamp;
			
			// A negative age means the stored timestamp is later than now, which also counts as
			// stale. A limit of zero or less disables the test.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) 
			{
				/*
				 * The loaded playlist is too old
				 */
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// Send back the playlist that was loaded from the file
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);

			return playlist;
		} 
		catch (FileNotFoundException e) 
		{
			// FileNotFoundException is a subclass of IOException, so its catch must come first. A
			// missing file gets NOT_FOUND, while other read errors fall through to ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		// Reached only after an IOException, since every path in the try returns.
		setStatus(PlaylistStatus.ERROR_LOADING);
		return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) 
  {
	  // Don't try to save if the playlist is empty
	  // or if it has no filename
	  if (playlist == null || filename == null || "".equals(filename)) 
	  {
		  setStatus(PlaylistStatus.ERROR_SAVING);
		  broadcastError(filename, null);
		  return;
	  }

	  setStatus(PlaylistStatus.SAVING);

	  // The field now holds the writer, so a CANCEL during the write marks this loader cancelled,
	  // while onDestroy skips it because the status is SAVING.
	  loader = new Playlist.PlaylistLoader(playlist);
	  if (loader == null) 
	  {
		  return;
	  }
	  
	  try 
	  {
		  // SAVED and the saved broadcast follow only a write that returned without throwing.
		  loader.write(this, filename);
		  setStatus(PlaylistStatus.SAVED);
	      broadcastPlaylistSaved(filename);
		  return;
	  } 
	  catch (IOException e) 
	  {
		  e.printStackTrace();
	  }
	  
	  setStatus(PlaylistStatus.ERROR_SAVING);
	  broadcastError(filename, null);
  }
  

  private void setStatus(PlaylistStatus newStatus) 
  {
	  // The field feeds broadcastError and onDestroy within this instance; the persisted copy
	  // serves the static helpers.
	  status = newStatus;

	  putStatus("STATUS", newStatus);
  }

  private void putStatus(String key, PlaylistStatus status) 
  {
	  final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager", Context.MODE_PRIVATE);
	  if (prefs == null)
		  return;

	  SharedPreferences.Editor prefsEditor = prefs.edit();
	  if (prefsEditor == null)
		  return;

	  prefsEditor.putString(key, status.name());
	  // commit writes synchronously, blocking only the worker thread, so getStatus sees the new
	  // value once setStatus returns.
	  prefsEditor.commit();
  }


  private void broadcastPlaylistSaved(String filename) 
  {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.broadcast.PLAYLIST_SAVED");
    i.addCategory(Intent.CATEGORY_DEFAULT);

    i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  private void broadcastError(String filename, String playlistId) 
  {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);

    // The status comes from the field, so callers must set the failure status before calling this.
    i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
	    i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
	    i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(i);
  }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// onStartCommand runs on the main thread as each intent arrives, before the intent
				// waits in the queue, so a CANCEL takes effect while a LOAD, EXPAND or SAVE is
				// still running on the worker.
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) 
				{
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which repeats the cancellation of the loader and
				// expander.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
