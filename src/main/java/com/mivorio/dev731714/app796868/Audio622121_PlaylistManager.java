/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent's action string. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so static helpers such as isLoading can check
 * progress from any context. Outcomes go out as local broadcasts carrying the file name, playlist
 * id or status. The loaded or expanded playlist lives in a static field shared by all instances
 * and the static accessors. A CANCEL intent is handled in onStartCommand on the calling thread: it
 * flags the loader or expander, and the worker thread checks those flags once its call returns.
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

public class Audio622121_PlaylistManager extends IntentService {
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager" + ".extra.";
	private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622121.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622121.PlaylistManager" + ".action.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev731714.app796868.Audio622121.PlaylistManager" + ".broadcast.";
	private static final String STATUS = "STATUS";
	
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist and
	 * setCurrentPlaylist read and replace.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND after their work,
	 * before any result is published.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio622121_PlaylistManager() {
		super("Audio622121_PlaylistManager");
	}

	/**
	 * Prepare an intent for loading a playlist
	 * @param filepath the path and filename of the playlist file to load 
	 */
	static Intent createLoadIntent(Context ctx, String filepath){
		Intent intent = new Intent(ACTION_PREFIX + "LOAD",null,ctx,Audio622121_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filepath);
		// A max age of 0 turns the staleness check in loadPlaylist off, because that check runs
		// only when maxAgeMillis is above zero; without this extra, onHandleIntent falls back to
		// one day.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
	private Playlist loadPlaylist(String filepath, long maxAgeMillis){
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null){
			try {
				// The clock is read before the file, so the age is measured from when this load
				// began.
				long now = System.currentTimeMillis();
				fileTask.read(this, filepath);
				if (fileTask.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// Returns null on cancel or failure; the caller tells these cases apart through
				// status and its own cancel checks.
				if (fileTask.isCancelled() || fileTask.isFailed()) return playlist;
				long age = now - fileTask.timestamp;				
				// Example: now 10000, timestamp 4000, age 6000; with a max of 5000 the result is
				// STALE. A negative age, meaning a timestamp later than now, also counts as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)){
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = fileTask.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent stores it in
				// currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)){
			// Enum valueOf throws IllegalArgumentException if the stored text is not a
			// PlaylistStatus constant name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix(){
		// Returns the base name with a trailing dot, which does not include the ".action." segment
		// that ACTION_PREFIX adds.
		return "com.mivorio.dev731714.app796868.Audio622121.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name, or a null playlist, skips the write and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// The success broadcast comes only after the write returns without an IOException.
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting the status lets the static isLoading, isBusy and isExpanding answer callers
		// that hold no reference to this instance.
		writeStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void writeStatus(String key, PlaylistStatus status){
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, so receivers can tell not found, cancelled and
		// failed apart.
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null){
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null){
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, so callers treat an expansion as still loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so the broadcast methods can rely on this
		// field being set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the file task is left alone, so a write under way is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
				// marks the running file task as cancelled
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String baseFilename = "";
		Intent broadcastIntent;
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "LOAD").equals(action)){
				setStatus(PlaylistStatus.LOADING);
				baseFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
				// A missing file name fails at once, with status ERROR_LOADING and an error
				// broadcast.
				if (baseFilename == null || "".equals(baseFilename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(baseFilename, null);
					return;
				}
				Playlist newPlaylist = loadPlaylist(baseFilename, maxAge);
				// Cancellation is checked after the load returns, so a cancel that arrives
				// mid-read suppresses the loaded result.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(baseFilename, null);
					return;
				}
				if (newPlaylist != null){
					if (newPlaylist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast is sent, so receivers
						// calling getCurrentPlaylist see it.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", baseFilename);
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// A null result is sent as NOT_LOADED with the status loadPlaylist set, such
					// as STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", baseFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static field so the whole expansion works on one
				// playlist even if it is replaced meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				String playlistId = "";
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// All four resource ids must be supplied; the default 0 is not a valid
					// resource, and getStringArray throws Resources.NotFoundException for it.
					int filesId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID",0);
					int titlesId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID",0);
					int descriptionsId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",0);
					int trackTypesId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID",0);
					baseFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// An empty file name forces saveAfterExpanding to false, whatever the extra
					// says.
					boolean saveAfterExpanding = "".equals(baseFilename) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								expander.source = sourcePlaylist.source;
								expander.artist = sourcePlaylist.artist;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.album = sourcePlaylist.album;
								// The expander receives the source's metadata first, then expands
								// the four parallel arrays and builds the new playlist.
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the source playlist, before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(sourcePlaylist);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist == null) return;
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					// A save here moves status from EXPANDED through SAVING to SAVED or
					// ERROR_SAVING and sends its own broadcast.
					if (saveAfterExpanding){
						savePlaylist(newPlaylist, baseFilename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if ((ACTION_PREFIX + "SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
				return;
			} else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
				// Nothing to do here, since all cancellation logic occurs in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if (intent != null){
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent, because the worker thread is busy with
			// the queued work and would reach a CANCEL intent only after it finished.
			if ((ACTION_PREFIX + "CANCEL").equals(action)){
				cancelled = true;
				if (fileTask != null){
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null){
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent still goes to super and is queued, reaching onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
