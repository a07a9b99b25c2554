/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * and reports each outcome through a broadcast with the default category. Progress is held in a
 * PlaylistStatus that is kept in memory and also committed to SharedPreferences, so the static
 * query methods can read it from any context. A successful load or expand replaces the static
 * current playlist; expand and save both read that playlist. A cancel request is handled in
 * onStartCommand on the main thread. It sets flags and cancels whichever loader or expander the
 * running work stored in its fields.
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

public class Audio301309_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file whose "STATUS" key holds the persisted status name written by
     * setStatus.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev710560.app784255.Audio301309.PlaylistManager";

    /**
     * Error broadcasts always carry EXTRA_STATUS, and carry EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     * only when they are known.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.action.CANCEL";

	/**
	 * The worker thread assigns these fields while onStartCommand and onDestroy read them on the
	 * main thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL. It is checked after a load returns and before an expand starts.
	 */
	private volatile boolean cancelled;

	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the persisted value and is put into every not-loaded and error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. A stored value must be a PlaylistStatus name,
	 * because valueOf throws on any other string.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and also counts as saving in isSaving, because an expand
	 * can end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context); 
		return (playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context); 
		return (playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	public Audio301309_PlaylistManager() {
		super("Audio301309_PlaylistManager");
	}
	
	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * file is young enough. That case sets FRESH; the other outcomes set STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled or failed load leaves the status at LOADING and returns null.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so that a cancel or onDestroy can reach the running loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration is not counted in
				// the file age.
				long now = System.currentTimeMillis();
				loader.load(this, filePath);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the default maximum of 86,400,000 ms and a file stamped two
					// hours earlier, the age is 7,200,000, which is accepted. A timestamp in the
					// future gives a negative age, which counts as STALE unless the maximum is
					// non-positive.
					long fileAgeMillis = now - loader.timestamp;
					// A non-positive maximum age accepts a file of any age.
					if (maxAgeMillis <= 0 || fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	
	@Override
	public void onCreate() {
		super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A loader created for saving is left running so that a save is not cut short. Other
        // pending or running loaders are cancelled by setting their state directly.
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isPending() || loader.isRunning())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();        		
    	}
    	
        super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {   
				setStatus(PlaylistStatus.LOADING);
				String loadPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist loadedPlaylist = null;
				// Defaults to one day: 24*60*60*1000 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if (loadPlaylistFileName != null && !"".equals(loadPlaylistFileName)) {
					loadedPlaylist = loadPlaylist(loadPlaylistFileName, maxAgeMillis);
				
					// The flag may have been set on the main thread while the load was running.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadPlaylistFileName, null);
					} else if ((loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// The playlist is stored before the broadcast, so receivers that call
						// getCurrentPlaylist already see it.
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
			        			Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								loadedIntent.putExtra(EXTRA_FILENAME, loadPlaylistFileName);
			        			sendBroadcast(loadedIntent);
							} 
						} else {
		        			Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This reports why nothing was returned: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader failed.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, loadPlaylistFileName);
	            			sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadPlaylistFileName, null);
					}
				} else {
					// A missing or empty file name is reported as a load error without touching
					// any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadPlaylistFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The expanded playlist keeps the base playlist's id, title, creator, info,
				// annotation and image.
				Playlist basePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (basePlaylist != null) {
					String expandingPlaylistId = basePlaylist.id;
					// These ids default to 0, so the caller must supply all four as string-array
					// resources for getStringArray to find them.
					int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null file name passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING after the expanded broadcast.
					boolean saveAfterExpanding = (!"".equals(savePlaylistFileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// This is a snapshot, so a cancellation seen here is reported once and the
					// later checks skip it.
					boolean cancelledBeforeExpanding = this.cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {					
						Resources resources = getResources();
				    	
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
						    	String[] audioLocations = resources.getStringArray(fileListResId);
						    	String[] trackTitles = resources.getStringArray(titleListResId);
						    	String[] trackDescriptions = resources.getStringArray(descriptionListResId);
						    	String[] trackTypes = resources.getStringArray(trackTypeListResId);
						    	expander.creator = basePlaylist.creator;
						    	expander.info = basePlaylist.info;
						    	expander.annotation = basePlaylist.annotation;
						    	expander.image = basePlaylist.image;
						    	expandedPlaylist = expander.expand(
						    			audioLocations,
						    			trackTitles,
						    			trackDescriptions,
						    			trackTypes
						    	).build();
							}
						}
					}
					
					// Outcomes are checked in this order: cancelled before starting, expander
					// cancelled, success, and otherwise ERROR_EXPANDING.
					if (cancelledBeforeExpanding) {
						// Already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
		        		if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        			sendBroadcast(expandedIntent);
		        		}
		        		
		        		// The save runs after the expanded broadcast, so the status moves from
		        		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		        		if (saveAfterExpanding) {
		        			savePlaylist(expandedPlaylist, savePlaylistFileName);
		        		}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither a file
					// name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist was last loaded or expanded. A null playlist gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Needs a non-null playlist and a non-empty name. The loader created here is stored in the
	 * field while the status is SAVING, which makes onDestroy leave it running.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName))
		{			
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}
	
	/**
	 * The status is read when the error is sent, so each caller sets the status first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a getStatus call made right after this one sees the new
		// value.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", newStatus.name());
				prefsEdit.commit();
			}
		}
	}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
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
        // The cancel intent is still queued here; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
