/*
 * Runs playlist work on the IntentService worker queue: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving the current playlist, with each outcome
 * reported by local broadcast. onHandleIntent dispatches on the intent action, and every step
 * records a PlaylistStatus both in the volatile field and in private shared preferences, so the
 * static helpers can query progress from any context. A loaded or expanded playlist is stored in
 * the static currentPlaylist, which expand and save then read, so expand and save act on whatever
 * the last load or expansion produced. Cancellation arrives through onStartCommand on the main
 * thread, which flags the running loader or expander and stops the service.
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

public class Audio622092_PlaylistManager extends IntentService {

	/**
	 * Shared by loading and saving: loadPlaylist and savePlaylist each replace it, and onDestroy
	 * and onStartCommand flag whichever one is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the value last written to preferences; the not-loaded and error broadcasts send its
	 * name so receivers can tell failure kinds apart.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private static final String STATUS_KEY = "STATUS";

   /**
    * Static, so it outlives a single service instance and is shared with callers of
    * setCurrentPlaylist and getCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio622092_PlaylistManager() {
		super("Audio622092_PlaylistManager");
	}
	
	// BROADCAST ACTIONS
	
   private static final String PlaylistLoadedAction =
            "com.mivorio.dev731714.app796868.Audio622092.PlaylistManager.broadcast.PLAYLIST_LOADED";   
   private static final String PlaylistNotLoadedAction =
            "com.mivorio.dev731714.app796868.Audio622092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";   
   private static final String PlaylistSavedAction =
           "com.mivorio.dev731714.app796868.Audio622092.PlaylistManager.broadcast.PLAYLIST_SAVED";

   private static final String ErrorAction =
            "com.mivorio.dev731714.app796868.Audio622092.PlaylistManager.broadcast.ERROR";

   private static final String PlaylistExpandedAction =
            "com.mivorio.dev731714.app796868.Audio622092.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   
   // ACTIONS
   
   private static final String LoadAction =
            "com.mivorio.dev731714.app796868.Audio622092.PlaylistManager.action.LOAD";
   private static final String CancelAction =
           "com.mivorio.dev731714.app796868.Audio622092.PlaylistManager.action.CANCEL";   
   private static final String ExpandAction =
            "com.mivorio.dev731714.app796868.Audio622092.PlaylistManager.action.EXPAND";
   private static final String SaveAction =
           "com.mivorio.dev731714.app796868.Audio622092.PlaylistManager.action.SAVE";   
      
   // PREFS
   
   private static final String PrefsName =
		   "com.mivorio.dev731714.app796868.Audio622092.PlaylistManager";
   
   /**
    * The broadcast and action names above start with this prefix; the extra keys below do not.
    */
   public static String getPrefix() {
	   return "com.mivorio.dev731714.app796868.Audio622092.PlaylistManager.";
   }   
   
   // EXTRAS
   
   private static final String FilenameExtra = 
		   "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";   
   
   private static final String PlaylistIdExtra = 
		   "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";   
   
   private static final String FilesResId = 
		   "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";   
   private static final String TitlesResId = 
		   "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";   
   private static final String DescriptionsResId = 
		   "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String TrackTypesResId = 
		   "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String SaveAfterExpandingExtra = 
		   "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   private static final String MaxAgeMillisecsExtra =
		   "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
   
   private static final String StatusExtra =
		   "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
    
   /**
    * 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a load intent carries no max-age extra.
    */
   private static final long DefaultMaxAgeMillisecs = 24 * 60 * 60 * 1000; // 24 hours

   // BUILD INTENTS
   
   static Intent buildLoadIntent(Context context, String filename) {
	   // Explicit intent, so only this service receives it.
	   Intent intent = new Intent(LoadAction, null, context,
			   								Audio622092_PlaylistManager.class);
	   intent.putExtra(FilenameExtra, filename);
	   
	   // Stored as a long so getLongExtra reads it; a value of 0 turns off the staleness check in
	   // loadPlaylist, which requires a positive maximum.
	   intent.putExtra(MaxAgeMillisecsExtra, (long) 0);
	   
	   return intent;
   }
   
   // LOAD

   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	   
	   // Returns a playlist only when the read ends neither cancelled nor failed and is fresh
	   // enough; otherwise returns null after setting STALE, ERROR_LOADING or NOT_FOUND, or leaves
	   // the status unchanged when the read was cancelled.
	   Playlist playlist = null;
	   PlaylistStatus statusWhenFailed = PlaylistStatus.ERROR_LOADING;
	   
	   loader = new Playlist.PlaylistLoader();
	   if (loader != null) {
		   try {
			   // Taken before read() so the age is measured from when loading started.
			   long nowMillisecs = System.currentTimeMillis();
			   
			   loader.read(this, filename);
			   
			   // A stopped load returns null here without changing the status.
			   if (!(loader.isCancelled()) && !(loader.isFailed())) {
				   
				   // With a maximum of 86,400,000 and a file stamped 90,000,000 ms before now, the
				   // age exceeds the maximum and the result is STALE; a negative age, meaning a
				   // stamp in the future, is also treated as stale.
				   long ageMillisecs = nowMillisecs - loader.timestamp;
				   if (maxAgeMillisecs > 0 &&
			    		  ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
					   playlist = null;
					   setStatus(PlaylistStatus.STALE);
			       } else {
					   playlist = loader.toPlaylist(this);
					   setStatus(PlaylistStatus.FRESH);
					   
					   // AudioService is told about the new playlist before the load broadcast
					   // goes out from onHandleIntent.
					   AudioService.onPlaylistLoaded(playlist);
			       }			       
			   } else if (loader.isFailed()) {
			       setStatus(PlaylistStatus.ERROR_LOADING);
			   }
			   
			   // Returning from inside the try means the setStatus call below runs only after an
			   // exception.
			   return (playlist);
		   } catch (FileNotFoundException e) {
			   // Must come before the IOException handler because FileNotFoundException is a
			   // subclass of it; a missing file is reported as NOT_FOUND rather than a load error.
			   statusWhenFailed = PlaylistStatus.NOT_FOUND;
		   } catch (IOException e) {
			   playlist = null;
			   
			   e.printStackTrace();
		   }
		   
		   setStatus(statusWhenFailed);
	   }
	   
	   return (playlist);
   }

