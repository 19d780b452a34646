/*
 * Handles one action on the IntentService worker thread. It finds the cache map for a file,
 * preferring the registered instance so that changes held in memory are kept, and falls back to
 * reading the file. It then applies the finished download and writes the whole map back. Any
 * IOException, from reading or from writing, becomes an ERROR broadcast that carries only KEY.
 */
package com.belvevia.christmassonginstrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache file it was made for: SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in that
 * file) and writes that map to the file. Then it broadcasts SAVED with the extras it was started
 * with, or ERROR with KEY. It is started with startForegroundService, so it puts itself in the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a broadcast.
        if (intent == null || !"com.belvevia.christmassonginstrumental.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.KEY");
        String fileName = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.AUDIO_CACHE_FILENAME");
        Intent resultIntent;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A map read from the file here is not registered, so the change reaches memory
                // only through the file.
                map = AudioCacheMap.readFile(this, fileName);
            }
            // The path is set and the item marked before setStatus runs, because setStatus tells
            // the item listener, which then sees a complete entry.
            map.setPath(key, intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.PATH"));
            map.setMarked(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeFile(this, fileName);
            resultIntent = new Intent("com.belvevia.christmassonginstrumental.AudioCacheUpdater.broadcast.SAVED");
            // putExtras copies all of the starting intent's extras, so receivers get KEY, PATH and
            // AUDIO_CACHE_FILENAME back.
            resultIntent.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            resultIntent = new Intent("com.belvevia.christmassonginstrumental.AudioCacheUpdater.broadcast.ERROR");
            resultIntent.putExtra("com.belvevia.christmassonginstrumental.extra.KEY", key);
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
