package com.evrazo.mustafa.ceceli;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, in the order they arrive. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    static Broadcasts listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter matches only intents whose categories it all lists. Adding DEFAULT lets
        // broadcasts carrying that category still be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The actions received so far, after the main looper has run what it holds. */
    List<String> actions() {
        // Broadcasts still queued on the main looper are delivered first, or the latest ones would
        // be missing.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // For example, "com.example.ceceli.broadcast.STATE_CHANGED" gives "STATE_CHANGED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /** The last intent received with the action (its last dot-separated part), or null. */
    Intent last(String action) {
        actions();
        for (int i = received.size() - 1; i >= 0; i--) {
            // The leading dot makes "LOADED" match "x.LOADED" but not "x.PLAYLIST_LOADED".
            // Searching backwards returns the newest match.
            if (received.get(i).getAction().endsWith("." + action)) {
                return received.get(i);
            }
        }
        return null;
    }
}
