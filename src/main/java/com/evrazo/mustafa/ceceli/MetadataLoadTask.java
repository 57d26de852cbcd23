package com.evrazo.mustafa.ceceli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from the SHOUTcast-style page 7.html beside it on its server
 * (scheme://host:port/7.html), whose body is "current listeners,status,peak listeners,max
 * listeners,unique listeners,bitrate,song title"; the song title may hold commas.
 */
public class MetadataLoadTask extends BaseLoadTask<String> {

    /** Error status: the server could not be reached (no connection, or it broke off). */
    public static final int STATUS_UNREACHABLE = -1;
    /** Error status: the server answered, but with no status page (not 200, or not the status line). */
    public static final int STATUS_NO_STATUS_PAGE = -3;

    /**
     * (?is) makes the match case-insensitive and lets the lazy title group span commas and
     * newlines up to the blanks before </body>. For example, "<body>3,1,10,100,7,128,A, B</body>"
     * gives title "A, B".
     */
    private static final Pattern STATUS_LINE = Pattern.compile(
            "(?is)<body[^>]*>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>");

    /** Told on the main thread of the metadata read, or of the error status of the load. */
    public interface Listener {
        void onResultReceived(IcyMetadata result);

        void onErrorStatus(String uri, int statusCode);
    }

    private Listener listener;
    private String uri;
    private int errorStatus;

    public MetadataLoadTask(final TaskCompletedListener<IcyMetadata> listener) {
        super(listener);
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    @Override
    IcyMetadata load(final String streamUri) {
        // Kept so onErrorStatus can name the stream.
        uri = streamUri;
        final String page;
        try {
            final URL stream = new URL(streamUri);
            // Only the protocol, host and port of the stream are kept. A port of -1 means the
            // protocol's default port.
            final HttpURLConnection connection = open(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html"));
            try {
                // Any status but 200 yields an empty page, which fails the match below and gives
                // STATUS_NO_STATUS_PAGE.
                page = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? read(connection.getInputStream()) : "";
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // A malformed URL is an IOException too, so it also ends here.
            errorStatus = STATUS_UNREACHABLE;
            return null;
        }
        final Matcher status = STATUS_LINE.matcher(page);
        if (!status.find()) {
            errorStatus = STATUS_NO_STATUS_PAGE;
            return null;
        }
        // Maps the page order to fields. For "3,1,10,100,7,128,X" this gives online 1, current 3,
        // unique 7, peak 10, max 100 and bitrate 128.
        return new IcyMetadata(number(status, 2), number(status, 1), number(status, 5), number(status, 3),
                number(status, 4), number(status, 6), status.group(7));
    }

    @Override
    protected void onPostExecute(final IcyMetadata result) {
        if (listener != null) {
            // errorStatus stays 0 unless load failed.
            if (errorStatus != 0) {
                listener.onErrorStatus(uri, errorStatus);
            }
            else {
                listener.onResultReceived(result);
            }
        }
        // The TaskCompletedListener is told as well; after an error it gets the empty metadata.
        super.onPostExecute(result);
    }

    private static int number(final Matcher status, final int group) {
        return Integer.parseInt(status.group(group));
    }

    private static String read(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        // The body is decoded as UTF-8 whatever charset the server declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
