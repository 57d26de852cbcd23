/*
 * Drives Audio618854_PlaylistManager by calling onHandleIntent directly on the test thread with
 * SAVE, LOAD and EXPAND intents, and onStartCommand for CANCEL. Playlists pass in and out through
 * the static shared playlist. Each outcome is read from getStatus and from the local broadcasts
 * recorded by Broadcasts. The shared playlist is static and would carry over between tests, so
 * setUp clears it before building the service.
 */
package com.evrazo.mustafa.ceceli;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are this prefix plus action.NAME and broadcasts are this prefix plus broadcast.NAME,
     * while extras use the separate EXTRA prefix.
     */
    private static final String PREFIX = "com.evrazo.mustafa.ceceli.Audio618854.PlaylistManager.";
    private static final String EXTRA = "com.evrazo.mustafa.ceceli.PlaylistManager.extra.";
    private static final String FILE = "Audio618854_playlist.json";

    private Audio618854_PlaylistManager manager;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        Audio618854_PlaylistManager.setSharedPlaylist(null);
        manager = Robolectric.buildService(Audio618854_PlaylistManager.class).create().get();
        broadcasts = Broadcasts.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
    }

    /**
     * Addressed explicitly to the manager; the filename may be null, as for CANCEL, or empty.
     */
    private static Intent intent(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(),
                Audio618854_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** The expand request that the screen sends, for a container holding only the playlist's id. */
    private static Intent expand() {
        // The id alone marks the playlist. The res-id extras give the arrays the tracks are built
        // from, and SAVE_AFTER_EXPANDING adds the save step.
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "Audio618854/playlist_0";
        Audio618854_PlaylistManager.setSharedPlaylist(builder.build());
        Intent intent = intent("EXPAND", FILE);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio618854_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio618854_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio618854_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio618854_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private PlaylistManagerStatus status() {
        return Audio618854_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void saveThenLoadGivesTheTracksBack() {
        Audio618854_PlaylistManager.setSharedPlaylist(PlaylistTest.appPlaylist(Playlist.RepeatMode.OFF,
                Playlist.ShuffleMode.SEQUENTIAL));
        // SAVE writes the shared playlist to FILE; clearing it afterwards makes LOAD rebuild it
        // from the file alone.
        manager.onHandleIntent(intent("SAVE", FILE));
        assertEquals(PlaylistManagerStatus.SAVED, status());
        Audio618854_PlaylistManager.setSharedPlaylist(null);

        manager.onHandleIntent(intent("LOAD", FILE));
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts.actions());
        assertEquals("Audio618854/playlist_0", broadcasts.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A file just written counts as FRESH.
        assertEquals(PlaylistManagerStatus.FRESH, status());
        Playlist loaded = Audio618854_PlaylistManager.getSharedPlaylist();
        assertEquals(3, loaded.size());
        assertEquals("Chirp", loaded.getItem(2).title);
    }

    @Test
    public void expandBuildsTheTracksAndSavesThem() {
        // Before the expansion, the player holds the same playlist object, which has no tracks.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        Intent expand = expand();
        player.get().setPlaylist(Audio618854_PlaylistManager.getSharedPlaylist());
        manager.onHandleIntent(expand);
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        assertEquals(PlaylistManagerStatus.SAVED, status());
        assertEquals("high_tone.wav", Audio618854_PlaylistManager.getSharedPlaylist().getItem(1).uri);
        // The save after expanding leaves exactly one file in the app's files directory.
        assertEquals(1, RuntimeEnvironment.getApplication().fileList().length);
        // A running player of that playlist gets the expanded tracks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, player.get().getPlaylist().size());
        player.destroy();

        Audio618854_PlaylistManager.setSharedPlaylist(null);
        // With no shared playlist and none of the res-id extras, EXPAND fails and reports
        // ERROR_EXPANDING through the ERROR broadcast.
        manager.onHandleIntent(intent("EXPAND", FILE));
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR_EXPANDING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadRefusesMissingStaleAndUnnamedFiles() throws InterruptedException {
        // No file has been written yet in this test, so LOAD reports NOT_FOUND.
        manager.onHandleIntent(intent("LOAD", FILE));
        assertEquals("NOT_FOUND", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        manager.onHandleIntent(expand());
        // The 5 ms wait makes the saved file older than the 1 ms MAX_AGE_MILLISECS, so LOAD
        // rejects it as STALE and sets no shared playlist.
        Thread.sleep(5);
        Audio618854_PlaylistManager.setSharedPlaylist(null);
        Intent load = intent("LOAD", FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        manager.onHandleIntent(load);
        assertEquals(PlaylistManagerStatus.STALE, status());
        assertEquals("STALE", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio618854_PlaylistManager.getSharedPlaylist());

        // An empty filename counts as an error while loading, not as a missing file.
        manager.onHandleIntent(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        // Writes the file first, so the later LOAD comes back cancelled rather than NOT_FOUND.
        manager.onHandleIntent(expand());
        // CANCEL goes through onStartCommand, not onHandleIntent. Both later requests come back
        // cancelled, so it stays in effect across them.
        manager.onStartCommand(intent("CANCEL", null), 0, 2);
        manager.onHandleIntent(intent("LOAD", FILE));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
        manager.onHandleIntent(expand());
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());
        assertEquals("CANCELLED_EXPANDING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }
}
