package com.mivorio.dev130378.app157209;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** A local HTTP server for playlist files and a recorder of local broadcasts, for the audio core tests */
final class AudioTestSupport
{
	/** Serves each path's text (a missing path gets 404) on 127.0.0.1 at a free port */
	static HttpServer serve(final Map<String, String> files) throws IOException
	{
		// Port 0 lets the system choose a free port; url() reads the one chosen.
		return serve(files, 0);
	}

	/** The same on the given port (0: a free one) */
	static HttpServer serve(final Map<String, String> files, int port) throws IOException
	{
		// A backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String body = files.get(exchange.getRequestURI().getPath());
			if (body == null)
				exchange.sendResponseHeaders(404, -1);
			else
			{
				byte[] bytes = body.getBytes("UTF-8");
				// The length in bytes, not characters, since UTF-8 text may need more bytes than
				// it has characters.
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
			}
			// Closes the exchange on both the 404 and the 200 paths.
			exchange.close();
		});
		// Requests are handled on the server's own thread, so code under test can fetch from it
		// while the test thread waits.
		server.start();
		return server;
	}

	static String url(HttpServer server, String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Records the local broadcasts with the given actions, delivered by idle() */
	static List<Intent> record(String... actions)
	{
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions)
			filter.addAction(action);
		Context context = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override public void onReceive(Context c, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static void idle()
	{
		// Runs every task due on the main looper, including queued local broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AudioTestSupport()
	{
	}
}
