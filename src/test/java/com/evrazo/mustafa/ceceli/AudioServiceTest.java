/*
 * Exercises AudioService and SoundboardService under Robolectric by calling onStartCommand with
 * action intents and then running the main looper, so posted work and local broadcasts finish
 * before each assertion. setUp gives every shipped asset a 400 ms duration in ShadowMediaPlayer
 * and registers a Broadcasts receiver for four service broadcasts. Each test builds a fresh
 * service and sets its playlist directly. It then checks the recorded broadcasts, the playback
 * state, the foreground notification and the audio focus calls seen by ShadowAudioManager. Moving
 * the looper clock past 400 ms is what makes a track complete.
 */
package com.evrazo.mustafa.ceceli;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.evrazo.mustafa.ceceli.AudioService.PlaybackState;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's broadcast actions; Broadcasts compares only the part after the last
     * dot, so the tests name them as STATE_CHANGED and the like.
     */
    private static final String BROADCAST = "com.example.ceceli.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    /** Tells the MediaPlayer stand-in each shipped track's duration, as the device would know it. */
    static void registerAssets(int durationMs) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        for (String file : context.getResources().getStringArray(R.array.Audio618854_track_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context.getAssets().openFd(file)),
                    new MediaInfo(durationMs, 0));
        }
    }

    @Before
    public void setUp() throws IOException {
        // 400 ms per track: idleFor(500) runs past the end and fires completion, while
        // idleFor(200) stays inside the track.
        registerAssets(400);
        // Registered before any service exists, so the very first Preparing broadcast is captured.
        broadcasts = Broadcasts.listen(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
                BROADCAST + "ERROR", BROADCAST + "POSITION_CHANGED");
    }

    /**
     * Robolectric runs onCreate, then the playlist is set directly instead of being loaded.
     */
    private <T extends AudioService> T service(Class<T> type, Playlist playlist) {
        T service = Robolectric.buildService(type).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * A negative trackIndex leaves the TRACK_INDEX extra out, as for PAUSE or a resume. Idling the
     * main looper afterwards delivers what the command posted, including local broadcasts, before
     * the caller asserts.
     */
    private static void command(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action);
        if (trackIndex >= 0) {
            intent.putExtra("com.example.ceceli.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper's clock and runs the tasks that fall due in that span, such as a track's
     * completion or a scheduled player error.
     */
    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playsPausesAndStopsTheTrackAtTheIndex() {
        AudioService service = service(AudioService.class,
                PlaylistTest.appPlaylist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        // Index 1 of the app playlist is high_tone.wav, titled High tone; playing it broadcasts
        // Preparing, then the now-playing text, then Playing.
        command(service, "com.example.ceceli.audio.action.PLAY", 1);
        assertEquals(asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED"), broadcasts.actions());
        assertEquals("Preparing", broadcasts.received.get(0).getStringExtra("com.example.ceceli.extra.STATE"));
        assertEquals("Playing", broadcasts.last("STATE_CHANGED").getStringExtra("com.example.ceceli.extra.STATE"));
        assertEquals("High tone", broadcasts.last("NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("com.example.ceceli.extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying() && service.isActive() && service.hasTrack() && !service.isStreaming());
        assertEquals("high_tone.wav", service.getCurrentItem().uri);
        assertEquals(400, service.getDuration());
        // The clock has not moved, so the position read back is exactly the 250 ms sought, and the
        // seek is announced with SEEK_POSITION.
        service.seekTo(250);
        assertEquals(250, broadcasts.last("POSITION_CHANGED").getIntExtra("com.example.ceceli.extra.SEEK_POSITION", 0));
        assertEquals(250, service.getPosition());
        // Playing puts the service in the foreground with a notification whose text is the track
        // title.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("High tone", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(audioManager().getLastAudioFocusRequest());

        command(service, "com.example.ceceli.audio.action.PAUSE", -1);
        assertTrue(service.isPaused());
        // PLAY without an index after PAUSE resumes at 250 ms instead of restarting the track.
        command(service, "com.example.ceceli.audio.action.PLAY", -1);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals(250, service.getPosition());

        // STOP drops the track, leaves the foreground and gives back the audio focus that was
        // requested on play.
        command(service, "com.example.ceceli.audio.action.STOP", -1);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(audioManager().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void skipRewindAndCompletionFollowThePlaylistModes() {
        Playlist playlist = PlaylistTest.appPlaylist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        AudioService service = service(AudioService.class, playlist);
        // Index 2 is chirp.wav, the last track; with repeat OFF, its completion after 400 ms stops
        // playback.
        command(service, "com.example.ceceli.audio.action.PLAY", 2);
        idleFor(500);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());

        // The service holds this same playlist object, so changing its mode here changes what
        // completion does next: chirp.wav now wraps to low_tone.wav at index 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        command(service, "com.example.ceceli.audio.action.PLAY", 2);
        idleFor(500);
        assertTrue(service.isPlaying());
        assertEquals("low_tone.wav", service.getCurrentItem().uri);
        // SKIP moves to index 1, and two REWINDs end on chirp.wav, the last track, still playing.
        command(service, "com.example.ceceli.audio.action.SKIP", -1);
        assertEquals("high_tone.wav", service.getCurrentItem().uri);
        command(service, "com.example.ceceli.audio.action.REWIND", -1);
        command(service, "com.example.ceceli.audio.action.REWIND", -1);
        assertEquals("chirp.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void remoteTrackPlaysFromItsUrlAndPlayerErrorsAreBroadcast() throws IOException {
        // Port 0 lets the system pick a free port. The server has no handlers; playback is driven
        // by the MediaInfo registered for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        MediaInfo info = new MediaInfo(2000, 0);
        // The player fails 100 ms in, so idling 200 ms ends in Stopped with an ERROR broadcast
        // naming the track.
        info.scheduleErrorAtOffset(100, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "remote";
        // Descriptions are null, and the types mark track 0 as remote and track 1 as an asset;
        // missing.wav has no MediaInfo registered.
        builder.addTracks(new String[]{url, "missing.wav"}, new String[]{"Song", "Missing"}, null,
                new String[]{"remote", "asset"});
        AudioService service = service(AudioService.class, builder.build());
        try {
            command(service, "com.example.ceceli.audio.action.PLAY", 0);
            assertTrue(service.isPlaying() && service.isStreaming());
            idleFor(200);
            assertEquals(PlaybackState.Stopped, service.getPlaybackState());
            assertTrue(broadcasts.last("ERROR").getStringExtra("com.example.ceceli.extra.ERROR_MESSAGE").contains("Song"));

            // Playing the asset that cannot be opened stops at once, and the error message names
            // its title.
            command(service, "com.example.ceceli.audio.action.PLAY", 1);
            assertEquals(PlaybackState.Stopped, service.getPlaybackState());
            assertTrue(broadcasts.last("ERROR").getStringExtra("com.example.ceceli.extra.ERROR_MESSAGE").contains("Missing"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loadedPlaylistReachesTheServicePlayingIt() {
        AudioService service = service(AudioService.class,
                PlaylistTest.appPlaylist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        // The service is playing index 2 when a freshly loaded copy of the same playlist arrives.
        command(service, "com.example.ceceli.audio.action.PLAY", 2);
        Playlist loaded = PlaylistTest.appPlaylist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // updatePlaylist is static and reaches the running service through the main looper. The
        // service adopts the new object and carries its current index, 2, onto it.
        AudioService.updatePlaylist(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals(2, loaded.getCurrentIndex());

        Playlist.Builder other = new Playlist.Builder(app);
        other.id = "other";
        // A playlist with a different id and no tracks is not taken up: the service keeps loaded.
        AudioService.replacePlaylist(other.build());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
    }

    @Test
    public void soundboardActionsActAsNamed() {
        String action = "com.evrazo.mustafa.ceceli.soundboard.action.";
        SoundboardService service = service(SoundboardService.class,
                PlaylistTest.appPlaylist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        // SoundboardService uses its own action prefix and requests full AUDIOFOCUS_GAIN through
        // its audioFocusRequest field.
        command(service, action + "PLAY", 0);
        assertTrue(service.isPlaying());
        assertSame(service.audioFocusRequest, audioManager().getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, service.audioFocusRequest.getFocusGain());
        idleFor(200);
        // A PLAY without an index while already playing restarts the track, so the position is
        // back at 0 after 200 ms of play.
        command(service, action + "PLAY", -1);
        assertEquals(0, service.getPosition());

        // The conditional actions act only in the matching state, and a plain PAUSE on a paused
        // service leaves it paused.
        command(service, action + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        command(service, action + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        // The system's becoming-noisy broadcast pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
        command(service, action + "PAUSE", -1);
        assertTrue(service.isPaused());

        // From low_tone.wav at index 0, SKIP goes to index 1 and REWIND comes back.
        command(service, action + "SKIP", -1);
        assertEquals("high_tone.wav", service.getCurrentItem().uri);
        command(service, action + "REWIND", -1);
        assertEquals("low_tone.wav", service.getCurrentItem().uri);
        command(service, action + "STOP", -1);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());

        String url = "http://127.0.0.1:9/sound.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(300, 0));
        // The URL action takes the address as the intent's data; playback needs only the MediaInfo
        // registered for it, not a live server.
        service.onStartCommand(new Intent(action + "URL", Uri.parse(url)), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(url, service.getCurrentItem().uri);
    }
}
