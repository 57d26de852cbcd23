/*
 * A playback service built on AudioService that maps soundboard action strings to playback calls
 * in onStartCommand. It handles audio focus by API level, using one cached AudioFocusRequest on
 * Android O and later and legacy stream focus before that, and records the outcome in
 * audioFocusState. A receiver registered in onCreate and removed in onDestroy turns the
 * audio-becoming-noisy broadcast into a pause. Its buffering, pause, stop, track and source hooks
 * do nothing.
 */
package com.evrazo.mustafa.ceceli;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Reacts only to the noisy broadcast, sent when output is about to move to the
            // speaker, e.g. when headphones are unplugged.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.evrazo.mustafa.ceceli.soundboard.action.PAUSE", null, context,
                        AudioService.class);
                pauseIntent.putExtra("com.evrazo.mustafa.ceceli.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Called directly rather than through startService, so the pause runs at once on
                // this instance through the PAUSE branch, pause(true).
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    final void play(Intent intent) {
        // A play request while a sound is already playing first rewinds the player to position 0,
        // if it can seek, before the base play runs.
        if (playbackState == PlaybackState.Playing && player != null
                && player.supports(AudioPlayer.PlayerCapability.SEEK_TO)) {
            player.seekTo(0);
        }

        super.play(intent);
    }

    /**
     * Empty hook; this service adds nothing on buffering start, and the same holds for the five
     * hooks after it.
     */
    @Override
    protected final void onBufferingStart() {
    }

    @Override
    protected final void onBufferingEnd() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onTrackChanged(String newTitle, long duration) {
    }

    @Override
    protected final void onSourceChanged(String newUrl) {
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getNotificationType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    /**
     * These action strings must stay identical to the ones onStartCommand compares, or intents
     * built from them are ignored.
     */
    @Override
    public final String getPlayAction() {
        return "com.evrazo.mustafa.ceceli.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.evrazo.mustafa.ceceli.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.evrazo.mustafa.ceceli.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.evrazo.mustafa.ceceli.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.evrazo.mustafa.ceceli.soundboard.action.REWIND";
    }

    @Override
    final void requestAudioFocus() {
        // Asks only when not already focused and a listener exists. The state becomes FOCUSED only
        // on success, so a refused request is retried on the next call; versions before O ask for
        // STREAM_MUSIC focus instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState != AudioFocusState.FOCUSED && audioFocusListener != null) {
                if (audioFocusListener.requestFocus(getAudioFocusRequest())) {
                    audioFocusState = AudioFocusState.FOCUSED;
                }
            }
        } else if (audioFocusState != AudioFocusState.FOCUSED && audioFocusListener != null) {
            if (audioFocusListener.requestFocusLegacy(AudioManager.STREAM_MUSIC)) {
                audioFocusState = AudioFocusState.FOCUSED;
            }
        }
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached, so abandonAudioFocus passes the same object that requested focus,
        // as abandoning requires. It accepts a delayed grant and pauses on ducking instead of
        // letting the system lower the volume. This class reaches it only from the O-and-later
        // branches.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build();
        }

        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Mirrors requestAudioFocus: abandons only while FOCUSED, and drops to NO_FOCUS only
            // when the call succeeds.
            if (audioFocusState == AudioFocusState.FOCUSED && audioFocusListener != null) {
                if (audioFocusListener.abandonFocusRequest(getAudioFocusRequest())) {
                    audioFocusState = AudioFocusState.NO_FOCUS;
                }
            }
        } else if (audioFocusState == AudioFocusState.FOCUSED && audioFocusListener != null) {
            if (audioFocusListener.abandonFocus()) {
                audioFocusState = AudioFocusState.NO_FOCUS;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Listen for "noisy" events
        try {
            // Registered on the application context, the same one onDestroy unregisters from; any
            // failure is swallowed so service creation continues.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) { /* ignored */
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Unregister noisy events listener
        try {
            // Unregistering a receiver that was never registered throws, and that exception is
            // ignored here.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ex) { /* ignored */
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        setPlaybackState(PlaybackState.Playing);

        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        onPlaybackPrepared();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent and an unknown action both fall through to the return with nothing done.
        if (intent != null) {

            // Dispatch the action to the matching handler.
            String action = intent.getAction();

            if ("com.evrazo.mustafa.ceceli.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.evrazo.mustafa.ceceli.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.evrazo.mustafa.ceceli.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.evrazo.mustafa.ceceli.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.evrazo.mustafa.ceceli.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.evrazo.mustafa.ceceli.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.evrazo.mustafa.ceceli.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.evrazo.mustafa.ceceli.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // After killing this service, the system does not recreate it with a null intent.
        return START_NOT_STICKY;
    }
}
