/*
 * Broadcast receiver whose onReceive is empty, so every intent delivered here is ignored.
 */
package com.evrazo.mustafa.ceceli;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
    }
}
