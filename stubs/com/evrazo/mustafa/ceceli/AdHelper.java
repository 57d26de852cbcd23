/*
 * Stand-in for the ad service: it loads and shows no ad, leaving the ad area empty.
 */
package com.evrazo.mustafa.ceceli;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

    static void loadContentAd(Activity activity, LinearLayout contentLayout) {
    }

    static void refresh() {
    }
}
