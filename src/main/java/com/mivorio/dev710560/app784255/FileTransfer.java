package com.mivorio.dev710560.app784255;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** HTTP transfer of one file, as FileDownloader uses it. */
public final class FileTransfer {

	public interface ProgressListener {
		/** Called after each block with the byte count read; comes before onProgress. */
		void onBytesRead(long bytes);

		/** Called after each block with the length the server gave (-1 if none); true stops the transfer. */
		boolean onProgress(long totalBytes);
	}

	/** userAgent null keeps the default agent. */
	public static HttpURLConnection openConnection(String url, String acceptType, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (acceptType != null) connection.setRequestProperty("Accept", acceptType);
		if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		return connection;
	}

	/** Compares the response's media type, without parameters such as charset. */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
		String type = connection.getContentType();
		return type != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
	}

	/**
	 * Writes the response body to toFile. An error status throws (FileNotFoundException for 404)
	 * before the file is touched; a transfer that is stopped or broken leaves no file behind.
	 */
	public static void saveToFile(HttpURLConnection connection, File toFile, ProgressListener listener) throws IOException {
		long total = connection.getContentLength();
		boolean complete = false;
		try (InputStream in = connection.getInputStream()) {
			try (OutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					listener.onBytesRead(n);
					if (listener.onProgress(total)) return;
				}
				complete = true;
			} finally {
				if (!complete) toFile.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
