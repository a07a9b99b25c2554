/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a full playlist from string-array resources, and SAVE writes the current playlist to a
 * file. Each step records a PlaylistStatus in SharedPreferences through setStatus, so other
 * components can poll it with the static readStatus helpers, and each outcome is sent as a
 * broadcast. The loaded or expanded result is kept in the static currentPlaylist, which EXPAND and
 * SAVE read, so one of those must follow a LOAD or setCurrentPlaylist. CANCEL is caught in
 * onStartCommand, on the main thread, because queued intents only reach onHandleIntent one at a
 * time.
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

public class Audio301301_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives this service instance, which IntentService stops once its queue
	 * empties.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set from the main thread by onStartCommand and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	public Audio301301_PlaylistManager() {
		super("Audio301301_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loads without cancellation or failure and is young enough. With
	 * maxAgeInMillis at one day and a timestamp two days old, age 172800000 exceeds 86400000, so
	 * status becomes STALE and null is returned. A value of 0 or less turns the age check off. A
	 * timestamp in the future also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist loadedPlaylist = null;
		boolean loadFresh = true;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load sets no status here, so the caller's LOADING stays in
				// place.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMillis = now - loader.timestamp;
					if (maxAgeInMillis > 0L && (ageInMillis < 0L || ageInMillis > maxAgeInMillis)) {
						loadFresh = false;
						setStatus(PlaylistStatus.STALE);
					}
					if (loadFresh) {
						loadedPlaylist = loader.createPlaylist(this);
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
		return loadedPlaylist;
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet; setStatus writes the enum name,
	 * which valueOf turns back into the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = wrapper.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) 
				result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or an IOException during the write, ends in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    if (playlist != null &&
	        filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
	        this.loader = new Playlist.PlaylistLoader(playlist);
	        if (this.loader != null) {
                try {
                    loader.save(this, filename);
                    // The status is set before the broadcast, so a receiver that calls readStatus
                    // sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent returnIntent = new Intent();
                    returnIntent.setAction("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    returnIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(returnIntent);                   
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
	    }
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the status is already stored when the following broadcast
	 * goes out.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent returnIntent = new Intent();
        returnIntent.setAction("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.broadcast.ERROR");
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			returnIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			returnIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(returnIntent);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusyLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || 
			   (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving too, because an expand request can save its result afterwards.
	 */
	static boolean isBusySaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || 
			   (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so shutting the service down does not mark the
		// write cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null &&
				(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null &&
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
				// If the extra is absent, a saved playlist older than one day (86400000 ms) is
				// treated as stale.
				long maxAge = intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist p = null;
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAge);
					// Cancellation takes precedence over the load result, even when a playlist was
					// returned.
					if (this.cancelled || 
						(this.loader != null && this.loader.isCancelled()) || 
						(this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p == null) {
						Intent returnIntent = new Intent();
		                returnIntent.setAction("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						returnIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());		
						returnIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(returnIntent);
					}
					else {
						if (p != null) {
				        	Intent returnIntent = new Intent();
					        returnIntent.setAction("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = p;
							returnIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(returnIntent);
				        }					
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// A local copy is taken so the static field can be replaced below without changing
				// the playlist being expanded.
				Playlist playlist = currentPlaylist;
                // Captured before expansion so error broadcasts can still name the playlist.
                String playlistId = null;
				if (playlist != null) {
				    playlistId = playlist.id;
					// Missing resource extras default to 0, and that value is passed straight to
					// getStringArray.
					int filesResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty check, so SAVE_AFTER_EXPANDING with
					// no filename reaches savePlaylist and ends in ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (!this.cancelled) {
						if (playlist != null) {
							Resources rsrc = getResources();
							if (rsrc != null) {
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (this.expander != null) {
									Playlist.PlaylistExpander expander = this.expander;
									String[] files = rsrc.getStringArray(filesResId);
									String[] titles = rsrc.getStringArray(titlesResId);
									String[] descriptions = rsrc.getStringArray(descriptionsResId);
									String[] trackTypes = rsrc.getStringArray(trackTypesResId);
									// The expanded playlist inherits file, media and sort settings
									// from the current playlist.
									expander.fileExtension = playlist.fileExtension;
									expander.mediaPath = playlist.mediaPath;
									expander.mediaType = playlist.mediaType;
									expander.sortOrder = playlist.sortOrder;
									p = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}					
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// Checked after expand returns, because a cancel can arrive during expansion.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (p == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
				        	Intent returnIntent = new Intent();
							returnIntent.setAction("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The expanded playlist replaces the current one before the broadcast,
					        // so receivers that call getCurrentPlaylist get the new playlist.
					        currentPlaylist = p;
							returnIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(returnIntent);
						}
						if (saveAfterExpand) {
							// Runs only after EXPANDED is broadcast; savePlaylist then moves the
							// status on to SAVING and SAVED or ERROR_SAVING.
							savePlaylist(p, filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.action.SAVE".equals(action)) {
                // Set here as well as in savePlaylist, so a null or empty filename still passes
                // through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag stays set for the rest of this instance's life, so any LOAD still
				// queued behind the cancel reports CANCELLED_LOADING.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels any loader or expander
				// still running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
