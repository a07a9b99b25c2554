package com.mivorio.dev710560.app784255;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its Shoutcast server: the page /7.html beside the stream, whose
 * body is the line "current,status,peak,max,unique,bitrate,songtitle". The listener gets the
 * metadata, or TrackMetadata.empty() when there is none. A DownloadListener is told of a failure
 * first, with the page and a code: the HTTP status of an error answer, NO_STATUS_LINE for a page
 * without a status line, BAD_STATUS_LINE for a malformed one, or UNREACHABLE (page null).
 */
public class MetadataTask extends TrackInfoTask<String, TrackMetadata> {

	public interface DownloadListener extends TrackInfoTask.Listener {
		void onError(String html, int code);
	}

	static final int NO_STATUS_LINE = -1;
	static final int UNREACHABLE = -2;
	static final int BAD_STATUS_LINE = -3;

	private final TrackInfoTask.Listener listener;
	private String html;
	private int code;

	public MetadataTask(TrackInfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			// A Shoutcast server gives the status page to browsers only; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int status = connection.getResponseCode();
			html = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			if (status != HttpURLConnection.HTTP_OK) {
				return fail(status);
			}
			String page = html.toLowerCase(Locale.US);
			int start = page.indexOf("<body>");
			int end = page.indexOf("</body>", start);
			if ((start < 0) || (end < 0)) {
				return fail(NO_STATUS_LINE);
			}
			String[] f = html.substring(start + 6, end).trim().split(",", 7);
			if (f.length < 7) {
				return fail(BAD_STATUS_LINE);
			}
			return new TrackMetadata(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
					Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), f[6]);
		} catch (NumberFormatException e) {
			return fail(BAD_STATUS_LINE);
		} catch (IOException e) {
			html = null;
			return fail(UNREACHABLE);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private TrackMetadata fail(int code) {
		this.code = code;
		return null;
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if ((metadata == null) && (listener instanceof DownloadListener)) {
			((DownloadListener) listener).onError(html, code);
		}
		listener.onMetadataLoaded((metadata != null) ? metadata : TrackMetadata.empty());
	}
}
