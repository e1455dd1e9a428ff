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
 * IntentService that handles load, expand, save and cancel requests one at a time on its worker
 * thread. Each status change is mirrored into SharedPreferences so other components can poll it
 * with readStatus(). Outcomes are reported through local broadcasts.
 */
public class Audio622085_PlaylistManager extends IntentService 
{
	private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622085.PlaylistManager";
	
	/**
	 * Static so the playlist outlives this service instance. It is set after a successful load or
	 * expand, and save and expand read it.
	 */
	private static Playlist loadedPlaylist = null;
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622085.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622085.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622085.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622085.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622085.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622085.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio622085.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622085.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Only a cancel intent sets this, and nothing here resets it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled = false;
	
	public Audio622085_PlaylistManager()
	{
		super("Audio622085_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, 
			   String filename)
	{
		// Create an intent for this service
		Intent intent = new Intent(context, 
				Audio622085_PlaylistManager.class);
		
		// Set the action for this intent
		intent.setAction(ACTION_LOAD);
		
		// Add the filename
		intent.putExtra(EXTRA_FILENAME, 
				filename);
		
		// A maximum age of zero accepts a playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
				0L);
		
		return intent;
	}
	
	/**
	 * Returns the playlist only when the load succeeded and the playlist is not stale; otherwise
	 * returns null. Status then ends as STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when
	 * the loader reports cancelled without throwing.
	 */
	private Playlist loadPlaylist(String filename, 
								  long ageToleranceMillisecs)
	{
		Playlist playlist = null;
		
		// Create a new PlaylistLoader object to perform the load
		this.playlistLoader = new Playlist.PlaylistLoader();
		
		// If we successfully created the PlaylistLoader object
		if(this.playlistLoader != null)
		{
			// FileNotFoundException must stay caught before IOException, its superclass. In the
			// other order the specific handler is unreachable and does not compile.
			try
			{
				// Note the current time
				long now = System.currentTimeMillis();
				
				// Load the playlist
				this.playlistLoader.read(this, filename);
				
				// If the loader was neither cancelled nor failed
				if(!this.playlistLoader.isCancelled() && 
				   !this.playlistLoader.isFailed())
				{
					// Get the age of the playlist
					long creationTime = this.playlistLoader.timestamp;
					// With a one-day tolerance of 86400000 ms, a playlist created 90000000 ms
					// before now is stale.
					long age = now - creationTime;
					// A creation time in the future (negative age) also counts as stale. A
					// tolerance of zero or less turns the age check off entirely.
					boolean isStale = (ageToleranceMillisecs > 0 && 
									   (age < 0 || 
										age > ageToleranceMillisecs));
                    
					// If the playlist is not considered stale
					if(!isStale)
					{
						// Get the playlist that was loaded
						playlist = this.playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Let the audio service know about the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// Set that we skipped loading the playlist because
						// it is stale
						setStatus(PlaylistStatus.STALE);
					}	
				}
				else if(this.playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				// If we did not find the file
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				// If there was an error reading the file
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
	 * error broadcast. Success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, 
							  String filename)
	{
		// If this is a valid playlist
		if(playlist != null && 
		   filename != null && 
		   !"".equals(filename))
		{
			// Set that we are saving the playlist
			setStatus(PlaylistStatus.SAVING);
			
			// Create a PlaylistLoader
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			// If we are not able to create a PlaylistLoader
			if(this.playlistLoader == null)
			{
				// Leaves the status at SAVING and sends no broadcast.
				return;
			}
			
			try
			{
				// Save the playlist
				this.playlistLoader.write(this, 
						filename);
				
				// Set that we saved the playlist
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast to any UI components that the playlist
				// was saved
				broadcastPlaylistSaved(filename);
				
				// Returning here keeps a successful save from reaching the ERROR_SAVING path
				// below.
				return;
			}
			catch(IOException ex)
			{
				// After an IOException, control falls through to ERROR_SAVING below.
				ex.printStackTrace();
			}
		}
		
		// Set that we have an error saving the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Broadcast an error
		broadcastError(filename, null);
	}
	
	/**
	 * Builds an expanded playlist from four parallel string-array resources, keeping the artist,
	 * genre, album and artwork of loadedPlaylist. With no loaded playlist it ends in
	 * ERROR_EXPANDING and broadcasts an error with no filename or id.
	 */
	private void expandPlaylist(int filesResId, 
								int titlesResId, 
								int descriptionsResId, 
								int trackTypesResId, 
								String filename, 
							    boolean saveAfterExpanding)
	{
		// Declare the current status
		setStatus(PlaylistStatus.EXPANDING);
		
		// Get the current playlist
		Playlist playlist = loadedPlaylist;
		// Stays null when cancelled or when no Resources or expander is available. That leads to
		// ERROR_EXPANDING unless the expander reports cancelled.
		Playlist expandedPlaylist = null;
					
		// If we have a loaded playlist
		if(playlist != null)
		{
			// Captured before expanding so error broadcasts carry the id of the playlist that was
			// loaded.
			String id = playlist.id;

			// If the service was cancelled
			if(this.cancelled)
			{
				// Set that the expand process has been cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				// Broadcast this status change
				broadcastError(null, playlist.id);
				return;
			}
			else
			{
				// Get a Resources object
				Resources resources = getResources();
				
				// If we have a Resources object
				if(resources != null)
				{
					// Create a PlaylistExpander
					this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, 
							playlist.name);
					
					// If we successfully created the expander
					if(this.playlistExpander != null)
					{
						// These ids come from intent extras that default to 0. getStringArray
						// throws Resources.NotFoundException for an unknown id, and nothing here
						// catches it.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						this.playlistExpander.artist = playlist.artist;
						this.playlistExpander.genre = playlist.genre;
						this.playlistExpander.album = playlist.album;
						this.playlistExpander.imageUrl = playlist.imageUrl;
						
						// Expand the playlist
						expandedPlaylist = this.playlistExpander.expand(files, 
								titles, 
								descriptions, 
								trackTypes).build();
					}
				}
			}
			
			// If the expander was cancelled
			if(this.playlistExpander != null && 
			   (this.playlistExpander.isCancelled()))
			{
				// Set that the expand process has been cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				// Broadcast this status change
				broadcastError(null, id);
			}
			// Else if we have an expanded playlist
			else if(expandedPlaylist != null)
			{
				// Set that the playlist was expanded
				setStatus(PlaylistStatus.EXPANDED);

				// Let the audio service know about the expanded playlist
				AudioService.onPlaylistExpanded(playlist);
				
				// If this is a valid playlist
				if(expandedPlaylist != null)
				{
					// Set the current playlist as the expanded playlist
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast is sent so receivers calling
					// getLoadedPlaylist() see the expanded playlist.
					loadedPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
							             expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(expandedIntent);
				}
				
				// If we should save the playlist
				if(saveAfterExpanding)
				{
					// On the same thread, save the playlist
					savePlaylist(expandedPlaylist, 
							filename);
				}
			}
			// Else we failed to expand the playlist
			else
			{
				// Set that we could not expand the playlist due
				// to an error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				// Broadcast this status change
				broadcastError(null, id);
			}
		}
		// Else if we weren't able to load the playlist
		else
		{
			// Set in the SharedPreferences that we're unable
			// to expand the playlist
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			
			// Broadcast this status change
			broadcastError(null, null);
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get the shared preferences
		SharedPreferences settings = context.
				getSharedPreferences(Audio622085_PlaylistManager.PREFS_NAME, 
									 Context.MODE_PRIVATE);
		
		// If we have a SharedPreferences object
		if(settings != null)
		{
			// Read the status that we stored in the SharedPreferences
			if(settings.contains(Audio622085_PlaylistManager.PREF_STATUS))
			{
				// valueOf throws IllegalArgumentException if the stored text no longer matches a
				// PlaylistStatus name, for example after an enum constant is renamed.
				status = PlaylistStatus.
						valueOf(settings.getString(Audio622085_PlaylistManager.PREF_STATUS, 
												   PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio622085_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio622085_PlaylistManager.EXTRA_FILENAME, 
				             	 filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status extra is the current status field, so callers must call setStatus first. Filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, 
								String id)
	{
		// Broadcast an error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio622085_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio622085_PlaylistManager.EXTRA_STATUS, 
				             	 status.name());
		
		// If we have a filename
		if(filename != null)
		{
			// Add the filename to the Intent
			broadcastIntent.putExtra(Audio622085_PlaylistManager.EXTRA_FILENAME, 
				             	 	 filename);
		}
		
		// If we have a playlist ID
		if(id != null)
		{
			// Add the playlist ID to the Intent
			broadcastIntent.putExtra(Audio622085_PlaylistManager.EXTRA_PLAYLIST_ID, 
				             	 	 id);
		}
		
		// Send the broadcast
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return 	readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving also counts it, because an expand request may
	 * save afterwards.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || 
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || 
			   status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Updates the in-memory field read by broadcasts and onDestroy, and the stored copy read by
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so the status is on disk before the next
	 * step runs.
	 */
	private void writeStatus(String preferenceName, 
			 				 PlaylistStatus status)
	{
		// Get the shared preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 
				                                          Context.MODE_PRIVATE);
		
		// If we have a SharedPreferences object
		if(settings != null)
		{
			// Get an editor
			SharedPreferences.Editor settingsEditor = settings.edit();
			
			// If we have an editor
			if(settingsEditor != null)
			{
				// Write the status
				settingsEditor.putString(preferenceName, 
										 status.name());
				
				// Commit the new setting
				settingsEditor.commit();
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because every broadcast helper uses it, and onCreate always runs before
		// onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is never interrupted. Otherwise a busy loader is marked cancelled, and a
	 * pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// If we are not currently saving the playlist
		if(this.status != PlaylistStatus.SAVING)
		{
			// If we have a playlist loader and it is currently busy
			if(this.playlistLoader != null && 
			   (this.playlistLoader.isPending() || 
			    this.playlistLoader.isRunning()))
			{
				// Set that the loader has been cancelled
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(this.playlistExpander != null && 
		   (this.playlistExpander.isPending() || 
		    this.playlistExpander.isRunning()))
		{
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Intents are handled here one at a time. A cancel is acted on in onStartCommand, because here
	 * it would wait behind the request it is meant to stop.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			// If we are loading a playlist
			if(ACTION_LOAD.equals(action))
			{
				// Set that we are loading the playlist
				setStatus(PlaylistStatus.LOADING);
				
				// Without the max-age extra the limit defaults to one day (86400000 ms).
				// createLoadIntent passes 0 to accept any age.
				final String filename = intent.getStringExtra(Audio622085_PlaylistManager.EXTRA_FILENAME);
				// Default to a maximum age of one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						                             	   86400000L);
				
				// If this filename is valid
				if(filename != null && 
				   !"".equals(filename))
				{
					// Load the playlist
					Playlist playlist = this.loadPlaylist(filename, 
							                              maxAgeMillisecs);
					
					// If we were cancelled
					if(this.cancelled || 
					  (this.playlistLoader != null&&
					   this.playlistLoader.isCancelled()) || 
					  (this.playlistExpander != null && 
					   this.playlistExpander.isCancelled()))
					{
						// Cancellation is checked before the result, so a cancelled load reports
						// CANCELLED_LOADING even when a playlist came back.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// Else if we are successful
					else if(playlist != null)
					{
						// Broadcast an Intent indicating the playlist has
						// been loaded
						if(playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(Audio622085_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it with
							// getLoadedPlaylist().
							loadedPlaylist = playlist;
							loadedIntent.putExtra(Audio622085_PlaylistManager.EXTRA_FILENAME, 
						                 	      filename);
							loadedIntent.putExtra(Audio622085_PlaylistManager.EXTRA_PLAYLIST_ID, 
									              playlist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					// Else we were not able to load the playlist
					else
					{
						// Broadcast an Intent indicating that the playlist
						// has not been loaded
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(Audio622085_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(Audio622085_PlaylistManager.EXTRA_STATUS, 
								                 status.name());
						notLoadedIntent.putExtra(Audio622085_PlaylistManager.EXTRA_FILENAME, 
				                 	      			filename);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				// Else if the filename isn't valid
				else
				{
					// Set an error loading the playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// Else if we are expanding the playlist
			else if(ACTION_EXPAND.equals(action))
			{
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 
						             0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
			                 			 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
                						    0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
       						 				0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename with the flag set still
				// passes here, and savePlaylist then rejects it.
				final boolean saveAfterExpanding = !"".equals(filename) && 
												   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
																		  false);
				expandPlaylist(filesResId, 
						titlesResId, 
						descriptionsResId, 
						trackTypesResId, 
						filename, 
						saveAfterExpanding);
			}
			// Else if we are saving the playlist
			else if(ACTION_SAVE.equals(action))
			{
				// Set that we are saving the playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds, which may have come from an earlier load or
				// expand.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio622085_PlaylistManager.loadedPlaylist, 
						     filename);
			}
			// Else if we are cancelling; this is handled in onStartCommand
			else if(ACTION_CANCEL.equals(action))
			{
				
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the loader and expander
	 * while another request is still running. The intent is still passed on and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, 
			 				  int flags, 
			 				  int startId)
	{
		if(intent != null && 
		   ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			
			// If we have a playlist loader
			if(this.playlistLoader != null)
			{
				// Cancel the loader
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if(this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, 
				                    flags, 
				                    startId);
	}

	/**
	 * Matches the action and broadcast names, but not the EXTRA_ keys, which lack the Audio622085
	 * segment.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev731714.app796868.Audio622085.PlaylistManager.";
	}
}
