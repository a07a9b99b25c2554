/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. The service keeps a single static current playlist and writes a status value to shared
 * preferences, which other components read through the static query methods. Each action sets a
 * status, does its work through a Playlist.PlaylistLoader or Playlist.PlaylistExpander, and
 * reports the outcome with a broadcast in the DEFAULT category. A CANCEL intent is acted on in
 * onStartCommand, so it can flag and cancel a running loader or expander. EXPAND reads the current
 * playlist, so a successful LOAD must come first, and it can chain a save in the same intent.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301297_PlaylistManager extends IntentService {
	
	private static final String SERVICE_NAME = "Audio301297_PlaylistManager";

	/**
	 * Preferences file that holds only the status key, so the status can be read without a
	 * reference to the service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app784255.Audio301297.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app784255.Audio301297.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app784255.Audio301297.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app784255.Audio301297.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app784255.Audio301297.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app784255.Audio301297.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app784255.Audio301297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app784255.Audio301297.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app784255.Audio301297.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app784255.Audio301297.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Same string as Intent.CATEGORY_DEFAULT, so receivers whose filters list that category match
	 * these broadcasts.
	 */
	public static final String CATEGORY_BROADCAST = "android.intent.category.DEFAULT";

	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static so the playlist outlives this service instance. The broadcast helpers set it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these fields
	 * while the worker thread assigns them. The same field holds the loader for both loading and
	 * saving.
	 */
	private volatile Playlist.PlaylistLoader persister;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND paths.
	 */
	private volatile boolean cancelled;

	public Audio301297_PlaylistManager() {
		super(SERVICE_NAME);
	}

	static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. A stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static final PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
			String statusName = settings.getString(PREFS_KEY_STATUS, status.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static final boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static final boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING is included in both helpers because an EXPAND intent can go on to save through
	 * savePlaylist.
	 */
	static final boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a pending or running loader is marked
		// cancelled by setting its state directly, and the expander is cancelled whatever the
		// status.
		if (status != PlaylistStatus.SAVING) {
			if (persister != null && (persister.isPending() || persister.isRunning()))
				persister.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours.
				long allowedTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, allowedTime);
					// Checked after loading returns, so any cancel flag turns the result into a
					// CANCELLED_LOADING error, even if a playlist was read. The expander is
					// checked too, because that field keeps its value from an earlier EXPAND in
					// this instance.
					if (cancelled ||
							(persister != null && persister.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist covers a stale, missing, cancelled or failed load. A
						// failed load leaves the status at LOADING, and that status goes out in
						// the NOT_LOADED broadcast.
						if (playlist != null)
							broadcastPlaylistLoaded(playlist, filename);
						else
							broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist newPlaylist = null;
				Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// Each resource id defaults to 0 when absent, and all four are passed to
					// getStringArray, so callers must supply them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the chained save. A null filename passes this
					// test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the old id and title, and the lines below
							// copy the other metadata, so the rebuilt playlist keeps them.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.category = oldPlaylist.category;
								expander.link = oldPlaylist.link;
								expander.imageUrl = oldPlaylist.imageUrl;
								newPlaylist =
									expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This status can only come from the early cancel branch above, which has
					// already broadcast its error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before the arrays were read.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null)
							broadcastPlaylistExpanded(newPlaylist);
						if (saveAfterExpanding) {
							// The save runs on the same worker thread after the EXPANDED
							// broadcast, moving the status to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. A null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind earlier work. super still queues the
			// intent, and onHandleIntent does nothing for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (persister != null)
					persister.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf with no start id stops the service, which leads to onDestroy and its
				// cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private final Playlist loadPlaylist(String filename, long allowedTime) {
		Playlist playlist = null;
		persister = new Playlist.PlaylistLoader();
		if (persister != null) {
			try {
				// The time is taken before loading, so the time the load takes does not add to the
				// file's age.
				final long timeNow = System.currentTimeMillis();
				persister.load(this, filename);
				// A cancelled or failed load returns null and leaves the status as the caller set
				// it.
				if (!persister.isCancelled() && !persister.hasFailed()) {
					final long timeDiff = timeNow - persister.timestamp;
					// A non-positive allowedTime disables the age check, and a timestamp in the
					// future counts as stale. Example: with allowedTime 86400000 and a timestamp
					// 90000000 ms before now, timeDiff exceeds the limit and the status becomes
					// STALE.
					if (allowedTime > 0 && (timeDiff < 0 || timeDiff > allowedTime)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = persister.createPlaylist(this);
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
		return playlist;
	}
	
	private final void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader with one that wraps this playlist. Because the status is
		// already SAVING, onDestroy will not cancel it.
		persister = new Playlist.PlaylistLoader(playlist);
		if (persister != null) {
			try {
				persister.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The field and the stored copy are updated together. commit writes synchronously, so
	 * getStatus elsewhere sees the new value once this returns.
	 */
	private final void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current playlist is set before sending, so receivers can call getCurrentPlaylist when
	 * the broadcast arrives.
	 */
	private final void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(CATEGORY_BROADCAST);
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}
	
	private final void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(CATEGORY_BROADCAST);
		// Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}
	
	private final void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(CATEGORY_BROADCAST);
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		sendBroadcast(broadcastIntent);
	}
	
	private final void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(CATEGORY_BROADCAST);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends the current status. The filename and playlist id are added only when non-null, so
	 * receivers must allow for either extra being absent.
	 */
	private final void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(CATEGORY_BROADCAST);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
}
