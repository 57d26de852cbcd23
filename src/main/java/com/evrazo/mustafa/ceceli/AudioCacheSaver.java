package com.evrazo.mustafa.ceceli;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, in the
 * foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification shown while a cache file is written. */
    static Notification notification(final Context context) {
        // Ongoing, so the notification stays up while the file is written.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The service goes foreground on every start request, before the intent is queued for
        // onHandleIntent. It uses the same notification id as AudioCacheUpdater.
        startForeground(R.id.audio_download_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.example.ceceli.extra.FILENAME");
        // A null filename, or no map registered under it, reports ERROR and writes nothing.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                // Only a registered map is written; this service never reads or creates one.
                cacheMap.writeTo(this, filename);
                result = "SAVED";
            } catch (final IOException e) {
                // Reported as ERROR.
            }
        }
        // The broadcast action ends in the result, for example the action ending
        // ".broadcast.SAVED".
        final Intent broadcast
                = new Intent("com.example.ceceli.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.ceceli.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
