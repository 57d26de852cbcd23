package com.evrazo.mustafa.ceceli;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it (an asset, or a
 * remote file it downloads) into the public folder for that kind of sound, registers the copy with
 * the media store as that kind and makes it the default. Then it broadcasts RINGTONE_SET locally, or
 * ERROR with ERROR_MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService {

    static final String AUDIO_ITEM = "com.example.ceceli.SetRingtoneService.AUDIO_ITEM";
    /** The playlist folder that asset paths are relative to; may be null or empty. */
    static final String AUDIO_FOLDER = "com.example.ceceli.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String RINGTONE_TYPE = "com.example.ceceli.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.example.ceceli.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.example.ceceli.SetRingtoneService.ERROR";
    static final String ERROR_MESSAGE = "com.example.ceceli.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without an extra, the ringtone is set.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        // This opens inside the try, so a missing item or bad URL is also reported as ERROR. The
        // stream closes after store returns.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream()) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type,
                    store(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type));
            result = new Intent(RINGTONE_SET);
        }
        catch (IOException | RuntimeException e) {
            result = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.toString());
        }
        // Receivers must list CATEGORY_DEFAULT in their filters, since an intent with a category
        // does not match a filter with none.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public folder for its kind of sound, registered with the media store
     * as that kind, and returns its URI there. Before Android 10 the file is written in place; from
     * then on the media store places it in that folder and the track is written through it.
     */
    private Uri store(final InputStream in, final String name, final String title, final int type) throws IOException {
        // Any other type goes to the Ringtones folder.
        final String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // At most one flag is true, and only for the three known types.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        final ContentResolver resolver = getContentResolver();
        // Before Android 10, the file is written first and the row then points at it through DATA.
        // From Android 10, RELATIVE_PATH places the row, which is inserted first and written
        // through.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
            // The mkdirs result is not checked; a folder that could not be made makes
            // FileOutputStream throw.
            file.getParentFile().mkdirs();
            // A file of the same name is overwritten.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return checked(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values), name);
        }
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        final Uri uri = checked(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values), name);
        copy(in, resolver.openOutputStream(uri));
        return uri;
    }

    /**
     * insert returns null when the provider refuses the row; the IOException turns this into an
     * ERROR broadcast.
     */
    private static Uri checked(final Uri uri, final String name) throws IOException {
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        return uri;
    }

    /** Copies everything from in to out, then closes out. */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }
}
