package com.belvevia.christmassonginstrumental;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to manage the audio file cache.
 *
 * <p>It uses AudioCacheMap objects, registered by file name, to store
 * cache info and the status / progress of each file. The active
 * AudioCacheMap is stored in the <code>cacheMap</code> field.
 *
 * <p>To save the cache, it starts a separate AudioCacheSaver service.
 * To download, it runs a separate FileDownloader service. And to load,
 * it runs a separate AudioCacheLoader service.
 */
public class AudioCacheService extends Service implements ActionSet {

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /** Notification manager. */
    private NotificationManager notificationManager;

    /** Notification builder. */
    private NotificationCompat.Builder notificationBuilder;

    /** Number of downloads in progress. */
    private int activeDownloads;

    /** The file name that the cache-saving service is busy with right now. */
    private String savingFileName;

    /** The file name that the cache-loading service is busy with right now. */
    private String loadingFileName;

    /** The current file name associated with this service. */
    String currentFileName = "";

    /** The file name that we will load once the cache-saving service
     * is done with the current one. */
    private String pendingFileName = "";

    /**
     * Set of the URIs of downloads in progress.
     */
    private Set<String> pendingDownloads;

    /**
     * A map of AudioCacheMap objects, keyed by the file name that
     * holds their cache data.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /** Time of the last change in the cache data. */
    private long lastChangeMillis;

    /** Time of the last save of cache data. */
    private long lastSaveMillis;

    /** Time at which the save under way started. */
    private long saveStartMillis;

    /** The current cache storing info about audio files. */
    AudioCacheMap cacheMap;

    /** Map listener for the current cache map. */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        /** Called when a cached file has been deleted. */
        @Override
        public void onFileDeleted(String fileName, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /** Send local broadcasts so that the app can respond. */
    LocalBroadcastManager broadcastManager;

    /**
     * Status listener to record the change time, and also delegate
     * to the external listener, if any.
     */
    private ActionSet.StatusListener listener;
    private ActionSet.StatusListener itemListener = new ActionSet.StatusListener() {
        /** Called when the status changes for a file in the cache. */
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            // Every status change stamps the change time, which is what makes isChanged and
            // saveIfChanged pick up item edits.
            lastChangeMillis = System.currentTimeMillis();
            Intent statusChangeIntent = new Intent();
            statusChangeIntent.setAction("com.belvevia.christmassonginstrumental.AudioCache.broadcast.STATUS_CHANGE");
            statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusChangeIntent.putExtra("com.belvevia.christmassonginstrumental.extra.STATUS", status.name());
            statusChangeIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(statusChangeIntent);
            // The external listener is called after the local broadcast has been sent, and only if
            // one is set.
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /** Constructor. Sets the cache map to its default value. */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mapListener);
    }

    /** Called when the service is first created. */
    @Override
    public void onCreate() {
        super.onCreate();

        // Save the broadcast manager for local broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get the global notification manager.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // In Oreo and above, create the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one used in getNotificationBuilder. IMPORTANCE_LOW
            // plus the settings below keep download progress quiet and hidden on the lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize the cache map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.itemListener = itemListener;

        // Create and register the receiver to receive broadcasts from the
        // downloader service.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.belvevia.christmassonginstrumental.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.belvevia.christmassonginstrumental.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.belvevia.christmassonginstrumental.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.belvevia.christmassonginstrumental.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.belvevia.christmassonginstrumental.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // Create and register the receiver to receive broadcasts from the
        // saver service.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.belvevia.christmassonginstrumental.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.belvevia.christmassonginstrumental.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.belvevia.christmassonginstrumental.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // The busy names start as "" so that equals checks against broadcast extras never
            // see null.
            savingFileName = "";
        }

