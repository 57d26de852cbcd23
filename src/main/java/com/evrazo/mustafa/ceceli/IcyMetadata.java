package com.evrazo.mustafa.ceceli;

/**
 * What a stream server or a track tells about itself: the stream's status and listener counts, its
 * bitrate in kbps and the title now playing.
 */
public class IcyMetadata {

    /**
     * Shared by every empty result: all counts are zero and the title is "".
     */
    private static final IcyMetadata EMPTY = new IcyMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is up. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String streamTitle;

    public IcyMetadata(final int online, final int currentListeners, final int uniqueListeners,
            final int peakListeners, final int maxListeners, final int bitrate, final String streamTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getStreamTitle never returns null.
        this.streamTitle = streamTitle == null ? "" : streamTitle;
    }

    /** The shared instance that stands for no metadata. */
    public static IcyMetadata empty() {
        return EMPTY;
    }

    /** The title now playing, or "". */
    public String getStreamTitle() {
        return streamTitle;
    }
}
