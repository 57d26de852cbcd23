package com.evrazo.mustafa.ceceli;

/**
 * One entry of the audio cache: the state of its URI and the file it is kept in.
 */
public class CacheItem {

    /** Where an entry stands, from download to playback. */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    /**
     * Starts at NONE, with no file path.
     */
    public Status status = Status.NONE;
    public boolean downloaded;
    /** The full path of the entry's file, empty when it has none. */
    public String filePath = "";
    public int position;
    public int size;

    /** A new entry with status NONE, not downloaded and with no file. */
    public static CacheItem empty() {
        // Each call makes a new item with mutable fields, so callers may change it freely.
        return new CacheItem();
    }
}
