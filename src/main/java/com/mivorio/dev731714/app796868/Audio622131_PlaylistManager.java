/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a local broadcast. A load reads a saved playlist and can reject
 * it by age, an expand builds a new playlist from the loaded one plus string-array resources, and
 * a save writes a playlist to a file. The static currentPlaylist carries the result of one request
 * to the next: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it. Every status change
 * is also stored in SharedPreferences, so the static isLoading, isSaving and isExpanding checks
 * work without holding the service.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622131_PlaylistManager extends IntentService {
	private static final String BASE = "com.mivorio.dev731714.app796868";
	
	/**
	 * Matches the action and broadcast names, but not the extra keys, which leave out the
	 * Audio622131 segment.
	 */
	public static String getPrefix() {
		return BASE + ".Audio622131.PlaylistManager.";
	}
	
	
	// Used when requesting an operation
	private static final String ACTION_LOAD = BASE + ".Audio622131.PlaylistManager.action.LOAD";
	/**
	 * The CANCEL action is handled in onStartCommand; onHandleIntent has no branch for it.
	 */
	private static final String ACTION_EXPAND = BASE + ".Audio622131.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = BASE + ".Audio622131.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = BASE + ".Audio622131.PlaylistManager.action.CANCEL";
	
	// Used to package input parameters to the task
	private static final String EXTRA_FILENAME = BASE + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = BASE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = BASE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = BASE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = BASE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = BASE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = BASE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Used to report the results of the operations
	private static final String BROADCAST_PLAYLIST_LOADED = BASE + ".Audio622131.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE + ".Audio622131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BASE + ".Audio622131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BASE + ".Audio622131.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BASE + ".Audio622131.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_STATUS = BASE + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = BASE + ".PlaylistManager.extra.PLAYLIST_ID";
	
	// Shared preferences
	private static final String PREFERENCES_NAME = BASE + ".Audio622131.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with the rest of the
	 * process through the getter and setter below.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	// Builds a load request that accepts a saved playlist of any age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622131_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static PlaylistStatus loadStatus(android.content.ContextWrapper cw) {
		PlaylistStatus mydf = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			mydf = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return mydf;
	}
	
	static boolean isLoading(android.content.ContextWrapper cw) {
		PlaylistStatus mydf = loadStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can end in
		// a save.
		return (mydf == PlaylistStatus.LOADING || mydf == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(android.content.ContextWrapper cw) {
		PlaylistStatus mydf = loadStatus(cw);
		return (mydf == PlaylistStatus.SAVING || mydf == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(android.content.ContextWrapper cw) {
		PlaylistStatus mydf = loadStatus(cw);
		return (mydf == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left running so the file write is not cut off;
		// an expander is cancelled in every state.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread, so this cancel reaches a load or expand
			// already running on the worker before the cancel intent is queued.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Creates an IntentService which is called Audio622131_PlaylistManager
	 */
	public Audio622131_PlaylistManager() {
		super("Audio622131_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day in milliseconds, used only when the extra is missing; createLoadIntent
				// always sets it to zero.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns and replaces the status
					// it set, so a cancelled load never publishes a playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left, for example STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
							// loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist srcPlaylist = currentPlaylist;
				String srcPlaylistId;
				if (srcPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else {
					srcPlaylistId = srcPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off; a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
					Playlist newPlaylist = null;
					// A cancel that arrived before this request began stops it here, before the
					// resource arrays are read.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, srcPlaylist.id);
						return;
					}
					else {
						Resources resources;
						if (srcPlaylist != null && (resources = this.getResources()) != null) {
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							if (expander != null) {
                                // Requires all four resource-id extras, because a missing extra
                                // becomes id 0, which names no resource.
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);

								expander.artist = srcPlaylist.artist;
								expander.album = srcPlaylist.album;
								expander.imageUrl = srcPlaylist.imageUrl;
								expander.genre = srcPlaylist.genre;
								newPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Checked before newPlaylist, so a cancel during expand is reported as
					// CANCELLED_EXPANDING even if a playlist was built.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, srcPlaylistId);
					}
					else if (newPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the source playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(srcPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Runs on this worker thread, so the status moves from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING, and a second broadcast
							// follows.
							this.savePlaylist(newPlaylist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, srcPlaylistId);
					}
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load, expand or setCurrentPlaylist left, and errors out
				// if that is null.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} 
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so a cancel request or onDestroy can mark it cancelled while read is
		// running.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {	
			try {
				long now = System.currentTimeMillis();
				Playlist.PlaylistLoader file = this.loader;
				file.read(this, filename);
				boolean isCancelled = file.isCancelled();
				boolean hasError = file.isFailed();
				
				if (!isCancelled && !hasError) {
					long timestamp = file.timestamp;
					// For example, now 10,000 and timestamp 4,000 give an age of 6,000; with a max
					// age of 5,000 the file is STALE and null is returned. A negative age, from a
					// timestamp ahead of the clock, also counts as stale.
					long age = now - timestamp;
					// Skip the age check if maxAgeMillis is set to zero
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = file.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (hasError) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					this.setStatus(PlaylistStatus.SAVING);
					// Replaces the load-time loader, so cancel and onDestroy now act on this
					// writer; onDestroy spares it while the status is SAVING.
					this.loader = new Playlist.PlaylistLoader(playlist);
					if (this.loader != null) {
						Playlist.PlaylistLoader saver = this.loader;
						try {
							saver.write(this, filename);
							this.setStatus(PlaylistStatus.SAVED);
							broadcastPlaylistSaved(filename);
							return;
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// Reached on every failure path: null playlist, null or empty filename, or an IOException
		// from write.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts from this instance, and the stored preference feeds the
		// static status checks.
		this.status = status;
		this.putPreference(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);	
	}
	
	private void putPreference(String key, PlaylistStatus value) {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is on disk before the next step
				// or broadcast.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set just before the call, so receivers learn which operation failed or
		// was cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
