package com.evrazo.mustafa.ceceli;

/**
 * What the audio cache offers its clients: word of each entry's status change.
 */
public interface AudioCacheApi {

    /** Told each time an entry's status changes. */
    interface AudioCacheStatusListener {
        /**
         * AudioCacheMap calls this while holding its own lock, on the thread that changed the
         * status.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
