/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * by broadcast. onHandleIntent picks the work by action. LOAD reads a file through a
 * Playlist.PlaylistLoader and checks its age. EXPAND builds a fuller playlist from four
 * string-array resources through a Playlist.PlaylistExpander. SAVE writes the current playlist to
 * a file. The static currentPlaylist is shared with callers: the loaded or expanded result is
 * stored there just before the matching broadcast. Progress is kept both in the status field and
 * in private shared preferences, so other components can query it through the static helpers.
 * CANCEL is caught in onStartCommand on the main thread, so it can reach work that is already
 * running.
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

public class Audio301228_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds only the status name, under PREF_STATUS. getStatus reads it back
	 * from any context.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app784255.Audio301228.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev710560.app784255.Audio301228.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app784255.Audio301228.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app784255.Audio301228.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app784255.Audio301228.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app784255.Audio301228.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app784255.Audio301228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app784255.Audio301228.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app784255.Audio301228.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app784255.Audio301228.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Mirrors the last value passed to setStatus. broadcastNotLoaded and broadcastError copy its
	 * name into EXTRA_STATUS, so it must be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance. The broadcast methods set it, and EXPAND
	 * and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * that write visible to the worker.
	 */
	private volatile boolean cancelled = false;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
	
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The field changes first and is not affected by the early returns. commit() writes the
     * preference synchronously, so the value is stored by the time this method returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences settings = null; 
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) return;
		SharedPreferences.Editor editor = settings.edit(); 
		if (editor == null) return;
		editor.putString(PREF_STATUS, newStatus.name());
		editor.commit();
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. The stored name goes through valueOf, which
     * throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = null;
		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
    }
    
    public Audio301228_PlaylistManager() {
    	super("Audio301228_PlaylistManager");
    }
    
    /**
     * Runs on the main thread as soon as the intent arrives, while onHandleIntent may be busy with
     * earlier work. That is why CANCEL is acted on here, by marking the loader cancelled and
     * cancelling the expander. The intent is still queued by super, but onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				// After stopSelf, onDestroy also cancels any pending or running expander, and any
				// loader unless a save is in progress.
				stopSelf();
			}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename is reported as ERROR_LOADING without any load attempt.
				if (filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancellation from any of the three sources wins over the result, even when
					// a playlist was loaded.
					if (cancelled == true || (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// loadPlaylist has already set FRESH, and broadcastLoaded stores the
						// playlist in currentPlaylist.
						broadcastLoaded(filename, playlist);
					} else {
						// The status left by loadPlaylist travels in EXTRA_STATUS. It is STALE,
						// NOT_FOUND or ERROR_LOADING, or it stays LOADING when the loader reported
						// failure.
						broadcastNotLoaded(filename);
					}
				}
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// EXPAND works on currentPlaylist, which an earlier LOAD or setCurrentPlaylist
		    	// must have filled.
		    	Playlist unexpandedPlaylist = Audio301228_PlaylistManager.getCurrentPlaylist();
		    	if (unexpandedPlaylist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
				} else {
					String playlistId = unexpandedPlaylist.id;
					// Each resource id defaults to 0 when absent. The caller must supply all four,
					// because each is passed to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String destinationFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag set and a non-empty name. A null name passes this
					// test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (
							!("".equals(destinationFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion started is reported here, and no
					// expander is created.
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else {
						if (unexpandedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in the field so that onStartCommand and onDestroy can
								// cancel it while expand runs.
								playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander expander = playlistExpander;
									// The id and title go through the constructor. The remaining
									// metadata is copied from the unexpanded playlist.
									expander.description = unexpandedPlaylist.description;
									expander.author = unexpandedPlaylist.author;
									expander.imageUrl = unexpandedPlaylist.imageUrl;
									expander.copyright = unexpandedPlaylist.copyright;
									expander = expander.expand(files, titles, descriptions, trackTypes);
									expandedPlaylist = expander.build();
								}
							}
						}
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is broadcast before the optional save, so currentPlaylist is
						// already updated when listeners react. The save then moves the status to
						// SAVING, then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, destinationFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
		    } else if (ACTION_SAVE.equals(action)) {
		    	// Writes whatever currentPlaylist holds. A null playlist or filename ends in
		    	// ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);
		    	Playlist playlist = Audio301228_PlaylistManager.getCurrentPlaylist();
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(playlist, filename);
		    } else if (ACTION_CANCEL.equals(action)) {
		    	//we'll handle this in onStartCommand
		    }
		}
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so an interrupted write is not reported
		// as a cancel. The expander is cancelled regardless of status.
		if (!(status == PlaylistStatus.SAVING)) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Returns null after a cancel or failure, for stale data, and on I/O errors, and records the
	 * reason in status. now is taken before load, so the time spent reading does not count toward
	 * the data's age.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFile);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
				// For example, with maxAge 86400000 and a timestamp 25 hours before now, dataAge
				// is 90000000, which exceeds maxAge, so the result is STALE. A timestamp later
				// than now gives a negative age and is also treated as stale.
				long dataAge = now - playlistLoader.timestamp;
				// a max age of zero or less means the saved data never goes stale
				if (maxAge > 0 && (dataAge < 0 || dataAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}					
				// The playlist is only built once the age check passes.
				playlist = playlistLoader.createPlaylist(Audio301228_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}				
		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else { 
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the playlistLoader field, which is the same field onDestroy checks
			// before cancelling.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}				
		}
	}

	/**
	 * The playlist itself is not put in the intent. Receivers fetch it through getCurrentPlaylist,
	 * which is why it is assigned before sendBroadcast.
	 */
	private void broadcastLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastNotLoaded(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at send time, set earlier by loadPlaylist.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status extra tells receivers which operation failed. The filename and playlist id are
	 * added only when the caller has them.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
	
}
