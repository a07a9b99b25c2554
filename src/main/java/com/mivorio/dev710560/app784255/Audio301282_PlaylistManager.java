/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts. It also records a progress status in
 * SharedPreferences. The static currentPlaylist is replaced after a successful load or expand, and
 * it is the source for the next expand or save, so an expand needs a playlist loaded (or set)
 * first. Cancel requests arrive on the main thread through onStartCommand and set volatile fields
 * that the worker checks between steps. The static helpers read the persisted status, so other
 * components can query progress without binding to the service.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301282_PlaylistManager extends IntentService {    
	
	/**
	 * SharedPreferences file holding the single "STATUS" key, which setStatus writes and getStatus
	 * reads.
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev710560.app784255.Audio301282.PlaylistManager";
	
	/**
	 * Intent actions accepted by the service. CANCEL is acted on in onStartCommand; the others are
	 * handled in queue order by onHandleIntent.
	 */
	public static final String ACTION_LOAD = 
			"com.mivorio.dev710560.app784255.Audio301282.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
			"com.mivorio.dev710560.app784255.Audio301282.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = 
			"com.mivorio.dev710560.app784255.Audio301282.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE =
			"com.mivorio.dev710560.app784255.Audio301282.PlaylistManager.action.SAVE";

	public static final String EXTRA_STATUS =
			"com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";
	/**
	 * Used as the load source, the save target, and as the filename echoed in result broadcasts.
	 */
	public static final String EXTRA_FILENAME = 
			"com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Result broadcasts. ERROR carries EXTRA_STATUS with the status name that tells which stage
     * failed or was cancelled.
     */
    public static final String ACTION_PLAYLIST_LOADED = 
    		"com.mivorio.dev710560.app784255.Audio301282.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = 
    		"com.mivorio.dev710560.app784255.Audio301282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = 
    		"com.mivorio.dev710560.app784255.Audio301282.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
    		"com.mivorio.dev710560.app784255.Audio301282.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
    		"com.mivorio.dev710560.app784255.Audio301282.PlaylistManager.broadcast.ERROR";
    
    /**
     * Static, so it outlives any one service instance. It is replaced only after a successful load
     * or expand.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read or
     * cancel them from the main thread. savePlaylist also reuses loader for its own loader
     * instance.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL request; nothing here clears it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio301282_PlaylistManager() {
		super("Audio301282_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Falls back to UNKNOWN when the preferences or the key are missing. A stored string that
	 * names no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
    					PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return(status);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
    	return(status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
    	return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
    	return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a save is left alone, so a pending save is not marked
		// cancelled. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();										
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancellation signals counts as a cancelled load, even when
					// a playlist was returned.
					if (!cancelled && 
							(loader == null || !loader.isCancelled()) && 
							(expander == null || !expander.isCancelled())) {
						// The loading completed normally without errors
						if (playlist != null) {
							if (playlist != null) {
								// Send a broadcast that the playlist has been loaded
								final Intent intentPlaylistLoaded = new Intent();
			                    intentPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
			                    intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			                    currentPlaylist = playlist;
			                    intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
			                    sendBroadcast(intentPlaylistLoaded);
							}
						}
						else {
							// Send a broadcast that the playlist has NOT been loaded
							final Intent intentPlaylistNotLoaded = new Intent();
			                intentPlaylistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
			                intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			                // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
			                // ERROR_LOADING. It stays LOADING when the loader reported failure
			                // without an exception.
			                intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
			                intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
			                sendBroadcast(intentPlaylistNotLoaded);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename skips loading entirely and is reported as
					// ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					Playlist playlist = null;
					// Each extra must name an existing string-array resource; the default 0 makes
					// getStringArray throw Resources.NotFoundException.
					final int idFilesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int idTitlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int idDescsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int idTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = 
							(!"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander inherits the source playlist's sortOrder, flags, limit
							// and options, so the expanded playlist keeps the same settings.
							expander = 
									new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(idFilesRes);
								String[] titles = res.getStringArray(idTitlesRes);
								String[] descs = res.getStringArray(idDescsRes);
								String[] types = res.getStringArray(idTypesRes);
								expander.sortOrder = sourcePlaylist.sortOrder;
								expander.flags = sourcePlaylist.flags;
								expander.limit = sourcePlaylist.limit;
								expander.options = sourcePlaylist.options;
								playlist = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// Playlist generation was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Send a broadcast that the playlist has been expanded
							final Intent intentPlaylistExpanded = new Intent();
		                    intentPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
		                    intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = playlist;
		                    intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    sendBroadcast(intentPlaylistExpanded);
						}
						// Save the dynamic playlist
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveToFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none exists, the call ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation requests are handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// -------------------------------------------------------------------
	// Private methods
	// -------------------------------------------------------------------
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// See if the playlist was cached too long ago
						long timeSinceLastModified = currentTime - loader.timestamp;
						if (maxAge > 0 && 
								(timeSinceLastModified < 0 || timeSinceLastModified > maxAge)) {
							// Playlist is too old, so don't load it
							setStatus(PlaylistStatus.STALE);
						}
						else {
							playlist = loader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}
	
	/**
	 * Any path that does not reach the SAVED broadcast, including a null playlist or an empty
	 * filename, falls through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means onDestroy sees this loader, but the SAVING status
			// keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intentPlaylistSaved = new Intent();
                intentPlaylistSaved.setAction(ACTION_PLAYLIST_SAVED);
                intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intentPlaylistSaved);
                return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so getStatus in other components sees the new
				// value before the broadcast that follows.
				editor.commit();
			}
    	}
	}
	
	/**
	 * Reads the status field, so callers set the status before calling this. The filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intentError = new Intent();
        intentError.setAction(ACTION_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentError.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        sendBroadcast(intentError);
	}
}
