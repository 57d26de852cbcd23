package com.evrazo.mustafa.ceceli;

/**
 * How tracks are played: streamed by the platform's media player from their source.
 */
enum PlayerType {
    /**
     * The only value; PodcastPreferences falls back to it when nothing is stored.
     */
    STREAM
}
