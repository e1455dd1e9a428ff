/*
 * Runs an Android service that keeps the audio cache map of the selected playlist in memory and
 * drives separate loader, saver, updater and downloader services through local broadcasts. Public
 * methods such as selectFile, download and deleteCachedFile act on currentMap. The four inner
 * receivers handle the results those helper services broadcast back, updating item status, the
 * pending-download set and the foreground notification. Maps are shared through a static registry
 * keyed by cache filename, and startSaver registers a map there before starting the saver. A
 * counter of foreground holds keeps the service in the foreground while downloads run, and saves
 * the cache when the last hold is released.
 */
package com.mivorio.dev731714.app796868;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArraySet;

import com.mivorio.dev731714.app796868.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends android.app.Service implements PlaylistLoadTask {

    /**
     * Initial capacity given to every AudioCacheMap this service creates, both in onCreate and in
     * setCurrentFile.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Each call raises foregroundCount by one and reposts the shared download notification under
     * the same id. The receivers lower the count when a pending download ends and leave the
     * foreground state only at zero, so each call needs exactly one matching decrement.
     */
    private void showForegroundNotification(Notification notification) {
        ++this.foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles the results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished for a different cache file. Each action clears the key from pendingDownloads
     * and releases one foreground hold, but only when this service still has the key pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED carries the key and path under the updater's KEY and PATH extras, not FROM_URI
            // and TO_PATH. A missing or empty key drops the broadcast.
            if ("com.mivorio.dev731714.app796868.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String sourceURI = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.KEY");
                if ((sourceURI != null) && (sourceURI.length() > 0)) {
                    String localPath = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                    // The autoplay intent is sent first, whether or not the key is pending here; a
                    // PendingIntent that was cancelled is silently ignored.
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Only a key tracked as pending here may lower foregroundCount, so a result
                    // for someone else's download cannot end the foreground state while other
                    // downloads still run. The set drops to null when emptied, which isPending and
                    // addPendingDownload both accept.
                    if(isPending(sourceURI)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(sourceURI);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(sourceURI, localPath);
                        --foregroundCount;
                        // Clamping to zero absorbs extra decrements. Reaching zero saves the map
                        // when lastUpdateTime is newer than lastSaveTime, then removes the
                        // notification.
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // Not pending here, so the DOWNLOADED broadcast is still relayed to
                        // listeners but the foreground count stays as it is.
                        broadcastDownloaded(sourceURI, localPath);
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only needs the pending and foreground bookkeeping; unlike
                // SAVED, nothing is broadcast to listeners.
                String sourceURI = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.KEY");
                if ((sourceURI != null) && (sourceURI.length() > 0)) {
                    if(isPending(sourceURI)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(sourceURI);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // ERROR is handled exactly like CANCELLED: no error broadcast goes out, and only
                // the pending entry and the foreground hold are released.
                String sourceURI = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.KEY");
                if ((sourceURI != null) && (sourceURI.length() > 0)) {
                    if(isPending(sourceURI)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(sourceURI);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows FileDownloader broadcasts for items of the current cache. Every branch acts only
     * when the broadcast's cache filename equals currentFilename or currentMap already contains
     * the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFile = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.AUDIO_CACHE_FILENAME");
            // make sure we are still on the same audio cache, otherwise our items map to null anyway
            boolean sameFile = ((audioCacheFile != null) && audioCacheFile.equals(currentFilename));
            // DOWNLOADING records the key as pending and relays the state, but it does not raise
            // foregroundCount; only download() does that.
            if ("com.mivorio.dev731714.app796868.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sourceURI = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FROM_URI");
                if ((sourceURI != null) && (sourceURI.length() > 0)) {
                    if(sameFile || currentMap.contains(sourceURI)) {
                        String localPath = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.TO_PATH");
                        currentMap.setStatus(sourceURI, CacheState.DOWNLOADING);
                        addPendingDownload(sourceURI);
                        broadcastDownloading(sourceURI, localPath);
                    }
                }
            }
            if ("com.mivorio.dev731714.app796868.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // For the current cache file a finished download always releases one foreground
                // hold; for another file it does so only if the key is still pending here.
                boolean removePending = sameFile;
                String sourceURI = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FROM_URI");
                if ((sourceURI != null) && (sourceURI.length() > 0)) {
                    if(sameFile || currentMap.contains(sourceURI)) {
                        String localPath = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.TO_PATH");
                        // The cached flag and the DOWNLOADED status are both set before autoplay
                        // fires.
                        currentMap.setCached(sourceURI, true);
                        currentMap.setStatus(sourceURI, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        if(!removePending && isPending(sourceURI)) {
                            removePending = true;
                        }
                        // The pending entry is cleared even when removePending is false; the
                        // foreground count is lowered below only when it is true.
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(sourceURI);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(sourceURI, localPath);
                        if(removePending) {
                            --foregroundCount;
                            if(foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, the result goes to
                    // AudioCacheUpdater, started as a foreground service, with the cache filename,
                    // key and path, all three of which must be non-empty. This runs whether or not
                    // the current map also contains the URI.
                    if(!sameFile) {
                        String localPath = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.TO_PATH");
                        if((audioCacheFile != null) && !audioCacheFile.isEmpty() &&
                                (sourceURI != null) && !sourceURI.isEmpty() &&
                                (localPath != null) && !localPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.dev731714.app796868.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast, autoplay ones included,
                                // are copied first; then the KEY and PATH names that
                                // AudioCacheUpdaterReceiver reads are added.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            updateIntent.putExtra("com.mivorio.dev731714.app796868.extra.KEY", sourceURI);
                            updateIntent.putExtra("com.mivorio.dev731714.app796868.extra.PATH", localPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS only refreshes the notification; it changes neither item status nor
                // pending state.
                String sourceURI = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FROM_URI");
                if ((sourceURI != null) && (sourceURI.length() > 0)) {
                    if(sameFile || currentMap.contains(sourceURI)) {
                        long bytesRead = intent.getLongExtra("com.mivorio.dev731714.app796868.extra.PROGRESS_BYTES", 0);
                        long contentLength = intent.getLongExtra("com.mivorio.dev731714.app796868.extra.TOTAL_BYTES", 0);
                        String localPath = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.TO_PATH");
                        if(localPath == null) {
                            localPath = "";
                        } else {
                            // just filename and extension
                            int pos = localPath.lastIndexOf('/');
                            // Tries '/' first and falls back to '\\'. For example "a/b/song.mp3"
                            // becomes "song.mp3", and a path with neither separator is shown
                            // whole.
                            if(pos < 0) {
                                pos = localPath.lastIndexOf('\\');
                            }
                            if(pos >= 0) {
                                localPath = localPath.substring(pos + 1);
                            }
                        }
                        // Byte counts are narrowed to int for setProgress. Using the same
                        // notification id replaces the foreground notification in place instead of
                        // adding a second one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(localPath)
                                .setProgress((int) contentLength, (int) bytesRead, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // CANCELLED sets the item status and, when the hold applies, clears the pending
                // entry and releases the hold.
                String sourceURI = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FROM_URI");
                if ((sourceURI != null) && (sourceURI.length() > 0)) {
                    if(sameFile || currentMap.contains(sourceURI)) {
                        currentMap.setStatus(sourceURI, CacheState.CANCELLED);
                        boolean removePending = sameFile;
                        if(!removePending && isPending(sourceURI)) {
                            removePending = true;
                        }
                        // Unlike DOWNLOADED, the pending entry is removed here only when the
                        // foreground hold is released too.
                        if(removePending) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(sourceURI);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --foregroundCount;
                            if(foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceURI = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FROM_URI");
                if ((sourceURI != null) && (sourceURI.length() > 0)) {
                    if(sameFile || currentMap.contains(sourceURI)) {
                        currentMap.setStatus(sourceURI, CacheState.ERROR);
                        // A message from the downloader is forwarded with the URI as FILE; without
                        // one, broadcastError sends the generic error with an empty FILE.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev731714.app796868.extra.FILE", sourceURI);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean removePending = sameFile;
                        if(!removePending && isPending(sourceURI)) {
                            removePending = true;
                        }
                        if(removePending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(sourceURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on the save this service started, tracked in savingFile. All three
            // outcomes clear savingFile so another save of that name can begin, then start any
            // load recorded in pendingFilename.
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    // Only a successful save advances lastSaveTime, which makes hasPendingChanges
                    // false until the next update; cancelled and failed saves leave the changes
                    // pending.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    
    // -------------------------------------------------------------------------------------------------------------
    
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED has two modes. With MERGE_AND_DELETE, set by loadAndMerge, the map loaded for
            // another file absorbs the current map, becomes current under currentFilename, and the
            // source file is deleted and flagged not found. Without it, a load for the current
            // file reruns setCurrentFile, which takes whatever map is registered under that name.
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if(intent.getBooleanExtra("com.mivorio.dev731714.app796868.extra.MERGE_AND_DELETE", false)) {
                        // The length test repeats the outer check; the current file is never
                        // merged into itself.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap targetMap = getCacheMap(filename);
                            if(targetMap != null) {
                                targetMap.deleteListener = mapListener;
                                targetMap.statusListener = itemListener;
                                if(targetMap != currentMap) {
                                    if(currentMap != null) {
                                        // targetMap absorbs the current map's entries; when both
                                        // are the same instance the merge is skipped.
                                        targetMap.merge(currentMap);
                                    }
                                }
                                currentMap = targetMap;
                                // The merged map is registered under the current name, while the
                                // loaded file's own registration is removed further down, so only
                                // currentFilename keeps this map.
                                putCacheMap(currentFilename, currentMap);
                                File loadedFile = getFileStreamPath(filename);
                                String path = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    // The delete result is ignored. The not-found flag set right
                                    // after keeps loadAndMerge from requesting this file again,
                                    // even if the delete failed.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                setNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamping lastUpdateTime after the merge makes hasPendingChanges
                                // true, so the merged map is written by the next saveCurrentCache.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        if(filename.equals(currentFilename)) {
                            // With merge true: if no map is registered yet, a fresh one is seeded
                            // from the previous map and a load is requested; otherwise the
                            // registered map takes in the previous entries.
                            setCurrentFile(filename, true);
                            if(filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFile is cleared last. If setCurrentFile calls startLoader
                            // with this same name, it returns early because loadingFile still
                            // equals it.
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FILENAME");
                // Only the load this service is tracking is reported as cancelled.
                if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev731714.app796868.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FILENAME");
                // A merge load that finds no file only records the not-found flag, so loadAndMerge
                // will not request that name again; a normal load for the tracked file reports an
                // error.
                if(intent.getBooleanExtra("com.mivorio.dev731714.app796868.extra.MERGE_AND_DELETE", false)) {
                    setNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev731714.app796868.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FILENAME");
                // Errors from merge loads are dropped without setting any flag, so a later
                // loadAndMerge may try the same file again.
                if(!intent.getBooleanExtra("com.mivorio.dev731714.app796868.extra.MERGE_AND_DELETE", false)) {
                    if((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    
    // -------------------------------------------------------------------------------------------------------------
    
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers a map under a cache filename, or unregisters the name when the map is null, in a
     * static ConcurrentHashMap created on first use. Null or empty names are ignored. Being
     * static, the registry outlives any single service instance.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Gives null for null or empty names, before the registry exists, or when nothing is
     * registered; setCurrentFile treats null as needing a fresh map and a load.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns the AudioCacheMap registered for the given filename
        if ((filename == null) || (filename.length() <= 0)) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Reads the flag setNotFound stores in this service's private preferences under "notfound_"
     * plus the filename; null or empty names read as false.
     */
    private static boolean isNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Flags are only ever set to true here, so once a name is marked, loadAndMerge skips it from
     * then on. apply() writes to disk in the background, while reads through the same preferences
     * see the value at once.
     */
    private static void setNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // members
    
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Name of the cache file whose map is currentMap. It stays empty until selectFile first picks
	 * a file, and that first selection merges the existing map into the new one.
	 */
	private String currentFilename = "";
    /**
     * A load waiting for the running save to finish; the saver receiver starts it, and startLoader
     * clears it once it runs.
     */
    private String pendingFilename = "";
    private AudioCacheMap currentMap;
	/**
	 * lastUpdateTime and lastSaveTime are millisecond stamps compared by hasPendingChanges.
	 * Updates come from status changes, playback positions and merges; saves come from the saver's
	 * SAVED broadcast.
	 */
	private long lastUpdateTime;
	private long lastSaveTime;

	/**
	 * Name of the save or load in flight, or empty. startSaver and startLoader drop a second
	 * request for the same name, and the saver receiver and the loader's failure branches ignore
	 * results for other names.
	 */
	private String savingFile;
	private String loadingFile;
    /**
     * Downloads started by download() whose foreground hold has not been released yet; the
     * receivers never let it go below zero.
     */
    private int foregroundCount;
    /**
     * URIs with a download in flight, or null when there are none; created on first use as an
     * ArraySet and set back to null whenever it empties.
     */
    private Set<String> pendingDownloads;

	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
    /**
     * Built once and reused for every download notification, so values one caller sets stay in
     * place until another caller replaces them.
     */
    private NotificationCompat.Builder notificationBuilder;

	/**
	 * Extra listener that itemListener passes every status change on to, when it is not null.
	 */
	private PlaylistLoadTask.StatusListener listener;

	/**
	 * Makes the map for filename current. With no registered map, a new empty one is created,
	 * seeded from the previous map if merge is true, registered, and a load from disk is
	 * requested; the later LOADED broadcast calls back here. With a registered map, its listeners
	 * are pointed at this service and, if merge is true, the previous map's entries are merged
	 * into it.
	 */
	private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap targetMap = getCacheMap(filename);
        if (targetMap == null) {
            AudioCacheMap previousMap = currentMap;
            currentMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), mapListener);
            currentMap.statusListener = itemListener;
            if (merge && (previousMap != null)) {
                currentMap.merge(previousMap);
            }
            // Registering before the load starts means the LOADED handling, which calls back here,
            // finds a map for this name instead of building another.
            putCacheMap(filename, currentMap);
            // immediately start a request to load the cache
            startLoader(filename);
        } else {
            targetMap.deleteListener = mapListener;
            targetMap.statusListener = itemListener;
            if(merge) {
                if ((currentMap != null) && (targetMap != currentMap)) {
                    // copy filenames from current map into the new one
                    targetMap.merge(currentMap);
                }
            }
            currentMap = targetMap;
        }

        // currentFilename changes last, after the map switch, in both branches.
        currentFilename = filename;
	}

    /**
     * True when something changed after the last successful save. Both stamps start at 0, so a
     * fresh service has nothing to save until the first update.
     */
    private boolean hasPendingChanges() {
        return (lastUpdateTime > lastSaveTime);
    }

    /**
     * Adding a URI that is already pending leaves the set unchanged.
     */
    private void addPendingDownload(String sourceURI) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(sourceURI);
    }

	/**
	 * Saves only when hasPendingChanges holds; this runs when the last foreground hold is released
	 * and in onDestroy.
	 */
	private void saveCurrentCache() {
		if (hasPendingChanges()) {
			saveCache(currentFilename);
		}
	}

    /**
     * Unlike saveCurrentCache this saves unconditionally; selectFile calls it before leaving a
     * file that already has a name.
     */
    private void persistCurrent() {
        AudioCacheService.putCacheMap(currentFilename, currentMap);
        saveCache(currentFilename);
    }

    @Override
	public void onCreate() {
		super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one getNotificationBuilder uses; the
            // channel has low importance, no lights, vibration or badge, and stays hidden on the
            // lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared EMPTY instance is replaced with a new map before itemListener
        // is attached.
        if(currentMap == null || AudioCacheMap.EMPTY == currentMap) {
            currentMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), mapListener);
        }
        currentMap.statusListener = itemListener;
        if(downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev731714.app796868.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev731714.app796868.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev731714.app796868.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev731714.app796868.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev731714.app796868.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev731714.app796868.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev731714.app796868.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev731714.app796868.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev731714.app796868.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev731714.app796868.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.mivorio.dev731714.app796868.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.mivorio.dev731714.app796868.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind when clients bind again later.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.mivorio.dev731714.app796868.AudioCache.action.START")) {
		}
		else if (action.equals("com.mivorio.dev731714.app796868.AudioCache.action.SAVE_CACHE")) {
			// save currently loaded cache to disk
            String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FILENAME");
            // A missing or empty filename falls back to currentFilename; if both are empty,
            // startSaver ignores the request.
            if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            // ONLY_IF_CHANGED skips the save unless hasPendingChanges reports updates made after
            // the last save.
            boolean onlyChanged = intent.getBooleanExtra("com.mivorio.dev731714.app796868.extra.ONLY_IF_CHANGED", false);
            if(!onlyChanged || hasPendingChanges()) {
                saveCache(filename);
            }
		} 
		else if (action.equals("com.mivorio.dev731714.app796868.AudioCache.action.LOAD_CACHE")) {
            // load new cache from disk
            String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FILENAME");
            // Same fallback to currentFilename as for saving; if both are empty, startLoader
            // ignores the request.
            if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            startLoader(filename);
		} 
		else if (action.equals("com.mivorio.dev731714.app796868.AudioCache.action.SET_ITEM")) {
		}
        else if (action.equals("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD")) {
            // Reads the download request extras and passes them to download(), which rejects a
            // missing URI.
            String sourceURI = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev731714.app796868.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT");
            download(sourceURI, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev731714.app796868.AudioCache.action.DELETE")) {
            String sourceURI = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FROM_URI");
            // The result is discarded; the outcome reaches listeners through the DELETED or ERROR
            // broadcasts.
            deleteCachedFile(sourceURI);
        }

        // Every command returns START_NOT_STICKY, so the system does not restart the service with
        // these intents after killing it.
        return START_NOT_STICKY;
	}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
	public void onDestroy() {
        // Receivers are unregistered before the final save, so results that arrive later are no
        // longer handled. Clearing savingFile means a save already running for the same name does
        // not block this last one.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

		// Save pending changes to disk
		saveCurrentCache();
        if(currentMap != null) {
            // Listeners are cleared because the map stays reachable through the static registry
            // after this service is gone.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Always saves currentMap whatever the filename, so SAVE_CACHE with another name registers and
	 * writes the current map under that name.
	 */
	private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Registers the map in the static registry and passes only the filename to AudioCacheSaver,
     * started as a foreground service. Empty names, a null map or a repeat of the save already
     * running are ignored. savingFile is set before the start so the saver's broadcasts can be
     * matched.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename == null) || (filename.length() <= 0) || map == null) {
            return;
        }
        if ((savingFile != null) && filename.equals(savingFile)) {
            return;
        }
        Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        AudioCacheService.putCacheMap(filename, map);
        saveIntent.putExtra("com.mivorio.dev731714.app796868.extra.FILENAME", filename);
        savingFile = filename;
        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
    }

	/**
	 * Starts AudioCacheLoader unless the name is empty or already loading. loadingFile records the
	 * name so the loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts can be matched, and a
	 * matching pendingFilename is cleared because that waiting load is now running.
	 */
	final void  startLoader(String filename) {
		if ((filename == null) || (filename.length() <= 0)) {
			return;
		}
		if ((loadingFile != null) && filename.equals(loadingFile)) {
			return;
		}
        Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FILENAME", filename);
        loadingFile = filename;
        startService(loadIntent);
        if(filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
	}

	/**
	 * Sends the generic error with FILE set to an empty string, so listeners cannot tell which
	 * item failed; broadcastErrorMessage is the form that carries a URI and a message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app796868.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent only after the saver confirms the save tracked in savingFile.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app796868.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app796868.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for both cancelled saves and cancelled loads, so listeners receive only the filename.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app796868.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Asks the loader to read another cache file for merging; the MERGE_AND_DELETE extra routes
     * its result to the merge branch of AudioCacheLoaderReceiver, which deletes that file
     * afterwards. Names flagged not found and the current file are skipped. loadingFile is not
     * set, so this load neither blocks nor is matched like a normal load.
     */
    public final void loadAndMerge(String filename) {
        if ((filename.length() > 0) && !isNotFound(AudioCacheService.this, filename)
                && !filename.equals(currentFilename)) {
            // merge selections from existing cache
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FILENAME", filename);
            loadIntent.putExtra("com.mivorio.dev731714.app796868.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

	/**
	 * Switches the current cache file; an empty name does nothing. With no current name yet, the
	 * existing map is carried into the new file by merging. With one, the current map is saved
	 * first and the new file starts from its own registered map or a fresh load. With currentMap
	 * null, setCurrentFile runs without saving.
	 */
	public final void selectFile(String filename) {
		if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                persistCurrent();
            }
            setCurrentFile(filename, false);
		}
	}

	/**
	 * This lookup and the ones below read only the current map and return empty values rather than
	 * failing while it is null, as after onDestroy.
	 */
	public final String getFileName(String sourceURI) {
        if(currentMap != null) {
            return currentMap.getFileName(sourceURI);
        }
        return "";
	}

	public final String getFilePath(String sourceURI) {
        if(currentMap != null) {
            return currentMap.getFilePath(sourceURI);
        }
        return "";
	}

	public final boolean isCached(String sourceURI) {
        if(currentMap != null) {
            return currentMap.isCached(sourceURI);
        }
        return false;
	}

	public final boolean containsItem(String sourceURI) {
        if(currentMap != null) {
            return currentMap.contains(sourceURI);
        }
        return false;
	}

	/**
	 * CacheItem.empty() is returned while there is no map, so callers need no null check.
	 */
	public final CacheItem getCacheItem(String sourceURI) {
        if(currentMap != null) {
            return currentMap.getItem(sourceURI);
        }
        return CacheItem.empty();
	}

    /**
     * Returns true once deletion is underway or the file is already gone, not when it has
     * succeeded; the real outcome arrives later as a DELETED broadcast or an error message.
     * Returns false with no map, an empty URI, caching disabled or an item not marked cached. A
     * cached item with an empty path also returns true, with nothing changed.
     */
    public final boolean deleteCachedFile(String sourceURI) {
        if(currentMap == null) {
            return false;
        }
        if((sourceURI == null) || (sourceURI.length() <= 0)) {
            return false;
        }
        if(!CacheSettings.isCacheEnabled()) {
            return false;
        }
        if(!currentMap.isCached(sourceURI)) {
            return false;
        }
        final String path = currentMap.getFilePath(sourceURI);
        if((path != null) && (path.length() > 0)) {
            File file = new File(path);
            if(file.exists()) {
                // Deletion runs in FileDeleteTask; the callback changes the map only on success,
                // so a failed delete leaves the item marked cached.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if(success) {
                            currentMap.setCached(sourceURI, false);
                            currentMap.setStatus(sourceURI, CacheState.READY);
                            broadcastDeleted(sourceURI, path);
                        } else {
                            broadcastErrorMessage(sourceURI, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // A file already missing on disk is reconciled at once, with no DELETED broadcast.
                currentMap.setCached(sourceURI, false);
                currentMap.setStatus(sourceURI, CacheState.READY);
            }
        }
        return true;
    }

	/**
	 * Queues a plain download with no overwrite and no autoplay.
	 */
	public final boolean queueDownload(String sourceURI) {
        return download(sourceURI, false, false, null);
	}

    /**
     * Created on first use with the "audio_cache" channel, a fixed title, the system download icon
     * and the ongoing flag; later callers change only the content text and the progress.
     */
    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

	/**
	 * Returns true when the URI is already pending, when the file is already cached and present,
	 * or when a new download was started; false when there is no map, no URI, or caching is off. A
	 * new download takes a foreground hold, marks the item QUEUED, assigns a file name and starts
	 * FileDownloader.
	 */
	public final boolean download(String sourceURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the map test, so repeating a request for a URI in flight succeeds without
        // a second download or another foreground hold.
        if(isPending(sourceURI)) {
            return true;
        }
		if (currentMap == null) {
			return false;
		}
		if ((sourceURI == null) || (sourceURI.length() <= 0)) {
			return false;
		}
		String toPath = "";

		// A cached entry whose file has disappeared falls through and is downloaded again. The
		// cache-enabled check comes after this, so a file still present is reported even when
		// caching is off.
		if (!overwrite && currentMap.isCached(sourceURI)) { // already present
			toPath = currentMap.getFilePath(sourceURI);
			File existingFile = new File(toPath);
			if (existingFile.exists()) {
				currentMap.setStatus(sourceURI, CacheState.READY);
                broadcastAlreadyInCache(sourceURI, toPath);
				return true;
			}
		}

		if (!CacheSettings.isCacheEnabled()) {
			// caching turned off, ignore request
			return false;
		}

        // The builder is shared, so the content text is reset here after progress updates have
        // written a file name into it. The notification is shown and counted only once the checks
        // above have passed.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);

		// queue the item for download
		currentMap.setStatus(sourceURI, CacheState.QUEUED);
        // mkdirs does nothing if the directory already exists.
        File dir = new File(currentMap.getDirectory());
        dir.mkdirs();

        // The new name is stored in the map first, and the downloader's TO_PATH is then read back
        // through getFilePath.
        toPath = currentMap.createFileName(sourceURI);
		currentMap.setFileName(sourceURI, toPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", sourceURI);
        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.TO_PATH", currentMap.getFilePath(sourceURI));
        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", autoplay);
        // This tag ties the result to the current cache file; FileDownloaderReceiver compares it
        // with currentFilename to work out sameFile.
        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null) {
            downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The overwrite argument only decides whether the cached shortcut above is skipped; the
        // downloader is sent false.
        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.OVERWRITE", false);
        // The downloader is asked to accept audio and to reject text/html responses.
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev731714.app796868.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(downloadIntent);
        // Marked pending after the service start; from here isPending turns repeat requests into
        // early true returns.
        addPendingDownload(sourceURI);
        return true;
	}

    /**
     * Stores where playback of the track resumes; the change is saved with the cache.
     */
	public final void setPlaybackPosition(String sourceURI, int position) {
        // Among these setters only this one stamps lastUpdateTime itself, making the position
        // count as an unsaved change.
        if(currentMap != null) {
            currentMap.setPlaybackPosition(sourceURI, position);
            lastUpdateTime = System.currentTimeMillis();
        }
    }

	/**
	 * Does not touch lastUpdateTime here.
	 */
	public final void setProgress(String sourceURI, int progress) {
        if(currentMap != null) {
            currentMap.setProgress(sourceURI, progress);
        }
    }

	public final void setProgressAndStatus(String sourceURI, int progress, CacheState status) {
        if(currentMap != null) {
            currentMap.setProgressAndStatus(sourceURI, progress, status);
        }
    }

	public final void setStatus(String sourceURI, CacheState status) {
        if (currentMap != null) {
            currentMap.setStatus(sourceURI, status);
        }
	}

	/**
	 * Sets only the cached flag; the status is left as it was.
	 */
	public final void setCompleted(String sourceURI, boolean completed) {
        if(currentMap != null) {
            currentMap.setCached(sourceURI, completed);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a CANCEL. The pending entry and foreground hold
     * are released later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String sourceURI) {
        if(currentMap == null) {
            return;
        }
        if((sourceURI == null) || (sourceURI.length() <= 0)) {
            return;
        }
        CacheState status = currentMap.getStatus(sourceURI);
        if((status != CacheState.QUEUED) && (status != CacheState.DOWNLOADING)) {
            return;
        }
        Intent cancelIntent = new Intent("com.mivorio.dev731714.app796868.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", sourceURI);
        cancelIntent.putExtra("com.mivorio.dev731714.app796868.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(cancelIntent);
    }

    final void broadcastDownloading(String sourceURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", sourceURI);
        intent.putExtra("com.mivorio.dev731714.app796868.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String sourceURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", sourceURI);
        intent.putExtra("com.mivorio.dev731714.app796868.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String sourceURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", sourceURI);
        intent.putExtra("com.mivorio.dev731714.app796868.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String sourceURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", sourceURI);
        intent.putExtra("com.mivorio.dev731714.app796868.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but carrying a message and the URI as FILE.
     */
    final void broadcastErrorMessage(String sourceURI, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev731714.app796868.extra.FILE", sourceURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles both a null set, before the first download or after it empties, and a null URI.
     */
    final boolean isPending(String sourceURI) {
        return ((pendingDownloads != null) && (sourceURI != null) && (pendingDownloads.contains(sourceURI)));
    }

    public final String getCacheDirectory() {
        if(currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

	/**
	 * Set as each current map's deleteListener; turns a delete outcome into a DELETED broadcast or
	 * an error message, the same way deleteCachedFile's callback does.
	 */
	private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
		@Override
        public final void onFileDeleted(String sourceURI, String path, boolean success) {
            if(success) {
                broadcastDeleted(sourceURI, path);
            } else {
                broadcastErrorMessage(sourceURI, getString(R.string.unable_to_delete_file, path));
            }
		}
	};
	
    /**
     * Set as each current map's statusListener. Every status change stamps lastUpdateTime, which
     * makes the map due for saving, then broadcasts STATUS_CHANGE with the status name and the URI
     * and passes the change on to listener if it is set.
     */
    private PlaylistLoadTask.StatusListener itemListener = new PlaylistLoadTask.StatusListener() {
        @Override
        public final void setStatus(String uri, CacheState status) {
            lastUpdateTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.mivorio.dev731714.app796868.extra.STATUS", status.name());
            statusIntent.putExtra("com.mivorio.dev731714.app796868.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(statusIntent);
            if (listener != null) {
                listener.setStatus(uri, status);
            }
        }
    };

}
