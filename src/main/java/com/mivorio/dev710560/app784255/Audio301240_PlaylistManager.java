/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through broadcasts. onHandleIntent dispatches on the action: a
 * load reads a file through a PlaylistLoader, an expand combines string-array resources with the
 * in-memory playlist through a PlaylistExpander and can then save it, and a save writes the
 * current playlist through a loader. Each status change goes to a volatile field and to private
 * SharedPreferences, so other components can check progress through the static helpers without a
 * service reference. A cancel request is handled in onStartCommand on the main thread, which flags
 * the shared cancelled, loader and expander fields that the worker checks.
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

public class Audio301240_PlaylistManager extends IntentService {
	public Audio301240_PlaylistManager() {
		super("Audio301240_PlaylistManager");
	}

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is read
	 * by expand and save requests and by getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns the loader and expander while onStartCommand and
	 * onDestroy read and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError reads this field for its STATUS extra, so callers set the status before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when it is fresh, and null otherwise. A stale file sets STALE, a
	 * missing file NOT_FOUND and an I/O error ERROR_LOADING. A cancelled or failed loader leaves
	 * the status unchanged. The loader is stored in the field so that a cancel request can reach
	 * it during the load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the file's age.
				long nowInMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMilliseconds = nowInMilliseconds - loader.timestamp;
					// A max age of 0 or less turns the check off. For example, with the 86,400,000
					// ms default and a timestamp 90,000,000 ms old, the playlist is STALE. A
					// timestamp in the future gives a negative age and is also treated as stale.
					if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus writes to the same preferences file, and returns UNKNOWN
	 * when none has been stored yet. It is static so an activity can call it without a service
	 * reference.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and takes the error path, which
	 * sets ERROR_SAVING and broadcasts an error carrying the filename when it is not null. On
	 * success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean succeeded = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader built from the playlist replaces the field while the status is SAVING,
			// which keeps onDestroy from marking it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// This is reached only if save returns without an exception. An IOException
					// skips it and falls through to the error path below.
					succeeded = true;
					setStatus(PlaylistStatus.SAVED);

					//Broadcast Playlist Saved
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (!succeeded) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			//Broadcast Playlist Save Error
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first so a later broadcastError reports the new value. commit writes to
	 * preferences synchronously, so readStatus called right afterward sees the value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist-id extras are added only when they are not null, so receivers must
	 * handle either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so they answer from any
	 * context whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Marks a pending or running loader cancelled unless a save is under way. The expander is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String intentAction;
		if (intent != null) {
			intentAction = intent.getAction();
			if ("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.action.LOAD".equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
				// Defaults to 1000 * 3600 * 24 = 86,400,000 ms, which is one day.
				final long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 3600 * 24);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					// The expander can still be set from an earlier EXPAND request in this
					// instance, so its cancellation also counts as a cancelled load.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						//Broadcast Playlist Load Error
						broadcastError(filename, null);
					} else {
						// currentPlaylist is replaced before the broadcast, so a receiver that
						// calls getCurrentPlaylist gets the new playlist.
						if (playlist != null) {
							if (playlist != null) {
								Intent intent1 = new Intent();
								intent1.setAction("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intent1.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(intent1);
							}
						} else {
							// A null playlist covers stale, missing, unreadable and failed loads.
							// The STATUS extra tells them apart, and a failed loader leaves it at
							// LOADING.
							Intent intent1 = new Intent();
							intent1.setAction("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							intent1.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
							intent1.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent1);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					//Broadcast Playlist Load Error
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.action.EXPAND".equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// An expand needs a playlist that is already loaded. Without one, ERROR_EXPANDING
				// is broadcast with neither a filename nor an id.
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Each id defaults to 0 when the extra is absent. All four must name
					// string-array resources, because each one is passed to getStringArray.
					final int filesResourceId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
					// A null filename passes this check and is then rejected inside savePlaylist,
					// which ends with ERROR_SAVING.
					boolean save_after_expand = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					//Expand
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						//Broadcast Error
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// The expander starts from the current playlist's own arrays, and
								// the resource arrays are then passed to expand.
								expander.files = currentPlaylist.files;
								expander.titles = currentPlaylist.titles;
								expander.descriptions = currentPlaylist.descriptions;
								expander.trackTypes = currentPlaylist.trackTypes;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					//Post-Expansion
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the request was cancelled before expanding.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						//Broadcast Playlist Expand Cancelled
						broadcastError(null, playlistId);
					} else {
						// On success, currentPlaylist is replaced before the PLAYLIST_EXPANDED
						// broadcast. An optional save then moves the status on to SAVING and then
						// SAVED or ERROR_SAVING.
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								final Intent intent1 = new Intent();
								intent1.setAction("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intent1.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(intent1);
							}
							if (save_after_expand)
								savePlaylist(playlist, filename);
						} else {
							// The playlist is still null here when getResources returned null or
							// build produced no playlist.
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							//Broadcast Playlist Expand Error
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					//Broadcast Playlist Expand Error
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.action.SAVE".equals(intentAction)) {
				// savePlaylist sets SAVING again, and a null currentPlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.action.CANCEL".equals(intentAction)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String intentAction;
		if (intent != null) {
			intentAction = intent.getAction();
			if ("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.action.CANCEL".equals(intentAction)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
