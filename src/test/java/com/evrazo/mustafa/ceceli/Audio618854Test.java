package com.evrazo.mustafa.ceceli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio618854Test {
    private AppHost host;
    private ActivityController<Audio618854> controller;
    private Audio618854 screen;

    @Before
    public void setUp() throws IOException {
        host = new AppHost(3000);
    }

    private void launch() throws Exception {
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

    private static void advance(int millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchShowsTheTracksAndIdleControls() throws Exception {
        launch();
        assertEquals("Sounds", screen.getTitle().toString());
        assertEquals(3, list().getChildCount());
        assertEquals("Chirp", ((TextView) list().getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, visibility(R.id.seekbar));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveTheService() throws Exception {
        launch();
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
        advance(1000);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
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
        click(R.id.prev);
        assertEquals("high_tone.wav", service.getCurrentItem().uri);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.play));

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
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);

        controller.pause().stop().destroy();
        launch();
        MenuItem repeatAll = shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all);
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(repeatAll.isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        launch();
        menu(R.id.share);
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Low tone", sent.getStringExtra(Intent.EXTRA_TEXT));
        pick(2, 4);
        assertEquals("Listening to Chirp", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }
}
