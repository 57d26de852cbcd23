package com.evrazo.mustafa.ceceli;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to the file TO_PATH, one intent at a time on its worker thread. It broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each carrying
 * the request's extras. The CANCEL action stops the download of its FROM_URI, queued or running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.ceceli.FileDownloader.action.CANCEL";

    /** URIs to stop; a CANCEL intent's own turn on the worker clears its URI again. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Takes note of a CANCEL at once, before the worker reaches it. */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as soon as the intent arrives. A download already running
        // on the worker sees the URI at its next read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.example.ceceli.extra.FROM_URI"));
        }
        // The CANCEL intent is queued too; its own turn clears the URI.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fromURI = intent.getStringExtra("com.example.ceceli.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download of this URI queued before the cancel has ended by now.
            cancelled.remove(fromURI);
            return;
        }
        final File file = new File(intent.getStringExtra("com.example.ceceli.extra.TO_PATH"));
        // Sent even when the download turns out to be cancelled before connecting.
        send(broadcast(intent, "DOWNLOADING"));
        Intent result;
        try {
            result = broadcast(intent, download(intent, fromURI, file) ? "DOWNLOADED" : "CANCELLED");
        } catch (final IOException e) {
            result = broadcast(intent, "ERROR");
            // Some IOExceptions carry no message; toString then gives at least the class name.
            result.putExtra(
                    "com.example.ceceli.extra.ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString()
            );
        }
        send(result);
    }

    /**
     * Fetches fromURI into file. Returns false when cancelled, throws for a failed connection, a
     * status outside 2xx or an unacceptable type. A partly written file is removed.
     */
    private boolean download(final Intent intent, final String fromURI, final File file)
            throws IOException {
        // A download cancelled while queued makes no request and creates no file.
        if (cancelled.contains(fromURI)) {
            return false;
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromURI).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra("com.example.ceceli.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + fromURI);
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.example.ceceli.extra.UNACCEPTABLE_MIME_TYPES"
            );
            if (type != null && unacceptable != null) {
                for (final String mimeType : unacceptable) {
                    // Only the media type before any parameters is compared, case-insensitively.
                    // For example, "text/html; charset=UTF-8" matches "text/html".
                    if (type.split(";")[0].trim().equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable type " + type + " " + fromURI);
                    }
                }
            }
            // This is -1 when the server sends no length, and receivers then get TOTAL_BYTES of
            // -1.
            final long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before each read, so it takes effect within one 8 KB
                // buffer.
                while (!cancelled.contains(fromURI) && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    final long now = System.currentTimeMillis();
                    // At most one PROGRESS every 500 ms. The first chunk always reports, since
                    // lastProgressTime starts at 0. The last bytes may go unreported.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        final Intent progress = broadcast(intent, "PROGRESS");
                        progress.putExtra("com.example.ceceli.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.example.ceceli.extra.TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
                // A cancel that lands after the final read still counts as cancelled.
                complete = !cancelled.contains(fromURI);
            } finally {
                // This also runs when a read or write throws, so no partial file is left behind.
                if (!complete) {
                    file.delete();
                }
            }
            return complete;
        } finally {
            connection.disconnect();
        }
    }

    /** A broadcast of the given name carrying the request's extras. */
    private static Intent broadcast(final Intent request, final String name) {
        final Intent intent = new Intent("com.example.ceceli.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell requests apart by the copied extras, such as FROM_URI.
        intent.putExtras(request);
        return intent;
    }

    private void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
