package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's remote media hosts (the web hosts of its tracks and podcast feeds, and its
 * Shoutcast stream server), for tries and tests on this machine (loopback only).
 * - /NAME: the file NAME of the folder; in a feed (.xml, .rss) "http://localhost:8765" is replaced
 *   by this server's own address, so its enclosures point here on any port.
 * - /stream: a live stream, the folder's tone.wav played in a loop in real time.
 * - /7.html: the stream's Shoutcast status line "current,status,peak,max,unique,bitrate,songtitle",
 *   from the listeners connected to /stream (unique: their distinct addresses).
 * Run: java stubs/server/MediaServer.java [folder [port]]  (defaults stubs/media and 8765)
 */
public class MediaServer {

	public static final int DEFAULT_PORT = 8765;
	static final int MAX_LISTENERS = 32;
	static final String STREAM_TITLE = "Test tone";

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File folder;
	private final List<String> listeners = new ArrayList<>();
	private int peakListeners;

	private MediaServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.setExecutor(executor);
		server.start();
	}

	/** Serves the folder on the port (0: any free one) until stop(). */
	public static MediaServer start(int port, File folder) throws IOException {
		return new MediaServer(port, folder);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/media");
		MediaServer s = start(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT, folder);
		System.out.println("Serving " + folder + " on http://localhost:" + s.getPort() + "/ (stream: /stream)");
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/stream")) {
				stream(exchange);
			} else if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
						+ statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(folder, path.substring(1));
				if (path.contains("..") || !file.isFile()) {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				} else if (path.endsWith(".xml") || path.endsWith(".rss")) {
					String feed = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
					String self = "http://" + exchange.getRequestHeaders().getFirst("Host");
					send(exchange, 200, "application/rss+xml", feed.replace("http://localhost:8765", self)
							.getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, path.endsWith(".wav") ? "audio/wav" : path.endsWith(".mp3") ? "audio/mpeg"
							: "application/octet-stream", Files.readAllBytes(file.toPath()));
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	synchronized String statusLine() {
		int bitrate = bitrate();
		return listeners.size() + "," + (bitrate > 0 ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
				+ new HashSet<>(listeners).size() + "," + bitrate + "," + STREAM_TITLE;
	}

	private int bitrate() {
		try {
			return format(Files.readAllBytes(new File(folder, "tone.wav").toPath())).getInt(8) * 8 / 1000;
		} catch (IOException e) {
			return 0;
		}
	}

	/** The tone's "fmt " fields (byte rate at 8); tone.wav is a plain PCM WAV with a 44-byte header. */
	private static ByteBuffer format(byte[] wav) {
		return ByteBuffer.wrap(wav, 20, 16).slice().order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The tone's header with an open-ended length, then its samples over and over, at its byte rate. */
	private void stream(HttpExchange exchange) throws IOException {
		byte[] wav = Files.readAllBytes(new File(folder, "tone.wav").toPath());
		int byteRate = format(wav).getInt(8);
		byte[] header = wav.clone();
		ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, Integer.MAX_VALUE).putInt(40, Integer.MAX_VALUE - 36);
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			listeners.add(address);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(header, 0, 44);
			int chunk = byteRate / 4;
			for (int at = 44; ; at = (at + chunk < wav.length) ? at + chunk : 44) {
				out.write(wav, at, Math.min(chunk, wav.length - at));
				out.flush();
				Thread.sleep(250);
			}
		} catch (IOException e) {
			// the listener left
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (this) {
				listeners.remove(address);
			}
		}
	}
}
