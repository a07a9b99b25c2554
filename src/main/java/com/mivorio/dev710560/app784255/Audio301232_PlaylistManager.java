/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * by broadcast and recording progress in SharedPreferences. onHandleIntent dispatches on the
 * intent action to loadPlaylist, the expand path or savePlaylist, and each step calls setStatus so
 * other components can poll progress through the static readStatus helpers. The last loaded or
 * expanded result is kept in the static currentPlaylist, which EXPAND and SAVE work on, so a LOAD
 * or setCurrentPlaylist call must come first. Otherwise EXPAND reports ERROR_EXPANDING and SAVE
 * reports ERROR_SAVING. Cancellation arrives on the main thread through onStartCommand and reaches
 * the worker through volatile fields.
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

public class Audio301232_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * change it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent and never cleared, so it affects every later intent handled by
	 * this same service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Audio301232_PlaylistManager() {
        super("Audio301232_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
    		final String action = intent.getAction();
    		// CANCEL is acted on here because onStartCommand runs at once on the main thread,
    		// while onHandleIntent would queue it behind the running load or expand.
    		if(ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if(loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if(expander != null)
    				expander.cancel();
    			this.stopSelf();
    		}
    	}
		// The CANCEL intent is still passed on, so it is also queued and reaches the empty CANCEL
		// branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The loader field also holds the saver during a save, so it is left alone while SAVING to
		// let the file write finish; the expander is cancelled in any state.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
    		final String action = intent.getAction();
    		if(ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// A missing max-age extra falls back to 24 hours; zero or a negative value turns
    			// the age check off in loadPlaylist.
    			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
    			// A null or empty name is rejected before any loader is created.
    			if(filename == null || "".equals(filename)) { // Invalid filename provided.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			} else {
	    			// loadPlaylist returns null on cancellation, failure, a stale file or a
	    			// missing file, and the status it leaves behind tells these cases apart in the
	    			// broadcasts below.
	    			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	    			// Test for cancellation
	    			if(cancelled
	    					|| (loader != null && loader.isCancelled())
	    					|| (expander != null && expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			} else if(playlist != null) { // Load succeeded
	    				if(playlist != null) {
	    					final Intent resultIntent = new Intent();
	    					resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// currentPlaylist is replaced only on success; the FRESH status set by
	    					// loadPlaylist stays in place.
	    					currentPlaylist = playlist;
	    					resultIntent.putExtra(Audio301232_PlaylistManager.EXTRA_FILENAME, filename);
	    					sendBroadcast(resultIntent);
	    				}
	    			} else { // Load failed
	    				final Intent resultIntent = new Intent();
	    				resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
	    				// failed without throwing, since nothing else changes the status in that
	    				// case.
	    				resultIntent.putExtra(Audio301232_PlaylistManager.EXTRA_STATUS, status.name());
	    				resultIntent.putExtra(Audio301232_PlaylistManager.EXTRA_FILENAME, filename);
	    				sendBroadcast(resultIntent);
	    			}
    			}
    		} else if(ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist playlistToBroadcast = currentPlaylist;
    			if(playlistToBroadcast != null) {
	    			Playlist playlist = null;
	    			final String playlistId = playlistToBroadcast.id;
	    			// Each of the four IDs is expected to name a string-array resource; the arrays
	    			// are passed to expand in parallel.
	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
	    			boolean saveAfterExpanding = false;
	    			// A null name passes this check, but savePlaylist rejects null and empty names
	    			// and reports ERROR_SAVING.
	    			if(!"".equals(filenameToSave)) {
	    				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			}
	    			if(cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistToBroadcast.id);
	    			} else if(playlistToBroadcast != null) {
	    				final Resources r = getResources();
	    				if(r != null) {
	    					// Stored in the field so a CANCEL handled in onStartCommand can stop
	    					// the expansion while expand runs.
	    					expander = new Playlist.PlaylistExpander(playlistToBroadcast.id, playlistToBroadcast.title);
	    					if(expander != null) {
	    						final String[] resIds = r.getStringArray(filesResId);
	    						final String[] titleResIds = r.getStringArray(titlesResId);
	    						final String[] descResIds = r.getStringArray(descResId);
	    						final String[] trackTypeResIds = r.getStringArray(trackTypesResId);
	        					// The title, id and these metadata fields are carried over from
	        					// the current playlist into the expanded one.
	        					expander.description = playlistToBroadcast.description;
	        					expander.copyright = playlistToBroadcast.copyright;
	        					expander.author = playlistToBroadcast.author;
	        					expander.imageUrl = playlistToBroadcast.imageUrl;
	    						playlist = expander.expand(resIds, titleResIds, descResIds, trackTypeResIds).build();
	    					}
	    				}
	    			}
	    			// The status is CANCELLED_EXPANDING here only if the cancelled branch above
	    			// already broadcast it, so no second error is sent.
	    			if(status == PlaylistStatus.CANCELLED_EXPANDING) {
	    				// Already reported above.
	    			} else if(expander != null && expander.isCancelled()) { // Cancelled
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    			} else if(playlist != null) { // Expand succeeded
	    				setStatus(PlaylistStatus.EXPANDED);
	    				if(playlist != null) {
	    					final Intent resultIntent = new Intent();
	    					resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The expanded playlist replaces the loaded one, so a later SAVE
	    					// writes the expanded form.
	    					currentPlaylist = playlist;
	    					resultIntent.putExtra(Audio301232_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	    					sendBroadcast(resultIntent);
	    				}
	    				// Saving follows the EXPANDED broadcast, and its own SAVED or error
	    				// broadcast comes after it.
	    				if(saveAfterExpanding) {
	    					savePlaylist(playlist, filenameToSave);
	    				}
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
    			} else { // No playlist to expand
    				// Reached when no LOAD or setCurrentPlaylist call has supplied a playlist.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		} else if(ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
    			// With no current playlist, savePlaylist falls through to ERROR_SAVING.
    			savePlaylist(currentPlaylist, filenameToSave);
    		} else if(ACTION_CANCEL.equals(action)) {
    			// Handled in onStartCommand
    		}
    	}
    }
    
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist playlist = null;
    	// The loader is stored in the field before load starts, so a CANCEL can mark it cancelled
    	// mid-load.
    	loader = new Playlist.PlaylistLoader(); // Set class level field so we can cancel it externally
		if(loader != null) {
			try {
				// The time is taken before load, so the time spent reading the file is not counted
				// toward the playlist's age.
				final long actualDate = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) { // Cancelled or stopped
				} else {
        			// With maxAgeMillis 86400000 and a timestamp 90000000 ms before actualDate,
        			// elapsed is 90000000, which is over the limit, so the status is STALE and
        			// null is returned; a timestamp in the future makes elapsed negative and is
        			// also treated as stale.
        			long elapsed = actualDate - loader.timestamp;
        			if(maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
        				setStatus(PlaylistStatus.STALE);
        			} else {
        				playlist = loader.createPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        			}
				}
			} catch(FileNotFoundException fio) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if(playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Reusing the loader field is why onDestroy checks for SAVING before cancelling it.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if(loader != null) {
    			try {
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(resultIntent);
    				// Returning here skips the shared error report below.
    				return;
    			} catch(IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
		// Reached on a null playlist, a null or empty filename, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
		// commit writes synchronously, so a readStatus call from another component sees the new
		// value as soon as this returns, even after the service stops.
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(SP_STATUS, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it returns the enum name last
     * written by setStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper c) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(SP_STATUS))
	        	playlistStatus = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return(playlistStatus);
    }
    
    static Playlist getCurrentPlaylist() {
    	return(currentPlaylist);
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    private void broadcastError(final String filename, final String playlistId) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers set it before calling this
		// method.
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(resultIntent);
    }
    
	/**
	 * Like the other helpers, this reads the persisted status, so it reflects the last recorded
	 * state rather than whether the service is currently running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus playlistStatus = readStatus(c);
		if(playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
			return(true);
		} else {
			return(false);
		}
	}
	
	static boolean isExpanding(final ContextWrapper c) {
		final PlaylistStatus playlistStatus = readStatus(c);
		if(playlistStatus == PlaylistStatus.EXPANDING) {
			return(true);
		} else {
			return(false);
		}
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus playlistStatus = readStatus(c);
		if(playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
			return(true);
		} else {
			return(false);
		}
	}
	
    private static final String SHARED_PREF_NAME = "com.mivorio.dev710560.app784255.Audio301232.PlaylistManager";
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000l; // 24 hours
    private static final String SP_STATUS = "STATUS";
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.action.CANCEL";
}
