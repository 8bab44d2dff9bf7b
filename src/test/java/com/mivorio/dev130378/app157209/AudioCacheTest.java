/*
 * Robolectric tests for AudioCacheService and the services it starts (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater), run against a local HTTP server that
 * serves a short file, an HTML answer and a long file that pauses midway. Each local broadcast is
 * recorded by name, so a test can wait for a given count of them. Robolectric only queues the
 * services the code under test starts, so each test takes them from that queue and starts them by
 * hand in the order the flow needs. tearDown releases the paused answer before destroying the
 * services and stopping the server.
 */
package com.mivorio.dev130378.app157209;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Broadcasts are delivered on the main looper, so tests idle it in a loop rather than blocking.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every recorded action is taken to begin with P: its first P.length() characters are cut off,
     * and the AudioCache prefix is removed too, leaving names such as DOWNLOADED or
     * FileDownloader.broadcast.PROGRESS.
     */
    private static final String P = "com.mivorio.dev130378.app157209.";
    /**
     * The tests only compare these bytes with the file on disk.
     */
    private static final byte[] SONG = "ID3 not really an mp3".getBytes();

    private HttpServer server;
    private String base;
    /**
     * Holds back the second part of /long.mp3 for up to 10 seconds; tearDown counts it down so a
     * handler still waiting ends at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> events = new ArrayList<>();
    /**
     * The STATUS extra of each STATUS_CHANGE broadcast, in arrival order, so a test can check the
     * whole sequence a download went through.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Every service started through start, destroyed in tearDown whether or not the test finished.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            events.add(action.substring(P.length()).replace("AudioCache.broadcast.", ""));
            if (action.endsWith("STATUS_CHANGE")) {
                states.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request, so a /long.mp3 handler blocked on release does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // The same bytes as /song.mp3 but with an HTML type written in mixed case;
            // anHtmlAnswerIsRefusedAsAnError expects this answer to end in ERROR.
            exchange.getResponseHeaders().add("Content-Type", "Text/HTML; charset=utf-8");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        // 3 MiB sent in two parts: the downloader reports progress after the first 2 MiB, then
        // waits for the test to release the rest.
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // 5 << 19 is 2,621,440 bytes and 1 << 19 is 524,288, which together make the declared
            // 3 << 20, 3,145,728 bytes.
            exchange.sendResponseHeaders(200, 3 << 20);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[5 << 19]);
            body.flush();
            try {
                // If the wait times out, the rest is still written and the answer completes.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupted handler returns without sending the rest of the body.
                return;
            }
            body.write(new byte[1 << 19]);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Only these actions reach recorder; any other broadcast is not in events.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(FileDownloader.BROADCAST_PROGRESS);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_DOWNLOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Counted down first so a handler still sending /long.mp3 is not left waiting while the
        // server stops.
        release.countDown();
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
        server.stop(0);
    }

    /**
     * With a null intent the service is only created, and the test then calls its methods
     * directly; otherwise the intent is delivered once with start id 1.
     */
    private <S extends Service> ServiceController<S> start(Class<S> type, Intent intent) {
        ServiceController<S> controller = Robolectric.buildService(type, intent).create();
        controllers.add(controller);
        if (intent != null) {
            controller.startCommand(0, 1);
        }
        return controller;
    }

    /** Starts the next service of this type that the code under test asked for. */
    private <S extends Service> ServiceController<S> startNext(Class<S> type) {
        Intent intent;
        do {
            // Services of other types queued before the wanted one are taken off the queue and
            // dropped.
            intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return start(type, intent);
    }

    private static Intent action(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    /**
     * Runs up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 seconds, then
     * asserts the exact count, so a surplus of the event fails too.
     */
    private void waitFor(String event, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && events.stream().filter(event::equals).count() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(event + " in " + events, count, events.stream().filter(event::equals).count());
    }

    /** Asks a new AudioCacheService to download url and starts the downloader it asks for. */
    private AudioCacheService download(String url) {
        // The action intent makes the service ask for a FileDownloader, which startNext then runs.
        AudioCacheService service = start(AudioCacheService.class, action("DOWNLOAD", "FROM_URI", url)).get();
        startNext(FileDownloader.class);
        return service;
    }

    @Test
    public void downloadLandsInTheCacheDirectoryIsThenAnsweredFromTheCacheAndDeleted() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = download(url);
        waitFor("DOWNLOADED", 1);
        // Only one status sequence is accepted: queued, then downloading, then downloaded.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        File file = new File(service.getPath(url));
        assertEquals(new File(AudioCacheMap.EMPTY.getDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(service.getItem(url).keep);

        // Each later command gets a new start id: 2, 3 and 4.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 2);
        waitFor("ALREADY_IN_CACHE", 1);

        service.onStartCommand(action("DELETE", "FROM_URI", url), 0, 3);
        waitFor("DELETED", 1);
        assertFalse(file.exists());
        // After DELETE the entry is still found, now with keep false.
        assertFalse(service.getItem(url).keep);

        // The entry stays, but its file is gone: a new request downloads it again.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 4);
        startNext(FileDownloader.class);
        waitFor("DOWNLOADED", 2);
        assertTrue(file.exists());
        // The answer from the cache started no download, so the last one ends the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRefusedAsAnError() throws Exception {
        String url = base + "/page.mp3";
        AudioCacheService service = download(url);
        waitFor("ERROR", 1);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadButAStaleCancelDoesNot() throws Exception {
        String url = base + "/long.mp3";
        AudioCacheService service = start(AudioCacheService.class, action("DOWNLOAD", "FROM_URI", url)).get();
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        waitFor("FileDownloader.broadcast.PROGRESS", 1);

        Intent stale = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 1L);
        downloader.withIntent(stale).startCommand(0, 2);
        // One idle so any broadcast the stale cancel caused is delivered before the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("FileDownloader.broadcast.CANCELLED"));

        service.cancelDownload(url);
        // cancelDownload queues a start intent; it is handed to the same running downloader
        // instead of a new one.
        downloader.withIntent(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService())
                .startCommand(0, 3);
        waitFor("FileDownloader.broadcast.CANCELLED", 1);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Lets the paused answer finish after the downloader is destroyed; a second CANCELLED is
        // expected then, and no DOWNLOADED.
        release.countDown();
        waitFor("FileDownloader.broadcast.CANCELLED", 2);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getPath(url)).exists());
        assertFalse(events.contains("DOWNLOADED"));
    }

    @Test
    public void aForcedDownloadReplacesTheCachedFile() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = download(url);
        waitFor("DOWNLOADED", 1);
        File file = new File(service.getPath(url));
        // Overwritten so the check below can tell that the forced download replaced the file.
        Files.write(file.toPath(), "old".getBytes());

        Intent forced = action("DOWNLOAD", "FROM_URI", url).putExtra(P + "extra.OVERWRITE", true);
        service.onStartCommand(forced, 0, 2);
        startNext(FileDownloader.class);
        waitFor("DOWNLOADED", 2);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aCancelWithoutAUriCancelsWhateverIsRunning() throws Exception {
        String url = base + "/long.mp3";
        start(AudioCacheService.class, action("DOWNLOAD", "FROM_URI", url));
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        waitFor("FileDownloader.broadcast.PROGRESS", 1);

        // A cancel with neither URI nor timestamp still stops the one running download.
        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL)).startCommand(0, 2);
        waitFor("FileDownloader.broadcast.CANCELLED", 1);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
    }

    @Test
    public void saveCacheWritesTheIndexThatLoadCacheReadsBackInANewService() throws Exception {
        String url = base + "/song.mp3";
        ServiceController<AudioCacheService> firstController = start(AudioCacheService.class, null);
        AudioCacheService first = firstController.get();
        // Names the index file that SAVE_CACHE writes.
        first.setCurrent("saved_cache.dat");
        first.setState(url, CacheItem.CacheState.DOWNLOADED);
        first.setAvailable(url, true);
        // With ONLY_IF_CHANGED set the save is still expected, as the state and availability above
        // changed the map.
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        startNext(AudioCacheSaver.class);
        waitFor("SAVED", 1);
        // A new process: only the file is left.
        firstController.destroy();
        controllers.remove(firstController);
        // Drops the map kept under this name, so the second service can only get it by reading the
        // file.
        AudioCacheService.putCacheMap("saved_cache.dat", null);

        AudioCacheService second = start(AudioCacheService.class, null).get();
        // LOAD_CACHE comes before setCurrent; the loader is then taken from the queue.
        second.onStartCommand(action("LOAD_CACHE", "FILENAME", "saved_cache.dat"), 0, 1);
        second.setCurrent("saved_cache.dat");
        startNext(AudioCacheLoader.class);
        waitFor("LOADED", 1);
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(url).state);
        // The keep flag is expected back as true along with the state.
        assertTrue(second.getItem(url).keep);
    }

    @Test
    public void anOlderIndexIsMergedIntoTheCurrentOneOnceThenDeleted() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState(url, CacheItem.CacheState.DOWNLOADED);
        // The old index is written straight to the app's files, as a saved index would be.
        AudioCacheSaver.write(RuntimeEnvironment.getApplication(), "old_cache.dat", old);

        AudioCacheService service = start(AudioCacheService.class, null).get();
        service.mergeAndDelete("old_cache.dat");
        service.setCurrent("station_cache.dat");
        // Two loaders are asked for; one ends in LOADED and the other in ERROR, and the entry from
        // the old index is then found in the service.
        startNext(AudioCacheLoader.class);
        waitFor("LOADED", 1);
        startNext(AudioCacheLoader.class);
        waitFor("ERROR", 1);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        // Deletion is not awaited by an event, so the test polls up to 100 rounds, about a second,
        // for the old file to go.
        for (int i = 0; i < 100 && RuntimeEnvironment.getApplication().getFileStreamPath("old_cache.dat").exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("old_cache.dat").exists());

        service.mergeAndDelete("old_cache.dat");
        // With the old file gone, a second merge starts no service.
        assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = start(AudioCacheService.class, null).get();
        service.setCurrent("first_cache.dat");
        service.download(url);
        // Switching the current file before the download runs is the case under test.
        service.setCurrent("second_cache.dat");
        startNext(FileDownloader.class);
        waitFor("FileDownloader.broadcast.DOWNLOADED", 1);
        // The updater started after the download is the one that records it in first_cache.dat.
        startNext(AudioCacheUpdater.class);
        waitFor("DOWNLOADED", 1);
        CacheItem item = AudioCacheLoader.read(RuntimeEnvironment.getApplication(), "first_cache.dat").getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.keep);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.path).toPath()));
        // The current map, for second_cache.dat, gets no entry for the URL.
        assertFalse(service.hasEntry(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
