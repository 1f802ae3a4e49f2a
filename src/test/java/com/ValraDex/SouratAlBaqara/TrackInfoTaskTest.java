/*
 * Tests the info tasks against controlled inputs. StreamInfoTask reads a status page from an
 * HttpServer on the loopback address, while AssetTrackInfoTask and FileInfoTask read tags that
 * ShadowMediaMetadataRetriever is primed with. Each test starts its task, then await drives the
 * main looper until the listener has been called the expected number of times. stopServer runs
 * after every test so that port 8089 is free for the next serve.
 */
package com.ValraDex.SouratAlBaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * serve answers only /7.html on this host and port, so the page the listener gets is fetched
	 * from that path, not from /live.
	 */
	private static final String STREAM = "http://127.0.0.1:8089/live";
	private HttpServer server;

	@After
	public void stopServer() {
		// server stays null in tests that never call serve, and after the second test stops it by
		// hand.
		if (server != null)
			server.stop(0);
	}

	/** Serves page at /7.html with the given HTTP status. */
	private void serve(final int code, final String page) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// The body length is sent whatever the status, so a 404 still carries its text to the
			// task.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** Runs the main looper until the listener has been called count times. */
	private static void await(List<?> calls, int count) throws InterruptedException {
		// Caps the wait at 1000 rounds of 10 ms, about ten seconds. The assert then fails on too
		// few calls or on extra calls already made.
		for (int i = 0; i < 1000 && calls.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(count, calls.size());
	}

	private List<Object> readStatus() throws InterruptedException {
		final List<Object> calls = new ArrayList<>();
		new StreamInfoTask(new StreamInfoTask.DownloadListener() {
			public void onResult(DownloadResult result) {
				calls.add(result);
			}

			public void onError(String html, int errorCode) {
				// Errors are stored as code:html strings, so one list keeps both callbacks in the
				// order they ran, and results may be null.
				calls.add(errorCode + ":" + html);
			}
		}).execute(STREAM);
		return calls;
	}

	@Test
	public void pageWithoutStatusLineGivesErrorMinusOneThenNull() throws Exception {
		String page = "<html><body>Icecast status</body></html>";
		serve(200, page);
		List<Object> calls = readStatus();
		// Expects onError with -1 and the page, then onResult with null.
		await(calls, 2);
		assertEquals("-1:" + page, calls.get(0));
		assertNull(calls.get(1));
	}

	@Test
	public void httpErrorGivesMinusThreeWithBodyAndNoServerGivesMinusTwo() throws Exception {
		serve(404, "not here");
		List<Object> calls = readStatus();
		await(calls, 2);
		assertEquals("-3:not here", calls.get(0));
		// With nothing listening the connection fails, and only the -2 prefix is checked because
		// the message text varies.
		server.stop(0);
		server = null;

		calls = readStatus();
		await(calls, 2);
		assertTrue(calls.get(0).toString().startsWith("-2:"));
		assertNull(calls.get(1));
	}

	@Test
	public void assetTagsAreRead() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio61698/verses_1_5.wav");
		// The shadow looks tags up by data source, so this one is built from the same descriptor,
		// offset and length the task is given.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		final List<TrackInfo> calls = new ArrayList<>();
		new AssetTrackInfoTask(calls::add).execute(afd);
		await(calls, 1);
		assertNull(calls.get(0).title);
		assertEquals("Reciter", calls.get(0).artist);
		assertEquals("2020", calls.get(0).year);
	}

	@Test
	public void remoteFileTagsAreReadAndAnUntaggedFileGivesNull() throws Exception {
		String url = "http://127.0.0.1:8089/Audio61698/verses_6_10.wav";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Verses 6-10");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Al-Baqara");
		final List<TrackInfo> calls = new ArrayList<>();
		new FileInfoTask(calls::add).execute(url);
		new FileInfoTask(calls::add).execute("http://127.0.0.1:8089/untagged.wav");
		await(calls, 2);
		// The two tasks may finish in either order, so the tagged result is the one that is not
		// null.
		TrackInfo tagged = calls.get(0) != null ? calls.get(0) : calls.get(1);
		assertEquals("Verses 6-10", tagged.title);
		assertEquals("Al-Baqara", tagged.album);
		assertTrue(calls.get(0) == null || calls.get(1) == null);
	}
}