// MANAGE STATE

   static PlaylistStatus readStatus(ContextWrapper context) {
		// Yields UNKNOWN when no status has been stored yet; the stored string is always an enum
		// name because saveStatus writes status.name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = 
			context.getSharedPreferences(PrefsName, MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(
							sharedPrefs.getString(STATUS_KEY, 
									PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return (status);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Writing to preferences as well as the field lets other components see progress through
	 * readStatus without binding to the service.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		saveStatus(STATUS_KEY, status);		
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
	    
        SharedPreferences sharedPrefs = 
        				getSharedPreferences(PrefsName, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
	}   
   
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return (currentPlaylist);    	
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast in this class goes through this manager, so it must exist before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
        
        // While saving, the loader holds the write in progress, so it is left alone; a load still
        // running or pending is marked cancelled so it can stop.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;            	
            }
        }
            
        if (expander!= null) {
            if (expander.isRunning() || expander.isPending()) {            	
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (LoadAction.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
								
				String filename = intent.getStringExtra(FilenameExtra);
				long maxAgeMillisecs =
							intent.getLongExtra(MaxAgeMillisecsExtra, 
									DefaultMaxAgeMillisecs);
				
				// A missing or empty filename is reported as ERROR_LOADING without touching the
				// loader.
				if ((filename != null) && !("".equals(filename))) {
					
			    	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			    	// Any cancel flag wins over the result, so a playlist that did load is
			    	// discarded and CANCELLED_LOADING is reported instead.
			    	if (cancelled || 
			    		  ((loader != null) && loader.isCancelled()) ||
			    		  ((expander != null) && expander.isCancelled())) {
				    	
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
					} else {
				    	if (playlist != null) {
				    		if (playlist != null) {
				    			Intent broadcastIntent = new Intent();
				    			
				    			broadcastIntent.setAction(PlaylistLoadedAction);
				    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			
				    			// Set before the broadcast so receivers calling getCurrentPlaylist
				    			// see the new playlist.
				    			currentPlaylist = playlist;
								
				    			broadcastIntent.putExtra(FilenameExtra, filename);
				    			broadcastIntent.putExtra(PlaylistIdExtra, 
				    										playlist.id);
				    			
				    			broadcastManager.sendBroadcast(broadcastIntent);
				    		}
							
								return;
				    	} else {
				    		Intent broadcastIntent = new Intent();
							
				    		broadcastIntent.setAction(PlaylistNotLoadedAction);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
				    		// At this point status is whatever loadPlaylist left, such as STALE,
				    		// NOT_FOUND or ERROR_LOADING.
				    		broadcastIntent.putExtra(StatusExtra, status.name());
				    		broadcastIntent.putExtra(FilenameExtra, filename);

				    		broadcastManager.sendBroadcast(broadcastIntent);
				    	}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ExpandAction.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String sourcePlaylistId;
		    	
				// Read once so the whole expansion works from the same source playlist.
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null) {
					sourcePlaylistId = sourcePlaylist.id;
		    	
				    // Each id is passed straight to getStringArray, so the caller must supply all
				    // four.
				    int filesResId = intent.getIntExtra(FilesResId, 0);
				    int titlesResId = intent.getIntExtra(TitlesResId, 0);
				    int descriptionsResId = 
				    				intent.getIntExtra(DescriptionsResId, 0);
				    int trackTypesResId = 
				    				intent.getIntExtra(TrackTypesResId, 0);
				    
				    String filename = intent.getStringExtra(FilenameExtra);
				    
				    // An empty filename turns saving off; a null filename leaves it to the extra,
				    // and savePlaylist then rejects the null name as ERROR_SAVING.
				    boolean saveAfterExpanding = 
				    					!("".equals(filename)) &&
				    					intent.getBooleanExtra(
				    							SaveAfterExpandingExtra, false);
		    	
				    // Checked before any resources are read, so an earlier cancel skips the
				    // expansion entirely.
				    if (cancelled) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
				    	broadcastError(null, sourcePlaylistId);
				    	return;
				    } else {
				    	if (sourcePlaylist != null) {
				    		Resources resources = getResources();
				    		if (resources != null) {
				    			expander = 
				    				new Playlist.PlaylistExpander(
				    						sourcePlaylist.id, 
				    						sourcePlaylist.name);
				    			if (expander != null) {
				    				String[] files = 
				    							resources.getStringArray(
				    										filesResId);
				    				String[] titles = 
				    							resources.getStringArray(
				    										titlesResId);
				    				String[] descriptions = 
				    							resources.getStringArray(
				    										descriptionsResId);
				    				String[] trackTypes = 
				    							resources.getStringArray(
				    										trackTypesResId);
						    	
				    				// The expanded playlist inherits its folder, artist, image and album
				    				// from the source playlist.
				    				expander.folder = 
				    							sourcePlaylist.folder;
				    				expander.artist = 
				    							sourcePlaylist.artist;
				    				expander.imageUrl = 
				    							sourcePlaylist.imageUrl;
				    				expander.album = sourcePlaylist.album;
						    	
				    				// The four arrays are passed in together, and build() produces
				    				// the expanded playlist.
				    				playlist = 
				    					expander.expand(
				    							files, titles, descriptions, 
				    							trackTypes).build();
				    			}
				    		}
				    	}
				    }
		    	
			    	// A cancel that arrives during expand() takes precedence over any playlist it
			    	// returned.
			    	if ((expander != null) && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

			    		broadcastError(null, sourcePlaylistId);
			    	} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
								
						// AudioService receives the source playlist, while currentPlaylist below
						// becomes the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
									
			    		if (playlist != null) {
			    			Intent broadcastIntent = new Intent();
			    			
			    			broadcastIntent.setAction(PlaylistExpandedAction);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									
			    			currentPlaylist = playlist;
									
			    			broadcastIntent.putExtra(PlaylistIdExtra, 
			    										playlist.id);
			    			
			    			broadcastManager.sendBroadcast(broadcastIntent);
			    		}
							
			    		// Saving runs after the broadcast, so the EXPANDED status is then replaced
			    		// by SAVING and SAVED or ERROR_SAVING.
			    		if (saveAfterExpanding) {
			    			savePlaylist(playlist, filename);
			    		}
						
			    		return;				    		
			    	} else {	    	
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		
			    		broadcastError(null, sourcePlaylistId);
			    	}
				} else {
					// With no current playlist there is nothing to expand, so the error carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);			
				}
			} else if (SaveAction.equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and reports
				// ERROR_SAVING if it is null.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(FilenameExtra);
				
				Playlist playlist = currentPlaylist; 
				
				savePlaylist(playlist, filename);
			} else if (CancelAction.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	
	    	// onStartCommand runs on the main thread before the intent is queued, so a cancel
	    	// reaches the loader or expander while the worker is still busy with them.
	    	if (CancelAction.equals(action)) {
	    		cancelled = true;
	    		
	    	    if (loader != null) {
	    	    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	    }
	    	    
	    	    if (expander != null) {
	    	    	expander.cancel();
	    	    }
	    	    
	    		// The cancel intent is still passed to the superclass and queued, and
	    		// onHandleIntent does nothing for it.
	    		stopSelf();
	    	}
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

	
	// HELPER METHODS

	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false unless the write completes, so every failure path, including a null playlist
		// or filename, ends in ERROR_SAVING and an error broadcast.
		boolean saved = false;
		
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			
			setStatus(PlaylistStatus.SAVING);

			// Replaces the shared loader, which makes it the object onDestroy inspects while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					saved = true;
					
					setStatus(PlaylistStatus.SAVED);
					
					// The SAVED broadcast is sent only after write returns without throwing.
					broadcastSaved(filename);
				} catch (IOException e) {
					saved = false;
					
					e.printStackTrace();
				}
			}
		}

		if (!saved) {	
			setStatus(PlaylistStatus.ERROR_SAVING);
		
			broadcastError(filename, null);
		}
	}
	
	 private void broadcastSaved(String filename) {
  		Intent broadcastIntent = new Intent();
  		
  		broadcastIntent.setAction(PlaylistSavedAction);
  		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

  		broadcastIntent.putExtra(FilenameExtra, filename);
  		
  		broadcastManager.sendBroadcast(broadcastIntent);
  	}

	
  	/**
  	 * Sends the current status name together with whichever of filename and playlist id are
  	 * non-null, so receivers can tell load failures, which carry a filename, from expansion
  	 * failures, which carry an id.
  	 */
  	private void broadcastError(String filename, String playlistId) {
  		Intent broadcastIntent = new Intent();
  		
  		broadcastIntent.setAction(ErrorAction);
  		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  		
  		broadcastIntent.putExtra(StatusExtra, status.name());
  		
  		if (filename != null) {
  			broadcastIntent.putExtra(FilenameExtra, filename);
  		}

  		if (playlistId != null) {
 			broadcastIntent.putExtra(PlaylistIdExtra, playlistId);
  		}
  		
  		broadcastManager.sendBroadcast(broadcastIntent);
  	}

}
