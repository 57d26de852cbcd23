/*
 * Runs an Android service that keeps a map of audio items keyed by source URI, hands downloading,
 * saving and loading of that map to other services, and reports changes as local broadcasts.
 * Callers reach it through a binder or through start commands. download() queues a FileDownloader
 * job and enters the foreground; the receivers then update the map and count finished jobs down
 * until the count reaches zero, the map is saved and the foreground state ends. Cache maps are
 * kept in a static registry by filename so that this service, the saver and the loader can find
 * the same instance. switchCache and mergeAndDelete change which map is current, while
 * savingFilename and loadingFilename track the save and the load in flight and are matched against
 * the broadcasts that come back.
 */
package com.evrazo.mustafa.ceceli;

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
 * Implements AudioCacheApi by forwarding each query and setter to the current cacheMap, and
 * returns a neutral value ("", false, CacheItem.empty()) when the map is null, as it is after
 * onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file the current map belongs to. It is empty until switchCache sets it.
     * Each download is tagged with it, and FileDownloaderReceiver compares the tag on a reply with
     * this field to decide whether the job belongs to the current map.
     */
    String currentFilename = "";
    /**
     * File a save is running for. startSaver ignores a second request for the same name while this
     * is set, and the saver receiver resets it to "" on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    /**
     * File a load is running for. loadCache skips a repeat request for the same name, and the
     * loader receiver resets it to "" when that load finishes, is cancelled or fails.
     */
    private String loadingFilename;
    /**
     * File whose load waits for the running save. The saver receiver passes it to loadCache once
     * the save reports any outcome, then clears it.
     */
    private String pendingFilename = "";
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground starts not yet matched by onDownloadFinished; it is clamped at zero
     * there.
     */
    private int downloadCount;
    /**
     * URIs with a download in flight. The set is null rather than empty when nothing is running,
     * so callers read it through isDownloading.
     */
    private Set<String> downloading;
    /**
     * Optional outside listener; statusListener forwards each status change to it when it is not
     * null.
     */
    private AudioCacheApi.AudioCacheStatusListener listener;
    /**
     * hasChanged compares this with lastSaveTime. For example, a change stamped at 1000 ms after a
     * save stamped at 900 ms counts as unsaved, while equal stamps count as saved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Reports each entry the map removes. On success it broadcasts DELETED with the key and path;
     * on failure it broadcasts ERROR carrying a formatted "unable to delete" message for that
     * path.
     */
    private AudioCacheMap.EntryRemovalListener removalListener
            = new AudioCacheMap.EntryRemovalListener() {
        @Override
        public final void onEntryRemoved(String key, String path, boolean success) {
            if (success) {
                notifyDeleted(key, path);
            } else {
                notifyErrorMessage(
                        key, getString(R.string.unable_to_delete_file, path)
                );
            }
        }
    };

    /**
     * Initial map of cacheSize() entries. onCreate attaches statusListener to it or to whatever
     * map replaces it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(
            cacheSize(),
            this.removalListener
    );

    /**
     * Shared by every map this service adopts. It stamps lastChangeTime first, so hasChanged turns
     * true before anyone hears of the change, then broadcasts STATUS_CHANGE with the status name
     * and key, and finally calls the outside listener.
     */
    private AudioCacheApi.AudioCacheStatusListener statusListener
            = new AudioCacheApi.AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction(
                  "com.example.ceceli.AudioCache.broadcast.STATUS_CHANGE"
            );
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(
                    "com.example.ceceli.extra.STATUS",
                    status.name()
            );
            intent.putExtra(
                    "com.example.ceceli.extra.FILE",
                    key
            );
            AudioCacheService.this.broadcastManager.sendBroadcast( intent );
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(
                        key,
                        status
                );
            }
        }
    };

    /**
     * Static registry shared by every instance and by the saver and loader services. It is created
     * lazily as a ConcurrentHashMap on the first registration and is null before that, so each
     * reader checks for null.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * A null or empty filename is ignored. A null instance removes the entry for the name;
     * otherwise put replaces any map already held under it.
     */
    @SuppressWarnings("WeakerAccess")
    public static void registerCacheMap(
            String filename,
            AudioCacheMap instance
    ) {
        if (
                filename == null
                        || filename.length() <= 0
        ) {
            return;
        }
        if (AudioCacheService.audioCacheMaps == null) {
            AudioCacheService.audioCacheMaps
                    = new ConcurrentHashMap<>();
        }
        if ( AudioCacheService.audioCacheMaps == null ) { return; }
        if (instance == null) {
            AudioCacheService.audioCacheMaps
                    .remove(filename);
        }
        else {
            AudioCacheService.audioCacheMaps
                    .put(
                            filename,
                            instance
                    );
        }
    }

    /**
     * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences under
     * "notfound_" plus the filename. An empty name gives false. The name must not be null, because
     * length() is called on it before any check.
     */
    static boolean isNotFound(
            final Context context,
            final String filename
    ) {
        if (
                filename.length() <= 0
        ) {
            return false;
        }
        final SharedPreferences preferences =
                context
                        .getSharedPreferences(
                                "AudioCacheService",
                                Context.MODE_PRIVATE
                        );
        if ( preferences == null ) { return false; }
        return preferences
                .getBoolean(
                        "notfound_" + filename,
                        false
                );
    }

    /**
     * Registers the map under the filename first, so the AudioCacheSaver started afterwards can
     * find it through getCacheMap. Then it records savingFilename and starts the saver as a
     * foreground service. A null or empty name, a null map, or a name already being saved makes
     * the call do nothing.
     */
    private void startSaver(
            String filename,
            AudioCacheMap cacheMap
    ) {
        if (
                filename == null
                        || filename.length() <= 0
                        || cacheMap == null
                        || filename.equals( this.savingFilename )
        ) {
            return;
        }
        final Intent intent = new Intent(
                this,
                AudioCacheSaver.class
        );
        AudioCacheService.registerCacheMap(
                filename,
                cacheMap
        );
        intent.putExtra(
                "com.example.ceceli.extra.FILENAME",
                filename
        );
        // Set before the start so that a second call for the same file, made before the saver
        // replies, is dropped by the check above.
        this.savingFilename = filename;
        ContextCompat.startForegroundService( this, intent );
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name is not in the registry.
     */
    public static AudioCacheMap getCacheMap(
            String filename
    ) {
        if (
                filename == null
                        || filename.length() <= 0
                        || AudioCacheService.audioCacheMaps == null
        ) {
            return null;
        }
        return AudioCacheService.audioCacheMaps
                .get( filename );
    }

    /**
     * Sets "notfound_" plus the filename to true in the private preferences. apply() writes to
     * disk asynchronously, but isNotFound reads the in-memory value and sees it at once.
     */
    private static void markNotFound(
            final Context context,
            final String filename
    ) {
        if (
                filename == null
                        || filename.length() <= 0
        ) {
            return;
        }
        final SharedPreferences preferences =
                context
                        .getSharedPreferences(
                                "AudioCacheService",
                                Context.MODE_PRIVATE
                        );
        if ( preferences == null ) { return; }
        final SharedPreferences.Editor edit = preferences.edit();
        if ( edit == null ) { return; }
        edit.putBoolean(
                "notfound_" + filename,
                true
        );
        edit.apply();
    }

    /**
     * Handles a loader reply marked MERGE_AND_DELETE. It adopts the map registered under filename,
     * merges the current map into it, registers the result under currentFilename, then deletes the
     * file, marks it not found and drops its registry entry. It returns false when filename is
     * null, empty or the current file, or when no map is registered under it.
     */
    private boolean mergeAndDelete( final String filename ) {
        if (
                filename == null
                        || filename.length() <= 0
                        || filename.equals( this.currentFilename )
                ) {
            // 現在のキャッシュにマージできない
            return false;
        }
        final AudioCacheMap cacheMap =
                AudioCacheService.getCacheMap(
                        filename
                );
        if ( cacheMap == null ) {
            // 既に存在しない
            return false;
        }
        if ( cacheMap != null ) {
            // 設定の引き継ぎ
            cacheMap.removalListener
                    = this.removalListener;
            cacheMap.statusListener
                    = this.statusListener;
            if (
                    cacheMap != this.cacheMap
                            && this.cacheMap != null
            ) {
                // マージ
                cacheMap.merge( this.cacheMap );
            }
            // キャッシュを切り替え
            this.cacheMap = cacheMap;
            // From here on the merged map is the one found under the current name. The old name
            // still points at it until the entry is removed below.
            AudioCacheService.registerCacheMap(
                    this.currentFilename,
                    this.cacheMap
            );
        }
        // getFileStreamPath resolves the bare filename inside the app's private files directory.
        final File file
                = this.getFileStreamPath( filename );
        final String path = file.getAbsolutePath();
        if ( file.exists() ) {
            // The deletion runs asynchronously and its result is ignored, so mergeAndDelete
            // returns true whether or not the file is removed.
            final FileDeleteTask deleteTask
                    = new FileDeleteTask(
                    new FileDeleteTask.FileDeleteCallback() {

                        @Override
                        public final void onDeleted( boolean success ) {
                        }
                    }
            );
            deleteTask.execute( path );
        }
        // Marked even when the file did not exist, so isNotFound returns true for this name
        // afterwards.
        AudioCacheService.markNotFound( this, filename );
        if (
                filename != null
                        && filename.length() > 0
                        && AudioCacheService.audioCacheMaps != null
        ) {
            // The filename was checked non-null and non-empty at the top, so only the registry
            // null check matters here. Removal leaves the merged map reachable only through
            // currentFilename.
            AudioCacheService.audioCacheMaps.remove( filename );
        }
        return true;
    }

    /**
     * Starts a save of the current map under currentFilename only when there are unsaved changes.
     * An empty currentFilename is ignored by startSaver.
     */
    private void saveCurrent() {
        if ( !hasChanged() ) { return; }
        startSaver(
                this.currentFilename,
                this.cacheMap
        );
    }

    /**
     * Broadcasts ALREADY_IN_CACHE with the source URI and the cached path, for a download()
     * request that the existing file can serve.
     */
    private void notifyAlreadyInCache(
            final String fromURI,
            final String toFile
    ) {
        final Intent intent = new Intent();
        intent.setAction(
                "com.example.ceceli.AudioCache.broadcast.ALREADY_IN_CACHE"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.example.ceceli.extra.FROM_URI",
                fromURI
        );
        intent.putExtra(
                "com.example.ceceli.extra.TO_PATH",
                toFile
        );
        this.broadcastManager.sendBroadcast( intent );
    }

    /**
     * lastChangeTime is stamped by statusListener and by the loader receiver; lastSaveTime is
     * stamped only when the saver reports SAVED. A save that is cancelled or fails therefore
     * leaves this true, and the next saveCurrent tries again.
     */
    private boolean hasChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Builds the builder on first use on the "audio_cache" channel that onCreate creates, and
     * reuses it afterwards. Content text and progress set by one caller therefore remain on the
     * builder until another call overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if ( this.notificationBuilder == null ) {
            this.notificationBuilder
                    = new NotificationCompat
                    .Builder(
                    this.getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(
                            this.getString(
                                    R.string.status_downloading
                            )
                    )
                    .setCategory( Notification.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing( true )
                    .setShowWhen( false )
            ;
        }
        return this.notificationBuilder;
    }

    /**
     * Drops the set when it becomes empty, keeping the rule that downloading is null when nothing
     * is in flight.
     */
    private void removeDownloading(
            String filename
    ) {
        if ( this.downloading != null ) {
            this.downloading.remove(filename);
            if (
                    this.downloading.isEmpty()
                            ) {
                this.downloading = null;
            }
        }
    }

    /**
     * Each job that ends calls this once. When the count reaches zero it saves any changes and
     * leaves the foreground, removing the notification. For example, with two downloads started
     * the count is 2; the first finish leaves 1 and does nothing more, and the second gives 0,
     * triggers the save and stops the foreground state. A stray extra call at 0 goes to -1, is
     * clamped back to 0 and runs the save check and stopForeground again.
     */
    private void onDownloadFinished() {
        --this.downloadCount;
        if ( this.downloadCount <= 0 ) {
            this.downloadCount = 0;
            this.saveCurrent();
            this.stopForeground(true);
        }
    }

    /**
     * Returns the part after the last separator. A slash takes precedence, and a backslash is used
     * only when there is no slash. For example, "a/b\c.mp3" gives "b\c.mp3", "dir\x.mp3" gives
     * "x.mp3", a name with no separator is returned unchanged, and null gives "".
     */
    private static String fileName( String src ) {
        if ( src == null ) { return ""; }
        final int slashIndex = src.lastIndexOf('/');
        int pivotIndex = (slashIndex >= 0 ? slashIndex
                : src.lastIndexOf('\\') );
        if ( pivotIndex >= 0 ) {
            src = src.substring( pivotIndex + 1 );
        }
        return src;
    }

    /**
     * Creates the set on first use. Adding a URI that is already present changes nothing.
     */
    private void addDownloading(
            String filename
    ) {
        if ( this.downloading == null ) {
            this.downloading = new ArraySet<>();
        }
        this.downloading.add( filename );
    }

    /**
     * The capacity of every cache map this service creates.
     */
    static int cacheSize() {
        return 1024;
    }

    /**
     * Saves the current map under the given name without checking hasChanged. The name may differ
     * from currentFilename; startSaver then registers the current map under that name as well.
     */
    final void saveCache(String filename) {
        startSaver(
                filename,
                this.cacheMap
        );
    }

    /**
     * Like the setters below, this is a no-op once cacheMap is null.
     */
    public final void setPosition(
            String key,
            int position
    ) {
        if (
                this.cacheMap != null
                ) {
            this.cacheMap.setPosition(
                    key,
                    position
            );
        }
    }

    public final void setItem(
            String key,
            int size,
            CacheItem.Status status
    ) {
        if (
                this.cacheMap != null
                ) {
            this.cacheMap.setItem(
                    key,
                    size,
                    status
            );
        }
    }

    public final void setStatus(
            String key,
            CacheItem.Status newStatus
    ) {
        if (
                this.cacheMap != null
                ) {
            this.cacheMap.setStatus(
                    key,
                    newStatus
            );
        }
    }

    /**
     * Broadcasts DOWNLOADED with the source URI and the local path. Both the downloader and the
     * updater receivers send it when a file is ready.
     */
    final void notifyDownloaded(
            final String fromURI,
            final String toPath
    ) {
        final Intent intent = new Intent();
        intent.setAction(
                "com.example.ceceli.AudioCache.broadcast.DOWNLOADED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.example.ceceli.extra.FROM_URI",
                fromURI
        );
        intent.putExtra(
                "com.example.ceceli.extra.TO_PATH",
                toPath
        );
        this.broadcastManager.sendBroadcast( intent );
    }

    /**
     * Makes newFilename the current cache. With no registered map, a fresh map of cacheSize()
     * entries is registered first and then loaded from disk. With an existing map, it is adopted,
     * optionally absorbing the old map's entries when mergeArg is set.
     */
    final void switchCache(
            String newFilename,
            boolean mergeArg
    ) {
        AudioCacheMap cacheMap =
                AudioCacheService.getCacheMap(
                        newFilename
                );
        // With nothing registered, a new map is created and registered before loadCache starts the
        // loader, so a lookup by newFilename finds it. mergeArg has no effect in this branch, and
        // the previous map stays under its own name.
        if ( cacheMap == null ) {
            // 新規作成
            this.cacheMap = new AudioCacheMap(
                    cacheSize(),
                    this.removalListener
            );
            // Attached before loading so that status changes on the new map stamp lastChangeTime
            // and are broadcast.
            this.cacheMap.statusListener = this.statusListener;
            AudioCacheService.registerCacheMap(
                    newFilename,
                    this.cacheMap
            );
            // 復元
            this.loadCache(newFilename);
        } else {
            // 切替
            // 設定の引き継ぎ
            cacheMap.removalListener
                    = this.removalListener;
            cacheMap.statusListener
                    = this.statusListener;
            // Merging needs the flag, an existing current map and a distinct object; otherwise the
            // registered map is adopted as it is.
            if (
                    mergeArg
                            && this.cacheMap != null
                            && cacheMap != this.cacheMap
                            ) {
                // マージ
                cacheMap.merge( this.cacheMap );
            }
            // キャッシュを切り替え
            this.cacheMap = cacheMap;
        }
        // Updated in both branches, so later downloads are tagged with the new name and saves go
        // to it.
        this.currentFilename = newFilename;
    }

    /**
     * Returns true when the URI is already downloading, when a cached file exists (its status is
     * set to READY and ALREADY_IN_CACHE is broadcast), or when a new job is queued. It returns
     * false for a null map, an empty URI, or no network. A cached entry whose file is missing is
     * downloaded again.
     */
    public final boolean download(
            String fromURI,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplay_intent
    ) {
        // Checked before the null checks. isDownloading returns false for a null URI, so that case
        // still reaches the false return below.
        if ( isDownloading( fromURI ) ) { return true; }
        if (
                this.cacheMap == null
                        || fromURI == null
                        || fromURI.length() <= 0
                ) {
            return false;
        }
        // With overwrite set, the cache check is skipped and a new download is queued even when a
        // file already exists.
        if (
                !overwrite && this.cacheMap.isCached( fromURI )
                ) {
            final String toPath
                    = this.cacheMap.getPath( fromURI );
            final File file = new File( toPath );
            if ( file.exists() ) {
                this.cacheMap.setStatus(
                        fromURI,
                        CacheItem.Status.READY
                );
                this.notifyAlreadyInCache(
                        fromURI,
                        toPath
                );
                return true;
            }
        }
        // Tested after the cache check, so cached files are still served while offline.
        if ( !NetworkUtils.isAvailable() ) {
            return false;
        }
        // Only a queued download enters the foreground, so each start is matched by one
        // onDownloadFinished.
        final Notification notification = notificationBuilder()
                .setContentText( "" )
                .build();

        // Increments downloadCount before entering the foreground. onDownloadFinished decrements
        // it once per job.
        startForegroundNotification( notification );

        // The QUEUED status goes through the map, so statusListener stamps a change and broadcasts
        // it.
        this.cacheMap.setStatus(
                fromURI,
                CacheItem.Status.QUEUED
        );
        // mkdirs creates the cache directory when it is missing. Its result is not checked, and it
        // does nothing when the directory exists.
        new File( this.cacheMap.getDirectory() )
                .mkdirs();
        // The path is created and stored in the map before the intent is built, which is why
        // TO_PATH is read back from the map.
        final String toPath = this.cacheMap.createPath( fromURI );
        this.cacheMap.setPath( fromURI,toPath );
        final Intent intent = new Intent(
                this,
                FileDownloader.class
        );
        intent.putExtra(
                "com.example.ceceli.extra.FROM_URI",
                fromURI
        );
        intent.putExtra(
                "com.example.ceceli.extra.TO_PATH",
                this.cacheMap.getPath( fromURI )
        );
        intent.putExtra(
                "com.example.ceceli.extra.ACCEPT_HEADER",
                "audio/*"
        );
        intent.putExtra(
                "com.example.ceceli.extra.AUTOPLAY",
                autoplay
        );
        // Tags the job with the current cache name. When a reply arrives after the cache has been
        // switched, FileDownloaderReceiver uses this tag to route the result to AudioCacheUpdater
        // instead of the current map.
        intent.putExtra(
                "com.example.ceceli.extra.AUDIO_CACHE_FILENAME",
                this.currentFilename
        );
        intent.putExtra(
                "com.example.ceceli.extra.TIMESTAMP",
                System.currentTimeMillis()
        );
        if ( autoplay_intent != null ) {
            intent.putExtra(
                    "com.example.ceceli.extra.AUTOPLAY_INTENT",
                    autoplay_intent
            );
        }
        // The downloader always receives false here. The overwrite argument only decides whether
        // the cached-file check above is skipped.
        intent.putExtra(
                "com.example.ceceli.extra.OVERWRITE",
                false
        );
        // Rejects "text/html" responses, such as an error page returned in place of audio.
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(
                "com.example.ceceli.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes
        );
        this.startService(intent);
        // Added right after the start, so a second download() for the same URI returns true at the
        // first check.
        this.addDownloading(fromURI);
        return true;
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getDirectory() {
        if (
                this.cacheMap == null
                ) {
            return "";
        }
        return this.cacheMap.getDirectory();
    }

    /**
     * Starts AudioCacheLoader for the file unless the name is null or empty, or a load for that
     * same name is already in flight. A pending request for this name is cleared because the load
     * is now running.
     */
    final void loadCache(String filename) {
        if (
                filename != null
                        && filename.length() > 0
                        && !filename.equals( this.loadingFilename )
                ) {
            final Intent intent = new Intent(
                    this,
                    AudioCacheLoader.class
            );
            intent.putExtra(
                    "com.example.ceceli.extra.FILENAME",
                    filename
            );
            this.loadingFilename = filename;
            this.startService(intent);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * Broadcasts DELETED with the source URI and the path of the removed file.
     */
    final void notifyDeleted(
            final String fromURI,
            final String toPath
    ) {
        final Intent intent = new Intent();
        intent.setAction(
                "com.example.ceceli.AudioCache.broadcast.DELETED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.example.ceceli.extra.FROM_URI",
                fromURI
        );
        intent.putExtra(
                "com.example.ceceli.extra.TO_PATH",
                toPath
        );
        this.broadcastManager.sendBroadcast( intent );
    }

    /**
     * Forwards to the current map; does nothing without one.
     */
    public final void setDownloaded(
            String fromURI,
            boolean success
    ) {
        if (
                this.cacheMap != null
                ) {
            this.cacheMap.setDownloaded(
                    fromURI,
                    success
            );
        }
    }

    /**
     * Broadcasts ERROR with an empty FILE extra and no message, used when no specific key or text
     * is available.
     */
    final void notifyError() {
        final Intent intent = new Intent();
        intent.setAction(
                "com.example.ceceli.AudioCache.broadcast.ERROR"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.example.ceceli.extra.FILE",
                ""
        );
        this.broadcastManager.sendBroadcast( intent );
    }

    /**
     * Broadcasts ERROR naming the key and carrying a message for display.
     */
    @SuppressWarnings("SameParameterValue")
    final void notifyErrorMessage(
            final String key,
            final String message
    ) {
        final Intent intent = new Intent();
        intent.setAction(
                "com.example.ceceli.AudioCache.broadcast.ERROR"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.example.ceceli.extra.ERROR_MESSAGE",
                message
        );
        intent.putExtra(
                "com.example.ceceli.extra.FILE",
                key
        );
        this.broadcastManager.sendBroadcast( intent );
    }

    /**
     * Safe for a null key and for a null set. Both give false.
     */
    final boolean isDownloading( final String key ) {
        return (
                this.downloading != null
                        && key != null
                        && this.downloading.contains( key )
        );
    }

    /**
     * Shorthand for a plain download: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean download(String fromURI) {
        return download(fromURI,false,false,null);
    }

    // キャッシュされているファイルを削除
    public final boolean delete(
            final String fromURI
    ) {
        if (
                this.cacheMap == null
                        || fromURI == null
                        || fromURI.length() <= 0
                        || !NetworkUtils.isAvailable()
                        || !this.cacheMap.isCached(fromURI)
                ) {
            return false;
        }
        final String toPath
                = this.cacheMap.getPath(fromURI);
        if ( toPath != null && toPath.length() > 0 ) {
            final File file
                    = new File( toPath );
            if ( file.exists() ) {
                // ファイルを削除
                final FileDeleteTask deleteTask
                        = new FileDeleteTask(
                        new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onDeleted( boolean success ) {
                                // On success the entry is kept but marked not downloaded and reset
                                // to READY, so a later download() fetches it again.
                                if (success) {
                                    AudioCacheService.this.cacheMap
                                            .setDownloaded(
                                                    fromURI,
                                                    false
                                            );
                                    AudioCacheService.this.cacheMap
                                            .setStatus(
                                                    fromURI,
                                                    CacheItem.Status.READY
                                            );
                                    notifyDeleted(fromURI, toPath);
                                } else {
                                    // On failure the entry is left as it was and an ERROR
                                    // broadcast carries the formatted message.
                                    notifyErrorMessage(
                                            fromURI,
                                            getString(
                                                    R.string.unable_to_delete_file,
                                                    toPath
                                            )
                                    );
                                }
                            }
                        }
                );
                deleteTask.execute(
                        toPath
                );
            } else {
                // The file is already gone, so the entry is reset directly and no DELETED
                // broadcast is sent.
                this.cacheMap
                        .setDownloaded(
                                fromURI,
                                false
                        );
                this.cacheMap
                        .setStatus(
                                fromURI,
                                CacheItem.Status.READY
                        );
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() when there is no map, so callers receive an item object instead of
     * null.
     */
    public final CacheItem getItem(
            String key
    ) {
        if (
                this.cacheMap != null
                ) {
            return this.cacheMap
                    .getItem(
                        key
                    );
        }
        return CacheItem.empty();
    }

    /**
     * Reports whether the current map holds an entry for the key; false without a map.
     */
    public final boolean contains(
            String key
    ) {
        if (
                this.cacheMap != null
                ) {
            return this.cacheMap.contains(key);
        }
        return false;
    }

    /**
     * Reports whether the current map treats the key as cached; false without a map.
     */
    public final boolean isCached(
            String key
    ) {
        if (
                this.cacheMap != null
                ) {
            return this.cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Returns the stored local path for the key, or "" without a map.
     */
    public final String getPath(
            String key
    ) {
        if (
                this.cacheMap != null
                ) {
            return this.cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Returns the map's name for the key, or "" without a map.
     */
    public final String getName(
            String key
    ) {
        if (
                this.cacheMap != null
                ) {
            return this.cacheMap.getName(key);
        }
        return "";
    }

    /**
     * Broadcasts LOADED with the cache filename after a load has been merged or adopted.
     */
    final void notifyLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(
                "com.example.ceceli.AudioCache.broadcast.LOADED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.example.ceceli.extra.FILENAME",
                filename
        );
        this.broadcastManager.sendBroadcast( intent );
    }

    /**
     * Broadcasts CANCELLED with the filename of a save or load that was cancelled while it was the
     * one in flight.
     */
    final void notifyCancelled(
            final String filename
    ) {
        final Intent intent = new Intent();
        intent.setAction(
                "com.example.ceceli.AudioCache.broadcast.CANCELLED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.example.ceceli.extra.FILENAME",
                filename
        );
        this.broadcastManager.sendBroadcast( intent );
    }

    /**
     * Returns a new LocalBinder wrapping this service on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Prepares broadcasting and notifications, makes sure a real map is current, and registers
        // the four receivers. The broadcast manager must exist before any receiver is registered
        // or any notify method runs.
        super.onCreate();
        this.broadcastManager
                = LocalBroadcastManager.getInstance( this );
        this.notificationManager
                = (NotificationManager)this.getSystemService(
                Context.NOTIFICATION_SERVICE
        );
        // Notification channels exist from Android O onwards. The id "audio_cache" must match the
        // one used in notificationBuilder, and the channel is low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel
                    = new NotificationChannel(
                    "audio_cache",
                    this.getString(
                            R.string.audio_manager_notification_channel
                    ),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET
            );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );
            this.notificationManager.createNotificationChannel( channel );
        }

        // Replaces the map when it is null or the shared AudioCacheMap.EMPTY instance, so the
        // setters below never write into the shared instance.
        if (
                this.cacheMap == null
                        || this.cacheMap == AudioCacheMap.EMPTY
                ) {
            // 新規作成
            this.cacheMap = new AudioCacheMap(
                    AudioCacheService.cacheSize(),
                    this.removalListener
            );
        }
        // Attached after any replacement so whichever map is current reports to this service.
        this.cacheMap.statusListener = this.statusListener;

        // Receiver登録
        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter
                    = new IntentFilter(
                    "com.example.ceceli.FileDownloader.broadcast.DOWNLOADED"
            );
            intentFilter.addAction(
                    "com.example.ceceli.FileDownloader.broadcast.DOWNLOADING"
            );
            intentFilter.addAction(
                    "com.example.ceceli.FileDownloader.broadcast.PROGRESS"
            );
            intentFilter.addAction(
                    "com.example.ceceli.FileDownloader.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.example.ceceli.FileDownloader.broadcast.ERROR"
            );
            // Only broadcasts that carry CATEGORY_DEFAULT match these filters, which is why each
            // sender here adds that category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.downloaderReceiver,
                        intentFilter
                );
            }
        }

        if (this.saverReceiver == null) {
            final IntentFilter intentFilter
                    = new IntentFilter(
                    "com.example.ceceli.AudioCacheSaver.broadcast.SAVED"
            );
            intentFilter.addAction(
                    "com.example.ceceli.AudioCacheSaver.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.example.ceceli.AudioCacheSaver.broadcast.ERROR"
            );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.saverReceiver,
                        intentFilter
                );
                // Resets the saving state when the saver receiver is set up, so no stale name
                // blocks startSaver.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter
                    = new IntentFilter(
                    "com.example.ceceli.AudioCacheLoader.broadcast.LOADED"
            );
            intentFilter.addAction(
                    "com.example.ceceli.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
            );
            intentFilter.addAction(
                    "com.example.ceceli.AudioCacheLoader.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.example.ceceli.AudioCacheLoader.broadcast.ERROR"
            );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.loaderReceiver,
                        intentFilter
                );
                // Resets the loading state for the same reason, so loadCache is not blocked by a
                // stale name.
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            final IntentFilter intentFilter
                    = new IntentFilter(
                    "com.example.ceceli.AudioCacheUpdater.broadcast.SAVED"
            );
            intentFilter.addAction(
                    "com.example.ceceli.AudioCacheUpdater.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.example.ceceli.AudioCacheUpdater.broadcast.ERROR"
            );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Handles AudioCacheUpdater replies for downloads that belong to cache files other
            // than the current one.
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.updaterReceiver,
                        intentFilter
                );
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast can reach the service while its state
        // is being torn down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager
                    .unregisterReceiver(
                            this.downloaderReceiver
                    );
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(
                    this.saverReceiver
            );
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(
                    this.loaderReceiver
            );
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(
                    this.updaterReceiver
            );
            this.updaterReceiver = null;
        }
        // The save starts after the saver receiver has been unregistered, so this instance does
        // not handle the saver's reply and lastSaveTime stays as it was.
        this.saveCurrent();
        if ( this.cacheMap != null ) {
            // Listeners are detached because the map may still be held in the static registry, and
            // later changes to it must not call into this destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.removalListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do no more than get the service running.
     * START_NOT_STICKY means the system does not recreate the service on its own after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (
                action.equals(
                        "com.example.ceceli.AudioCache.action.START"
                )
                ) {} else if (
                action.equals(
                        "com.example.ceceli.AudioCache.action.SAVE_CACHE"
                )
                ) {
            // A missing or empty FILENAME falls back to currentFilename. When both are empty, the
            // name stays empty and startSaver ignores it.
            String filename
                    = intent.getStringExtra("com.example.ceceli.extra.FILENAME");
            if (
                    filename == null || filename.length() == 0
                    ) {
                if (
                        this.currentFilename != null
                                && this.currentFilename.length() > 0
                        ) {
                    filename = this.currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChanged is true; by default it
            // runs unconditionally.
            final boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.example.ceceli.extra.ONLY_IF_CHANGED",
                    false
            );
            if (
                    !onlyIfChanged
                            || this.hasChanged()
                            ) {
                this.saveCache(
                        filename
                );
            }
        } else if (
                action.equals(
                        "com.example.ceceli.AudioCache.action.LOAD_CACHE"
                )
                ) {
            // The same fallback to currentFilename applies. loadCache ignores the request when the
            // name is still empty.
            String filename
                    = intent.getStringExtra("com.example.ceceli.extra.FILENAME");
            if (
                    filename == null || filename.length() == 0
            ) {
                if (
                        this.currentFilename != null
                                && this.currentFilename.length() > 0
                        ) {
                    filename = this.currentFilename;
                }
            }
            this.loadCache(
                    filename
            );
        } else if (
                action.equals(
                        "com.example.ceceli.AudioCache.action.SET_ITEM"
                )
                ) {
        } else if (
                action.equals(
                        "com.example.ceceli.AudioCache.action.DOWNLOAD"
                )
            ) {
            // Passes the extras straight to download(); the boolean result is discarded here.
            download(
                    intent.getStringExtra( "com.example.ceceli.extra.FROM_URI" ),
                    intent.getBooleanExtra( "com.example.ceceli.extra.OVERWRITE", false ),
                    intent.getBooleanExtra( "com.example.ceceli.extra.AUTOPLAY", false ),
                    intent.getParcelableExtra( "com.example.ceceli.extra.AUTOPLAY_INTENT" )
            );
        } else if (
                action.equals(
                        "com.example.ceceli.AudioCache.action.DELETE"
                )
                ) {
            // Passes the URI to delete(); the outcome is reported through broadcasts, not through
            // the return value.
            delete(
                    intent.getStringExtra( "com.example.ceceli.extra.FROM_URI" )
            );
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // キャッシュフォルダにファイルダウンロード
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            final String action = intent.getAction();
            final String audioFilename
                    = intent.getStringExtra( "com.example.ceceli.extra.AUDIO_CACHE_FILENAME" );
            boolean filenameMatched = false;
            if (
                    audioFilename != null
                            && audioFilename.equals( currentFilename )
                    ) {
                filenameMatched = true;
            }
            if (
                    "com.example.ceceli.FileDownloader.broadcast.DOWNLOADING".equals(
                            action
                    )
                    ) {
                final String fromURI
                        = intent.getStringExtra( "com.example.ceceli.extra.FROM_URI" );
                // Ignores replies without a URI and replies for jobs that neither match the
                // current cache nor appear in it.
                if (
                        fromURI == null
                                || fromURI.length() <= 0
                                || (
                                !filenameMatched
                                        && !AudioCacheService.this.cacheMap.contains( fromURI )
                                )
                ) {
                    return;
                }
                final String toPath = intent.getStringExtra("com.example.ceceli.extra.TO_PATH");
                // Marks the entry as downloading, records it in the in-flight set, and
                // re-broadcasts the event under the AudioCache action for listeners of this
                // service.
                AudioCacheService.this.cacheMap.setStatus(
                        fromURI,
                        CacheItem.Status.DOWNLOADING
                );
                AudioCacheService.this.addDownloading(
                        fromURI
                );
                final Intent localIntent = new Intent();
                localIntent.setAction(
                        "com.example.ceceli.AudioCache.broadcast.DOWNLOADING"
                );
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(
                        "com.example.ceceli.extra.FROM_URI",
                        fromURI
                );
                localIntent.putExtra(
                        "com.example.ceceli.extra.TO_PATH",
                        toPath
                );
                AudioCacheService.this.broadcastManager.sendBroadcast( localIntent );
            }
            if ("com.example.ceceli.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                {
                    final String fromURI
                            = intent.getStringExtra(
                            "com.example.ceceli.extra.FROM_URI"
                    );
                    // The DOWNLOADED branch can run both blocks below. A job from another cache
                    // file whose URI is also in the current map updates the current map and is
                    // also forwarded to AudioCacheUpdater.
                    if (
                            fromURI != null
                                    && fromURI.length() > 0
                            ) {

                        if (
                                filenameMatched
                                        || AudioCacheService.this.cacheMap.contains(fromURI)
                                ) {
                            final String toPath = intent
                                    .getStringExtra( "com.example.ceceli.extra.TO_PATH" );
                            // The entry is marked downloaded before its status is set, so a status
                            // listener already sees the downloaded flag.
                            AudioCacheService.this.cacheMap.setDownloaded(
                                    fromURI,
                                    true
                            );
                            AudioCacheService.this.cacheMap.setStatus(
                                    fromURI,
                                    CacheItem.Status.DOWNLOADED
                            );
                            if (
                                    intent.getBooleanExtra( "com.example.ceceli.extra.AUTOPLAY", false )
                                    ) {
                                final PendingIntent pendingIntent
                                        = intent.getParcelableExtra(
                                        "com.example.ceceli.extra.AUTOPLAY_INTENT"
                                );
                                if ( pendingIntent != null ) {
                                    // A cancelled PendingIntent throws CanceledException. It is
                                    // ignored, so the download still counts as completed.
                                    try { pendingIntent.send(); } catch ( PendingIntent.CanceledException e ) {
                                        // 何もしない
                                    }
                                }
                            }
                            // A matched job was started by this service under the current file, so
                            // it is counted. Any other job counts only while it is still in the
                            // in-flight set. For example, a job started under "a" after switching
                            // to "b": if "b" contains the URI and the URI is still in the set, it
                            // is counted here, removed from the set, and the updater reply later
                            // finds nothing to count.
                            boolean counted = filenameMatched;
                            if (
                                    !filenameMatched
                                        && AudioCacheService.this.isDownloading(fromURI)
                                    ) {
                                counted = true;
                            }
                            AudioCacheService.this.removeDownloading(fromURI);
                            AudioCacheService.this.notifyDownloaded(
                                    fromURI,
                                    toPath
                            );
                            // Runs after the DOWNLOADED broadcast, so listeners hear of the file
                            // before any save or stopForeground.
                            if (counted) { onDownloadFinished(); }
                        }
                        // Hands a job from another cache file to AudioCacheUpdater so the result
                        // is recorded in that file's map. The reply comes back to
                        // AudioCacheUpdaterReceiver.
                        if (!filenameMatched) {
                            final String toPath = intent
                                    .getStringExtra( "com.example.ceceli.extra.TO_PATH" );
                            AudioCacheService.this.sendSetDownloaded(
                                    audioFilename,
                                    fromURI,
                                    toPath,
                                    intent
                            );
                        }
                    }
                }
                // Returns so that none of the later action checks run for this broadcast.
                return;
            }
            if (
                    "com.example.ceceli.FileDownloader.broadcast.PROGRESS".equals( action )
                    ) {
                final String fromURI =
                        intent.getStringExtra( "com.example.ceceli.extra.FROM_URI" );
                if (
                        fromURI == null
                                || fromURI.length() <= 0
                                || (
                                !filenameMatched
                                        && !AudioCacheService.this.cacheMap.contains( fromURI )
                                )
                ) {
                    return;
                }
                // Missing byte counts default to 0.
                final long progressBytes
                        = intent.getLongExtra( "com.example.ceceli.extra.PROGRESS_BYTES", 0 );
                final long totalBytes
                        = intent.getLongExtra( "com.example.ceceli.extra.TOTAL_BYTES", 0 );
                final String toPath
                        = intent.getStringExtra("com.example.ceceli.extra.TO_PATH");
                final String title
                        = ( toPath != null ? fileName(toPath) : "" );

                // Shows the file name of the target path and a determinate progress bar. The (int)
                // casts keep only the low 32 bits, so sizes above 2147483647 bytes wrap to wrong
                // values.
                final Notification notification = notificationBuilder()
                        .setContentText( title )
                        .setProgress(
                                (int) totalBytes,
                                (int) progressBytes,
                                false
                        )
                        .build();
                // Uses the same id as startForeground, so this replaces the foreground
                // notification instead of adding a second one.
                notificationManager.notify(
                        R.id.audio_download_notification,
                        notification
                );
                return;
            }
            if (
                    "com.example.ceceli.FileDownloader.broadcast.CANCELLED".equals(action)
                    ) {
                final String fromURI =
                        intent.getStringExtra("com.example.ceceli.extra.FROM_URI");
                if (
                        fromURI == null
                                || fromURI.length() <= 0
                                || (
                                !filenameMatched
                                        && !AudioCacheService.this.cacheMap.contains(fromURI)
                                )
                ) {
                    return;
                }
                // The entry stays in the map with status CANCELLED.
                AudioCacheService.this.cacheMap.setStatus(
                        fromURI,
                        CacheItem.Status.CANCELLED
                );
                // Counted down only for a matched job or one still in the in-flight set, so each
                // job ends the foreground count at most once here.
                if (
                        filenameMatched
                                || AudioCacheService.this.isDownloading(fromURI)
                        ) {
                    AudioCacheService.this.removeDownloading(fromURI);
                    AudioCacheService.this.onDownloadFinished();
                }
                return;
            }
            if (
                    "com.example.ceceli.FileDownloader.broadcast.ERROR".equals(action)
                    ) {
                final String fromURI =
                        intent.getStringExtra("com.example.ceceli.extra.FROM_URI");
                if (
                        fromURI == null
                                || fromURI.length() <= 0
                                || (
                                !filenameMatched
                                        && !AudioCacheService.this.cacheMap.contains(fromURI)
                                )
                ) {
                    return;
                }
                // The entry stays in the map with status ERROR. The broadcast carries the
                // downloader's message when one was sent, and the generic error otherwise.
                AudioCacheService.this.cacheMap.setStatus(
                        fromURI,
                        CacheItem.Status.ERROR
                );
                final String errorMessage =
                        intent.getStringExtra("com.example.ceceli.extra.ERROR_MESSAGE");
                if ( errorMessage != null && errorMessage.length() > 0 ) {
                    AudioCacheService.this.notifyErrorMessage(
                            fromURI,
                            errorMessage
                    );
                } else {
                    AudioCacheService.this.notifyError();
                }
                // Uses the same counting rule as CANCELLED.
                if (
                        filenameMatched
                                || AudioCacheService.this.isDownloading(fromURI)
                        ) {
                    AudioCacheService.this.removeDownloading(fromURI);
                    AudioCacheService.this.onDownloadFinished();
                }
            }
        }
    }

    // キャッシュの保存
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            final String action = intent.getAction();
            if ("com.example.ceceli.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename
                        = intent.getStringExtra("com.example.ceceli.extra.FILENAME");
                if (
                        filename != null
                                && filename.equals(savingFilename)
                        ) {
                    // Only SAVED stamps lastSaveTime. CANCELLED and ERROR leave hasChanged true so
                    // a later saveCurrent tries again.
                    AudioCacheService.this.lastSaveTime
                            = System.currentTimeMillis();
                    final Intent localIntent = new Intent();
                    localIntent.setAction(
                            "com.example.ceceli.AudioCache.broadcast.SAVED"
                    );
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(
                            "com.example.ceceli.extra.FILENAME",
                            filename
                    );
                    AudioCacheService.this.broadcastManager.sendBroadcast( localIntent );
                    // Clearing the name lets the next startSaver for the same file proceed.
                    AudioCacheService.this.savingFilename = "";
                    if (
                            AudioCacheService.this.pendingFilename != null
                            && AudioCacheService.this.pendingFilename.length() > 0
                    ) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        // Cleared here as well, because loadCache leaves pendingFilename set when
                        // it skips a name that is already loading.
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.example.ceceli.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename
                        = intent.getStringExtra("com.example.ceceli.extra.FILENAME");
                if (
                        filename != null
                                && filename.equals(savingFilename)
                        ) {
                    // Broadcasts CANCELLED and clears the saving state, but leaves lastSaveTime
                    // alone, so the changes still count as unsaved.
                    notifyCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (
                            AudioCacheService.this.pendingFilename != null
                                    && AudioCacheService.this.pendingFilename.length() > 0
                            ) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.example.ceceli.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename
                        = intent.getStringExtra("com.example.ceceli.extra.FILENAME");
                if (
                        filename != null
                                && filename.equals(savingFilename)
                        ) {
                    // A failed save broadcasts the generic error. Recovery matches the other
                    // outcomes: the saving state is cleared and any pending load starts.
                    AudioCacheService.this.notifyError();
                    AudioCacheService.this.savingFilename = "";
                    if (
                            AudioCacheService.this.pendingFilename != null
                                    && AudioCacheService.this.pendingFilename.length() > 0
                            ) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    // キャッシュの復元
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            final String action = intent.getAction();
            if ("com.example.ceceli.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename
                        = intent.getStringExtra("com.example.ceceli.extra.FILENAME");
                if (
                        filename != null
                                && filename.length() > 0
                        ) {
                    final boolean in_mergeAndDelete = intent
                            .getBooleanExtra(
                                    "com.example.ceceli.extra.MERGE_AND_DELETE",
                                    false
                            );
                    // When mergeAndDelete returns false (the current file, or nothing registered),
                    // no change is stamped and no LOADED broadcast is sent.
                    if ( in_mergeAndDelete ) {

                        if (
                                AudioCacheService.this.mergeAndDelete(filename)
                                        ) {
                            AudioCacheService.this.lastChangeTime
                                    = System.currentTimeMillis();
                            AudioCacheService.this.notifyLoaded(filename);
                        }
                    } else {
                        // A load for a file that is no longer current is ignored, and
                        // loadingFilename is left unchanged.
                        if (
                                filename.equals( AudioCacheService.this.currentFilename )
                                ) {
                            // Adopts the map now registered under this name and, when it is a
                            // different object, merges the current map's entries into it.
                            AudioCacheService.this.switchCache(
                                    filename
                                    , true
                            );
                            if (
                                    filename.equals( AudioCacheService.this.pendingFilename )
                                    ) {
                                AudioCacheService.this.pendingFilename
                                        = "";
                            }
                            // Stamped so that the next saveCurrent writes the merged result.
                            AudioCacheService.this.lastChangeTime
                                    = System.currentTimeMillis();
                            AudioCacheService.this.notifyLoaded(
                                    filename
                            );
                            AudioCacheService.this.loadingFilename
                                    = "";
                        }
                    }
                }
            } else if ("com.example.ceceli.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename
                        = intent.getStringExtra("com.example.ceceli.extra.FILENAME");
                // Only a cancellation of the load in flight is reported and clears the loading
                // state.
                if (
                        filename != null
                                && filename.equals( AudioCacheService.this.loadingFilename )
                        ) {
                    AudioCacheService.this.notifyCancelled( filename );
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.example.ceceli.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // With MERGE_AND_DELETE set, the missing file is simply marked not found and no
                // error is broadcast. Otherwise an error is reported only when the reply is for
                // the load in flight.
                final String filename
                        = intent.getStringExtra("com.example.ceceli.extra.FILENAME");
                final boolean in_mergeAndDelete = intent
                        .getBooleanExtra(
                                "com.example.ceceli.extra.MERGE_AND_DELETE",
                                false
                        );
                if ( in_mergeAndDelete ) {
                    AudioCacheService.markNotFound(
                            AudioCacheService.this,
                            filename
                    );
                } else {
                    if (
                            filename != null
                                    && filename.equals( AudioCacheService.this.loadingFilename )
                            ) {
                        AudioCacheService.this.notifyError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.example.ceceli.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename
                        = intent.getStringExtra("com.example.ceceli.extra.FILENAME");
                final boolean in_mergeAndDelete = intent
                        .getBooleanExtra(
                                "com.example.ceceli.extra.MERGE_AND_DELETE",
                                false
                        );
                // A failed merge load is silent and leaves loadingFilename alone.
                if ( in_mergeAndDelete ) {
                    // notifyError() 不要
                } else {
                    if (
                            filename != null
                                    && filename.equals( AudioCacheService.this.loadingFilename )
                            ) {
                        AudioCacheService.this.notifyError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, which use the KEY and PATH extras. A job is counted down
     * only while it is still in the in-flight set, so a job that FileDownloaderReceiver has
     * already counted and removed is not counted a second time.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            final String action = intent.getAction();
            if ("com.example.ceceli.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromURI
                        = intent.getStringExtra("com.example.ceceli.extra.KEY");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }
                final String toPath
                        = intent.getStringExtra("com.example.ceceli.extra.PATH");
                // The AUTOPLAY extras come from the downloader broadcast that sendSetDownloaded
                // copied into the updater request.
                if (
                        intent.getBooleanExtra( "com.example.ceceli.extra.AUTOPLAY", false )
                        ) {
                    final PendingIntent pendingIntent
                            = intent.getParcelableExtra(
                            "com.example.ceceli.extra.AUTOPLAY_INTENT"
                    );
                    if ( pendingIntent != null ) {
                        try { pendingIntent.send(); } catch ( PendingIntent.CanceledException e ) {
                            // 何もしない
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches; the branch only decides whether the
                // job still has to be counted down.
                if (
                        isDownloading( fromURI )
                        ) {
                    removeDownloading(fromURI);
                    notifyDownloaded(
                            fromURI,
                            toPath
                    );
                    onDownloadFinished();
                } else {
                    notifyDownloaded(
                            fromURI,
                            toPath
                    );
                }
            } else if ("com.example.ceceli.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update ends the job only when it is still in flight. No broadcast is
                // sent.
                final String fromURI
                        = intent.getStringExtra("com.example.ceceli.extra.KEY");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }
                if (
                        isDownloading( fromURI )
                        ) {
                    removeDownloading(fromURI);
                    onDownloadFinished();
                }

            } else if ("com.example.ceceli.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update ends the job the same way and sends no broadcast.
                final String fromURI
                        = intent.getStringExtra("com.example.ceceli.extra.KEY");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }
                if (
                        isDownloading( fromURI )
                        ) {
                    removeDownloading(fromURI);
                    onDownloadFinished();
                }

            }
        }
    }

    /**
     * The increment comes before startForeground, so each call is matched by one later
     * onDownloadFinished. Every call posts the same notification id.
     */
    private void startForegroundNotification( final Notification notification ) {
        ++this.downloadCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts AudioCacheUpdater to record a finished download in the map of another cache file. It
     * needs a non-empty cache name, URI and path, and otherwise does nothing.
     */
    private void sendSetDownloaded( final String arg_audioFilename
            , final String arg_fromURI
            , final String arg_toPath
            , final Intent arg_intent
    ) {
        if (
                arg_audioFilename != null && ! arg_audioFilename.isEmpty()
                &&  arg_fromURI != null && ! arg_fromURI.isEmpty()
                &&  arg_toPath != null && ! arg_toPath.isEmpty()
        ) {
            final Intent serviceIntent = new Intent(
                      "com.example.ceceli.AudioCacheUpdater.action.SET_DOWNLOADED"
                    , null
                    , this.getApplicationContext()
                    , AudioCacheUpdater.class
            );
            if ( arg_intent != null ) {
                // Copies every extra of the downloader broadcast, such as AUTOPLAY and
                // AUTOPLAY_INTENT, so the updater's reply can carry them back. The three extras
                // set after this override any copied values with the same keys.
                serviceIntent.putExtras( arg_intent.getExtras() );
            }
            serviceIntent.putExtra(
                    "com.example.ceceli.extra.AUDIO_CACHE_FILENAME"
                    , arg_audioFilename
            );
            serviceIntent.putExtra(
                    "com.example.ceceli.extra.KEY"
                    , arg_fromURI
            );
            serviceIntent.putExtra(
                    "com.example.ceceli.extra.PATH"
                    , arg_toPath
            );
            // Started as a foreground service, the same way startSaver starts the saver.
            ContextCompat.startForegroundService( this, serviceIntent );
        }
    }
}
