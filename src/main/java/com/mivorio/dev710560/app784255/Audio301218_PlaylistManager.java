/*
 * Runs playlist load, save and expand jobs one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. A static current playlist is shared with callers: a
 * successful load or expand replaces it, and save writes it to a file. Progress is kept both in a
 * volatile status field and under a "STATUS" key in a private SharedPreferences file, so the
 * static helpers can query it from any ContextWrapper without a service instance. Cancel intents
 * are acted on in onStartCommand on the main thread, so they can stop the loader or expander that
 * the worker is running.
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

public class Audio301218_PlaylistManager extends IntentService
{
	/**
	 * Not synchronized: the worker thread writes it in onHandleIntent, and callers read it through
	 * the static accessor, usually after receiving a broadcast.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	};
	
	/**
	 * Reads the persisted status rather than a live instance, so the answer reflects the last
	 * setStatus from any service instance, even one that has since been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
	 * if the stored text is not an enum constant name. The preference file name must match the one
	 * used in setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301218.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String prefValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(prefValue);
			}
		}
		return status;
	}
	
	/**
	 * In-memory copy of the persisted status, read by onDestroy, broadcastError and the expand
	 * branch to decide what has already been reported.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * commit() writes synchronously, so once this returns, readStatus on any thread sees the new
	 * value; the blocking write is acceptable because callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.Audio301218.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putString("STATUS", status.name());
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * Set on the main thread and read by the worker, hence volatile. It is never reset, so every
	 * later load or expand handled by this instance reports cancellation until the service is
	 * recreated.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared by load and save; each job replaces it with a fresh loader, so cancel and onDestroy
	 * act on the most recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	public Audio301218_PlaylistManager() {
		super("Audio301218_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// A cancel is handled here and not in onHandleIntent because the worker processes
			// intents in order. A cancel queued behind a running job would only arrive after that
			// job finished. The intent is still passed to super, so it is queued and later ignored
			// by onHandleIntent.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		int res = super.onStartCommand(intent, flags, startId);
		return res;
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the file write is not cut off; pending or
		// running loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Missing resource-id extras default to 0, so senders must supply all four array
				// ids.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final Playlist expandedPlaylist;
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saveAfter can be true.
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = playlist.artist;
								expander.year = playlist.year;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
					// Compares the status field so the cancelled-before-start case, already
					// broadcast above, is not reported twice.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before sendBroadcast, so receivers that
							// call getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfter) {
							// savePlaylist moves the status on to SAVING and then SAVED or
							// ERROR_SAVING, overwriting EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playList = loadPlaylist(filename, maxAgeMillis);
					// Also checks an expander left over from an earlier expand job; if that
					// expander was cancelled, this load is reported as cancelled too.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playList != null) {
							if (playList != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playList;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							// The null result's reason is carried in the status extra. It is
							// NOT_FOUND, STALE or ERROR_LOADING, or still LOADING if the loader
							// failed without throwing.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Reached for a null or empty filename; no loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when it is fresh; every other outcome returns null, with the
	 * reason left in status. now is taken before load() so the load time does not add to the age.
	 * Example: with maxAgeMillis 86400000, a file stamped 2 h ago has an age of 7200000 and is
	 * FRESH, while one stamped 25 h ago is STALE. A timestamp in the future gives a negative age
	 * and is also STALE, unless maxAgeMillis ≤ 0 turns the check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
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
	
	/**
	 * Success returns early after the SAVED broadcast. A null playlist, a null or empty filename,
	 * or an IOException all fall through to the ERROR_SAVING report below.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}
	
	/**
	 * The broadcast carries the current status field, so callers must call setStatus before this
	 * to report the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	/**
	 * Senders must build intents with exactly these strings. The extra keys use a shorter prefix
	 * than the actions and broadcasts.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.action.EXPAND";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";
}
