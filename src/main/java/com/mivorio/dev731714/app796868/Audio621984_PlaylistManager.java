/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onStartCommand sees each incoming intent on the
 * main thread first, so a CANCEL request can flag the live loader or expander while queued work
 * waits. Load reads a file into the static currentPlaylist, expand builds a fuller playlist from
 * string-array resources starting from currentPlaylist, and save writes currentPlaylist out. Each
 * status change goes through setStatus, which keeps the field and a shared preferences entry in
 * step, so the static queries can read the status from other components. Expand and save therefore
 * need an earlier successful load or a setCurrentPlaylist call.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * It loads, expands and saves playlists, and reports the results with local broadcasts.
 * <br/>
 * Its status is stored in shared preferences, and can be queried.
 */
public class Audio621984_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcastError reads it for the STATUS extra, so callers set the
	 * status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Held in fields so a CANCEL or onDestroy on the main thread can reach the work in progress;
	 * loader is reused for both reading and writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and cleared nowhere here, so later load and expand requests on
	 * the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance, which stops once its queue is empty, and stays
	 * readable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager navigationBroadcastManager;

	public Audio621984_PlaylistManager() {
		super("Audio621984_PlaylistManager");
	}

	/**
	 * Equals getActionPrefix() plus "action.LOAD"; the other actions below use the same prefix as
	 * literals.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev731714.app796868.Audio621984.PlaylistManager.action.LOAD";
	
	/**
	 * Create the specified Intent, with the specified filename extra (a previously-saved Playlist).
	 * 
	 * @param context
	 * @param filename - identifies a previously-saved Playlist
	 * 
	 * @return the loadPlaylist Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit class routes the intent to this service whatever other component handles
		// the same action.
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio621984_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept a file of any age; without this extra
		// onHandleIntent would apply its one-day default.
		loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return loadIntent;
	}	

	
	/**
	 * Load the specified <code>Playlist</code>.
	 * 
	 * @param filename - the name of the file holding the Playlist
	 * @param maxAgeMilliseconds - 0 == any age; else must not be more than this many milliseconds old...
	 * 
	 * @return the loaded Playlist (or null if could not be loaded, too old, etc)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so reading time does not add to the age.
				// Example: with a 86400000 ms limit, a file stamped 90000000 ms before now gives
				// age 90000000, which is over the limit, so STALE and null; a timestamp in the
				// future gives a negative age and is also STALE.
				long now = System.currentTimeMillis();

				// The loader is already in its field, so a CANCEL arriving during the read can
				// mark it.
				loader.read(this, filename);
				// A cancelled read sets no status here, so the LOADING status set by
				// onHandleIntent remains.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileTimestamp = loader.timestamp;
					long age = now - fileTimestamp;
					// See if file is too old to use...
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						// File too old...
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// If cancelled or bad format, return null...
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	
	/**
	 * Query the status of the PlaylistManager context...
	 * 
	 * @param contextWrapper Context to get SharedPreferences
	 * 
	 * @return the Playlist's status
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when the key is absent; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// This preferences name and the "STATUS" key must match those used by setStatus and
		// putStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio621984.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			String statusName = "STATUS";
			if (prefs.contains(statusName)) {
				String defValue = PlaylistStatus.UNKNOWN.name();
				result = PlaylistStatus.valueOf(prefs.getString(statusName, defValue));
			}
		}
		
		return result;
	}
	
	/**
	 * Covers the action and broadcast names, not the extra keys, which lack the Audio621984 part.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app796868.Audio621984.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Are we ready to save the playlist?
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Wrapping the playlist in a loader lets the same class write it; onDestroy leaves
			// this loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error tail below, which is reached only on bad input or
				// an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();			
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field serves broadcastError in this instance; the preferences copy serves the static
		// queries.
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621984.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		
		navigationBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void putStatus(String attribute, PlaylistStatus status) {
		String preferencesName = "com.mivorio.dev731714.app796868.Audio621984.PlaylistManager";
		
		SharedPreferences prefs = getSharedPreferences(preferencesName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(attribute, status.name());

				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value; it blocks only the worker thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621984.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries whatever status was set just before, for example CANCELLED_LOADING or
		// ERROR_SAVING.
		broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		navigationBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These helpers read the stored status rather than the field, so any component with a
		// Context can call them.
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any intent is handled, so every broadcast method can rely on this
		// manager.
		navigationBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled...
		if (status != PlaylistStatus.SAVING) {
			// Cancelling only sets the loader's state; whether the read stops is up to the loader.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel an expander that is still at work...
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handling CANCEL here acts at once instead of waiting behind queued requests; the
			// intent still goes to super and is queued, and onHandleIntent then ignores it.
			if ("com.mivorio.dev731714.app796868.Audio621984.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any loader or
				// expander still at work.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// Load the specified playlist
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Was the load cancelled?
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Notify listeners...
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621984.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load, so a failed load
							// leaves the previous one for expand and save.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							navigationBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Playlist not loaded...
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);

						navigationBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for a null or empty filename, before any read is tried.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev731714.app796868.Audio621984.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basicPlaylist = currentPlaylist; 

				if (basicPlaylist != null) {
					String playlistId = basicPlaylist.id;

					// The four array ids default to 0, which is no valid resource id, so
					// getStringArray would throw Resources.NotFoundException if a caller left one
					// out.
					int filesRedId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpandingFlag = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist playlist = null;

					// Expand the playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basicPlaylist.id);
						return;
					} else if (basicPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.name);

							if (expander != null) {
								String[] files = resources.getStringArray(filesRedId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the folder, artist, image and album of the loaded one.
								expander.folder = basicPlaylist.folder;
								expander.artist = basicPlaylist.artist;
								expander.imageUrl = basicPlaylist.imageUrl;
								expander.album = basicPlaylist.album;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander could have been cancelled.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion;
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(basicPlaylist);

						// Notify listeners...
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							navigationBroadcastManager.sendBroadcast(broadcastIntent);					
						}

						// Saving in the same request moves the status from EXPANDED to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpandingFlag) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev731714.app796868.Audio621984.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist reaches savePlaylist, which reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev731714.app796868.Audio621984.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
}
