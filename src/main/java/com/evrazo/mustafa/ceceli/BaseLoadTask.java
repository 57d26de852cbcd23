package com.evrazo.mustafa.ceceli;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads a track's or a stream's metadata in the background and hands it to its listener on the
 * main thread; a failure, or a source that carries nothing, gives {@link IcyMetadata#empty()}.
 */
public abstract class BaseLoadTask<Params> extends AsyncTask<Params, Void, IcyMetadata> {

    /**
     * Tag for the warning logged when load throws.
     */
    private static final String TAG = "BaseLoadTask";
    /** Sent as the User-Agent: some stream servers answer only browsers. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)"
            + " Chrome/120.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MS = 15000;

    private final TaskCompletedListener<IcyMetadata> listener;

    BaseLoadTask(final TaskCompletedListener<IcyMetadata> listener) {
        this.listener = listener;
    }

    /** The metadata of the source, or null when it carries none. */
    abstract IcyMetadata load(Params source) throws IOException;

    @Override
    protected final IcyMetadata doInBackground(final Params... params) {
        IcyMetadata result = null;
        try {
            // Only the first parameter is read; any others are ignored.
            result = load(params[0]);
        }
        catch (IOException e) {
            Log.w(TAG, "Could not read the metadata", e);
        }
        // A null from load and an IOException both become the shared empty metadata, so listeners
        // never get null.
        return result != null ? result : IcyMetadata.empty();
    }

    @Override
    protected void onPostExecute(final IcyMetadata result) {
        // With no listener the result is dropped.
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /** An HTTP GET of the URL, sent as a browser would. */
    static HttpURLConnection open(final URL url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    /** Metadata holding only the title, or null when the title is null or blank. */
    static IcyMetadata titled(final String title) {
        return title == null || title.isEmpty() ? null : new IcyMetadata(0, 0, 0, 0, 0, 0, title);
    }

    /** Text of a tag field, without its NUL padding and outer blanks. */
    static String text(final byte[] bytes, final int offset, final int length, final Charset charset) {
        // The replace drops NULs anywhere in the field, not only those trailing it.
        return new String(bytes, offset, length, charset).replace("\0", "").trim();
    }

    /** The next four bytes as ASCII: a RIFF chunk id, or a file's magic. */
    static String readId(final DataInputStream in) throws IOException {
        final byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, StandardCharsets.US_ASCII);
    }

    /**
     * The title (INAM chunk of the LIST/INFO chunk) of a RIFF file such as a WAV, read after its
     * "RIFF" id; null when the file ends without one.
     */
    static String readRiffTitle(final DataInputStream in) throws IOException {
        // Skips the 4-byte RIFF size and the 4-byte form type, such as "WAVE".
        in.skipBytes(8);
        try {
            while (true) {
                final String id = readId(in);
                // RIFF sizes are little-endian, while readInt reads big-endian.
                final int size = Integer.reverseBytes(in.readInt());
                if ("INAM".equals(id)) {
                    final byte[] title = new byte[size];
                    in.readFully(title);
                    return text(title, 0, size, StandardCharsets.UTF_8);
                }
                // Reading the list type uses up 4 bytes of the LIST body; that is why the skip
                // below takes 4 off for a LIST.
                if ("LIST".equals(id) && "INFO".equals(readId(in))) {
                    continue; // its sub-chunks follow, walked like the file's own
                }
                // Chunk bodies are padded to even length. For example, a chunk of size 7 skips 8
                // bytes, and a LIST of size 26 whose type is not INFO skips 26 - 4 = 22.
                in.skipBytes(size + (size & 1) - ("LIST".equals(id) ? 4 : 0));
            }
        }
        catch (EOFException e) {
            return null;
        }
    }
}
