/*
 * Drives the Audio618854 screen end to end under Robolectric, with an AppHost that runs the real
 * AudioService and AudioCacheService. Each test launches or rebuilds the activity, acts through
 * views, options menus and row context menus, then calls host.run so intents started by the
 * handlers reach their services and the main looper drains before it asserts on views, toasts,
 * dialogs, started activities or service state. Tests that need their own tracks first save a
 * playlist file for the screen, and some serve status pages or songs from a local HttpServer.
 */
package com.evrazo.mustafa.ceceli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.evrazo.mustafa.ceceli.Playlist.RepeatMode;
import com.evrazo.mustafa.ceceli.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class Audio618854Test {
    private AppHost host;
    /**
     * The controller is kept so a test can pause, stop or destroy the activity and then build it
     * again to check what survives.
     */
    private ActivityController<Audio618854> controller;
    private Audio618854 screen;

    @Before
    public void setUp() throws IOException {
        // Every shipped track lasts 3000 ms on the player, which is why the seek bar's maximum
        // reads 3000 and the total time 0:03.
        host = new AppHost(3000);
    }

    private void launch() throws Exception {
        // setup() takes the activity through create, start and resume; the host run after it
        // delivers the service intents sent during start-up and idles the looper once.
        controller = Robolectric.buildActivity(Audio618854.class).setup();
        screen = controller.get();
        host.run(() -> true);
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * click and menu both run the host once afterwards, so a command the handler sends to a
     * service is handled before the caller asserts on it.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run(() -> true);
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.run(() -> true);
    }

    /** Builds a row's context menu as a long press does and picks its entry of the group. */
    private void pick(int row, int group) throws Exception {
        // The menu is built from the row's own view, as a long press would, and the first entry of
        // the group is handed to the activity; with no such entry the test fails with an
        // AssertionError.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                host.run(() -> true);
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /**
     * idleFor moves the main looper's clock forward, so delayed position updates and the player's
     * progress run as if that much time had passed.
     */
    private static void advance(int millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchShowsTheTracksAndIdleControls() throws Exception {
        launch();
        assertEquals("Sounds", screen.getTitle().toString());
        // The three shipped tracks fill three rows, with Chirp in the third.
        assertEquals(3, list().getChildCount());
        assertEquals("Chirp", ((TextView) list().getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, visibility(R.id.seekbar));
        assertEquals(0xdfffffff, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveTheService() throws Exception {
        launch();
        // Tapping the second row starts high_tone.wav, and the controls swap play for pause.
        list().getChildAt(1).performClick();
        host.run(() -> true);
        AudioService service = host.audioService;
        assertEquals("high_tone.wav", service.getCurrentItem().uri);
        assertEquals("High tone", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", text(R.id.time_total));
        // After 1000 ms the seek bar must have reached at least 1000 and the elapsed time must
        // read 0:01.
        advance(1000);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        // Calling the listener with fromUser true acts as a drag by the user, so the service must
        // seek to 2000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run(() -> true);
        assertEquals(2000, service.getPosition());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Chirp", text(R.id.track_title));
        // Going back from Chirp returns to high_tone.wav.
        click(R.id.prev);
        assertEquals("high_tone.wav", service.getCurrentItem().uri);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // After the service's playlist is swapped for one built with only another id, next leaves
        // the current item as high_tone.wav.
        Playlist.Builder other = new Playlist.Builder(screen);
        other.id = "other";
        service.setPlaylist(other.build());
        click(R.id.next);
        assertEquals("high_tone.wav", service.getCurrentItem().uri);
        menu(R.id.share);
        assertEquals("Listening to Chirp", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatModesFollowButtonsAndMenusAcrossARestart() throws Exception {
        launch();
        // Each tap on an indicator shows a toast; three taps on repeat step through one track, all
        // tracks and off, and the icon follows.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The menus then set repeat all and shuffle off, and after the activity is destroyed and
        // launched again the checked menu items and the repeat icon must still show those modes.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);

        controller.pause().stop().destroy();
        launch();
        MenuItem repeatAll = shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all);
        // onPrepareOptionsMenu is called by hand so the checked states are set from the restored
        // modes before they are read.
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(repeatAll.isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        launch();
        // With nothing played yet, share names Low tone; picking group 4 on the third row shares
        // Chirp instead.
        menu(R.id.share);
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Low tone", sent.getStringExtra(Intent.EXTRA_TEXT));
        pick(2, 4);
        assertEquals("Listening to Chirp", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // With no track playing, asking for the current track only gives a toast.
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    /** A playlist of the screen's id holding the tracks, saved where the manager keeps it. */
    private void saved(String[] files, String[] titles, String[] types) throws Exception {
        // The playlist id and file name are those the screen loads on launch; titles is passed for
        // both text arguments, which is why track info later reads the same text for title and
        // description. The host run waits until every saved track has a row.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio618854/playlist_0";
        builder.addTracks(files, titles, titles, types);
        new Playlist.PlaylistFile(builder.build()).save(host.app, "Audio618854_playlist.json");
        controller = Robolectric.buildActivity(Audio618854.class).setup();
        screen = controller.get();
        host.run(() -> list().getChildCount() == files.length);
    }

    private static HttpServer server() throws IOException {
        // Port 0 lets the system choose a free port, and the cached thread pool lets handlers
        // answer while the test thread waits in host.run.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void reply(HttpServer server, String path, String type, String body) {
        // Each handler answers 200 with the body's UTF-8 byte count as its length and the given
        // content type.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void savedPlaylistLoadsRefreshExpandsItAndLeavingSavesIt() throws Exception {
        saved(new String[]{"chirp.wav"}, new String[]{"Only chirp"}, new String[]{"asset"});
        assertEquals("Only chirp", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Refresh expands its action view while the tracks load again; the run waits until all
        // three shipped tracks are listed and the view has collapsed.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run(() -> list().getChildCount() == 3 && !refresh.isActionViewExpanded());

        // Once the manager reports SAVED the file is deleted, so its reappearance after pause and
        // stop shows that leaving the screen writes the playlist again.
        File file = host.app.getFileStreamPath("Audio618854_playlist.json");
        host.run(() -> Audio618854_PlaylistManager.getStatus(host.app) == PlaylistManagerStatus.SAVED);
        assertTrue(file.delete());
        controller.pause().stop();
        host.run(file::exists);
    }

    @Test
    public void trackInfoShowsWhatTheServerOrTheLoaderGives() throws Exception {
        HttpServer server = server();
        reply(server, "/7.html", "text/html", "<html><body>5,1,9,100,4,128,Artist - Song</body></html>");
        // Binding a socket and closing it again leaves a local port nobody listens on, so the Dead
        // row's URL cannot be reached.
        ServerSocket closed = new ServerSocket(0);
        String dead = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        saved(new String[]{url(server, "/stream"), dead, "low_tone.wav"}, new String[]{"Radio", "Dead", "Low tone"},
                new String[]{"live", "live", "asset"});
        try {
            // Group 6 on the radio row must end in an AlertDialog whose title ends with the song
            // from the page and whose stats text carries the page's numbers.
            pick(0, 6);
            host.run(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertTrue(dialogText(R.id.title_text).endsWith("Artist - Song"));
            String stats = dialogText(R.id.shoutcast_text);
            assertTrue(stats, stats.contains("Status: online") && stats.contains("Listeners: 5 (4 unique)")
                    && stats.contains("Peak listeners: 9") && stats.contains("Bitrate: 128 kbps"));

            // The dead row must leave its URL in lastBadUri with no task still running.
            pick(1, 6);
            host.run(() -> dead.equals(screen.lastBadUri) && screen.trackInfoTask == null);
            // Robolectric prepares a managed dialog only when it creates it, so later shows are
            // read from the fields that Android's onPrepareDialog would put in it.
            assertEquals("Dead", screen.trackInfoTitle);
            assertEquals("", screen.trackInfoShoutcast);
            // A second pick of the dead row leaves trackInfoTask null after its one host run.
            pick(1, 6);
            assertEquals(null, screen.trackInfoTask);

            // The asset row needs no server: title and description come from the playlist and the
            // stats text stays empty.
            pick(2, 6);
            host.run(() -> screen.trackInfoTask == null);
            assertEquals("Low tone", screen.trackInfoTitle);
            assertEquals("Low tone", screen.trackInfoDescription);
            assertEquals("", screen.trackInfoShoutcast);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoOfAnAssetGoesOnAcrossARotation() throws Exception {
        saved(new String[]{"low_tone.wav"}, new String[]{"Low tone"}, new String[]{"asset"});
        // invoke does not run the host, so the info fetch is still pending when the state is saved
        // and the activity destroyed and rebuilt from that state.
        invoke(6, 0);
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        controller = Robolectric.buildActivity(Audio618854.class).setup(state);
        screen = controller.get();
        // Android restores the fetch's managed dialog, which Robolectric does not, before the saved
        // playlist is loaded again; showing it prepares it as that restore does.
        screen.showDialog(3);
        host.run(() -> "Low tone".equals(screen.trackInfoTitle));
    }

    @Test
    public void setAsSoundGoesThroughTheServiceOnceAllowed() throws Exception {
        saved(new String[]{"low_tone.wav", "http://127.0.0.1:9/live"}, new String[]{"Low tone", "Radio"},
                new String[]{"asset", "live"});
        // With the permission granted and storage mounted, group 2 on the asset row goes straight
        // through, and the run waits until the default notification sound is set.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(0, 2);
        host.run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);

        // A live row is refused with a toast, and so is any row while storage is unmounted.
        pick(1, 3);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, 3);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // With the permission denied and the write-settings op errored, group 3 shows a dialog
        // whose positive button starts the manage-write-settings screen for this package for a
        // result.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        pick(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(() -> true);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.evrazo.mustafa.ceceli", settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, returning RESULT_OK makes the screen request the storage
        // permission with request code 3; granting it by hand lets the alarm sound be set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void cacheSyncBringsRowStatesInLineWithFilesAndPlayback() throws Exception {
        // The index says high_tone.wav is downloaded at a path with no file, and it is registered
        // under audio_cache.dat before the service loads it; playback starts before launch, so the
        // screen must switch the cache to that file and sync it, marking the playing track PLAYING
        // and the missing file NONE.
        AudioCacheMap index = new AudioCacheMap(16, null);
        index.setPath("high_tone.wav", new File(host.app.getCacheDir(), "gone.wav").getPath());
        index.setStatus("high_tone.wav", CacheItem.Status.DOWNLOADED);
        AudioCacheService.registerCacheMap("audio_cache.dat", index);
        host.audioService.setPlaylist(PlaylistTest.appPlaylist(RepeatMode.OFF, ShuffleMode.SEQUENTIAL));
        host.start(AudioService.class, new Intent("com.example.ceceli.audio.action.PLAY"));
        launch();
        assertEquals("audio_cache.dat", host.cacheService.currentFilename);
        host.run(() -> host.cacheService.getItem("low_tone.wav").status == CacheItem.Status.PLAYING
                && host.cacheService.getItem("high_tone.wav").status == CacheItem.Status.NONE);
    }

    /** Invokes the row's handler of a context-menu group, as an entry of that group would. */
    private void invoke(int group, int row) {
        // The row index goes in as the item id, which is how the handler learns the row; the host
        // is not run, so each caller runs it.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, row, 0, ""));
    }

    /** Saves a playlist of a song that server serves, then the low tone; returns the song's URL. */
    private String savedWithSong(HttpServer server) throws Exception {
        // The player is told the song's URL lasts 3000 ms, so it can prepare that URL once the
        // cache holds it.
        reply(server, "/song.mp3", "audio/mpeg", "not really audio");
        String song = url(server, "/song.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new MediaInfo(3000, 0));
        saved(new String[]{song, "low_tone.wav"}, new String[]{"Song", "Low tone"}, new String[]{"remote", "asset"});
        return song;
    }

    @Test
    public void cacheMenuHandlersDownloadPlayAndDelete() throws Exception {
        HttpServer server = server();
        String song = savedWithSong(server);
        AudioCacheService cache = host.cacheService;
        AudioService audio = host.audioService;
        try {
            // Group 11 must download the song and then play it; each later group is checked by its
            // effect on the player or the cache: pause, play, a seek back below 1000 ms, stop and
            // delete.
            invoke(11, 0);
            host.run(() -> cache.isCached(song) && audio.isPlaying());
            assertEquals(song, audio.getCurrentItem().uri);
            assertTrue(new File(cache.getPath(song)).exists());
            invoke(16, 0);
            host.run(audio::isPaused);
            invoke(14, 0);
            host.run(audio::isPlaying);
            advance(1000);
            invoke(18, 0);
            host.run(() -> audio.getPosition() < 1000);
            invoke(17, 0);
            host.run(() -> audio.getPlaybackState() == AudioService.PlaybackState.Stopped);
            invoke(19, 0);
            host.run(() -> !cache.isCached(song) && !new File(cache.getPath(song)).exists());

            // Group 12 only queues the song, and group 13 sends a cancel to FileDownloader; the
            // started services are then cleared before group 15 on the second row plays the low
            // tone.
            invoke(12, 0);
            assertEquals(CacheItem.Status.QUEUED, cache.getItem(song).status);
            invoke(13, 0);
            assertEquals("com.example.ceceli.FileDownloader.action.CANCEL",
                    shadowOf(host.app).getAllStartedServices().get(1).getAction());
            shadowOf(host.app).clearStartedServices();
            invoke(15, 1);
            host.run(() -> audio.isPlaying() && "low_tone.wav".equals(audio.getCurrentItem().uri));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadAndPlayRebuildsThePlaylistOnceTheScreenIsGone() throws Exception {
        HttpServer server = server();
        String song = savedWithSong(server);
        try {
            // The screen is destroyed and AudioService stopped while the download runs; host.start
            // with no intent makes a fresh instance, and the run waits until it plays the song, so
            // the playlist is rebuilt without the screen.
            invoke(11, 0);
            controller.pause().stop().destroy();
            host.stop(AudioService.class);
            host.run(() -> host.start(AudioService.class, null).isPlaying());
            assertEquals(song, host.start(AudioService.class, null).getCurrentItem().uri);
        } finally {
            server.stop(0);
        }
    }
}
