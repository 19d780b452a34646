/*
 * Runs on the IntentService worker thread and saves a map that AudioCacheService has registered,
 * writing it through AudioCacheMap.writeFile and reporting the result by local broadcast. The map
 * is looked up by the file name, so only a map registered under that name can be saved. A name
 * with no map gives ERROR without touching the file. AudioCacheUpdater shares
 * foregroundNotification and shows it under its own id.
 */
package com.belvevia.christmassonginstrumental;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that app file, then broadcasts SAVED, or
 * ERROR when there is no such map or the write fails. It is started with startForegroundService,
 * so it puts itself in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * This id differs from AudioCacheUpdater's id 2, so the two services' foreground notifications
     * are kept apart.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache's foreground helpers show while they work, in the channel
     * that AudioCacheService makes.
     */
    static Notification foregroundNotification(Context context) {
        // The channel id must match the one AudioCacheService creates, which the test reads back
        // as audio_cache.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground is called in onCreate, before any intent is handled, because a service
        // started with startForegroundService must call startForeground soon after it starts.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // The result starts as ERROR, and only a successful write changes it.
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeFile(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.belvevia.christmassonginstrumental.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
