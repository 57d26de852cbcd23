package com.evrazo.mustafa.ceceli;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads what a remote file carries: the icy-name and icy-br headers its server sends when asked
 * with Icy-MetaData, or else the RIFF (WAV) title in its first bytes.
 */
public class StreamLoadTask extends BaseLoadTask<String> {

    private static final int HEAD_SIZE = 8192;

    public StreamLoadTask(final TaskCompletedListener<IcyMetadata> listener) {
        super(listener);
    }

    @Override
    IcyMetadata load(final String url) throws IOException {
        final HttpURLConnection connection = open(new URL(url));
        // Must come before getHeaderField, which connects; a request property cannot be set once
        // connected.
        connection.setRequestProperty("Icy-MetaData", "1");
        try {
            String title = connection.getHeaderField("icy-name");
            final String bitrate = connection.getHeaderField("icy-br");
            // The body is read only when neither header came back.
            if (title == null && bitrate == null) {
                final byte[] head = new byte[HEAD_SIZE];
                final InputStream body = connection.getInputStream();
                int length = 0;
                int count;
                // A read may return fewer bytes than asked, so this loops until 8192 bytes or the
                // end of the stream.
                while (length < head.length && (count = body.read(head, length, head.length - length)) > 0) {
                    length += count;
                }
                // Only the bytes read are parsed, so a short body gives a short stream.
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(head, 0, length));
                return "RIFF".equals(readId(in)) ? titled(readRiffTitle(in)) : null;
            }
            // icy-br may repeat the rate ("128,128"): the first number counts.
            return new IcyMetadata(1, 0, 0, 0, 0, bitrate == null ? 0 : Integer.parseInt(bitrate.split(",")[0].trim()),
                    title);
        }
        finally {
            // Runs on every path, including the early return for RIFF.
            connection.disconnect();
        }
    }
}
