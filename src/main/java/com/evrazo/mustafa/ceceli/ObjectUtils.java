package com.evrazo.mustafa.ceceli;

/**
 * Null-safe comparisons.
 */
final class ObjectUtils {

    private ObjectUtils() {
    }

    /** True when both are null or a equals b. */
    static boolean equals(final Object a, final Object b) {
        // Checks a first so a null a never calls equals; null equals only null.
        return a == null ? b == null : a.equals(b);
    }
}
