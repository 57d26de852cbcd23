/*
 * Checks SetRingtoneService by running its onHandleIntent directly, with the extras for the item,
 * the folder and the ringtone type. Each run registers a local receiver and drains the main looper
 * so that the service's broadcasts arrive, then unregisters. The result is read back through
 * RingtoneManager and the content resolver: the default sound of the type must be a file in the
 * public folder for it, flagged as that kind and of the expected length. The cases covered are an
 * asset copy, a download from a local HTTP server, and a missing asset that must give an error
 * broadcast.
 */
package com.evrazo.mustafa.ceceli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent received during this test's setSound calls, in delivery order; JUnit makes a
     * new instance per test, so each test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Runs the service as Audio618854.setRingtoneOrSound starts it and collects its broadcasts. */
    private void setSound(final AudioItem item, final String folder, final int type) {
        final IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // IntentFilter.match fails an intent that carries a category the filter lacks, so this
        // lets the filter match broadcasts with or without the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        final Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, folder).putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // After create, onHandleIntent is called on the test thread, so the service's work has
        // finished when this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The broadcast manager posts each delivery to the main looper, so idling it hands the
        // broadcasts to the receiver before it is unregistered.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * The size of the default sound of that type, checked to be registered as that kind and to lie in
     * the public folder for it.
     */
    private long defaultSoundSize(final int type, final String kind, final String folder) {
        // Reading the default back through RingtoneManager checks that the service set it for this
        // type.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Projection index 0 is the file path and index 1 the kind flag for this type.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, kind},
                null, null, null)) {
            cursor.moveToFirst();
            // A 1 in the kind column, such as IS_ALARM, marks the file as that kind of sound.
            assertEquals(1, cursor.getInt(1));
            final File file = new File(cursor.getString(0));
            // The parent directory must be the public folder for the type, for example Alarms for
            // TYPE_ALARM.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            return file.length();
        }
    }

    @Test
    public void copiesAssetOrDownloadAndMakesItTheDefault() throws Exception {
        // With an empty folder the asset name is used as it stands, and the copied file's length
        // must equal the asset's size.
        setSound(new AudioItem("chirp.wav", "Chirp", "", AudioItem.Source.ASSET), "", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(4044, defaultSoundSize(RingtoneManager.TYPE_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS));

        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.wav", exchange -> {
            // Serves exactly 5 bytes, so a saved file of length 5 shows that the whole body was
            // written.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("ding!".getBytes());
            exchange.close();
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bell.wav";
        setSound(new AudioItem(url, "Bell", "", AudioItem.Source.REMOTE), null, RingtoneManager.TYPE_ALARM);
        // Stopping here is fine: onHandleIntent ran synchronously, so the download has already
        // finished.
        server.stop(0);
        assertEquals(5, defaultSoundSize(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS));
        // Broadcasts accumulate across both setSound calls; each run must have sent RINGTONE_SET,
        // in order.
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0).getAction());
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(1).getAction());
    }

    @Test
    public void missingAssetBroadcastsError() {
        // The error message must name the asset path, which is the folder and the file name joined
        // by a slash.
        setSound(new AudioItem("missing.wav", "Gone", "", AudioItem.Source.ASSET), "sounds",
                RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getStringExtra(SetRingtoneService.ERROR_MESSAGE).contains("sounds/missing.wav"));
        // A failed run must leave the ringtone default unset, still null as in a fresh test
        // environment.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
