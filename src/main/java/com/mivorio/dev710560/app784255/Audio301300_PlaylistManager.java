/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a broadcast intent. The working
 * playlist sits in a static field shared across requests: LOAD replaces it with one read from a
 * file, EXPAND rebuilds it from string-array resources, and SAVE writes it to a file. Every step
 * records a PlaylistStatus both in an instance field and in private SharedPreferences, so other
 * components can poll progress through the static readStatus helpers. CANCEL is handled in
 * onStartCommand on the main thread, where it flags the live loader and expander while a request
 * may still be running.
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

public class Audio301300_PlaylistManager extends IntentService
{
	// Static variable to hold the playlist that is currently loaded or expanded.
	//
	private static Playlist playlist = null;
	/**
	 * Returns null until a LOAD or EXPAND succeeds here or setPlaylist is called; receivers of
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED read the new playlist through this.
	 */
	static Playlist getPlaylist()
	{
		return playlist;
	}
	
	// Static method to set the playlist variable.
	//
	static void setPlaylist(Playlist playlist_)
	{
		playlist = playlist_;
	}
	
	// Current status (outcome) of the PlaylistManager.
	//
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Helpers for loading and expanding playlists.
	//
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * The loader and expander are assigned on the worker thread but read by onStartCommand and
	 * onDestroy on the main thread, which is why these fields are volatile.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	
	// Flag to handle cancelling.
	//
	private volatile boolean cancelled = false;

