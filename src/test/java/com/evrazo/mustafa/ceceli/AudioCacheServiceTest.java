/*
 * Tests AudioCacheService against a local HttpServer, where /a.mp3 serves eight bytes and records
 * the Accept header, /page.mp3 serves an HTML page and /slow.mp3 sends a long body slowly. A
 * receiver on the LocalBroadcastManager collects every cache broadcast in arrival order, so a test
 * waits with hostUntil for a named one and then reads its extras. Commands reach the service
 * through onStartCommand with actions and extras that share the X prefix, while AppHost delivers
 * the intents the service starts and runs the main looper.
 */
package com.evrazo.mustafa.ceceli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every extra key the service reads or sends starts with this prefix.
     */
    private static final String X = "com.example.ceceli.extra.";
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    /**
     * accept and hits are written by the server's handler threads and read by the test thread,
     * hence volatile.
     */
    private volatile String accept;
    private volatile int hits;
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.example.ceceli.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a.mp3", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, "audio/mpeg", AUDIO);
        });
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", new byte[1]));
        server.createContext("/slow.mp3", this::dribble);
        server.start();
        // The host is built after the server is up, with 400 ms tracks, and its cache service is
        // the one under test.
        host = new AppHost(400);
        service = host.cacheService;
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        hits++;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Sends a little at a time, for up to 5 s or until the client goes away. */
    private void dribble(HttpExchange ex) throws IOException {
        // The declared length of 1 MiB is never reached: 250 KiB go out over about 5 s, so a
        // download is still running when a test cancels it, and a write failing after the client
        // leaves just ends the loop.
        ex.sendResponseHeaders(200, 1 << 20);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < 250; i++) {
                out.write(new byte[1024]);
                out.flush();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // The download was stopped.
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns the first collected broadcast with that action, or null if none has arrived yet.
     */
    private Intent broadcast(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.example.ceceli.AudioCache.broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    private void hostUntil(String name) throws Exception {
        host.run(() -> broadcast(name) != null);
    }

    private void command(String action, String uri) {
        service.onStartCommand(new Intent("com.example.ceceli.AudioCache.action." + action)
                .putExtra(X + "FROM_URI", uri), 0, 1);
    }

    /**
     * Writes the bytes at the path the map would pick for the URI and marks the entry downloaded,
     * so a test starts with a cache hit without touching the server.
     */
    private File cachedFile(String uri) throws IOException {
        final File file = new File(service.cacheMap.createPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.cacheMap.setPath(uri, file.getPath());
        service.setDownloaded(uri, true);
        return file;
    }

    @Test
    public void downloadFetchesIntoTheCacheThenAutoplays() throws Exception {
        final String uri = url("/a.mp3");
        final PendingIntent play = PendingIntent.getBroadcast(
                app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent("com.example.ceceli.AudioCache.action.DOWNLOAD")
                .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        // The download goes to the foreground at once with the download notification, which stays
        // up until it ends.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());

        hostUntil("DOWNLOADED");
        final String path = broadcast("DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertEquals(path, broadcast("DOWNLOADING").getStringExtra(X + "TO_PATH"));
        assertTrue(path.startsWith(service.getDirectory() + "/") && path.endsWith("a.mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        final List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        // Status changes must come in the order queued, downloading, downloaded; then the
        // foreground state ends and the autoplay PendingIntent fires as the first broadcast sent.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadOfACachedUriFetchesNothing() throws Exception {
        final String uri = url("/a.mp3");
        final File file = cachedFile(uri);
        command("DOWNLOAD", uri);
        // A cache hit only broadcasts the existing path: no service is started, the server gets no
        // request and no foreground notification is shown, so its id stays 0.
        hostUntil("ALREADY_IN_CACHE");
        assertEquals(file.getPath(), broadcast("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, hits);
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        final String uri = url("/a.mp3");
        final File file = cachedFile(uri);
        command("DELETE", uri);
        hostUntil("DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void savedCacheComesBackInAFreshService() throws Exception {
        // The file has not been written yet, so switching to it broadcasts ERROR first.
        service.switchCache("saved.dat", false);
        hostUntil("ERROR"); // no such file yet
        final String uri = url("/a.mp3");
        final File file = cachedFile(uri);
        service.setPosition(uri, 1234);
        service.setStatus("http://host/b.mp3", CacheItem.Status.QUEUED);
        service.onStartCommand(new Intent("com.example.ceceli.AudioCache.action.SAVE_CACHE"), 0, 1);
        hostUntil("SAVED");

        // The fresh instance must read back from the saved file the path, the position of 1234 and
        // the QUEUED status of an entry never downloaded.
        host.stop(AudioCacheService.class);
        AudioCacheService.registerCacheMap("saved.dat", null);
        service = host.start(AudioCacheService.class, null);
        service.switchCache("saved.dat", false);
        hostUntil("LOADED");
        assertTrue(service.isCached(uri));
        assertEquals(file.getPath(), service.getPath(uri));
        assertEquals(1234, service.getItem(uri).position);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://host/b.mp3").status);
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // Bound to the server's address and then closed, this socket leaves a port that refuses
        // connections; with the unhandled path and the HTML reply, that gives three ways for a
        // download to fail, each of which must end in ERROR with a non-empty FILE extra and no
        // file left.
        final ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
        closed.close();
        for (String uri : new String[] {url("/missing.mp3"), url("/page.mp3"),
                "http://127.0.0.1:" + closed.getLocalPort() + "/a.mp3"}) {
            broadcasts.clear();
            command("DOWNLOAD", uri);
            hostUntil("ERROR");
            assertFalse(broadcast("ERROR").getStringExtra(X + "FILE").isEmpty());
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getPath(uri)).exists());
        }
        // With no active network, download returns false at once and starts no service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(service.download(url("/a.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final String uri = url("/slow.mp3");
        command("DOWNLOAD", uri);
        // Waiting for bytes on disk makes sure the cancel reaches a download that is running; it
        // must end CANCELLED with the partial file removed and the foreground state over.
        host.run(() -> new File(service.getPath(uri)).length() > 0);
        app.startService(new Intent("com.example.ceceli.FileDownloader.action.CANCEL", null, app,
                FileDownloader.class).putExtra(X + "FROM_URI", uri));
        host.run(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsSavedByTheUpdater() throws Exception {
        final String uri = url("/a.mp3");
        service.switchCache("first.dat", false);
        command("DOWNLOAD", uri);
        // The cache is switched while the download runs, so the finished entry must be missing
        // from the second map and be written to first.dat instead, as a fresh map read from that
        // file shows.
        service.switchCache("second.dat", false);
        hostUntil("DOWNLOADED");
        assertFalse(service.contains(uri));
        final AudioCacheMap first = new AudioCacheMap(8, null);
        first.readFrom(app, "first.dat");
        assertTrue(first.isCached(uri));
        assertEquals(broadcast("DOWNLOADED").getStringExtra(X + "TO_PATH"), first.getPath(uri));
    }

    @Test
    public void mapDropsItsOldestEntriesPastCapacity() throws Exception {
        final String uri = url("/a.mp3");
        final File file = cachedFile(uri);
        // A directory with a child cannot be deleted as a single file, so pushing its entry out
        // yields ERROR with the unable_to_delete_file message.
        final File undeletable = new File(service.getDirectory(), "full");
        new File(undeletable, "x").mkdirs();
        service.cacheMap.setPath("http://host/full", undeletable.getPath());
        // Adding cacheSize() new entries pushes out the two earlier ones: the cached file is
        // deleted, both entries are gone and the first new entry is still there.
        for (int i = 0; i < AudioCacheService.cacheSize(); i++) {
            service.setItem("http://host/" + i, 0, CacheItem.Status.READY);
        }
        host.run(() -> broadcast("DELETED") != null && broadcast("ERROR") != null);
        assertFalse(file.exists());
        assertEquals(uri, broadcast("DELETED").getStringExtra(X + "FROM_URI"));
        assertEquals(app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                broadcast("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertFalse(service.contains(uri) || service.contains("http://host/full"));
        assertTrue(service.contains("http://host/0"));
    }

    @Test
    public void perScreenCacheFileIsMergedThenDeleted() throws Exception {
        // A screen's own cache file is written, then AudioCacheLoader with MERGE_AND_DELETE must
        // merge its entry into the service, keep the entry the service already had and remove the
        // file.
        final String name = "Audio618854_cache.dat";
        final AudioCacheMap screen = new AudioCacheMap(8, null);
        screen.setDownloaded("http://host/b.mp3", true);
        screen.writeTo(app, name);
        service.setStatus("http://host/c.mp3", CacheItem.Status.READY);
        assertFalse(AudioCacheService.isNotFound(app, name));
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(X + "FILENAME", name).putExtra(X + "MERGE_AND_DELETE", true));
        host.run(() -> broadcast("LOADED") != null && !app.getFileStreamPath(name).exists());
        assertTrue(service.isCached("http://host/b.mp3"));
        assertTrue(service.contains("http://host/c.mp3"));
        assertTrue(AudioCacheService.isNotFound(app, name));
    }
}
