/*
 * Checks Playlist as built by Playlist.Builder from parallel string arrays, using the app's
 * resources supplied by Robolectric. The first test covers item fields and source kinds, and how
 * matches compares two playlists. The second walks the current index through each repeat mode at
 * both ends of the list. The third follows the shuffled order from its first entry to its end.
 */
package com.evrazo.mustafa.ceceli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.evrazo.mustafa.ceceli.Playlist.AdvanceTrigger;
import com.evrazo.mustafa.ceceli.Playlist.RepeatMode;
import com.evrazo.mustafa.ceceli.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** The app's playlist, built from its four track arrays as the screen builds it. */
    static Playlist appPlaylist(RepeatMode repeatMode, ShuffleMode shuffleMode) {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        // Each call gets its own Builder, so two playlists built here share only their arrays and
        // this id.
        builder.id = "Audio618854/playlist_0";
        builder.repeatMode = repeatMode;
        builder.shuffleMode = shuffleMode;
        builder.addTracks(resources.getStringArray(R.array.Audio618854_track_files),
                resources.getStringArray(R.array.Audio618854_track_titles),
                resources.getStringArray(R.array.Audio618854_track_descriptions),
                resources.getStringArray(R.array.Audio618854_track_types));
        return builder.build();
    }

    @Test
    public void holdsTheArraysTracksInOrder() {
        Playlist playlist = appPlaylist(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        // The app's arrays hold three tracks, so valid indices run 0 to 2; the repeat test below
        // relies on that.
        assertEquals(3, playlist.size());
        AudioItem second = playlist.getItem(1);
        assertEquals("high_tone.wav", second.uri);
        assertEquals("High tone", second.title);
        assertEquals("A short 880 Hz tone", second.description);
        // The bare file name is kept as the uri, and the item is expected to count as an asset.
        assertTrue(second.isAsset());
        assertEquals(0, playlist.getCurrentIndex());
        // matches is expected to ignore repeat and shuffle mode: a playlist built from the same
        // arrays with other modes still matches, while null does not.
        assertTrue(playlist.matches(appPlaylist(RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE)));
        assertFalse(playlist.matches(null));

        Playlist.Builder other = new Playlist.Builder(RuntimeEnvironment.getApplication());
        other.id = "other";
        // Two files but one title and no descriptions; the build must cope, and the second track's
        // title comes out empty, as checked below.
        other.addTracks(new String[]{"http://127.0.0.1/a.mp3", "http://127.0.0.1/live"}, new String[]{"A"},
                null, new String[]{"remote", "live"});
        Playlist remote = other.build();
        assertFalse(playlist.matches(remote));
        // The type strings "remote" and "live" should give a remote item that is not live, and a
        // remote live stream.
        assertTrue(remote.getItem(0).isRemote() && !remote.getItem(0).source.isLive());
        assertTrue(remote.getItem(1).isStream() && remote.getItem(1).isRemote());
        assertEquals("", remote.getItem(1).title);
    }

    @Test
    public void repeatModesDecideTheEnds() {
        Playlist playlist = appPlaylist(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        // With repeat off, previous fails at index 0; COMPLETION and MANUAL each move on (0 to 1,
        // 1 to 2); a further completion at 2 fails and leaves the index at 2.
        assertFalse(playlist.previous());
        assertTrue(playlist.advance(AdvanceTrigger.COMPLETION));
        assertTrue(playlist.advance(AdvanceTrigger.MANUAL));
        assertFalse(playlist.advance(AdvanceTrigger.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK replays only on completion: index 1 stays 1, while a manual step still moves
        // on to 2.
        assertTrue(playlist.advance(AdvanceTrigger.COMPLETION));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(AdvanceTrigger.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: completing at 2 gives 0, and previous from 0 gives 2.
        assertTrue(playlist.advance(AdvanceTrigger.COMPLETION));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        // An out-of-range index such as 7 is expected to be ignored, leaving the index at 2.
        playlist.setCurrentIndex(7);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInItsOrder() {
        Playlist playlist = appPlaylist(RepeatMode.OFF, ShuffleMode.SHUFFLE);
        // Starts at the first entry of shuffledItems, so each manual advance should land on the
        // next entry in turn.
        playlist.setCurrentIndex(playlist.shuffledItems.get(0));
        Set<Integer> visited = new HashSet<>();
        int steps = 0;
        do {
            // With repeat off, the loop ends when advance fails after the last shuffled entry.
            assertEquals(playlist.shuffledItems.get(steps++), Integer.valueOf(playlist.getCurrentIndex()));
            visited.add(playlist.getCurrentIndex());
        } while (playlist.advance(AdvanceTrigger.MANUAL));
        // Three steps over three distinct indices show that each track was visited exactly once.
        assertEquals(3, steps);
        assertEquals(3, visited.size());
    }
}
