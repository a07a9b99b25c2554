package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each queued intent one at a time on a worker thread. Status is also stored in
 * SharedPreferences so other components can read it through the static readers.
 */
public class Audio301250_PlaylistManager extends IntentService {
	// Local fields for managing load, expand and save task(s).
	private volatile PlaylistStatus status;
	/**
	 * volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	// Current playlist.
	private static Playlist currentPlaylist;

	/**
	 * Creates a new PlaylistManager.
	 */
	public Audio301250_PlaylistManager() {
		super("Audio301250_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress is left to finish; only
		// loads and expansions are stopped here.
		if (status != PlaylistStatus.SAVING
				&& fileLoader != null 
				&& (fileLoader.isPending() || fileLoader.isRunning()))
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null
				&& (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread, because onHandleIntent would not reach
			// it until the running load or expand had finished.
			if ("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing in this class resets this flag, so for the rest of this instance later
				// LOAD and EXPAND intents are treated as cancelled.
				cancelled = true;
				
				if (fileLoader != null)
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Gets the currently loaded playlist.
	 * 
	 * @return The loaded Playlist, or null if no playlist has yet been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the last recorded status for the PlaylistManager service.
	 * 
	 * @return The last-recorded status, or PlaylistStatus.UNKNOWN if no status has yet been recorded.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws if the stored name is no longer a PlaylistStatus constant, so renaming
		// constants breaks previously stored values.
		if (p != null && p.contains("STATUS"))
			readStatus = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return readStatus;
	}
	
	/**
	 * Whether the PlaylistManager is currently expanding tracks for the current playlist.
	 * @param context ContextWrapper used to access application-level state.
	 * @return true if the PlaylistManager is currently expanding a playlist; otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the PlaylistManager is currently loading a playlist.
	 * @param context ContextWrapper used to access application-level state.
	 * @return true if the PlaylistManager is currently loading or expanding a playlist; otherwise false.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return readStatus == PlaylistStatus.LOADING
				|| readStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the PlaylistManager is currently saving a playlist.
	 * @param context ContextWrapper used to access application-level state.
	 * @return true if the PlaylistManager is currently saving or expanding a playlist; otherwise false.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING
				|| readStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets the current playlist for playback.
	 * @param playlist A loaded Playlist instance.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.action.LOAD".equals(action)) {
				// Constructs and loads a new playlist from file.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
				// Default 86400000 ms is 24 hours.
				long maxAge = intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before success, so a playlist finished after a
					// cancel is discarded and never becomes current.
					if (cancelled
							|| (fileLoader != null && fileLoader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.broadcast.PLAYLIST_LOADED");
			     			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			     			
			     			currentPlaylist = playlist;
			     			
			     			playlistLoadedIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);

			     			sendBroadcast(playlistLoadedIntent);
						}
					}
					else {
						// The playlist could not be loaded.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader was cancelled or failed
						// without throwing.
						playlistNotLoadedIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(playlistNotLoadedIntent);
					}
				}
				else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.action.EXPAND".equals(action)) {
				// Populates the tracks of the current playlist into a new playlist.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// A missing id defaults to 0, which getStringArray cannot resolve, so all four
					// arrays must be supplied.
					int tracksResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving; a null filename passes this check and is
					// then rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						// Expansion was cancelled by the user before getting started.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// Expand this playlist (populate its list of tracks). 
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (expander != null) {
								String[] tracks = r.getStringArray(tracksResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descs = r.getStringArray(descResId);
								String[] types = r.getStringArray(typesResId);
	
								// The expanded playlist inherits the source playlist's
								// credentials, endpoint and fallback file.
								expander.clientId = playlist.clientId;
								expander.clientSecret = playlist.clientSecret;
								expander.metadataEndPoint = playlist.metadataEndPoint;
								expander.fallbackFile = playlist.fallbackFile;
								
								expandedPlaylist = expander.expand(tracks, titles, descs, types).build();
							}
						}
					}
					
					// An in-flight cancel wins even if expand still returned a playlist.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					}
					else if (expander != null && expander.isCancelled()) {
						// Expansion was cancelled by the user in-flight.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// Expansion of tracks was successful.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			     			playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			     			
			     			currentPlaylist = expandedPlaylist;
			     			
			     			playlistExpandedIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			     			
			     			sendBroadcast(playlistExpandedIntent);
						}
						
						// Save the expanded playlist.
						if (saveAfterExpand)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						// An error occurred during expansion.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the playlist to persistent storage.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
				// A null current playlist makes savePlaylist broadcast ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand().
			}
		}

	}
	
	/**
	 * Loads a playlist from persistent storage.
	 * @param filename
	 * @param maxAgeMs
	 * @return The loaded playlist, or null if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist loaded = null;
		
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null)
			return null;
		
		try {
			// Taken before loading, so time spent reading does not add to the age.
			long now = System.currentTimeMillis();
			fileLoader.load(this, filename);
			
			if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
				long ageMs = now - fileLoader.timestamp;
				// maxAgeMs of 0 or less turns off the age check. A negative age counts as stale.
				// Example: max 86400000, saved 25 hours ago gives age 90000000, so STALE.
				if (maxAgeMs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMs)) {
					// Fresh.
					loaded = fileLoader.createPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
				}
				else
					// Stale.
					setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// Must stay before the IOException catch because FileNotFoundException is a subclass
			// of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loaded;
	}
	
	/**
	 * Saves the specified playlist to disk.
	 * @param playlistToSave
	 * @param filename
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename))
		{
			// Save error.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		// Set again because this is also reached after EXPAND, whose status is EXPANDED; onDestroy
		// checks for SAVING before cancelling fileLoader.
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing fileLoader makes cancel and onDestroy act on this save loader.
		fileLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (fileLoader == null)
			return;
		
		try {
			fileLoader.save(this, filename);

			// Save success.
			setStatus(PlaylistStatus.SAVED);
			
			Intent fileSavedIntent = new Intent();
			fileSavedIntent.setAction("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.broadcast.PLAYLIST_SAVED");
			fileSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileSavedIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
			
			// Broadcast.
			sendBroadcast(fileSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			
			// Save error.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the current status of the PlaylistManager.
	 * @param pms
	 */
	private void setStatus(PlaylistStatus pms) {
		status = pms;
		
		SharedPreferences p = getSharedPreferences("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {			
				editor.putString("STATUS", pms.name());
				// commit() blocks until written, which is acceptable because setStatus only runs
				// on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends a generic error broadcast for the current PlaylistManager status.
	 * @param filename Filename for the playlist in error.
	 * @param playlistId Playlist ID for the playlist in error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.broadcast.ERROR");
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Reports the current status, so setStatus must be called before broadcastError.
		playlistErrorIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			playlistErrorIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			playlistErrorIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(playlistErrorIntent);
	}
}
