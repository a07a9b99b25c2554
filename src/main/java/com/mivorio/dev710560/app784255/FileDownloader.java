/*
 * Downloads one URL per queued intent to a file and reports each stage as a broadcast:
 * downloading, progress, error, cancelled or downloaded. onHandleIntent runs on the IntentService
 * worker thread, reads the extras and calls downloadFile. downloadFile resolves the target, holds
 * a Wi-Fi lock, and saves the body through FileTransfer with a DownloadTask as progress listener.
 * A cancel request is handled in onStartCommand on the main thread, which sets the volatile flags
 * on the service and on the current task while the worker is still downloading.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written on the main thread by cancel or destroy and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * URL of the intent being handled; cancel requests are matched against it.
	 */
	private volatile String currentUrl;
	DownloadTask task;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file on success, or when the file exists and overwrite is false; returns
	 * null for null arguments or after an IOException has been broadcast as an error.
	 */
	private File downloadFile(String fromPath, String toPath, String acceptType, Collection<String> unacceptableTypes, boolean overwrite) {
		if (fromPath != null && toPath != null) {
			File toFile = new File(toPath);
		
			if (toFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromPath, null, null);
				if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				toFile = new File(toFile, filename);
			}

			// An existing file is kept as a success with no downloading broadcast, so the caller
			// still sends a downloaded broadcast for it.
			if (!overwrite && toFile.exists()) {
				return toFile;
			}
			
			// The lock is not reference counted, so one release frees it; the finally block
			// releases it only if held, and a failed acquire is logged without stopping the
			// download.
			WifiManager.WifiLock wl = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (wl != null) {
					wl.setReferenceCounted(false);
					try {
						wl.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				String toPathNormalised = toFile.getAbsolutePath();

				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev710560.app784255.FileDownloader.broadcast.DOWNLOADING");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", fromPath);
				intent.putExtra("com.mivorio.dev710560.app784255.extra.TO_PATH", toPathNormalised);
				sendBroadcast(intent);

				task = new DownloadTask(fromPath);
				if (fromPath == null) throw new IllegalArgumentException("spec cannot be null");
				HttpURLConnection connection = FileTransfer.openConnection(fromPath, acceptType, null, 30000, 60000);
				if (connection != null) {
					// Throwing an IOException subclass sends this case through the catch below, so
					// it is reported as an error with this message and null is returned.
					if (unacceptableTypes != null && FileTransfer.hasUnacceptableContentType(connection, unacceptableTypes)) {
						connection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					FileTransfer.saveToFile(connection, toFile, task);
				}
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromPath, e.getMessage());
				return null;
			} finally {
				if (wl != null && wl.isHeld()) wl.release();
			}
			return toFile;
		}
		return null;
	}
	
	private void broadcastCancelled(String fromPath) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app784255.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", fromPath);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
	
	private void broadcastError(String fromPath, String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app784255.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", fromPath);
		intent.putExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}

	/**
	 * Flags the running task too, so a transfer still in progress reads cancelled on its next
	 * progress callback.
	 */
	@Override
	public void onDestroy() {
		cancelled = true;
		if (task != null) task.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		currentUrl = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.TO_PATH");
		String acceptType = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev710560.app784255.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app784255.extra.OVERWRITE", true);
		// Missing URL or path is reported as an error, possibly with a null URL.
		if (currentUrl == null || toPath == null) {
			broadcastError(currentUrl, getString(R.string.error_invalid_parameters));
		} else {
			File f = downloadFile(currentUrl, toPath, acceptType, unacceptableTypes, overwrite);
			// Cancellation is checked before success, so a cancelled download that still returned
			// a file reports cancelled, not downloaded.
			if (cancelled) {
				broadcastCancelled(currentUrl);
			} else if (f != null) {
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
				final Intent complete = new Intent();
				complete.setAction("com.mivorio.dev710560.app784255.FileDownloader.broadcast.DOWNLOADED");
				complete.addCategory(Intent.CATEGORY_DEFAULT);
				complete.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", currentUrl);
				complete.putExtra("com.mivorio.dev710560.app784255.extra.TO_PATH", f.getAbsolutePath());
				complete.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", autoplay);
				sendBroadcast(complete);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev710560.app784255.FileDownloader.action.CANCEL")) {
					String uri = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FROM_URI");
					// A null URI cancels whatever is current; otherwise the URI must be non-empty
					// and equal to currentUrl, or the intent falls through and is queued like any
					// other.
					if (uri == null || (uri.length() > 0 && uri.equals(currentUrl))) {
						cancelled = true;
						if (task != null) task.cancelled = true;
						broadcastCancelled(currentUrl);
						stopSelf();
						return START_NOT_STICKY;
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Counts bytes through onBytesRead and reports the running count on each onProgress call.
     */
    private final class DownloadTask implements FileTransfer.ProgressListener {
    	volatile boolean cancelled;
    	private String url;
    	private long downloadedBytes;
    	
    	DownloadTask(String url) {
    		this.url = url;
    	}
    	
    	@Override
    	public final boolean onProgress(long totalBytes) {
    		if (!cancelled) {
    			final Intent intent = new Intent();
    			intent.setAction("com.mivorio.dev710560.app784255.FileDownloader.broadcast.PROGRESS");
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", url);
    			intent.putExtra("com.mivorio.dev710560.app784255.extra.PROGRESS_BYTES", downloadedBytes);
    			intent.putExtra("com.mivorio.dev710560.app784255.extra.TOTAL_BYTES", totalBytes);
    			sendBroadcast(intent);
    		}
    		return cancelled;
    	}

		@Override
		public final void onBytesRead(long bytes) {
			// Running total, e.g. reads of 8192 then 4096 bytes report 12288 on the next progress.
			downloadedBytes += bytes;
		}
    }    

}
