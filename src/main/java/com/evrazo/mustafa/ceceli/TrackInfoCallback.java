package com.evrazo.mustafa.ceceli;

/**
 * Receives a track's tags once they are read; null when there are none.
 */
public interface TrackInfoCallback {
    /**
     * TrackInfoLoadedCallback still opens the dialog on null, with blank tags.
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