	public Audio301300_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio301300_PlaylistManager");
	}
	
	// Helper method to read the current status from SharedPreferences.
	//
	static PlaylistStatus readStatus(ContextWrapper context_wrapper)
	{
		// Defaults to UNKNOWN when the STATUS key has never been written; a stored string that is
		// not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus current_status = PlaylistStatus.UNKNOWN;
		SharedPreferences shared_preferences = context_wrapper.getSharedPreferences(
				"com.mivorio.dev710560.app784255.Audio301300.PlaylistManager",
				Context.MODE_PRIVATE);
		if (shared_preferences != null) {
			if (shared_preferences.contains("STATUS")) {
				current_status = PlaylistStatus.valueOf(
						shared_preferences.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return current_status;
	}
	
	// Helper method to check whether the PlaylistManager is currently expanding.
	//
	static boolean isExpanding(ContextWrapper context_wrapper)
	{
		PlaylistStatus current_status = readStatus(context_wrapper);
		return (current_status == PlaylistStatus.EXPANDING);
	}
	
	// Helper method to check whether  the PlaylistManager is currently loading or expanding.
	//
	static boolean isLoadingOrExpanding(ContextWrapper context_wrapper)
	{
		PlaylistStatus current_status = readStatus(context_wrapper);
		return (current_status == PlaylistStatus.LOADING)
			|| (current_status == PlaylistStatus.EXPANDING);
	}
	
	// Helper method to check whether the PlaylistManager is currently saving or expanding.
	//
	static boolean isSavingOrExpanding(ContextWrapper context_wrapper)
	{
		PlaylistStatus current_status = readStatus(context_wrapper);
		return (current_status == PlaylistStatus.SAVING)
			|| (current_status == PlaylistStatus.EXPANDING);
	}
	
	// Method to set and store the status.
	//
	private void setStatus(
			PlaylistStatus status)
	{
		// The field feeds the STATUS extra of later broadcasts, and commit writes synchronously,
		// so readStatus callers see the new value as soon as this returns.
		this.status = status;
		SharedPreferences shared_preferences = Audio301300_PlaylistManager.this.getSharedPreferences(
				"com.mivorio.dev710560.app784255.Audio301300.PlaylistManager",
				Context.MODE_PRIVATE);
		if (shared_preferences != null) {
			SharedPreferences.Editor editor = shared_preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	// Method to try and load a playlist.
	//
	private Playlist loadPlaylist(
			String filename,
			long max_age_ms)
	{
		// Returns null whenever the loader was cancelled, failed, found the file stale, could not
		// find it or hit an IOException; the matching status is left for onHandleIntent to put in
		// its broadcast.
		Playlist loaded_playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
            try {
            	// Taken before load so the time spent loading does not add to the file's age.
            	long now = System.currentTimeMillis();
    			loader.load(Audio301300_PlaylistManager.this, filename);
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					boolean load_playlist = true;
					// With the default max age of 86,400,000 ms, a timestamp 25 hours old gives
					// age 90,000,000, which exceeds it and marks the file STALE; a negative age
					// means a timestamp in the future and is also STALE, while max_age_ms of zero
					// or less skips the age check.
					long age = now - loader.timestamp;
					if (max_age_ms > 0) {
						if ((age < 0) || (age > max_age_ms)) {
							load_playlist = false;
							setStatus(PlaylistStatus.STALE);
						}
					}
					if (load_playlist) {
						loaded_playlist = loader.createPlaylist(Audio301300_PlaylistManager.this);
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
		return loaded_playlist;
	}
	
	// Method to try and save a playlist.
	//
	private void savePlaylist(
			Playlist playlist, 
			String filename)
	{
		// A null or empty filename, or no playlist to write, fails before any loader is made; the
		// error broadcast then carries ERROR_SAVING and the filename if it is not null.
		if (   playlist == null
			|| filename == null
			|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
                try {
        			loader.save(Audio301300_PlaylistManager.this, filename);
        			setStatus(PlaylistStatus.SAVED);
        			Intent broadcastIntent2 = new Intent();
        			broadcastIntent2.setAction("com.mivorio.dev710560.app784255.Audio301300.PlaylistManager.broadcast.PLAYLIST_SAVED");
        			broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
        			broadcastIntent2.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
    				sendBroadcast(broadcastIntent2);
    				// Returning here skips the error status and broadcast below, which only run
    				// after an IOException.
    				return;
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    			setStatus(PlaylistStatus.ERROR_SAVING);
    			sendErrorBroadcast(filename, null);
    		}
		}
	}
	
	// Helper to send a standard error broadcast.
	//
	private void sendErrorBroadcast(
			String filename, 
			String playlist_id)
	{
		// STATUS comes from the instance field, so callers set the status before calling this.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev710560.app784255.Audio301300.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
				"com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", 
				filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", 
					playlist_id);
		}
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader in use for saving is left alone so its save is not flagged as cancelled; a
		// loader that is loading is told to stop if it is still running or pending.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// Cancel any loading that is still in progress.
				if (loader.isRunning() || loader.isPending()) {
					// Tell it to stop so that it stops asap.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Cancel any expanding.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				// Tell it to stop so that it stops asap.
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app784255.Audio301300.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				//
				// LOAD ACTION
				//
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
				// Default maximum age is 60 × 60 × 1000 × 24 = 86,400,000 ms, one day.
				final long max_age_ms = intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", 60L*60L*1000L*24L);
				if (   (filename == null)
					|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist loaded_playlist = loadPlaylist(filename, max_age_ms);
					// Cancellation is tested before the result, so a load cancelled through CANCEL
					// reports CANCELLED_LOADING even if a playlist came back, and the static
					// playlist is not replaced.
					if (   (cancelled)
						|| (   (loader != null)
							&& (loader.isCancelled()))
						|| (   (expander != null)
							&& expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (loaded_playlist == null) {
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev710560.app784255.Audio301300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", 
								status.name());
						broadcastIntent.putExtra(
								"com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", 
								filename);
						sendBroadcast(broadcastIntent);
					} else {
						if (loaded_playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app784255.Audio301300.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast goes out so a receiver calling
							// getPlaylist sees the new playlist.
							playlist = loaded_playlist;
							broadcastIntent.putExtra(
									"com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", 
									filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev710560.app784255.Audio301300.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				//
				// EXPAND ACTION
				//
				Playlist current_playlist = playlist;
				if (current_playlist != null) {
					// Kept so both error broadcasts below name the playlist that was being
					// expanded.
					String unexpanded_playlist_id = current_playlist.id;
					final int files_res_id = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename that is not empty; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING for it.
					final boolean save_after_expanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded_playlist = null;
					// A CANCEL that arrived before expansion began ends the request here without
					// building an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, current_playlist.id);
						return;
					} else if (current_playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									current_playlist.id,
									current_playlist.title);
							if (expander != null) {
				        		// Each array comes from the resource id given in the intent;
				        		// together with the original playlist's description, image URL,
				        		// author and category these feed the expander, whose build result
				        		// becomes the new playlist.
				        		String[] files = resources.getStringArray(files_res_id);
				        		String[] titles = resources.getStringArray(titles_res_id);
				        		String[] descriptions = resources.getStringArray(descriptions_res_id);
				        		String[] track_types = resources.getStringArray(track_types_res_id);
				        		expander.description = current_playlist.description;
				        		expander.imageUrl = current_playlist.imageUrl;
				        		expander.author = current_playlist.author;
				        		expander.category = current_playlist.category;
				        		expanded_playlist = expander.expand(files, titles, descriptions, track_types)
				        				.build();
							}
						}
					}
					// Checked first so an expansion stopped by CANCEL or onDestroy reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (   (expander != null)
						&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, unexpanded_playlist_id); 
					} else if (expanded_playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, unexpanded_playlist_id); 
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded_playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app784255.Audio301300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = expanded_playlist;
							broadcastIntent.putExtra(
									"com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", 
									expanded_playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING, and receivers get a separate
						// broadcast for the save.
						if (save_after_expanding) {
							savePlaylist(expanded_playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.mivorio.dev710560.app784255.Audio301300.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current in the static field; if none has been loaded
				// or expanded, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				//
				// SAVE ACTION
				//
				final Playlist playlist_to_save = playlist;
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist_to_save, filename);
			} else if ("com.mivorio.dev710560.app784255.Audio301300.PlaylistManager.action.CANCEL".equals(action)) {
				//
				// CANCEL ACTION
				//
				// The function to handle this is inside onStartCommand().
				//
			}
		}
	}
	
	@Override
	public int onStartCommand (
			Intent intent, 
			int flags, 
			int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker, so this is what lets CANCEL reach a request already in progress; the intent
			// still goes to super and is queued, where onHandleIntent does nothing with it.
			if ("com.mivorio.dev710560.app784255.Audio301300.PlaylistManager.action.CANCEL".equals(action)) {
				//
				// CANCEL ACTION
				//
				cancelled = true;
				// Always cancel any loading.
				if (loader != null) {
					// Tell it to stop so that it stops asap.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel any expanding.
				if (expander != null) {
					// Tell it to stop so that it stops asap.
					expander.cancel();
				}
				// The cancelled flag stays set on this instance, so requests already queued behind
				// the cancel end early as cancelled.
				stopSelf();
			}
		}
		// Passing every intent on keeps IntentService's queueing and its restart behaviour for the
		// worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
