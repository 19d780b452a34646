/*
 * Runs on the IntentService worker thread. It reads a cache map file, hands the map to
 * AudioCacheService's registry, and reports the outcome in a local broadcast whose action ends in
 * the result name. This class does not act on the MERGE_AND_DELETE flag. It only passes the flag
 * back, so that the receiver of the broadcast decides what to do with the loaded map.
 */
package com.belvevia.christmassonginstrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map in the app file FILENAME and registers it under that name, then broadcasts
 * LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it cannot be read. Each broadcast
 * carries FILENAME and the MERGE_AND_DELETE flag that this service was started with.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.readFile(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result string becomes the last segment of the action, so receivers register for each
        // outcome as a separate action.
        Intent resultIntent = new Intent("com.belvevia.christmassonginstrumental.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.belvevia.christmassonginstrumental.extra.FILENAME", fileName);
        resultIntent.putExtra("com.belvevia.christmassonginstrumental.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.belvevia.christmassonginstrumental.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
