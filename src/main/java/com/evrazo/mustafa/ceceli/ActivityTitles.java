package com.evrazo.mustafa.ceceli;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, as their manifest labels give them.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The label of the screen at the index of activity_000_classes, or the app's label for an
     * index outside it.
     */
    static String getTitle(final Context context, final int classIndex) {
        // Each entry of activity_000_classes is a class name relative to the app's package, so the
        // index counts into that array.
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        final PackageManager packageManager = context.getPackageManager();
        // A negative index, or one past the end, goes straight to the app's label.
        if (classIndex >= 0 && classIndex < classes.length) {
            try {
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classes[classIndex]), 0).loadLabel(packageManager).toString();
            } catch (final PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        // Also reached when the named class has no manifest entry.
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
