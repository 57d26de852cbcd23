/*
 * A LinearLayout that fades out before going GONE. setVisibility starts the R.anim.fade animation
 * with the configured duration and returns early. The listener's end callback then calls
 * setVisibility(GONE) again, which reaches the real hide. isAnimating links the two calls, and
 * showing the panel during the fade cancels the pending hide. Saved state holds only the
 * visibility, which restore applies directly with no fade.
 */
package com.evrazo.mustafa.ceceli;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Duration in milliseconds, overridden by the panelAnimationDuration attribute with the same
     * 300 default.
     */
    private int animationDuration = 300;
    /**
     * True from the start of a fade until the panel is hidden or shown again; while true, a second
     * GONE request skips the fade and hides at once.
     */
    private boolean isAnimating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // read attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        animationDuration = a.getInt(R.styleable.SlidingPanel_panelAnimationDuration, 300);
        a.recycle();

        // Loaded once and reused for every fade; its duration and listener are set again each time
        // a fade starts.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Hiding a visible panel fades it out over animationDuration first; the animation listener
     * then hides it for real.
     */
    @Override
    public void setVisibility(final int visibility) {
        if (visibility == GONE && getVisibility() == VISIBLE && !isAnimating && fadeAnimation != null) {
            isAnimating = true;
            fadeAnimation.setDuration(animationDuration);
            fadeAnimation.setAnimationListener(animationListener);
            startAnimation(fadeAnimation);
            return;
        }
        // Showing the panel during its fade drops the pending hide.
        if (isAnimating && visibility != GONE) {
            // Cleared before clearAnimation so that an end callback, if one fires, sees false and
            // does not hide the panel.
            isAnimating = false;
            clearAnimation();
        }
        // Every change that reaches here ends the fade state; for example, the listener's own GONE
        // call resets the flag to false before hiding.
        isAnimating = false;
        super.setVisibility(visibility);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.savedVisibility = getVisibility();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Calls super so a restored GONE hides at once instead of starting a fade.
        super.setVisibility(ss.savedVisibility);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationRepeat(final Animation animation) {
        }

        public final void onAnimationStart(final Animation animation) {
        }

        // Hides the panel once the fade finishes, so it takes no layout space afterwards, unless it
        // was shown again meanwhile.
        public final void onAnimationEnd(final Animation animation) {
            if (isAnimating) {
                setVisibility(GONE);
            }
        }
    };

    static class SavedState extends BaseSavedState {

        int savedVisibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedVisibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            public final Object createFromParcel(final Parcel parcel) {
                return new SavedState(parcel);
            }

            public final Object[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        /**
         * Reads in the same order writeToParcel writes: super state first, then the visibility
         * int.
         */
        private SavedState(Parcel in) {
            super(in);
            savedVisibility = in.readInt();
        }
    }
}
