/*
 * Checks SlidingPanel, built with a 200 ms animation duration given through an attribute set. The
 * first test hides the panel, which stays VISIBLE while it animates and becomes GONE once the main
 * looper has run past the duration. A show that follows a hide must cancel that hide. The second
 * test passes the saved state through a real Parcel and checks that the visibility is restored.
 */
package com.evrazo.mustafa.ceceli;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

    private static SlidingPanel panel(Activity activity) {
        // 200 ms is well under the 500 ms the tests idle for, so any animation has ended when they
        // check.
        return new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.panelAnimationDuration, "200").build());
    }

    @Test
    public void hidingFadesThenGoesGoneUnlessShownAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingPanel panel = panel(activity);
        // Attached to a window and idled first, so the panel is laid out before it animates.
        activity.setContentView(panel);
        shadowOf(Looper.getMainLooper()).idle();

        panel.setVisibility(View.GONE);
        // Straight after hiding, the panel still reports VISIBLE while it fades.
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, panel.getVisibility());

        panel.setVisibility(View.VISIBLE);
        panel.setVisibility(View.GONE);
        // A hide between two shows must not win: after the same wait the panel stays VISIBLE.
        panel.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void visibilitySurvivesSaveAndRestore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingPanel panel = panel(activity);
        panel.setVisibility(View.INVISIBLE);
        Parcel parcel = Parcel.obtain();
        // A real Parcel round trip checks that the saved state can be written and read back with
        // SlidingPanel's class loader, not just kept in memory.
        parcel.writeParcelable(panel.onSaveInstanceState(), 0);
        parcel.setDataPosition(0);
        Parcelable state = parcel.readParcelable(SlidingPanel.class.getClassLoader());

        SlidingPanel restored = panel(activity);
        restored.onRestoreInstanceState(state);
        assertEquals(View.INVISIBLE, restored.getVisibility());
    }
}
