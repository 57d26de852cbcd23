/*
 * Plays tracks as a service that is both started and bound. onStartCommand maps each action intent
 * to play, pause, stop, skip or rewind. prepare turns a playlist item into a fresh AudioPlayer,
 * which calls back into onPrepared, onCompletion and onError. playbackState decides what play and
 * pause do; it is copied into the playlist and broadcast on each change. Audio focus is asked for
 * before a track plays and given up on stop, and losing it pauses playback. Each created service
 * joins a static list, so that a playlist loaded elsewhere can be handed to it on the main thread,
 * where a PLAY that waited for that playlist then resumes.
 */
package com.evrazo.mustafa.ceceli;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the tracks of a playlist, one at a time, as a foreground service. Clients bind to it
 * through LocalBinder and drive it with the action intents; it reports its state with local
 * broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means no player and Preparing lasts until onPrepared; getDuration and getPosition
     * read the player only while Playing or Paused.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Only a full loss sets NO_FOCUS, so after a transient loss the state stays FOCUSED and
     * requestAudioFocus does not ask again.
     */
    enum AudioFocusState {
        NO_FOCUS, FOCUSED
    }

    /** The services running in this process, which loaded playlists are handed to. */
    private static final List<AudioService> running = new CopyOnWriteArrayList<>();

    /**
     * Changed only through setPlaybackState, which also copies it into the playlist and broadcasts
     * it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * prepare and releasePlayer replace or null it, so each track gets its own MediaPlayer and a
     * stopped service holds none.
     */
    AudioPlayer player;
    AudioFocusState audioFocusState = AudioFocusState.NO_FOCUS;
    AudioFocusListener audioFocusListener;
    int startIndex;
    private Playlist playlist;
    private AudioItem currentItem;
    /** A PLAY intent that waits for its playlist to be loaded. */
    private Intent pendingPlay;
    private boolean autoPlay;
    /**
     * Built once by getAudioFocusRequest, so abandoning passes the same request object that was
     * granted.
     */
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;
    /**
     * Used to post playlist hand-overs from other threads onto the main thread, where the
     * service's lifecycle callbacks run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Asks the audio manager for focus and gives it up, and pauses playback when another app
     * takes it.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(final AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Asks for lasting focus on the given stream, with this listener as the key that
         * abandonFocus later gives back.
         */
        boolean requestFocusLegacy(final int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusRequest(final AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Every change except a gain pauses without abandoning focus, so a transient or can-duck
         * loss pauses as well. Regaining focus does not resume playback.
         */
        @Override
        public void onAudioFocusChange(final int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocusState = AudioFocusState.FOCUSED;
            } else {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    audioFocusState = AudioFocusState.NO_FOCUS;
                }
                pauseIfPlaying();
            }
        }
    }

    /** Gives a freshly loaded playlist to each running service that plays, or waits to play, that playlist. */
    static void updatePlaylist(final Playlist loaded) {
        handOver(loaded, true);
    }

    /** Replaces the playlist of each running service that plays the same playlist. */
    static void replacePlaylist(final Playlist replacement) {
        handOver(replacement, false);
    }

    /**
     * Runs on the main thread; with keepPosition the new playlist moves to the track the service
     * is playing.
     */
    private static void handOver(final Playlist newPlaylist, final boolean keepPosition) {
        // The list is copy-on-write, so services joining or leaving during the loop do not disturb
        // it.
        for (final AudioService service : running) {
            // Each change runs later on the main thread, so it does not overlap play or prepare
            // running there.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A PLAY that waited for this playlist id takes the playlist and is replayed.
                    // play clears pendingPlay first, and since the ids now match, it does not send
                    // the load intent again.
                    if (keepPosition && newPlaylist != null && service.pendingPlay != null && ObjectUtils.equals(
                            newPlaylist.playlistId, service.pendingPlay.getStringExtra("com.example.ceceli.extra.PLAYLIST_ID"))) {
                        service.playlist = newPlaylist;
                        service.play(service.pendingPlay);
                        return;
                    }
                    // Otherwise only a service whose playlist matches the new one takes it;
                    // matches decides what counts as the same playlist.
                    if (newPlaylist == null || !newPlaylist.matches(service.playlist)) {
                        return;
                    }
                    // indexOf compares with AudioItem.equals (URI, texts and source), so a playing
                    // track whose tags differ in the new list yields -1.
                    if (keepPosition && service.currentItem != null) {
                        newPlaylist.setCurrentIndex(newPlaylist.items.indexOf(service.currentItem));
                    }
                    service.playlist = newPlaylist;
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Without a playlist the mode is dropped, not kept for the next playlist.
     */
    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /** True while a track is being prepared or played. */
    public boolean isActive() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    /** True while a track plays from its URL. */
    public boolean isStreaming() {
        // isRemote is true for LIVE as well as REMOTE items, so live streams count as streaming
        // here.
        return isActive() && currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or "" with no track. */
    public String getTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** The track's length in milliseconds, or -1 before it is prepared. */
    public int getDuration() {
        return player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    /** The play position in milliseconds, or -1 before the track is prepared. */
    public int getPosition() {
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public void seekTo(final int position) {
        // Live players refuse to seek. The broadcast carries the requested position, not one read
        // back from the player.
        if (player != null && (isPlaying() || isPaused()) && player.supports(AudioPlayer.PlayerCapability.SEEK_TO)) {
            player.seekTo(position);
            final Intent intent = broadcast("com.example.ceceli.broadcast.POSITION_CHANGED");
            intent.putExtra("com.example.ceceli.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public String getPlayAction() {
        return "com.example.ceceli.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.example.ceceli.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.example.ceceli.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.example.ceceli.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.example.ceceli.audio.action.REWIND";
    }

    int getNotificationId() {
        return 2;
    }

    /** The foreground service type of the notification: media playback. */
    int getNotificationType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            // Takes audioFocusListener as it is on the first call; onCreate sets it before any
            // playback.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // Skipped when focus is already held. A refused request leaves NO_FOCUS, and callers go on
        // playing regardless.
        if (audioFocusState != AudioFocusState.FOCUSED && audioFocusListener != null
                && audioFocusListener.requestFocus(getAudioFocusRequest())) {
            audioFocusState = AudioFocusState.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        // Passes the cached request, which is the same object that requestFocus was given.
        if (audioFocusState == AudioFocusState.FOCUSED && audioFocusListener != null
                && audioFocusListener.abandonFocusRequest(getAudioFocusRequest())) {
            audioFocusState = AudioFocusState.NO_FOCUS;
        }
    }

    /**
     * Plays the playlist's track at TRACK_INDEX, or its current one without that extra. A paused
     * current track resumes, and one already playing goes on.
     */
    void play(final Intent intent) {
        // A missing index gives -1, which means the playlist's current track.
        final int index = intent != null ? intent.getIntExtra("com.example.ceceli.extra.TRACK_INDEX", -1) : -1;
        final PendingIntent load = intent != null ? intent.getParcelableExtra("com.example.ceceli.extra.PLAYLIST_LOAD_INTENT") : null;
        // Cleared first, so an older waiting request cannot be replayed after this one.
        pendingPlay = null;
        // Without the playlist of PLAYLIST_ID, the load intent fetches it and updatePlaylist plays on.
        if (load != null && (playlist == null || !ObjectUtils.equals(playlist.playlistId,
                intent.getStringExtra("com.example.ceceli.extra.PLAYLIST_ID")))) {
            // If the load intent was cancelled, play falls through and uses whatever playlist the
            // service holds.
            try {
                load.send();
                pendingPlay = intent;
                return;
            } catch (final PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // For example, no index, or index 2 while item 2 is current and is also the playing item,
        // both count as the same track.
        final boolean sameTrack = index < 0 || (index == playlist.getCurrentIndex()
                && AudioItem.isSame(currentItem, playlist.getCurrentItem()));
        // To resume, focus is asked for again, since pause(true) gave it up, and
        // updateNotification puts the service back in the foreground that pause left.
        if (sameTrack && playbackState == PlaybackState.Paused) {
            requestAudioFocus();
            player.start();
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getTitle());
        } else if (!sameTrack || playbackState == PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            prepare(playlist.getCurrentItem());
        }
    }

    /**
     * Only a playing track pauses. stopForeground(false) ends foreground status but keeps the
     * notification shown.
     */
    void pause(final boolean abandonFocus) {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            if (abandonFocus) {
                abandonAudioFocus();
            }
            stopForeground(false);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(false);
        }
    }

    void playIfPaused(final Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void stop() {
        // The player is released and nulled before the Stopped broadcast, so listeners that query
        // duration or position get -1.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
    }

    /** Plays the next track as the playlist's modes say. */
    void skip() {
        // When advance refuses, nothing is prepared and the current track keeps playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceTrigger.MANUAL)) {
            prepare(playlist.getCurrentItem());
        }
    }

    /** Plays the previous track as the playlist's modes say. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            prepare(playlist.getCurrentItem());
        }
    }

    /** Plays the URL that the intent carries as its data. */
    void loadUrl(final Intent intent) {
        final String url = intent.getDataString();
        if (url != null && url.length() > 0) {
            // The URL becomes a REMOTE item titled by itself and is not added to the playlist, so
            // skip and rewind still move from the playlist's own index.
            prepare(new AudioItem(url, url, "", AudioItem.Source.REMOTE));
        }
    }

    /**
     * Starts preparing the item: an asset through its AssetFileDescriptor, under the playlist's
     * folder when it has one, anything else from its URL.
     */
    private void prepare(final AudioItem item) {
        // The old player is released first, so two players never sound at once; a null item leaves
        // silence in the Stopped state.
        releasePlayer();
        if (item == null) {
            setPlaybackState(PlaybackState.Stopped);
            return;
        }
        currentItem = item;
        // Focus is asked for before the player exists, and a refusal does not stop preparation.
        requestAudioFocus();
        player = new AudioPlayer(this, item, getAudioAttributes());
        // Preparing is broadcast before the now-playing text and TRACK_CHANGED, so listeners see
        // the new state first.
        setPlaybackState(PlaybackState.Preparing);
        final Intent nowPlaying = broadcast("com.example.ceceli.broadcast.NOW_PLAYING_TEXT_CHANGED");
        nowPlaying.putExtra("com.example.ceceli.extra.NOW_PLAYING_TEXT", getTitle());
        broadcastManager.sendBroadcast(nowPlaying);
        broadcastManager.sendBroadcast(broadcast("com.example.ceceli.broadcast.TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                final String folder = playlist != null ? playlist.folder : null;
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a missing or
                // empty folder opens the uri as it is.
                final String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                // MediaPlayer keeps its own duplicate of the descriptor, so closing it here does
                // not cut playback.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd);
                }
            } else {
                player.setDataSource(item.uri);
            }
            onSourceChanged(item.uri);
            onBufferingStart();
            // Preparation is asynchronous: onPrepared or onError follows through the listeners
            // that AudioPlayer set to this service.
            player.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            // RuntimeException also covers player state errors and bad arguments from
            // setDataSource.
            fail(e.getMessage());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(final String reason) {
        // stop leaves currentItem set, so the message built after it still names the failed track.
        stop();
        broadcastError(getString(R.string.error_playing_track, getTitle(), reason));
    }

    private void broadcastError(final String message) {
        final Intent intent = broadcast("com.example.ceceli.broadcast.ERROR");
        intent.putExtra("com.example.ceceli.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcast(final String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    void setPlaybackState(final PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        final Intent intent = broadcast("com.example.ceceli.broadcast.STATE_CHANGED");
        intent.putExtra("com.example.ceceli.extra.STATE", state.name());
        // The player type is always STREAM's ordinal, for asset tracks too.
        intent.putExtra("com.example.ceceli.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the text in the service's foreground notification. */
    void updateNotification(final String text) {
        // Uses the audio_playback channel that onCreate creates: the title is a fixed screen
        // string and the text is the track.
        final Notification notification = new Notification.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.Audio618854_activity_title))
                .setContentText(text)
                .setOngoing(true)
                .build();
        // Each call repeats startForeground under the same id, so the notification is replaced in
        // place, with the media playback type.
        startForeground(getNotificationId(), notification, getNotificationType());
    }

    /** Starts the prepared track. */
    void onPlaybackPrepared() {
        // Runs after onPrepared has set Playing; the duration passed on is the prepared track's,
        // in milliseconds.
        onBufferingEnd();
        player.start();
        onTrackChanged(getTitle(), player.getDuration());
    }

    protected void onBufferingStart() {
    }

    protected void onBufferingEnd() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onTrackChanged(final String newTitle, final long duration) {
    }

    protected void onSourceChanged(final String newUrl) {
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTitle());
        onPlaybackPrepared();
    }

    /** A finished track gives way to the next one as the playlist's modes say, or playback stops. */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        // When advance refuses at the end of a track, the service stops, giving up focus and its
        // notification.
        if (playlist != null && playlist.advance(Playlist.AdvanceTrigger.COMPLETION)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail(what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new binder that wraps this same service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusListener = new AudioFocusListener();
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannel("audio_playback",
                getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        // Added last, once broadcastManager and the listener exist, since a hand-over may replay a
        // play that uses them.
        running.add(this);
    }

    @Override
    public void onDestroy() {
        // Removed first, so later hand-overs skip this service before its player is released.
        running.remove(this);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A missing intent or an unknown action falls through every branch and does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // START_NOT_STICKY: once killed, the service is not recreated until another intent starts
        // it.
        return START_NOT_STICKY;
    }
}
