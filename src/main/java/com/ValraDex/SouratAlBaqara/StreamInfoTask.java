/*
 * Fetches and parses a SHOUTcast status line off the UI thread. doInBackground derives the status
 * page url from the stream url, reads the page and hands its text to parse. On failure it records
 * errorText and errorCode in fields, which onPostExecute later passes to the listener. Those
 * fields are written on the worker thread and read on the UI thread after AsyncTask delivers the
 * result.
 */
package com.ValraDex.SouratAlBaqara;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream from its SHOUTcast server: the page /7.html on the stream's
 * host and port, whose body is one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class StreamInfoTask extends TrackInfoTask<String> {

	/**
	 * Receives the stream's status on the UI thread. On failure onError comes first, then
	 * onResult(null).
	 */
	public interface DownloadListener {
		void onResult(DownloadResult result);

		/**
		 * @param html the page text, or the error message when no page came
		 * @param errorCode -1 the page body is not a status line, -2 no connection, -3 an HTTP error
		 */
		void onError(String html, int errorCode);
	}

	/**
	 * Captures what lies between the body tags, across line breaks and in any letter case; the
	 * lazy .*? stops at the first closing tag.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final DownloadListener listener;
	private String errorText;
	private int errorCode;

	public StreamInfoTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... urls) {
		String page;
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(urls[0]);
			int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
			// Only the host and port are kept, and the stream's own scheme and path are replaced
			// by http and /7.html.
			connection = (HttpURLConnection) new URL("http", stream.getHost(), port, "/7.html").openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// A SHOUTcast server sends the status page only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// For 4xx and 5xx codes the body is in the error stream, which may be null, in which
			// case the status message becomes the text.
			if (connection.getResponseCode() >= 400) {
				InputStream error = connection.getErrorStream();
				errorText = error != null ? readText(error) : connection.getResponseMessage();
				errorCode = -3;
				return null;
			}
			page = readText(connection.getInputStream());
		}
		catch (IOException e) {
			errorText = e.toString();
			errorCode = -2;
			return null;
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}

		DownloadResult result = parse(page);
		if (result == null) {
			errorText = page;
			errorCode = -1;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result == null)
			listener.onError(errorText, errorCode);
		listener.onResult((DownloadResult) result);
	}

	/**
	 * The status in the page's body, or null when the body is not a status line.
	 */
	@SuppressWarnings("deprecation")
	static DownloadResult parse(String page) {
		Matcher m = BODY.matcher(page);
		// Without a body tag the whole page is parsed. fromHtml strips markup and turns entities
		// such as &amp; back into characters before the split.
		String body = Html.fromHtml(m.find() ? m.group(1) : page).toString().trim();
		// The limit 7 keeps commas inside the song title: "3,1,10,100,2,128,A, B" splits into six
		// numbers and the title "A, B".
		String[] fields = body.split(",", 7);
		// An empty body splits into one field, so it is rejected here too.
		if (fields.length < 7)
			return null;
		int[] n = new int[6];
		try {
			for (int i = 0; i < 6; i++)
				n[i] = Integer.parseInt(fields[i].trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
		return new DownloadResult(n[0], n[1], n[2], n[3], n[4], n[5], fields[6]);
	}

	private static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
		finally {
			in.close();
		}
	}
}
