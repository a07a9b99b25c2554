/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action, and reports each outcome as a broadcast carrying the
 * filename, playlist id or status. Every status change goes both to a volatile field and, through
 * a synchronous commit, to private shared preferences, so the static helpers can query progress
 * from any context. The loaded or expanded playlist sits in a static field shared across service
 * instances, and expand and save work on whatever it holds, so a load or setCurrentPlaylist must
 * come first. Cancel intents are caught in onStartCommand on the main thread, which sets a flag
 * and signals the active loader or expander.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev710560.app784255.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app784255.Playlist.PlaylistLoader;
import com.mivorio.dev710560.app784255.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301311_PlaylistManager extends IntentService {
	
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app784255.Audio301311.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app784255.Audio301311.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app784255.Audio301311.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app784255.Audio301311.PlaylistManager.action.SAVE";

	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app784255.Audio301311.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app784255.Audio301311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app784255.Audio301311.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app784255.Audio301311.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.mivorio.dev710560.app784255.Audio301311.PlaylistManager.broadcast.ERROR";
	private static final String PREFS = "com.mivorio.dev710560.app784255.Audio301311.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so the playlist outlives this service instance; a later EXPAND or SAVE intent reads
	 * it even after the service was destroyed and recreated.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader = null;
	private volatile PlaylistExpander playlistExpander = null;
	/**
	 * Set only by onStartCommand and never reset, so once a cancel arrives, every load or expand
	 * still handled by this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null whenever no fresh playlist is produced. The caller tells cancellation apart
	 * from the other cases by querying the loader afterwards.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before load so the age check measures against the moment the request
				// started, not the moment loading finished.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel or failure no status is written here, so the status stays LOADING as
				// set by onHandleIntent.
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					final long playlistDownloadTime = playlistLoader.timestamp;
					final long diff = now - playlistDownloadTime;
					// A maxAge of zero or less turns off the age check. A timestamp in the future
					// (diff < 0) also counts as stale. Example: maxAge 86400000 and a download 25
					// hours ago gives diff 90000000, which exceeds maxAge, so the status is STALE
					// and null is returned.
					if ((maxAgeMilliSecs > 0) && ((diff < 0) || (diff > maxAgeMilliSecs))) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by updateStatus and returns UNKNOWN when none was stored. valueOf
	 * throws IllegalArgumentException if the stored text is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
	 * loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null)
				|| (filename == null)
				|| "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// The loader is rebuilt around the given playlist, which replaces any loader left from a
		// previous load. onDestroy therefore sees this saving loader and leaves it alone while
		// status is SAVING.
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is assigned first because broadcastError reads this.status for its extra. commit
	 * writes synchronously, so a readStatus call from another component right afterwards sees the
	 * new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra always comes from the field, so callers update the status before calling.
	 * The filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}
	
	/**
	 * Each of these helpers rereads shared preferences on every call, so they reflect work done by
	 * any service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) ? true
				: false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) ? true
				: false;
	}
	
	public Audio301311_PlaylistManager() {
		// The superclass uses this name for its worker thread.
		super(Audio301311_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so an in-progress save is allowed to finish. A
		// pending or running load is marked CANCELLED directly through its state field.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if (playlistLoader.isPending()
				|| playlistLoader.isRunning()) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 24 hours.
			final long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null)
					|| "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// All three sources are checked, because a cancel may have reached the flag, the
				// loader or an earlier expander while loadPlaylist was running.
				if (cancelled
						|| ((playlistLoader != null) && playlistLoader.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						final Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without an
						// exception.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;
			if (playlist != null) {
				// Resource ids default to 0 when the extra is absent; each id is passed to
				// getStringArray below.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it with
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else {
					final Resources res = getResources();
					if (res != null) {
						playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.description = playlist.description;
							playlistExpander.link = playlist.link;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.author = playlist.author;
							// The expander copies the current playlist's id, title and metadata
							// and takes its tracks from the four resource string arrays.
							final PlaylistExpander expander = playlistExpander
									.expand(files, titles, descriptions, trackTypes);
							expandedPlaylist = expander.build();
						}
					}
				}
				// This status test keeps a cancel seen before expanding from being broadcast a
				// second time.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// The cancellation was already reported above.
				} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						final Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						sendBroadcast(i);
					}
					// Saving runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and ends at SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist may overwrite this right away with ERROR_SAVING, for example when no
			// playlist has been loaded yet.
			updateStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker thread is still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Try to cancel playlist loader.
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				// Try to cancel playlist expander.
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which signals any pending or running
				// loader or expander a second time.
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
