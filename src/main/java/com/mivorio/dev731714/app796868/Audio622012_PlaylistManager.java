/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step records its progress as a PlaylistStatus in SharedPreferences, so the static is...
 * helpers can query it from any component even when the service is not running. Results and
 * failures go out as local broadcasts. The playlist most recently loaded or expanded is held in a
 * static field that expand and save both read. A cancel request is handled in onStartCommand on
 * the main thread, so it can reach a loader or expander that the worker is still running.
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

public class Audio622012_PlaylistManager extends IntentService {
/**
 * Name of the preferences file holding the single "STATUS" key, which putStatus writes and
 * readStatus reads.
 */
private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622012.PlaylistManager";

private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622012.PlaylistManager.action.LOAD";
private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622012.PlaylistManager.action.EXPAND";
private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622012.PlaylistManager.action.SAVE";
private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622012.PlaylistManager.action.CANCEL";

private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622012.PlaylistManager.broadcast.PLAYLIST_LOADED";
private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622012.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622012.PlaylistManager.broadcast.PLAYLIST_SAVED";
private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio622012.PlaylistManager.broadcast.ERROR";

/**
 * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
 * match them.
 */
private static final String PRM_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
private static final String PRM_MAX_AGE = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String PRM_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
private static final String PRM_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
private static final String PRM_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
private static final String PRM_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
private static final String PRM_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String PRM_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String PRM_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

/**
 * Worker-thread copy of the last status, kept in step with preferences by setStatus and sent in
 * error broadcasts.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Volatile because onStartCommand and onDestroy on the main thread change the loader and expander
 * state while onHandleIntent uses them.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;
/**
 * Set by the cancel action and checked after loading and before expanding.
 */
private volatile boolean cancelled;
/**
 * Static, so it lasts between service instances and is reachable from the static accessors;
 * replaced only when a load or expand succeeds.
 */
private static Playlist loadedPlaylist;
/**
 * Assigned in onCreate; every broadcast helper depends on onCreate having run first.
 */
private LocalBroadcastManager broadcaster;

public Audio622012_PlaylistManager() {
super("Audio622012_PlaylistManager");
}

/**
 * A max age of 0 makes loadPlaylist skip the age check, overriding the one-day default in
 * onHandleIntent.
 */
static Intent createLoadIntent(Context context, String filename) {
Intent i = new Intent(ACTION_LOAD, null, context, Audio622012_PlaylistManager.class);
i.putExtra(PRM_FILENAME, filename);
i.putExtra(PRM_MAX_AGE, (long) 0);
return i;
}

/**
 * Returns null when the file is missing, unreadable or too old, and leaves the reason in status.
 * The time is taken before reading, so age is measured from the request. Example: a timestamp one
 * hour before now gives an age of 3600000, within a max age of 86400000.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
Playlist result = null;
loader = new Playlist.PlaylistLoader();
if (loader == null) return result;

try {
long now = System.currentTimeMillis();
loader.read(this, filename);

if (loader.isFailed() == true) setStatus(PlaylistStatus.ERROR_LOADING);
// A failed load has already set ERROR_LOADING; a cancelled one leaves the status for
// onHandleIntent to set.
if ((loader.isCancelled() == true) || (loader.isFailed() == true)) return result;

long age = now - loader.timestamp;
// A negative age (timestamp in the future) also counts as stale. Example: a timestamp two days old
// gives 172800000, above 86400000, so STALE.
if (maxAgeMillisecs > 0)
if ((age < 0) || (age > maxAgeMillisecs)) {
setStatus(PlaylistStatus.STALE);
return result;
}

result = loader.toPlaylist(this);
setStatus(PlaylistStatus.FRESH);

// AudioService is told about the playlist before onHandleIntent sends the loaded broadcast.
AudioService.onPlaylistLoaded(result);

} catch (FileNotFoundException e) {
setStatus(PlaylistStatus.NOT_FOUND);
} catch (IOException e) {
e.printStackTrace();
setStatus(PlaylistStatus.ERROR_LOADING);
}

return result;
}

/**
 * Reads the saved status, so it reflects the last step even after the service has stopped; it
 * returns UNKNOWN when no status has been saved yet.
 */
static PlaylistStatus readStatus(ContextWrapper context) {
PlaylistStatus result = PlaylistStatus.UNKNOWN;
SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

if (settings == null) return result;
if (settings.contains("STATUS") == false) return result;

// putStatus stores enum names, so valueOf can turn the stored string back into the constant.
result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

return result;
}

/**
 * Shared by every action and broadcast name, so a receiver can match all of them by prefix.
 */
public static String getActionPrefix() {
return "com.mivorio.dev731714.app796868.Audio622012.PlaylistManager.";
}

static void setLoadedPlaylist(Playlist playlist) {
loadedPlaylist = playlist;
}

/**
 * Bad input is reported as ERROR_SAVING before anything is written. Otherwise the playlist is
 * wrapped in a loader and written, ending in SAVED plus a saved broadcast, or ERROR_SAVING plus an
 * error broadcast.
 */
private void savePlaylist(Playlist playlist, String filename) {
if ((playlist == null) || (filename == null) || ("".equals(filename))) {
setStatus(PlaylistStatus.ERROR_SAVING);
broadcastError(filename, null);
return;
}

setStatus(PlaylistStatus.SAVING);

// Replacing the loader field lets onDestroy see the writer, and onDestroy leaves it alone while
// the status is SAVING.
loader = new Playlist.PlaylistLoader(playlist);
if (loader == null) {
return;
}

try {
loader.write(this, filename);
setStatus(PlaylistStatus.SAVED);
broadcastSaved(filename);
} catch (IOException e) {
e.printStackTrace();
setStatus(PlaylistStatus.ERROR_SAVING);
broadcastError(filename, null);
}
}

/**
 * Every status change goes through here, so the field and the stored value never drift apart.
 */
private void setStatus(PlaylistStatus s) {
status = s;
putStatus("STATUS", status);
}

private void broadcastSaved(String filename) {
Intent intent = new Intent();

intent.setAction(BROADCAST_PLAYLIST_SAVED);
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra(PRM_FILENAME, filename);
broadcaster.sendBroadcast(intent);
}

private void putStatus(String key, PlaylistStatus status) {
SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
if (settings == null) return;

SharedPreferences.Editor editor = settings.edit();
if (editor == null) return;

editor.putString(key, status.name());
// commit writes synchronously, so readStatus called right after sees the new value.
editor.commit();
}

private void broadcastError(String filename, String playlistId) {
Intent intent = new Intent();

intent.setAction(BROADCAST_ERROR);
intent.addCategory(Intent.CATEGORY_DEFAULT);
// The current status tells receivers which step failed. Filename and id are added only when known.
intent.putExtra(PRM_STATUS, status.name());
if (filename != null) intent.putExtra(PRM_FILENAME, filename);
if (playlistId != null) intent.putExtra(PRM_PLAYLIST_ID, playlistId);
broadcaster.sendBroadcast(intent);
}

static Playlist getLoadedPlaylist() {
return loadedPlaylist;
}

static boolean isExpanding(ContextWrapper context) {
return readStatus(context) == PlaylistStatus.EXPANDING;
}

/**
 * True while a load or expand is in progress, going by the last saved status.
 */
static boolean isLoadingOrExpanding(ContextWrapper context) {
PlaylistStatus status = readStatus(context);
return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(ContextWrapper context) {
PlaylistStatus status = readStatus(context);
return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
}

@Override
public void onCreate() {
super.onCreate();
broadcaster = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
// Marks a running or failed read as cancelled, but not a write in progress, then cancels a pending
// or running expansion.
if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning() == true) || (loader.isFailed() == true))) {
loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
}

