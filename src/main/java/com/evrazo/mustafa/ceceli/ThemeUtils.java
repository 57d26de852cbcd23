package com.evrazo.mustafa.ceceli;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours taken from the app's themes.
 */
final class ThemeUtils {
    /** A theme with dark text on a light background. */
    static final int STYLE_LIGHT = 0;
    /** A theme with light text on a dark background. */
    static final int STYLE_DARK = 1;

    private ThemeUtils() {
    }

    /** The resource that the theme attribute points at, or 0 when the theme has none. */
    static int findThemeAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour that the theme attribute gives, or 0 when the theme has none. */
    static int getColorAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** STYLE_DARK when the theme's primary text colour is light, STYLE_LIGHT otherwise. */
    static int getThemeStyle(final Context context, final int themeResId) {
        final TypedArray a = new ContextThemeWrapper(context, themeResId)
                .obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // With no colour, black is used, giving STYLE_LIGHT.
        final int color = a.getColor(0, Color.BLACK);
        // The TypedArray must not be used after recycle.
        a.recycle();
        // Luminance runs from 0 to 1; light text (above 0.5) means a dark theme.
        return Color.luminance(color) > 0.5f ? STYLE_DARK : STYLE_LIGHT;
    }

    /** The colour of text and icons on a theme of that style. */
    static int getPrimaryColor(final int style) {
        // 0xdf white is about 87% opaque on dark; 0xde black is about 87% opaque on light.
        return style == STYLE_DARK ? 0xdfffffff : 0xde000000;
    }

    /** The colour at the reduced opacity of inactive icons. */
    static int getDimmedColor(final int style, final int color) {
        // Keeps the RGB and replaces the alpha: 0x80 is 50% on dark, and 0x61 (97/255) about 38%
        // on light. For example, 0xdfffffff on dark gives 0x80ffffff.
        return (color & 0x00ffffff) | (style == STYLE_DARK ? 0x80000000 : 0x61000000);
    }
}
