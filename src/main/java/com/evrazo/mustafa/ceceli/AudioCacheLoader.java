package com.evrazo.mustafa.ceceli;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into the map registered under that
 * name, registering a new one if there is none, then broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.example.ceceli.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        // A null or empty name, or a file that does not exist, gives FILE_NOT_FOUND without
        // touching any registered map.
        if (filename != null && filename.length() > 0 && getFileStreamPath(filename).exists()) {
            final AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
            // A registered map is read into in place, so entries the file lacks stay in it. A new
            // map has no removal listener.
            final AudioCacheMap cacheMap = registered != null
                    ? registered
                    : new AudioCacheMap(AudioCacheService.cacheSize(), null);
            try {
                cacheMap.readFrom(this, filename);
                // The map is registered only after it has been read without error. Registering a
                // map that was already registered keeps the same one.
                AudioCacheService.registerCacheMap(filename, cacheMap);
                result = "LOADED";
            } catch (final IOException e) {
                result = "ERROR";
            }
        }
        final Intent broadcast
                = new Intent("com.example.ceceli.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.ceceli.extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed through as it came, and is false when the request lacks it.
        broadcast.putExtra(
                "com.example.ceceli.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.ceceli.extra.MERGE_AND_DELETE", false)
        );
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
