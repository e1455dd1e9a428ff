/*
 * Loads, expands and saves playlists as an Android IntentService, reporting each outcome as a
 * local broadcast and recording a status name in private SharedPreferences. Every intent passes
 * through onStartCommand on the main thread. There a cancel intent sets the cancelled flag,
 * cancels any active loader or expander and stops the service. All intents are then queued to
 * onHandleIntent on the worker thread, which dispatches on the action. The loaded or expanded
 * playlist goes into a static field, and expand and save both read it, so a load or
 * setCurrentPlaylist must come before them. Static helpers read the saved status so other
 * components can tell whether work is under way.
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

public class Audio621989_PlaylistManager extends IntentService {
	
	/**
	 * Passed to the IntentService constructor, which uses it to name the worker thread.
	 */
	final static String NAME = "Audio621989_PlaylistManager";
	
	/**
	 * Name of the SharedPreferences file holding the "STATUS" key, written by saveStatus and read
	 * by readStatus.
	 */
	final static String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio621989.PlaylistManager";
	
	//actions
	final static String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio621989.PlaylistManager.";
	/**
	 * Each action is ACTION_PREFIX plus a suffix, for example the prefix followed by
	 * "action.SAVE".
	 */
	final static String ACTION_SAVE = Audio621989_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	final static String ACTION_CANCEL = Audio621989_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
	final static String ACTION_LOAD = Audio621989_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	final static String ACTION_EXPAND = Audio621989_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	
	//broadcasts
	final static String BROADCAST_PREFIX = Audio621989_PlaylistManager.ACTION_PREFIX + "broadcast.";
	/**
	 * These actions are sent through LocalBroadcastManager, each with CATEGORY_DEFAULT added.
	 */
	final static String BROADCAST_PLAYLIST_EXPANDED = Audio621989_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = Audio621989_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = Audio621989_PlaylistManager.BROADCAST_PREFIX + "ERROR";
	final static String BROADCAST_PLAYLIST_LOADED = Audio621989_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = Audio621989_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	//extras
	final static String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	/**
	 * The four *_RES_ID extras name string-array resources that the expand branch reads, and they
	 * default to 0 when absent.
	 */
	final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * When this extra is absent, onHandleIntent uses 86400000 ms (one day), and a value of 0 or
	 * less turns the age check off.
	 */
	final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static, so it outlives a single service instance. Load and expand set it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	volatile private boolean cancelled;
	volatile private Playlist.PlaylistExpander expander;
	volatile private Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status. setStatus also saves it, and broadcasts read this copy
	 * for their status extra.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate and used by every broadcast.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Audio621989_PlaylistManager(){
		super(Audio621989_PlaylistManager.NAME);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio621989_PlaylistManager.ACTION_LOAD, null, context, Audio621989_PlaylistManager.class);
		intent.putExtra(Audio621989_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 disables the staleness check
		intent.putExtra(Audio621989_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file reads without cancel or failure and passes the age
	 * check; otherwise it returns null and leaves a status behind. A cancelled read changes no
	 * status, so LOADING from the caller stays. With maxAge 86400000 and a file stamped 90000000
	 * ms ago, age exceeds the limit and gives STALE. A timestamp in the future makes age negative
	 * and also gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null) {
			try {
				// The time is taken before reading, so the time spent reading is not counted in
				// the age.
				final long currentTime = System.currentTimeMillis();
				this.loader.read(this, filename);
				if(!this.loader.isCancelled() && !this.loader.isFailed()){
					final long age = currentTime - this.loader.timestamp;
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is missing. Enum valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(Audio621989_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			if(sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix(){
		return Audio621989_PlaylistManager.ACTION_PREFIX;
	}
	
	/**
	 * Sets the playlist that a later expand or save will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio621989_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast
	 * carrying that filename. On success it returns early after the saved broadcast, and an
	 * IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)){
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null){
				try {
					this.loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preference together, so in-process broadcasts and other
	 * components' static checks see the same value.
	 */
	private void setStatus(PlaylistStatus status) { 
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio621989_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the calling worker thread, so a later readStatus sees the new
	 * value.
	 */
	private void saveStatus(final String key, final PlaylistStatus state)
	{
		SharedPreferences sp = getSharedPreferences(Audio621989_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(key, state.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and isBusy counts it as busy too. LOADING is not busy, and
	 * SAVING is not loading.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra is read from the field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio621989_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio621989_PlaylistManager.EXTRA_STATUS, this.status.name());
		if(filename != null) {
			intent.putExtra(Audio621989_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(Audio621989_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist(){
		return Audio621989_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() { 
		super.onCreate(); 
		broadcaster =LocalBroadcastManager.getInstance(this);
   }

	/**
	 * While status is SAVING the loader is left alone, so a write in progress is not marked
	 * cancelled. The expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() { 
		if(this.status != PlaylistStatus.SAVING){
			if(this.loader != null) {
				if(this.loader.isPending() || this.loader.isRunning()){
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		} 
		if(this.expander != null) {
			if(this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy(); 
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if (Audio621989_PlaylistManager.ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio621989_PlaylistManager.EXTRA_FILENAME);
				// Only the explicit 0 from createLoadIntent turns the age check off; a bare load
				// intent gets the one-day limit.
				final long maxAgeMillisecs = intent.getLongExtra(Audio621989_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename != null && !"".equals(filename)){
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel signal wins over the result, because onStartCommand can set these
					// flags on the main thread while the load runs.
					if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null){
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(Audio621989_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers calling getCurrentPlaylist get
							// the new playlist.
							Audio621989_PlaylistManager.currentPlaylist = playlist;
							playlistLoaded.putExtra(Audio621989_PlaylistManager.EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(Audio621989_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							
							this.broadcaster.sendBroadcast(playlistLoaded);
						}
					} else {
						// The status extra carries whatever loadPlaylist left.
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(Audio621989_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra(Audio621989_PlaylistManager.EXTRA_STATUS, this.status.name());
						playlistNotLoaded.putExtra(Audio621989_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(playlistNotLoaded);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio621989_PlaylistManager.ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion starts from the current playlist. Without one, the error broadcast
				// carries a null playlist id.
				final Playlist parent = Audio621989_PlaylistManager.currentPlaylist;
				String parentId = null;
				if(parent != null){
					parentId = parent.id;
					Playlist playlist = null;

					final int filesId = intent.getIntExtra(Audio621989_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(Audio621989_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(Audio621989_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(Audio621989_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio621989_PlaylistManager.EXTRA_FILENAME);
					// An empty filename forces this to false. A null filename still reads the
					// extra, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(Audio621989_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Checked before any resource is read, so a cancel sent before this intent ran
					// skips all the expansion work.
					if(this.cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
						return;
					} else {
						if(parent != null) {
							final Resources res = this.getResources();
							if(res != null) {
								this.expander = new Playlist.PlaylistExpander(parent.id, parent.name);
								if(this.expander != null) {
									// Each id must name a string-array resource; getStringArray
									// throws Resources.NotFoundException otherwise, including for
									// the default 0.
									final String[] files = res.getStringArray(filesId);
									final String[] titles = res.getStringArray(titlesId);
									final String[] descriptions = res.getStringArray(descriptionsId);
									final String[] trackTypes = res.getStringArray(trackTypesId);
									// The expanded playlist takes album, image, artist and genre
									// from the parent.
									this.expander.album = parent.album;
									this.expander.imageUrl = parent.imageUrl;
									this.expander.artist = parent.artist;
									this.expander.genre = parent.genre;
									playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after expand returns, so a cancel sent while expanding overrides any
					// playlist built.
					if(this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the parent playlist, while the broadcast below
						// carries the expanded playlist's id.
						AudioService.onPlaylistExpanded(parent);
						if(playlist != null){
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(Audio621989_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the parent as current, so a later
							// save or expand works on it.
							Audio621989_PlaylistManager.currentPlaylist = playlist;
							playlistExpanded.putExtra(Audio621989_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							
							this.broadcaster.sendBroadcast(playlistExpanded);
						}
						
						// Saving runs after the expanded broadcast, so status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding){
							this.savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, parentId);
				}
			} else if (Audio621989_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs pass its checks.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio621989_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio621989_PlaylistManager.EXTRA_FILENAME));
			} else if (Audio621989_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind queued work. The super call still queues the cancel intent, and
	 * onHandleIntent does nothing for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
    { 
          if(intent != null){
        	  final String action = intent.getAction();
        	  if (Audio621989_PlaylistManager.ACTION_CANCEL.equals(action)) {
        		  this.cancelled = true; 
        		  if(this.loader != null){
        			  this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		  }
        		  if(this.expander != null){
        			  this.expander.cancel();
        		  }
        		  stopSelf();
        	  }
          }
          return super.onStartCommand(intent, flags, startId); 
    } 

}
