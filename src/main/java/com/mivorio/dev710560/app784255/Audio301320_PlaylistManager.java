/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The latest status is also stored in shared preferences
 * so other components can poll it through the static helpers. A load accepts a stored playlist
 * only if its timestamp is recent enough, then publishes it as the process-wide current playlist.
 * An expand builds a new playlist from four string-array resources on top of the current one and
 * can then save it. A cancel request is caught in onStartCommand, and the worker checks the flags
 * it sets after each step.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301320_PlaylistManager extends IntentService
{
	public static final String	PLAYLIST_MANAGER				= "com.mivorio.dev710560.app784255.Audio301320.PlaylistManager";
	public static final String	FILENAME						= "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";
	public static final String	MAX_AGE_MILLISECS				= "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String	ACTION_LOAD_PLAYLIST			= "com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.action.LOAD";
	public static final String	ACTION_SAVE_PLAYLIST			= "com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.action.SAVE";
	public static final String	ACTION_EXPAND_PLAYLIST			= "com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.action.EXPAND";
	public static final String	ACTION_CANCEL_PLAYLIST			= "com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.action.CANCEL";

	public static final String	BROADCAST_PLAYLIST_LOADED		= "com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_SAVED		= "com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_ERROR					= "com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.broadcast.ERROR";

	public static final String	STATUS							= "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";
	public static final String	PLAYLIST_ID						= "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	FILES_RES_ID					= "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";
	public static final String	TITLES_RES_ID					= "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	DESCRIPTIONS_RES_ID				= "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	TRACK_TYPES_RES_ID				= "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	SAVE_AFTER_EXPANDING			= "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it.
	 */
	private static Playlist		currentPlaylist					= null;

	/**
	 * Written on the main thread by onStartCommand and read by the worker thread, hence volatile.
	 * Nothing in this class clears it, so once set, later load and expand requests in this
	 * instance report cancellation.
	 */
	private volatile boolean	cancelled						= false;
	/**
	 * Mirrors the last value setStatus wrote to preferences; onDestroy reads it to decide whether
	 * a save is in progress.
	 */
	private volatile PlaylistStatus					status							= PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader created by the most recent load or save, so cancel and onDestroy can reach
	 * the one that may still be running.
	 */
	private volatile Playlist.PlaylistLoader		playlistStore					= null;
	private volatile Playlist.PlaylistExpander		playlistExpander				= null;

	public Audio301320_PlaylistManager()
	{
		super("Audio301320_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running save is left alone so its store is not marked cancelled, while a pending
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null)
			{
				if (playlistStore.isPending() || playlistStore.isRunning())
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME);
				// The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName != null && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// Cancellation is checked before the result, so a playlist that loaded is
					// still discarded if a cancel arrived meanwhile.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							i.putExtra(FILENAME, fileName);
							sendBroadcast(i);
						}
					}
					else
					{
						// Reached when loadPlaylist returned null without a cancel; STATUS tells
						// why, for example STALE or NOT_FOUND, or still LOADING if the loader
						// failed without throwing.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(STATUS, status.name());
						i.putExtra(FILENAME, fileName);
						sendBroadcast(i);
					}
				}
				else
				{
					// With a null file name the error broadcast carries no FILENAME extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					// Captured before expanding so every error broadcast below can name the
					// playlist even when no new one is built.
					String error_playlist_id = playlist.id;

					// Each extra names a string-array resource; an absent extra reads as 0.
					final int files_res_id = intent.getIntExtra(FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int types_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(FILENAME);
					// An empty file name turns off saving whatever the extra says; a null name
					// still passes, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = "".equals(fileName) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					Playlist new_playlist = null;

					if (cancelled)
					{
						// The cancel is reported once, below.
						new_playlist = null;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								// carry the playlist's own attributes over to the expanded copy
								playlistExpander.description = playlist.description;
								playlistExpander.image = playlist.image;
								playlistExpander.creator = playlist.creator;
								playlistExpander.info = playlist.info;
								// The four arrays go in the order files, titles, descriptions,
								// track types, and build() turns the expanded result into the new
								// playlist.
								new_playlist = playlistExpander.expand(res.getStringArray(files_res_id), res.getStringArray(titles_res_id),
										res.getStringArray(descriptions_res_id), res.getStringArray(types_res_id)).build();
							}
						}
					}

					// Cancellation wins over a non-null result.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, error_playlist_id);
					}
					else if (new_playlist != null)
					{
						// Set before the broadcast so a receiver polling readStatus already sees
						// EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);

						if (new_playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = new_playlist;
							i.putExtra(PLAYLIST_ID, new_playlist.id);
							sendBroadcast(i);
						}
						// Saving runs after the expanded broadcast, so a SAVED or error broadcast
						// follows it.
						if (saveAfter)
						{
							savePlaylist(new_playlist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, error_playlist_id);
					}
				}
				else
				{
					// There is no current playlist to expand, so the error carries neither a file
					// name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(FILENAME);
				// Saves whatever playlist is current; if none has been loaded or set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// This runs on the main thread while the worker may be mid-step, so the flags only
				// take effect at the worker's next check. The cancel intent is still queued by
				// super, where onHandleIntent ignores it.
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;

		// Each load creates a fresh loader and replaces the field, so a cancel reaches only the
		// newest one.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// Sampled before loading so the time spent reading does not add to the playlist's
				// age.
				long now = System.currentTimeMillis();

				playlistStore.load(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long age = now - playlistStore.timestamp;
					// A maxAge of zero or less turns off the check. With maxAge 86,400,000 and a
					// timestamp 90,000,000 ms old, age exceeds the limit and the status becomes
					// STALE; a timestamp in the future gives a negative age and is stale too.
					if (maxAge <= 0 || ((age >= 0) && (age <= maxAge)))
					{
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before the general IOException so a missing file is reported as NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String fileName)
	{
		// Reports through broadcastError after setting the status, so the broadcast carries
		// ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the store with a saving loader is why onDestroy checks for SAVING before
		// cancelling it.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
		{
			return;
		}
		try
		{
			playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(FILENAME, fileName);
			sendBroadcast(i);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that follows
	 * it.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefs_editor = prefs.edit();
			if (prefs_editor != null)
			{
				prefs_editor.putString("STATUS", status.name());
				prefs_editor.commit();
			}
		}
	}

	/**
	 * STATUS comes from the current field, so callers set the status first; null arguments leave
	 * their extras out.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS, status.name());
		if (fileName != null)
		{
			i.putExtra(FILENAME, fileName);
		}
		if (playlistId != null)
		{
			i.putExtra(PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist s)
	{
		currentPlaylist = s;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper parentActivity)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = parentActivity.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These helpers read the stored status rather than the instance field, so they work from any
	 * component without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper parentActivity)
	{
		boolean isExpanding = (readStatus(parentActivity) == PlaylistStatus.EXPANDING);
		return isExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper parentActivity)
	{
		PlaylistStatus currentStatus = readStatus(parentActivity);
		boolean isLoadingOrExpanding = (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
		return isLoadingOrExpanding;
	}

	/**
	 * True while a save or an expansion is recorded as in progress; an expand with save-after
	 * passes through both.
	 */
	static boolean isSavingOrExpanding(ContextWrapper parentActivity)
	{
		PlaylistStatus currentStatus = readStatus(parentActivity);
		boolean isSavingOrExpanding = (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
		return isSavingOrExpanding;
	}
}
