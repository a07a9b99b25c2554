/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL actions that onHandleIntent dispatches to loadPlaylist, a
 * Playlist.PlaylistExpander run and savePlaylist. Every outcome goes through setStatus, which
 * writes both the volatile field and a private SharedPreferences entry that the static
 * getStoredStatus helpers read, and is then announced by a broadcast. The loaded or expanded
 * playlist is shared through the static currentPlaylist, so EXPAND and SAVE need a prior LOAD or
 * setCurrentPlaylist. CANCEL acts in onStartCommand on the main thread by flagging the loader and
 * expander the worker is using.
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

public class Audio301317_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; checked after loading and before expanding.
	 */
	private volatile boolean cancelRequested;
	/**
	 * The expander or loader in use is kept here so the main thread can cancel it while the worker
	 * runs.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Replaced only after a successful load or expand, and before the matching broadcast goes out.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. When
	 * cancelled or failed without an exception, no status is set here, so the caller's LOADING
	 * stays.
	 */
	private Playlist loadPlaylist(String sFilename, long lMaxAgeInMilliSecs) {
		Playlist playlist = null;
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		this.playlistLoader = loader;
		if (loader != null) {
			try {
				// Taken before load so the time spent loading is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, sFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A max age of 0 or less turns the check off. Example: with the one-day
					// default of 86400000, a file stamped 90000000 ms ago is STALE, and so is a
					// timestamp in the future (negative age).
					if (lMaxAgeInMilliSecs > 0 && (age < 0 || age > lMaxAgeInMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or null or empty name skips straight to ERROR_SAVING. An IOException from
	 * save also falls through to that error path.
	 */
	private void savePlaylist(Playlist playlist, String sFilename) {
		if (playlist != null && sFilename != null && !"".equals(sFilename)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
			// Stored so onDestroy can see it; onDestroy leaves the loader alone while status is
			// SAVING.
			this.playlistLoader = loader;
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, sFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", sFilename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(sFilename, null);
	}

	/**
	 * Gives UNKNOWN until setStatus has written once; a stored string that is no PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper wrapper) {
		PlaylistStatus ps_val = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
				wrapper.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				ps_val =
						PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ps_val;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStoredStatus(wrapper) ==
				PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here and in isSavingOrExpanding, since an expand can end by saving.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus ps = getStoredStatus(wrapper);
		return (ps == PlaylistStatus.LOADING ||
				ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus ps = getStoredStatus(wrapper);
		return (ps == PlaylistStatus.SAVING ||
				ps == PlaylistStatus.EXPANDING);
	}

	public Audio301317_PlaylistManager() {
		super("Audio301317_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * An unfinished loader is cancelled by setting its state directly, except during SAVING, so
	 * the save can finish. The expander is cancelled through cancel().
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() ||
						playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so the stored status is current before the broadcast that
	 * follows each call.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ee = sp.edit();
			if (ee != null) {
				ee.putString("STATUS", s.name());
				ee.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio301317_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The NOT_FOUND, STALE or ERROR_LOADING outcomes are set inside loadPlaylist; only the
			// empty-name check is handled here.
			if ("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
									intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long lMaxAgeInMilliSecs =
						intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, lMaxAgeInMilliSecs);
					// Any cancel flag wins, even if a playlist was loaded; currentPlaylist is then
					// left unchanged.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Status is already FRESH from loadPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {	// Not loaded
							// The STATUS extra says why: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING when the loader failed without an exception.
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", this.status.name());
							broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if ("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot, so a later setCurrentPlaylist does not change the playlist being
				// expanded.
				final Playlist playlist = currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// The caller must supply all four array ids; the default 0 names no resource.
					final int filesResId =
							intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
										intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
										intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
										intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename =
							intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
					// An empty name turns saving off, but a null name does not: savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean doSave =
							("".equals(filename) ? false :
							intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist newPlaylist = null;
					// Captured once; a cancel that arrives during expand is seen through the
					// expander's isCancelled instead.
					final boolean cancelledBeforeExpanding = cancelRequested;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Assigned to the field before expand runs, so CANCEL or onDestroy can
							// stop it partway. The metadata is copied from the source playlist.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.image = playlist.image;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								newPlaylist = playlistExpander.expand(files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					if (cancelledBeforeExpanding) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Null here also covers getResources returning null.
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes the shared one, and the optional
								// save below writes that same object.
								currentPlaylist = newPlaylist;
								broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								sendBroadcast(broadcast);
							}
							if (doSave) {
								// Status then moves from EXPANDED to SAVING and on to SAVED or
								// ERROR_SAVING, and a second broadcast follows.
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if ("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist ends in ERROR_SAVING through savePlaylist.
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * STATUS comes from the field, so every caller sets the status first. The filename and
	 * playlist id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
}