        // Create and register the receiver to receive broadcasts from the
        // loader service.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.belvevia.christmassonginstrumental.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.belvevia.christmassonginstrumental.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.belvevia.christmassonginstrumental.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.belvevia.christmassonginstrumental.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFileName = "";
        }

        // Create and register the receiver to receive broadcasts from the
        // updater service.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.belvevia.christmassonginstrumental.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.belvevia.christmassonginstrumental.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.belvevia.christmassonginstrumental.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /** Receiver class for handling saver-service completion. */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /** Called on receipt of broadcasts. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvevia.christmassonginstrumental.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // We've saved the cache.
                String fileName = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FILENAME");
                // Results for any name other than savingFileName are ignored, so a late result
                // from an older save does not clear the busy flag.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveMillis moves only on success, to the time the save started, so a
                    // change made while it ran still counts. After a cancel or error, isChanged
                    // stays true and a later saveIfChanged tries again.
                    lastSaveMillis = saveStartMillis;
                    // Broadcast a save-completed message and clear the busy flag.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.belvevia.christmassonginstrumental.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // Handle any pending file name.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.belvevia.christmassonginstrumental.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // The saving operation was cancelled.
                String fileName = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Broadcast a cancelled message and clear the busy flag.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // Handle any pending file name.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.belvevia.christmassonginstrumental.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // When an error occurs, clear the busy flag.
                String fileName = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // Handle any pending file name.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /** Receiver class for handling loader-service completion. */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /** Called on receipt of broadcasts. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvevia.christmassonginstrumental.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // When data is loaded, send a message and clear the busy flag.
                String fileName = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    return;
                }
                if (intent.getBooleanExtra("com.belvevia.christmassonginstrumental.extra.MERGE_AND_DELETE", false)) {
                    // The current file is never used as a merge source, because the steps below
                    // delete the source file, its registry entry and its name.
                    if (fileName.equals(currentFileName)) {
                        return;
                    }
                    AudioCacheMap map = getCacheMap(fileName);
                    if (map == null) {
                        return;
                    }
                    // Reset the listeners.
                    map.mapListener = mapListener;
                    map.itemListener = itemListener;
                    // Merge this map with the current one.
                    if (map != cacheMap && cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;
                    registerCacheMap(currentFileName, cacheMap);
                    // Get the file for the merged map from which the data came.
                    // Delete both the file and the map.
                    File file = getFileStreamPath(fileName);
                    String filePath = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleter deleter = new FileDeleter(
                                new FileDeleter.Callback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                            }
                        });
                        deleter.execute(new String[] {filePath});
                    }
                    markNotFound(AudioCacheService.this, fileName);
                    if (audioCacheMaps != null) {
                        audioCacheMaps.remove(fileName);
                    }
                    // Save the last-change time so we will know to save the map,
                    // and send a broadcast to indicate loading is done.
                    lastChangeMillis = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    return;
                }
                // Only keep going if this file is the one we're committed to working with.
                if (fileName.equals(currentFileName)) {
                    // Set up the current file name and cache map.
                    setCurrentFile(fileName, true);
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    lastChangeMillis = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // loadingFileName is cleared only after setCurrentFile, so the startLoader
                    // call inside it sees the same name and returns without starting a second load
                    // of this file.
                    loadingFileName = "";
                } else if (fileName.equals(loadingFileName)) {
                    // Another file's map stays registered under its name, and a later load of it
                    // may start again.
                    loadingFileName = "";
                }
                return;
            }
            if ("com.belvevia.christmassonginstrumental.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // The load operation was cancelled.
                String fileName = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.belvevia.christmassonginstrumental.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FILENAME");
                // For a merge, just mark the file as not found.
                if (intent.getBooleanExtra("com.belvevia.christmassonginstrumental.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // Otherwise send an error message and clear the busy flag.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.belvevia.christmassonginstrumental.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FILENAME");
                // When an error occurs, send an error message and clear the flag.
                if (intent.getBooleanExtra("com.belvevia.christmassonginstrumental.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /** Receiver class for handling updater-service completion. */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvevia.christmassonginstrumental.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.PATH");
                if (intent.getBooleanExtra("com.belvevia.christmassonginstrumental.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvevia.christmassonginstrumental.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            // A PendingIntent cancelled by its owner throws CanceledException, and
                            // autoplay is then skipped without error.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Nothing to do.
                        }
                    }
                }
                // Only URIs this service still tracks as pending affect the count. Others just get
                // a downloaded broadcast.
                if (isPending(fromUri)) {
                    // Remove this from the pending set, then broadcast a downloaded message.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        // An empty set is released. addPendingDownload recreates it on the next
                        // add.
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Decrement the active-downloads count.
                    activeDownloads--;
                    // The count is clamped at zero so it never goes negative. When the last
                    // tracked download ends, the cache is saved if changed and the foreground
                    // notification is removed.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // Just broadcast a downloaded message.
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.belvevia.christmassonginstrumental.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // The updating was cancelled.
                String fromUri = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Decrement the active-downloads count.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else {
                if ("com.belvevia.christmassonginstrumental.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    // The updating failed.
                    String fromUri = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.KEY");
                    if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Decrement the active-downloads count.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /** Receiver class for handling the notification from a download operation. */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.AUDIO_CACHE_FILENAME");
            // True if the download was started for the current cache file.
            boolean forCurrentFile = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            if ("com.belvevia.christmassonginstrumental.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FROM_URI");
                // A result for another cache file is still handled when the current map happens to
                // hold an entry for the same URI.
                if (fromUri == null || fromUri.length() <= 0 || (!forCurrentFile && !cacheMap.hasEntry(fromUri))) {
                    return;
                }
                String toPath = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.TO_PATH");
                // DOWNLOADING is not followed by a return. The later checks do not match this
                // action, so nothing else runs.
                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                addPendingDownload(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.belvevia.christmassonginstrumental.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.belvevia.christmassonginstrumental.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.belvevia.christmassonginstrumental.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.TO_PATH");
                        // setMarked comes before setStatus, so the mark is already in place when
                        // the status change reaches itemListener.
                        cacheMap.setMarked(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.belvevia.christmassonginstrumental.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvevia.christmassonginstrumental.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing to do.
                                }
                            }
                        }
                        // Only downloads for the current file, or still pending, count as active.
                        boolean changeDownloadCount = forCurrentFile || AudioCacheService.this.isPending(fromUri);
                        // Remove this from the pending set, then broadcast a downloaded message.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (changeDownloadCount) {
                            // Decrement the active-downloads count.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground( true);
                            }
                        }
                    }
                    // A download made for another cache file is recorded in that file by
                    // AudioCacheUpdater. Its completion comes back through
                    // AudioCacheUpdaterReceiver, which does the pending and count bookkeeping if
                    // this service still tracks the URI.
                    if (!forCurrentFile) {
                        // Let the updater record the download in the cache file it belongs to.
                        String toPath = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.belvevia.christmassonginstrumental.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.belvevia.christmassonginstrumental.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.belvevia.christmassonginstrumental.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.belvevia.christmassonginstrumental.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.belvevia.christmassonginstrumental.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.hasEntry(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.belvevia.christmassonginstrumental.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.belvevia.christmassonginstrumental.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        // Show only the last path component.
                        int lastSeparator = toPath.lastIndexOf('/');
                        if (lastSeparator < 0) {
                            lastSeparator = toPath.lastIndexOf('\\');
                        }
                        if (lastSeparator >= 0) {
                            fileName = toPath.substring(lastSeparator + 1);
                        } else {
                            fileName = toPath;
                        }
                    }
                    NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
                    builder.setContentText(fileName);
                    // Both byte counts are narrowed to int for setProgress, so the bar is only
                    // correct while sizes fit in an int (about 2 GB). For example, 1,250,000 of
                    // 5,000,000 bytes draws a bar a quarter full.
                    builder.setProgress((int) totalBytes, (int) progressBytes, false);
                    Notification notification = builder.build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.belvevia.christmassonginstrumental.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The download was cancelled.
                String fromUri = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.hasEntry(fromUri))) {
                    // A cancelled download stays in the map with status CANCELLED.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (forCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Decrement the active-downloads count.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground( true);
                        }
                    }
                }
                return;
            }
            if ("com.belvevia.christmassonginstrumental.FileDownloader.broadcast.ERROR".equals(action)) {
                // When an error occurs, broadcast it and update the download count.
                String fromUri = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!forCurrentFile && !cacheMap.hasEntry(fromUri))) {
                    return;
                }
                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                String message = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.belvevia.christmassonginstrumental.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.belvevia.christmassonginstrumental.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                if (forCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Decrement the active-downloads count.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground( true);
                    }
                }
            }
        }
    }

    /**
     * Returns the binder object associated with this service.
     * @return a binder for this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /** Called when the service is destroyed. Disconnect the receivers. */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast can reach this service while its state
        // is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the cache map if it changed.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can stay in the static registry after this service is gone, so its listeners
            // are detached to stop callbacks into a destroyed service.
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /** Called when the device is running low on memory. */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /** Called when the service is started. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Service start is just a dummy instruction to make sure we
        // have an instance.
        if (action.equals("com.belvevia.christmassonginstrumental.AudioCache.action.START")) {
            // START is only there to make sure an instance exists. START_NOT_STICKY means the
            // system will not recreate the service after killing it.
            return START_NOT_STICKY;
        }
        if (action.equals("com.belvevia.christmassonginstrumental.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FILENAME");
            // With no name in the intent, the current file is used. If both are empty, startSave
            // does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // ONLY_IF_CHANGED defaults to false, so without it the save runs even when nothing
            // changed.
            boolean saveEvenIfUnchanged = !intent.getBooleanExtra("com.belvevia.christmassonginstrumental.extra.ONLY_IF_CHANGED", false);
            if (isChanged() || saveEvenIfUnchanged) {
                startSave(fileName);
            }
        } else {
            if (action.equals("com.belvevia.christmassonginstrumental.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                startLoader(fileName);
            } else {
                // SET_ITEM needs no work here.
                if (!action.equals("com.belvevia.christmassonginstrumental.AudioCache.action.SET_ITEM")) {
                    if (action.equals("com.belvevia.christmassonginstrumental.AudioCache.action.DOWNLOAD")) {
                        // Get the source URI and other parameters and start download.
                        String fromUri = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FROM_URI");
                        boolean overwriteFlag = intent.getBooleanExtra("com.belvevia.christmassonginstrumental.extra.OVERWRITE", false);
                        boolean autoplayFlag = intent.getBooleanExtra("com.belvevia.christmassonginstrumental.extra.AUTOPLAY", false);
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvevia.christmassonginstrumental.extra.AUTOPLAY_INTENT");
                        download(fromUri, overwriteFlag, autoplayFlag, autoplayIntent);
                    } else {
                        if (action.equals("com.belvevia.christmassonginstrumental.AudioCache.action.DELETE")) {
                            String fromUri = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FROM_URI");
                            deleteCached(fromUri);
                        }
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    /** Called when the main app task is removed. */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /** Called when the service is unbound. */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Load the specified cache map from file.
     * @param fileName - The map file name.
     */
    final void startLoader(String fileName) {
        // Check the parameters.
        if (fileName == null || fileName.length() == 0 || fileName.equals(loadingFileName)) {
            // A load already running for this name is not started twice.
            return;
        }
        // Create an intent to get map data from the specified file.
        Intent loaderIntent = new Intent(AudioCacheService.this,
                AudioCacheLoader.class);
        loaderIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FILENAME", fileName);
        // Run the loader service to do the actual loading.
        loadingFileName = fileName;
        startService(loaderIntent);
        // If this is the file we were waiting to start, clear that flag.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Start asynchronously saving the current cache map. Nothing is done
     * if that file is already being saved.
     * @param fileName - The file name (not path) of the data file.
     */
    final void startSave(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Save the map data to the specified file.
     * @param fileName - The file name to use.
     * @param map - The map to save.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        // Check the parameters.
        if (fileName == null || fileName.length() == 0 || map == null) {
            return;
        }
        // If we're already saving this file, do nothing.
        if (fileName.equals(savingFileName)) {
            return;
        }
        // Create an intent to save cache to the specified file.
        Intent saverIntent = new Intent(AudioCacheService.this,
                AudioCacheSaver.class);
        // Set up the name and cache map to use.
        registerCacheMap(fileName, map);
        saverIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FILENAME", fileName);
        // Run the saver service to do the actual saving.
        savingFileName = fileName;
        saveStartMillis = System.currentTimeMillis();
        // On Android O and later, a service started with startForegroundService must itself call
        // startForeground soon after starting.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Set the current file and map.
     * @param fileName - The file.
     * @param merge - true to merge the current map into the new one.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        // Set up the current cache map.
        AudioCacheMap registeredMap = getCacheMap(fileName);
        if (registeredMap == null) {
            // With no registered map, a fresh one, holding the current map's entries when merging,
            // is registered before its loader starts. The loaded data arrives later through the
            // LOADED broadcast.
            AudioCacheMap previousMap = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if (merge && previousMap != null) {
                cacheMap.mergeFrom(previousMap);
            }
            cacheMap.itemListener = itemListener;
            registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            registeredMap.mapListener = mapListener;
            registeredMap.itemListener = itemListener;
            // Merging happens only when the caller asks and the two maps are different objects.
            if (merge && cacheMap != null && registeredMap != cacheMap) {
                registeredMap.mergeFrom(cacheMap);
            }
            cacheMap = registeredMap;
        }
        // currentFileName is set last, so the LOADED handler for this name matches only once the
        // map above is in place.
        currentFileName = fileName;
    }

    /**
     * Delete an individual cached file. This requires that the file
     * is in the cache, and that the network is connected.
     * @param fileName The name of the file.
     * @return true if the deletion was handled, false if not.
     */
    public final boolean deleteCached(final String fileName) {
        // Check the parameters. We must have a file name.
        if (cacheMap == null || fileName == null || fileName.length() == 0) {
            return false;
        }
        // If not connected to the network, we can't delete the file.
        if (!NetworkUtils.isConnected()) {
            return false;
        }
        // If we don't have an entry in the map, ignore this operation.
        if (!cacheMap.isCached(fileName)) {
            return false;
        }
        // Get the path name of the file.
        final String path = cacheMap.getPath(fileName);
        if (path == null || path.length() == 0) {
            // An entry with no path counts as handled, even though nothing is deleted.
            return true;
        }
        // If the file doesn't actually exist, reset the map item and return.
        if (!(new File(path)).exists()) {
            // When the file is already gone, the entry is reset to unmarked and READY without any
            // broadcast.
            cacheMap.setMarked(fileName, false);
            cacheMap.setStatus(fileName, CacheItem.Status.READY);
            return true;
        }
        // Delete the file asynchronously.
        FileDeleter deleter = new FileDeleter(
                new FileDeleter.Callback() {
                    /** Called when the deletion is done. */
                    @Override
                    public void onDeleteResult(boolean success) {
                        // If successful, broadcast a "DELETED" message.
                        if (success) {
                            // This runs after the background delete, and it updates whatever map
                            // cacheMap holds at that moment, none once the service is destroyed.
                            if (cacheMap != null) {
                                cacheMap.setMarked(fileName, false);
                                cacheMap.setStatus(fileName, CacheItem.Status.READY);
                            }
                            broadcastDeleted(fileName, path);
                        } else {
                            // If it failed, broadcast an error.
                            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }
        );
        deleter.execute(new String[] {path});
        return true;
    }

    /**
     * Check if this item has an entry in the cache map.
     * @param fileName - The file name/URI to itemize.
     * @return true if there's a map entry for the file, else false.
     */
    public final boolean hasItem(String fileName) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(fileName);
        }
        return false;
    }

    /**
     * Get the item for the cached data file.
     * @param fromUri - The file name/URI to itemize.
     * @return a CacheItem with the item's info from the cache map,
     * or an empty object if there is no map.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Check if the file is in the cache.
     * @param fromUri - The file name/URI to itemize
     * @return true if the file is in the cache, else false.
     */
    public final boolean isCachedFile(String fromUri) {
        return cacheMap != null && cacheMap.isCached(fromUri);
    }

    /**
     * Get the path for the cached item.
     * @param fileName - The file name/URI to itemize.
     * @return the path from the cache map, or "" if there is no map.
     */
    public final String getCachedPath(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getPath(fileName);
        }
        return "";
    }

    /**
     * Queue up a file download without auto-play on completion.
     * @param uriToDownload - The file to load.
     * @return true when started, pending or already downloaded, else false.
     */
    public final boolean queueDownload(String uriToDownload) {
        return download(uriToDownload, false, false, null);
    }

    /**
     * Queue up a file download.
     * @param fromUri - The file to load.
     * @param overwriteCacheFile - Download even if the file is already cached.
     * @param autoplayFlag - Auto-play the file after downloading.
     * @return true when started, pending or already downloaded, else false.
     */
    public final boolean download(String fromUri, boolean overwriteCacheFile,
                                  boolean autoplayFlag, PendingIntent autoplayIntent) {
        // If we have this item in the pending downloads, do nothing.
        if (isPending(fromUri)) {
            // A URI already pending returns before the count is raised, so a repeated request
            // neither counts twice nor starts a second download.
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // If we don't want to overwrite, check for an existing file.
        // Bail out early if we already have it.
        if(!overwriteCacheFile && cacheMap.isCached(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                // Broadcast an already-in-cache message.
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.belvevia.christmassonginstrumental.AudioCache.broadcast.ALREADY_IN_CACHE");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadedIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FROM_URI", fromUri);
                downloadedIntent.putExtra("com.belvevia.christmassonginstrumental.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(downloadedIntent);
                return true;
            }
        }

        // We need to download. If we don't have network access, don't start.
        if (!NetworkUtils.isConnected()) {
            // Without network, the item keeps its current status and no download is queued.
            return false;
        }
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        // First create the download directory.
        File rootFile = new File(cacheMap.getDirectory());
        rootFile.mkdirs();
        // Build the path name for the new file.
        String path = cacheMap.getDownloadPath(fromUri);
        cacheMap.setPath(fromUri, path);
        // Use an intent to start the download file service to do the actual download.
        Intent downloadIntent = new Intent(AudioCacheService.this,
                FileDownloader.class);
        downloadIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.belvevia.christmassonginstrumental.extra.TO_PATH", cacheMap.getPath(fromUri));
        downloadIntent.putExtra("com.belvevia.christmassonginstrumental.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.belvevia.christmassonginstrumental.extra.AUTOPLAY", autoplayFlag);
        // Tags the download with the cache file it belongs to. The receivers compare this tag with
        // currentFileName to decide which map a result updates.
        downloadIntent.putExtra("com.belvevia.christmassonginstrumental.extra.AUDIO_CACHE_FILENAME", currentFileName);
        long timestamp = System.currentTimeMillis();
        downloadIntent.putExtra("com.belvevia.christmassonginstrumental.extra.TIMESTAMP", timestamp);
        if(autoplayIntent != null)
        {
            downloadIntent.putExtra("com.belvevia.christmassonginstrumental.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader always gets false here. overwriteCacheFile only decides whether the
        // already-cached check above runs.
        downloadIntent.putExtra("com.belvevia.christmassonginstrumental.extra.OVERWRITE", false);
        ArrayList<String> rejectedMimeTypeList = new ArrayList<String>();
        rejectedMimeTypeList.add("text/html");
        // The downloader is given a list of MIME types to refuse. Here the list holds only
        // text/html.
        downloadIntent.putStringArrayListExtra("com.belvevia.christmassonginstrumental.extra.UNACCEPTABLE_MIME_TYPES", rejectedMimeTypeList);
        // The builder is shared with the progress updates, so clear the file name left by an
        // earlier download.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        // This uses the same notification id as the progress updates, so each update replaces this
        // foreground notification.
        startForeground(R.id.audio_download_notification, notification);
        // Run the download service to do the actual downloading.
        startService(downloadIntent);
        // Add the file name to pendingDownloads.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Get the map with the specified file name, if any.
     * @param fileName - The filename with the map data.
     * @return the desired map if it exists, else null.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for an empty or null name, and before any map has been registered.
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }
        if (audioCacheMaps != null) {
            return audioCacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Register the map with the specified file name, or unregister it
     * if the map is null.
     * @param fileName - The filename to use to save the map data.
     * @param cacheMap - The AudioCacheMap to register.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (audioCacheMaps == null) {
            // The registry is static, so it is shared by every instance and outlives a destroyed
            // service within the process. ConcurrentHashMap rejects null keys and values, which is
            // why empty names return early and a null map means removal.
            audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMap != null) {
            audioCacheMaps.put(fileName, cacheMap);
        } else {
            audioCacheMaps.remove(fileName);
        }
    }

    /**
     * Mark the file as "not found" in the shared preferences.
     * @param fileName - The file name.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        // The flag is keyed by file name. For example, "songs.dat" is stored as
        // "notfound_songs.dat".
        editor.putBoolean("notfound_" + fileName, true);
        // apply writes to disk asynchronously, but the in-memory value is visible to
        // isMarkedNotFound right away.
        editor.apply();
    }

    /**
     * Determine if the file is marked as not found.
     * @param fileName - The file name.
     * @return true if it's marked "not found", otherwise false.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        // fileName must not be null here; only the empty string is screened.
        if (fileName.length() <= 0) {
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            return preferences.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    /**
     * Save the current cache map if there have been changes.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /** Return whether the map has changed since the last save. */
    private boolean isChanged() {
        // For example, a change at 1000 ms and a save at 900 ms count as changed. Once a save
        // started at 1200 ms ends, it is no longer changed until the next status change.
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Create a builder for download notifications.
     * @return the builder, ready to configure.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is created once and reused, so content text and progress from the last
            // update carry over into the next build.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Mark an item as pending.
     * @param fromUri - The file name/URI to associate with the pending item.
     */
    private void addPendingDownload(String fromUri) {
        // The set is created lazily and dropped when it empties. isPending treats null as empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Check if an item is pending.
     * @param fromUri - The file name/URI to associate with the pending item.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Mark or unmark the file.
     * @param fromUri - The file name/URI of the file to mark.
     * @param marked - The marked state.
     */
    public final void markItem(String fromUri, boolean marked) {
        if (cacheMap != null) {
            cacheMap.setMarked(fromUri, marked);
        }
    }

    /**
     * Set the item's status.
     * @param fromUri - The URI or file name
     * @param status - The new status.
     */
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Event indicating that a file load is in progress. Update the
     * element progress.
     * @param fromUri - The URI or file name
     * @param progressPct - The loading progress %ge.
     */
    public final void updateProgress(String fromUri, int progressPct) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progressPct);
        }
    }

    /** Broadcast an error message for the given file. */
    final void broadcastErrorMessage(String source, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.belvevia.christmassonginstrumental.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.belvevia.christmassonginstrumental.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FILE", source);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /** Broadcast a "cancelled" message, with the file name as payload. */
    final void broadcastCancelled(String fileName) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.belvevia.christmassonginstrumental.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(cancelIntent);
    }

    /** Broadcast an error message with an empty file name. */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.belvevia.christmassonginstrumental.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty because the failing file is not known here.
        errorIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /** Broadcast a "cache loaded" message, with the file name as payload. */
    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.belvevia.christmassonginstrumental.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /** Broadcast a "downloaded" message, with the URI and path as payload. */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.belvevia.christmassonginstrumental.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.belvevia.christmassonginstrumental.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /** Broadcast a "cache item deleted" message, with the old file as payload. */
    final void broadcastDeleted(String fromUri, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.belvevia.christmassonginstrumental.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.belvevia.christmassonginstrumental.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
    }
}
