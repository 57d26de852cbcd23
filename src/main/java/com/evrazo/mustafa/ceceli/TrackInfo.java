package com.evrazo.mustafa.ceceli;

/**
 * The tags of a track shown in the track-info dialog.
 */
public class TrackInfo {
    /**
     * Any field may be null; TrackInfoLoadedCallback copies them without defaults.
     */
    public String artist;
    public String album;
    public String year;
}
