/*
 * Runs the app's metadata tasks under Robolectric against a local HTTP server and checks what each
 * one hands to its callback. Each test sets the page text and starts a task. It then calls run,
 * which waits for the background work and drains the main looper so the callback has fired before
 * the shared calls list is read. Every callback appends to that one list, so it is cleared between
 * sub-cases within a test. Stream status comes from the served page, while file tags come from
 * metadata registered with Robolectric's retriever shadow.
 */
package com.mivorio.dev130378.app157209;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Volatile because the test thread sets it and the server's handler thread reads it.
     */
    private volatile String page;
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which streamUrl reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths under /7.html are served, and other paths get the server's 404, so the stream
        // tests pass only if the task fetches this page from the stream URL's host.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes("UTF-8");
                // The content length is the byte count of the UTF-8 body, which can differ from
                // the string length.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Waits for the started task and returns what its callback got, in order */
    private List<Object> run(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until the background work ends, but the result is delivered on the main
        // looper, which Robolectric runs only when idled, so idle() must come before calls is
        // read.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    private StreamMetadataTask streamTask() {
        return new StreamMetadataTask(new StreamMetadataTask.LoadCallback() {
            @Override
            public void onLoaded(LoadResult result) {
                calls.add(result);
            }

            @Override
            public void onError(String html, int errorCode) {
                calls.add(errorCode);
                calls.add(html);
            }
        });
    }

    private final TrackInfoTask.Callback trackInfoCallback = new TrackInfoTask.Callback() {
        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            calls.add(trackInfo);
        }
    };

    @Test
    public void streamStatusPageGivesTheStreamsStatus() throws Exception {
        // Fields are read in comma order as current, online, peak, max and unique listeners and
        // bitrate; everything after the sixth comma, commas included, becomes the description.
        page = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";

        LoadResult result = (LoadResult) run(streamTask().execute(streamUrl())).get(0);

        assertEquals(1, calls.size());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Live", result.getDescription());
    }

    @Test
    public void badStatusPagesGiveTheirCodeAndTextThenTheEmptyResult() throws Exception {
        // A body with no comma list is expected to give -1, then the empty result through
        // onLoaded.
        page = "<HTML><BODY>Stream not found</BODY></HTML>";
        assertEquals(List.of(-1, page, LoadResult.empty()), run(streamTask().execute(streamUrl())));

        calls.clear();
        // A non-numeric field ("on" where the online flag belongs) is expected to give -3.
        page = "<html><body>12,on,40,100,9,128,Song</body></html>";
        assertEquals(List.of(-3, page, LoadResult.empty()), run(streamTask().execute(streamUrl())));

        calls.clear();
        // With the server stopped the connection fails, giving -2 and a null page; these asserts
        // are separate because List.of rejects null elements.
        server.stop(0);
        List<Object> unreachable = run(streamTask().execute(streamUrl()));
        assertEquals(-2, unreachable.get(0));
        assertNull(unreachable.get(1));
        // The empty result handed over must be the very instance that empty() returns, not just an
        // equal one.
        assertSame(LoadResult.empty(), unreachable.get(2));
    }

    @Test
    public void assetTagsComeBackAsTrackInfo() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("tone.mp3");
        // Robolectric's retriever decodes nothing: it gives the tags registered for a source,
        // here those that tone.mp3 holds.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        // The shadow matches by data source, so this source must use the same descriptor, offset
        // and length that the task passes to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Test Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        TrackInfo info = (TrackInfo) run(new AssetMetadataTask(trackInfoCallback).execute(file)).get(0);

        assertEquals("Test Tone", info.title);
        assertEquals("Mivorio", info.artist);
        assertEquals("Tests", info.album);
        assertEquals("2026", info.year);
    }

    @Test
    public void remoteFileInfoComesBackAsTrackInfoOrNullWhenUnreadable() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // Tags are keyed by the URL string, so /song.mp3 need not exist on the server.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");

        TrackInfo info = (TrackInfo) run(new HtmlFetchTask(trackInfoCallback).execute(url)).get(0);
        assertEquals("Song", info.title);
        assertEquals("Band", info.artist);
        // A tag that was never registered comes back null.
        assertNull(info.album);

        calls.clear();
        String missing = url.replace("song", "missing");
        // Registering an exception for this source makes the retriever throw it, and the task is
        // expected to report that as a null TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        assertNull(run(new HtmlFetchTask(trackInfoCallback).execute(missing)).get(0));
    }
}
