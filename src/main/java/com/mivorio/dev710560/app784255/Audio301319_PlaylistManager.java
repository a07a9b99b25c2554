/*
 * Runs load, expand and save requests for a playlist on an IntentService worker thread, one intent
 * at a time, and keeps the resulting playlist in a static field that other code reads through
 * currentPlaylist(). Each step records a PlaylistStatus in shared preferences, so other components
 * can poll progress with readStatus, and results go out as broadcasts. A CANCEL intent is caught
 * in onStartCommand on the main thread: it flags the running loader or expander and stops the
 * service, and onHandleIntent checks those flags once the work returns. EXPAND works on a playlist
 * already set by LOAD or setCurrentPlaylist, and can save the expanded result.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301319_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance. It is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class resets it. Once CANCEL arrives, a later LOAD, or an EXPAND with a
	 * current playlist, handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value written to preferences. onDestroy and the broadcasts use this copy
	 * without reading preferences again.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the currently loaded and expanded playlist. May return null.
	 * @return The current playlist, or null.
	 */
	static Playlist currentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set current playlist directly, without loading it from a file.
	 * @param playlist The already built playlist to 'load'.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Get the current status of loading or expanding a playlist from the shared preferences.
	 * @return The status. UNKNOWN will be returned if we can't read it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences name and key as setStatus. valueOf turns the stored name back
		// into the enum, and setStatus only ever writes enum names.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager", 0);
		if (prefs!=null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * These predicates each read the stored status once, so they reflect the last status written
	 * by any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}
		
	public Audio301319_PlaylistManager() {
		super("Audio301319_PlaylistManager");
	}
	
	public void onCreate() {
		super.onCreate();
	}
	
	public void onDestroy() {
		// When status is SAVING the loader field holds the saver built in savePlaylist, and it is
		// left to finish; only load work is marked cancelled.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander!=null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			// This runs before super queues the intent, so cancellation reaches work already
			// running instead of waiting behind it. The CANCEL intent is still queued and later
			// ignored in onHandleIntent.
			if ("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// if we get cancelled, stop everything we can
				cancelled = true;
				if (loader!=null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander!=null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
				// The default age limit is 24*60*60*1000 = 86,400,000 ms, one day.
				long limit = intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
				if (filename!=null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, limit);
					// Cancellation is checked after the load returns. The expander may still be
					// held from an earlier EXPAND in the same instance.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist!=null) {
							if (playlist!=null) {
								final Intent bIntent = new Intent();
				        		bIntent.setAction("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.broadcast.PLAYLIST_LOADED");
				        		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        		// currentPlaylist is replaced only on success, and status stays as
				        		// loadPlaylist left it.
				        		currentPlaylist = playlist;
				        		bIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(bIntent);
							}
						} else {
							// Without cancellation, a null result carries whatever status
							// loadPlaylist set, such as STALE or NOT_FOUND.
							final Intent bIntent = new Intent();
			        		bIntent.setAction("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		bIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
			        		bIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
			        		sendBroadcast(bIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// Takes a local snapshot so a concurrent setCurrentPlaylist cannot change the
				// source partway through expansion.
				Playlist raw = currentPlaylist;
				if (raw!=null) {
					playlistId = raw.id;
					// These four IDs name string-array resources, which are read and passed to
					// expand in files, titles, descriptions, types order.
					int fileRes = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleRes = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descRes = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typeRes = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
					// Saving happens only when the flag is set and the filename is not empty. A
					// null filename passes this check, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Resources resources = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, raw.id);
					} else if (raw!=null && (resources=getResources())!=null) {
						// The expander takes its id, title and metadata from the raw playlist, so
						// the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(raw.id, raw.title);
						if (expander!=null) {
							String[] files = resources.getStringArray(fileRes);
							String[] titles = resources.getStringArray(titleRes);
							String[] descriptions = resources.getStringArray(descRes);
							String[] types = resources.getStringArray(typeRes);
							expander.author = raw.author;
							expander.artworkUrl = raw.artworkUrl;
							expander.description = raw.description;
							expander.extra = raw.extra;
							playlist = expander.expand(files, titles, descriptions, types).build();
						}
					}
					// Outcomes are checked in order: an early cancel already reported, the
					// expander cancelled during expand, a built playlist, or otherwise an error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist!=null) { 
							final Intent bIntent = new Intent();
			        		bIntent.setAction("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		currentPlaylist = playlist;
			        		bIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			        		sendBroadcast(bIntent);
			        	}
						// The save runs after the expanded broadcast, so listeners hear
						// PLAYLIST_EXPANDED first and PLAYLIST_SAVED or ERROR afterwards.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds. If it is null or the filename is missing,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the playlist from the given file, unless it is older than the given maximum age.
	 * @param filename The file to load from.
	 * @param maxAgeMillis The maximum age; 0 or less means no limit.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// began.
				long when = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed without throwing, the status stays LOADING
				// and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = when - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms
					// before when, age exceeds the limit, so the result is STALE and null. A
					// timestamp later than when gives a negative age and is also treated as stale.
					if (maxAgeMillis>0 && (age<0 || age>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 * @param playlist The playlist to save.
	 * @param filename The file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The saver is stored in the loader field, and the SAVING status keeps onDestroy from
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {			
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bIntent = new Intent();
					bIntent.setAction("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Update the status and save it in the shared preferences.
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory copy is set first. commit writes synchronously, so readStatus callers see
		// the new value once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager", 0);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status sent is whatever setStatus last recorded, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent bIntent = new Intent();
		bIntent.setAction("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.broadcast.ERROR");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null)
			bIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
		if (playlistId!=null)
			bIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(bIntent);
	}

}
