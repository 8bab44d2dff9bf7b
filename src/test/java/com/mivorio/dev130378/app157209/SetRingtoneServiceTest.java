/*
 * Checks that SetRingtoneService, started with an AudioItem and a ringtone type, makes the item's
 * sound the default for that type and broadcasts RINGTONE_SET, or broadcasts ERROR. setSound does
 * each run: it registers a local receiver, builds the intent, runs the IntentService on the test
 * thread, and returns the actions the receiver got, in order. The first test reads the new sound's
 * MediaStore row and bytes back. The second serves a file from a local HttpServer, then asks for a
 * path that server has no context for.
 */
package com.mivorio.dev130378.app157209;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The receiver's filter actions and the intent's extra keys are all built from this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev130378.app157209.SetRingtoneService.";

    /** Starts the service as a screen does and returns the actions it broadcast */
    private List<String> setSound(AudioItem item, int type) {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service runs so that what it broadcasts while
        // handling lands in actions. Each call registers a new receiver with its own list.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so the list is complete when
        // this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        return actions;
    }

    @Test
    public void assetBecomesTheNotificationSound() throws IOException {
        AudioItem item = new AudioItem("tone.mp3", AudioItem.Type.FILE, "Test Tone", null, null, null, null);

        // Exactly one broadcast is expected: RINGTONE_SET, with no ERROR.
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), setSound(item, RingtoneManager.TYPE_NOTIFICATION));

        Context context = RuntimeEnvironment.getApplication();
        // The default notification sound now points at a MediaStore row, which is read back for
        // its title, relative path and notification flag.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        Cursor row = context.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.Media.IS_NOTIFICATION}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Test Tone", row.getString(0));
        assertEquals("Notifications/", row.getString(1));
        assertEquals(1, row.getInt(2));
        row.close();
        InputStream in = context.getContentResolver().openInputStream(sound);
        // Only the byte count of the stored sound is checked.
        assertEquals(655, in.readAllBytes().length);
        in.close();
    }

    @Test
    public void remoteFileBecomesTheAlarmSoundAndAMissingOneGivesError() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The declared length, 3, matches the three bytes written.
                exchange.sendResponseHeaders(200, 3);
                exchange.getResponseBody().write(new byte[] {1, 2, 3});
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            AudioItem item = new AudioItem(base + "song.mp3", AudioItem.Type.FILE, "Song", null, null, null, null);
            assertEquals(List.of(PREFIX + "RINGTONE_SET"), setSound(item, RingtoneManager.TYPE_ALARM));
            Context context = RuntimeEnvironment.getApplication();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
            InputStream in = context.getContentResolver().openInputStream(sound);
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
            in.close();

            // No context serves this path, so the server answers 404, and the service is expected
            // to broadcast only ERROR.
            AudioItem missing = new AudioItem(base + "missing.mp3", AudioItem.Type.FILE, "Missing", null, null, null, null);
            assertEquals(List.of(PREFIX + "ERROR"), setSound(missing, RingtoneManager.TYPE_RINGTONE));
        }
        finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }
}
