/*
 * Runs the three load tasks against a local HttpServer and temporary files, and checks the
 * IcyMetadata each one delivers. run() executes a task and waits up to ten seconds for its
 * background result. It then idles the main looper so the completion listener stores the result in
 * completed; for MetadataLoadTask it also attaches a listener that records results and error
 * statuses in heard. serve() registers a path that answers only User-Agents starting with Mozilla/
 * and adds Icy headers only to requests sending Icy-MetaData: 1. A fresh server is started before
 * each test and stopped after it.
 */
package com.evrazo.mustafa.ceceli;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoadTaskTest {

    private HttpServer server;
    private IcyMetadata completed;
    private final TaskCompletedListener<IcyMetadata> done = data -> completed = data;
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** A WAV header whose LIST/INFO chunk names the title. */
    static byte[] wav(final String title) {
        final byte[] name = title.getBytes(StandardCharsets.UTF_8);
        // The header is 40 bytes plus the title: RIFF, its size, "WAVEfmt " and a zero size take
        // 20, and LIST, its size, INFOINAM and the name length take 20 more.
        final ByteBuffer bytes = ByteBuffer.allocate(40 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes (40 + n - 8 = 32 + n). The fmt
        // chunk is declared empty, so a reader steps straight on to LIST.
        bytes.put("RIFF".getBytes()).putInt(32 + name.length).put("WAVEfmt ".getBytes()).putInt(0);
        // The LIST size covers INFOINAM, the INAM length and the title: 8 + 4 + n.
        return bytes.put("LIST".getBytes()).putInt(12 + name.length).put("INFOINAM".getBytes()).putInt(name.length)
                .put(name).array();
    }

    /** Serves the body at the path to browsers; the headers go only to requests for Icy metadata. */
    String serve(final String path, final byte[] body, final String... icyHeaders) {
        server.createContext(path, exchange -> {
            if ("1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
                for (int i = 0; i < icyHeaders.length; i += 2) {
                    exchange.getResponseHeaders().add(icyHeaders[i], icyHeaders[i + 1]);
                }
            }
            // Any other User-Agent gets 403 with no body, so a task that does not send a browser
            // agent reads nothing.
            final boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla/");
            exchange.sendResponseHeaders(browser ? 200 : 403, browser ? body.length : -1);
            exchange.getResponseBody().write(browser ? body : new byte[0]);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private <T> IcyMetadata run(final BaseLoadTask<T> task, final T source) throws Exception {
        if (task instanceof MetadataLoadTask) {
            ((MetadataLoadTask) task).setListener(new MetadataLoadTask.Listener() {
                @Override public void onResultReceived(final IcyMetadata result) {
                    heard.add(result);
                }

                @Override public void onErrorStatus(final String uri, final int statusCode) {
                    heard.addAll(asList(statusCode, uri));
                }
            });
        }
        task.execute(source);
        // get() blocks until the background work ends, and idling afterwards lets the result reach
        // the done listener on the main thread.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // completed is shared by every run in a test and holds the latest result.
        return completed;
    }

    @Test
    public void metadataReadsTheStatusPageBesideTheStream() throws Exception {
        final String page = serve("/7.html", "<html><body>3,1,9,100,2,128,Artist - Song, live</body></html>".getBytes());
        // The stream URL /;stream.mp3 sits beside /7.html, the only path served. The six numbers
        // come first and the title is the rest, so its own comma stays in.
        final IcyMetadata result = run(new MetadataLoadTask(done), page.replace("7.html", ";stream.mp3"));
        assertEquals("Artist - Song, live", result.getStreamTitle());
        // Mapping from the page 3,1,9,100,2,128: current listeners 3, online 1, peak 9, max 100,
        // unique 2, bitrate 128.
        assertEquals(asList(1, 3, 2, 9, 100, 128), asList(result.online, result.currentListeners,
                result.uniqueListeners, result.peakListeners, result.maxListeners, result.bitrate));
        // A success reaches the Listener once, as the same object.
        assertEquals(asList(result), heard);
    }

    @Test
    public void metadataReportsUnreachableServerAndMalformedPage() throws Exception {
        final String down;
        // The socket is closed on leaving the block, so the port it held is free and nothing
        // answers there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            down = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        }
        final String bad = serve("/7.html", "<html><body>no status here</body></html>".getBytes()).replace("7.html", "live");
        assertSame(IcyMetadata.empty(), run(new MetadataLoadTask(done), down));
        assertSame(IcyMetadata.empty(), run(new MetadataLoadTask(done), bad));
        // Each failure reports a status code and the URI to onErrorStatus, and completion still
        // delivers the shared empty instance.
        assertEquals(asList(-1, down, -3, bad), heard);
    }

    @Test
    public void assetGivesItsTitleOrNothing() throws Exception {
        // low_tone.wav carries no title, so the task returns the empty instance.
        assertSame(IcyMetadata.empty(), run(new AssetLoadTask(done),
                RuntimeEnvironment.getApplication().getAssets().openFd("low_tone.wav")));
        assertEquals("Bell, ding", run(new AssetLoadTask(done), descriptor(wav("Bell, ding"))).getStreamTitle());
        final byte[] mp3 = new byte[400];
        // The title follows TAG at offset 272, the start of the final 128 bytes of the 400, where
        // an ID3v1 tag sits.
        System.arraycopy("TAGOld song".getBytes(), 0, mp3, 272, 11);
        assertEquals("Old song", run(new AssetLoadTask(done), descriptor(mp3)).getStreamTitle());
    }

    /**
     * Wraps the bytes in a temporary file so the task reads them through a descriptor like an
     * asset's, from offset 0 for their full length.
     */
    private static AssetFileDescriptor descriptor(final byte[] bytes) throws IOException {
        final File file = File.createTempFile("track", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                bytes.length);
    }

    @Test
    public void streamGivesIcyHeadersOrTheTitleInItsFirstBytes() throws Exception {
        // With Icy headers present, the station name becomes the title and icy-br the bitrate; the
        // body is empty.
        final IcyMetadata radio = run(new StreamLoadTask(done),
                serve("/radio", new byte[0], "icy-name", "Test FM", "icy-br", "128"));
        assertEquals(asList("Test FM", 128), asList(radio.getStreamTitle(), radio.bitrate));
        // Without Icy headers, the task reads the stream's first bytes and finds the WAV's INAM
        // title.
        assertEquals("Bell, ding", run(new StreamLoadTask(done), serve("/bell.wav", wav("Bell, ding"))).getStreamTitle());
        // Two bytes are too short to hold a header, so no title is found.
        assertSame(IcyMetadata.empty(), run(new StreamLoadTask(done), serve("/tone.wav", new byte[]{'R', 'I'})));
    }
}
