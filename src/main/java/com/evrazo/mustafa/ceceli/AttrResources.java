package com.evrazo.mustafa.ceceli;

/**
 * Styleable attribute arrays of the app's panels, in the index order their readers use.
 */
final class AttrResources {

    static final class StyleableAttributes {
        /** 0 animation duration in milliseconds. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
