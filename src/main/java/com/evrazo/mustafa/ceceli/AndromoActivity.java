package com.evrazo.mustafa.ceceli;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout and its action bar, and tells the screen
 * when the bar's colours are known.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Finds out whether a screen has a parent screen to go up to.
     */
    static class ParentHelper {

        /**
         * True when the screen's parent class list names a screen of the app other than itself;
         * the navigation style does not change the answer.
         */
        boolean isReachable(final AndromoActivity activity, final String navigationStyle) {
            // An empty parent class list gives false, so a screen with no parents shows no up
            // arrow.
            for (final String name : activity.getParentClassNamesArray()) {
                final String className = activity.getPackageName() + "." + name;
                // Only a parent other than the screen itself counts, so a list naming just this
                // screen gives false.
                if (!className.equals(activity.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Called once the action bar's colours are known; -1 stands for a colour the theme decides. */
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
    }

    /** Called once the screen is up, for content that loads after it; the ad stand-in shows none. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is looked up. The bar is null under a theme
        // without one, and then nothing further happens.
        setContentView();
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows only when isParentReachable says there is a screen to go up
                // to.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The text colour is passed as -1, so the theme decides it. onPostCreate runs after
        // onCreate and onStart, so the layout is in place.
        onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(final int titleId) {
        setTitle(titleId);
    }

    /** Lets the activity keep the menu that the screen filled; haveActionItems is for the screen. */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean haveActionItems) {
        // haveActionItems is not passed on; only the menu reaches the platform.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Routes the platform's retain call to onRetainCustomNonConfigurationInstance, which
        // screens override.
        return onRetainCustomNonConfigurationInstance();
    }

    /** What the screen keeps across a configuration change; nothing by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
