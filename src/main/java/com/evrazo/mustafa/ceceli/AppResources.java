package com.evrazo.mustafa.ceceli;

/**
 * Styleable attribute arrays of the app's image views, in the index order their readers use.
 */
final class AppResources {

    static final class StyleableAttributes {
        /** 0 measure-from flags, 1 height ratio, 2 ancestor view id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
