/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by broadcast. The resulting playlist is held in a static field
 * that other code reads through getPlaylist, so it outlives any one service instance. Every status
 * step is committed to SharedPreferences, so getStatus and the is... helpers can read it from any
 * ContextWrapper without binding to the service. EXPAND and SAVE both work on the cached playlist,
 * so a successful LOAD or a setPlaylist call must come first. CANCEL is handled in onStartCommand
 * on the main thread; it sets flags and loader or expander state that the worker checks after its
 * blocking calls return.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev710560.app784255.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app784255.Playlist.PlaylistLoader;
import com.mivorio.dev710560.app784255.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301287_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file holding the last status under the STATUS key; getStatus reads the same
	 * file.
	 */
	private static final String PREFERENCE_NAME = "com.mivorio.dev710560.app784255.Audio301287.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * onHandleIntent dispatches on these actions, except CANCEL, which takes effect in
	 * onStartCommand before the intent is queued.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.action.CANCEL";
	
	/**
	 * Result broadcasts are sent with CATEGORY_DEFAULT, so a receiver's intent filter must match
	 * both the action and that category.
	 */
	private static final String PLAYLIST_MANAGER_PLAYLIST_LOADED = "com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_PLAYLIST_SAVED = "com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_ERROR = "com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The FILENAME key is used both in requests and in the LOADED, NOT_LOADED, SAVED and ERROR
	 * broadcasts.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// one day
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	
	// The current playlist
	private static Playlist currentPlaylist = null;
	// The current playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// True if cancelled
	private volatile boolean cancelled = false;
	// The PlaylistStore used
	private volatile PlaylistLoader ps = null;
	// The PlaylistExpander used
	private volatile PlaylistExpander pe = null;
	
	public Audio301287_PlaylistManager() {
		super("Audio301287_PlaylistManager");
	}

	/**
	 * Stays null until a load or expand succeeds or setPlaylist is called.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only if the load is neither cancelled nor failed and the file's timestamp
	 * is within maxAgeMillis. For example, with maxAge 86400000 and a file saved two days ago, the
	 * age is 172800000, so the status becomes STALE and null is returned. A maxAge of zero or less
	 * turns off the age check. A negative age, meaning a timestamp later than now, also counts as
	 * stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		// Kept in a field so cancel and onDestroy can mark it CANCELLED while load is still
		// running.
		ps = new PlaylistLoader();
		if (ps != null) {
			try {
				// now is taken before the load, so the time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				ps.load(this, filename);
				// If the load is cancelled or fails without throwing, status is left as the caller
				// set it and null is returned.
				if (!ps.isCancelled() && !ps.hasFailed()) {
					long age = now - ps.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = ps.createPlaylist(this);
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
		return p;
	}
	
	/**
	 * Replaces the cache directly; it changes no status and sends no broadcast.
	 */
	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once, with ERROR_SAVING and an error
	 * broadcast. Otherwise the file is written, and SAVED plus a SAVED broadcast carrying the
	 * filename follow success.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Setting SAVING before this assignment is what makes onDestroy leave this loader
			// running.
			ps = new PlaylistLoader(p);
			if (ps != null) {
				try {
					ps.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// send broadcast that playlist has been saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio301287_PlaylistManager.PLAYLIST_MANAGER_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// include filename of saved playlist
					broadcastIntent.putExtra(Audio301287_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// send broadcast that playlist store error has occurred
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	/**
	 * The in-memory field feeds the broadcasts, while commit writes synchronously so other
	 * components calling getStatus see the new value at once. Mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(Audio301287_PlaylistManager.PREFERENCE_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio301287_PlaylistManager.PREFERENCE_STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Stored strings come only from setStatus
	 * as enum names, so valueOf maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(Audio301287_PlaylistManager.PREFERENCE_NAME, 0);
		if (prefs != null && prefs.contains(Audio301287_PlaylistManager.PREFERENCE_STATUS)) {
			s = PlaylistStatus.valueOf(prefs.getString(Audio301287_PlaylistManager.PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * The current status is included so receivers can tell which failure or cancellation happened.
	 * The filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio301287_PlaylistManager.PLAYLIST_MANAGER_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// give playlist manager status
		broadcastIntent.putExtra(Audio301287_PlaylistManager.PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		// give listener filename of playlist with loading/saving error
		if (filename != null) {
			broadcastIntent.putExtra(Audio301287_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		// give listener the playlist id of the playlist that caused the error
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio301287_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * All three helpers compare against the last persisted status, not against live service state.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// try to tell PlaylistStore and PlaylistExpander to stop if we're being destroyed
		// (the store is left alone while saving)
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is pending or running is marked cancelled.
			if (ps != null && (ps.isPending() || ps.isRunning())) {
				ps.state = LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if (pe != null && (pe.isPending() || pe.isRunning())) {
			pe.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// try to load the playlist
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// If the extra is missing, playlists older than one day are treated as stale.
				final long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				// A null or empty filename ends with ERROR_LOADING before any file access.
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					if (!cancelled) {
						if (ps == null || !ps.isCancelled()) {
							if (pe == null || !pe.isCancelled()) {
								if (p != null) {
									if (p != null) {
										// send broadcast that playlist has been loaded
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction(Audio301287_PlaylistManager.PLAYLIST_MANAGER_PLAYLIST_LOADED);
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// set playlist to cache
										currentPlaylist = p;
										// include filename of playlist loaded
										broadcastIntent.putExtra(Audio301287_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
										sendBroadcast(broadcastIntent);
									}
								} else {
									// send broadcast that playlist not loaded
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(Audio301287_PlaylistManager.PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// include status flag
									broadcastIntent.putExtra(Audio301287_PlaylistManager.PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
									// include filename of playlist loaded
									broadcastIntent.putExtra(Audio301287_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
									sendBroadcast(broadcastIntent);
								}
							} else {
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								// send broadcast that playlist expander was cancelled
								broadcastError(filename, null);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							// send broadcast that playlist store was cancelled
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// send broadcast that loading was cancelled
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// send broadcast that no filename was given
					broadcastError(filename, null);
				}
			} else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				// Expansion starts from the cached playlist; with none, the branch at the end
				// reports ERROR_EXPANDING with neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				// try to expand the playlist (using the loaded playlist only)
				Playlist p = currentPlaylist;
				if (p != null) {
					String id = p.id;
					// resource ids of the arrays to expand the playlist from
					final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					// if the "saveAfterExpanding" flag is set, the expanded
					// playlist is saved to this file
					final String saveFileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveFileName) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist p2 = null;
					// Cancellation is checked here only before expansion; a cancel that arrives
					// during expand is caught through pe.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p != null) {
						Audio301287_PlaylistManager manager = this;
						Resources rsc = manager.getResources();
						if (rsc != null) {
							pe = new PlaylistExpander(p.id, p.title);
							if (pe != null) {
								String[] filenames = rsc.getStringArray(filesResId);
								String[] titles = rsc.getStringArray(titlesResId);
								String[] descriptions = rsc.getStringArray(descriptionsResId);
								String[] trackTypes = rsc.getStringArray(trackTypesResId);
								// The playback flags of the cached playlist are copied so the
								// expanded playlist keeps them.
								pe.shuffle = p.shuffle;
								pe.autoPlay = p.autoPlay;
								pe.repeat = p.repeat;
								pe.continuousPlay = p.continuousPlay;
								p2 = pe.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// When cancellation was already reported at the top, CANCELLED_EXPANDING is
					// set, so the else-if below sends no second error broadcast.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && (pe == null || !pe.isCancelled())) {
						if (p2 != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (p2 != null) {
								// send broadcast that playlist has been expanded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio301287_PlaylistManager.PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// set playlist to cache
								currentPlaylist = p2;
								// include playlist id
								broadcastIntent.putExtra(Audio301287_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, p2.id);
								sendBroadcast(broadcastIntent);
							}
							// if flag is set, it means that we should
							// save the playlist
							if (saveAfterExpanding) {
								// Saving runs after the EXPANDED broadcast, so a save failure does
								// not undo the cached expanded playlist.
								savePlaylist(p2, saveFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// send broadcast that playlist expansion has failed
							broadcastError(null, id);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// send broadcast that playlist expander was cancelled
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// send broadcast that playlist expansion has failed without
					// a specific filename or id
					broadcastError(null, null);
				}
			} else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist. Only the second call follows
				// the null and empty checks.
				setStatus(PlaylistStatus.SAVING);
				// save a copy of the current playlist
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread for every startService call. A CANCEL therefore takes effect while
	 * the worker is still busy with an earlier intent, and the queued CANCEL intent later does
	 * nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// set cancel flag
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void cancel() {
		// The flag stays true for the rest of this instance, so any LOAD or EXPAND it still
		// handles ends as cancelled.
		this.cancelled = true;
		if (ps != null) {
			// The loader's state is set directly so its load or save loop can see the
			// cancellation.
			ps.state = LoaderState.CANCELLED;
		}
		if (pe != null) {
			// unlike onDestroy, the expander is cancelled whatever its state
			pe.cancel();
		}
		// Stops the service, which leads to onDestroy.
		stopSelf();
	}
	
}
