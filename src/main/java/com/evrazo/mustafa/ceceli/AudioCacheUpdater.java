/*
 * Marks one key of a cache file as downloaded and saves that file, while running as a foreground
 * service. onHandleIntent takes the map that AudioCacheService has registered under
 * AUDIO_CACHE_FILENAME, or builds a new one from the file when the file exists. It sets the
 * entry's path, downloaded flag and DOWNLOADED status, writes the whole map back, and broadcasts
 * the outcome with every extra of the request.
 */
package com.evrazo.mustafa.ceceli;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED, in the foreground: marks KEY downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file's entries) and saves that file, then
 * broadcasts SAVED or ERROR carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The service goes foreground before super queues the intent, using the saver's
        // notification and id.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename
                = intent.getStringExtra("com.example.ceceli.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.ceceli.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // A map built here is filled from the file but never registered, so this update
            // reaches only the file.
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    cacheMap.readFrom(this, filename);
                }
            }
            cacheMap.setPath(key, intent.getStringExtra("com.example.ceceli.extra.PATH"));
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.writeTo(this, filename);
        } catch (final IOException e) {
            result = "ERROR";
        }
        final Intent broadcast
                = new Intent("com.example.ceceli.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which key and path the result is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
