package com.evrazo.mustafa.ceceli;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one track through the platform's MediaPlayer and tells the service how it goes.
 */
class AudioPlayer {

    /** What a player can do with the track it holds. */
    enum PlayerCapability {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean live;

    AudioPlayer(final AudioService service, final AudioItem item, final AudioAttributes attributes) {
        live = item.source.isLive();
        // Attributes are set before any data source, because MediaPlayer needs them before
        // preparing.
        mediaPlayer.setAudioAttributes(attributes);
        // The service receives every callback, and it releases this player before making another.
        mediaPlayer.setOnPreparedListener(service);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /** A live stream has no fixed length, so it cannot seek. */
    boolean supports(final PlayerCapability capability) {
        // Only live is checked, because SEEK_TO is the only capability.
        return !live;
    }

    void setDataSource(final AssetFileDescriptor afd) throws IOException {
        mediaPlayer.setDataSource(afd);
    }

    void setDataSource(final String url) throws IOException {
        mediaPlayer.setDataSource(url);
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(final int position) {
        mediaPlayer.seekTo(position);
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    void release() {
        // A released MediaPlayer cannot be used again, and the service drops its reference right
        // after this call.
        mediaPlayer.release();
    }
}
