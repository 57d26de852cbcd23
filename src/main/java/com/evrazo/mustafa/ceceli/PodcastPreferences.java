package com.evrazo.mustafa.ceceli;

import android.content.Context;

/**
 * The listener's playback settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The chosen player type, STREAM unless one was stored under "player_type". */
    static PlayerType getPlayerType(final Context context) {
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType.
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