if ((expander != null) && ((expander.isPending() == true) || (expander.isRunning() == true))) expander.cancel();

super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) {
if (intent == null) return;

final String action = intent.getAction();
if (ACTION_LOAD.equals(action)) {
// LOADING is saved before any validation, so isLoadingOrExpanding is true from the start of the
// request.
setStatus(PlaylistStatus.LOADING);
String filename = intent.getStringExtra(PRM_FILENAME);
// defaults to one day
long maxAgeMillisecs = intent.getLongExtra(PRM_MAX_AGE, 86400000L);
if ((filename == null) || ("".equals(filename))) {
setStatus(PlaylistStatus.ERROR_LOADING);
broadcastError(filename, null);
return;
}

Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

// Any of the three cancel signals wins over the status loadPlaylist left, which is replaced by
// CANCELLED_LOADING.
if ((cancelled == true) || (loader != null && loader.isCancelled() == true) || ((expander != null) && (expander.isCancelled() == true))) {
setStatus(PlaylistStatus.CANCELLED_LOADING);
broadcastError(filename, null);
return;
}

// The status extra carries the reason from loadPlaylist, such as NOT_FOUND, STALE or
// ERROR_LOADING.
if (playlist == null) {
Intent i = new Intent();
i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
i.addCategory(Intent.CATEGORY_DEFAULT);
i.putExtra(PRM_STATUS, status.name());
i.putExtra(PRM_FILENAME, filename);
broadcaster.sendBroadcast(i);
return;
}

if (playlist == null) return;

Intent broadcastIntent = new Intent();
broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
// Stored before the broadcast, so a receiver calling getLoadedPlaylist gets the new playlist.
loadedPlaylist = playlist;
broadcastIntent.putExtra(PRM_FILENAME, filename);
broadcastIntent.putExtra(PRM_PLAYLIST_ID, playlist.id);
broadcaster.sendBroadcast(broadcastIntent);

return;
} else if (ACTION_EXPAND.equals(action)) {
// Expanding builds a new playlist from the loaded one plus four parallel resource arrays.
setStatus(PlaylistStatus.EXPANDING);

Playlist oldPlaylist = loadedPlaylist;
if (oldPlaylist == null) {
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, null);
return;
}

String playlistId = oldPlaylist.id;
int filesResId = intent.getIntExtra(PRM_FILES_RES_ID, 0);
int titlesResId = intent.getIntExtra(PRM_TITLES_RES_ID, 0);
int descrResId = intent.getIntExtra(PRM_DESCRIPTIONS_RES_ID, 0);
int trackTypesResId = intent.getIntExtra(PRM_TRACK_TYPES_RES_ID, 0);
String filename = intent.getStringExtra(PRM_FILENAME);
// Example: a filename of "" gives false; a null filename with the flag set gives true, and
// savePlaylist then reports ERROR_SAVING.
boolean saveAfterExpanding = ("".equals(filename) == false) && (intent.getBooleanExtra(PRM_SAVE_AFTER_EXPANDING, false) == true);

Playlist expandedPlaylist = null;

// Checked before any resources are read, so a cancel that arrived earlier skips the expansion.
if (cancelled == true) {
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, oldPlaylist.id);
return;
} else if (oldPlaylist != null) {
Resources res = getResources();
if (res != null) {
expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
if (expander != null) {
String files[] = res.getStringArray(filesResId);
String titles[] = res.getStringArray(titlesResId);
String descr[] = res.getStringArray(descrResId);
String trTypes[] = res.getStringArray(trackTypesResId);

// The expander takes the current playlist's artist, image, album and genre before expand receives the resource
// arrays.
expander.artist = oldPlaylist.artist;
expander.imageUrl = oldPlaylist.imageUrl;
expander.album = oldPlaylist.album;
expander.genre = oldPlaylist.genre;

expandedPlaylist = expander.expand(files, titles, descr, trTypes).build();
}
}
}

// Cancellation is checked before the null result, so a cancelled expansion reports
// CANCELLED_EXPANDING even though nothing was built.
if ((expander != null) && (expander.isCancelled() == true)) {
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, playlistId);
return;
}
else if (expandedPlaylist == null) {
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, playlistId);
return;
}

setStatus(PlaylistStatus.EXPANDED);

// AudioService is notified before loadedPlaylist switches to the expanded playlist.
AudioService.onPlaylistExpanded(oldPlaylist);

if (expandedPlaylist != null) {
Intent broadcastIntent = new Intent();
broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
loadedPlaylist = expandedPlaylist;
broadcastIntent.putExtra(PRM_PLAYLIST_ID, expandedPlaylist.id);
broadcaster.sendBroadcast(broadcastIntent);
}

// Runs after the expanded broadcast, so receivers see EXPANDED before the save outcome, and the
// status moves on to SAVING.
if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
} else if (ACTION_SAVE.equals(action)) {
setStatus(PlaylistStatus.SAVING);

String filename = intent.getStringExtra(PRM_FILENAME);
// Saves whatever playlist the last successful load or expand stored.
savePlaylist(loadedPlaylist, filename);
}
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
// Runs on the main thread before the intent is queued, so a cancel reaches work the worker is
// still doing. The cancel intent is still passed to super, and onHandleIntent matches no branch
// for it.
if (intent != null) {
String action = intent.getAction();

if (ACTION_CANCEL.equals(action)) {
cancelled = true;

if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
if (expander != null) expander.cancel();

stopSelf();
}
}
return super.onStartCommand(intent, flags, startId);
}
}
