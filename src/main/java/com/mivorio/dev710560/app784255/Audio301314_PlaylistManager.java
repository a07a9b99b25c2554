/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. Every step records a
 * PlaylistStatus in a volatile field and in SharedPreferences under "STATUS", so the static
 * readStatus helpers can report progress to other components without binding to the service. The
 * loaded or expanded playlist is kept in a static field that getCurrentPlaylist and
 * setCurrentPlaylist share with callers, so EXPAND and SAVE only have something to work on after a
 * successful LOAD or a setCurrentPlaylist call. CANCEL is handled in onStartCommand on the main
 * thread, where it can flag the loader or expander of a job that is already running.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301314_PlaylistManager extends IntentService {

	// data
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader ran last, whether it was loading or saving, so CANCEL and onDestroy
	 * act on the current one.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives this service instance and can be read through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only ever set to true, so after one CANCEL every later LOAD or EXPAND handled by this same
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	// constructor
	public Audio301314_PlaylistManager()
	{
		super("Audio301314_PlaylistManager");
	}

	/**
	 * Falls back to UNKNOWN when the key is absent; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301314.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String sval = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sval);
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();
		if ("com.mivorio.dev710560.app784255.Audio301314.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
			// Defaults to 86400000 ms, which is 24 hours.
			final long max_age_millisecs = intent.getLongExtra(
					"com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// A missing or empty filename skips loading and goes straight to ERROR_LOADING.
			if (filename != null && !"".equals(filename))
			{
				// Returns null unless the status ends as FRESH; otherwise loadPlaylist has already
				// set STALE, NOT_FOUND or ERROR_LOADING.
				Playlist playlist = loadPlaylist(filename, max_age_millisecs);

				// if loading was cancelled or interrupted, report it as cancelled
				if (cancelled
						|| ((playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())))
				{
					// Cancellation is tested before the null check because a cancelled load also
					// returns null.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						// make the new current playlist
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev710560.app784255.Audio301314.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so receivers that call getCurrentPlaylist see the new
						// playlist; the status stays FRESH from loadPlaylist.
						Audio301314_PlaylistManager.setCurrentPlaylist(playlist);
						broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					// The STATUS extra carries the reason loadPlaylist recorded, for example STALE
					// or NOT_FOUND.
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev710560.app784255.Audio301314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ("com.mivorio.dev710560.app784255.Audio301314.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// check to see if we have a current playlist
			Playlist playlist = null;
			// Copied into a local so that a setCurrentPlaylist call during expansion does not swap
			// the source playlist.
			Playlist mainPlaylist = currentPlaylist;
			if (mainPlaylist != null)
			{
				final String playlistId = mainPlaylist.id;

				// other parameters with defaults (zero 0)
				final int fileRes = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID",
						0);
				final int titleRes = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID",
						0);
				final int descRes = intent.getIntExtra(
						"com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typeRes = intent.getIntExtra(
						"com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				// file to save to after expanding
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME"
						);
				// An empty filename forces false; a null filename still reads the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) ? 
						intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false) :
							false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, mainPlaylist.id);
				}
				else if (mainPlaylist != null)
				{
					final Resources res = getResources();
					if (res != null)
					{
						// Stored in the field before expand runs so a CANCEL arriving in
						// onStartCommand can call cancel() on it mid-expansion.
						playlistExpander = new Playlist.PlaylistExpander(mainPlaylist.id, mainPlaylist.title);
						if (playlistExpander != null)
						{
							final String[] files = res.getStringArray(fileRes);
							final String[] titles = res.getStringArray(titleRes);
							final String[] descriptions = res.getStringArray(descRes);
							final String[] types = res.getStringArray(typeRes);

							// Metadata the constructor does not take is copied over so the
							// expanded playlist keeps it.
							playlistExpander.annotation = mainPlaylist.annotation;
							playlistExpander.info = mainPlaylist.info;
							playlistExpander.creator = mainPlaylist.creator;
							playlistExpander.image = mainPlaylist.image;

							playlist = playlistExpander.expand(files, titles, descriptions, types).build();
						}
					}
				}

				// if expanding was cancelled or interrupted, report it as cancelled
				if (cancelled)
				{
					// already reported above
				}
				else if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev710560.app784255.Audio301314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio301314_PlaylistManager.setCurrentPlaylist(playlist);
						broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcast);
					}

					// save to file if wanted
					if (saveAfterExpanding)
					{
						// Runs after the EXPANDED broadcast, so the status moves on from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// Reached when no LOAD or setCurrentPlaylist has provided a playlist yet.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.mivorio.dev710560.app784255.Audio301314.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = Audio301314_PlaylistManager.getCurrentPlaylist();
			final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME"	); 
			// A null current playlist or a missing filename ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(playlist, filename);
		}
		else if ("com.mivorio.dev710560.app784255.Audio301314.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Unlike onHandleIntent, this runs on the main thread as soon as the intent arrives, so CANCEL
	 * reaches a job that is still running. The super call still queues the CANCEL intent, and
	 * onHandleIntent later ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app784255.Audio301314.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (playlistFile != null)
				{
					// The loader is stopped by writing its state directly, while the expander has
					// its own cancel().
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

	/**
	 * A loader that is saving is left to finish; the expander is cancelled whenever it is pending
	 * or running.
	 */
	@Override
	public void onDestroy()
	{
		// cancel running work (except while saving)
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	// methods
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// Taken before the load so the age is measured from when the request started.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// A cancelled or failed load leaves the status at LOADING and returns null.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long date = playlistFile.timestamp;
					long age = now - date;
					// With the default limit of 86400000 and a timestamp 90000000 ms before now,
					// the age exceeds the limit and the result is STALE with a null playlist; a
					// timestamp in the future gives a negative age and is also stale; a limit of 0
					// or less turns the check off.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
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

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field, so a CANCEL during the save sets this loader's state.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev710560.app784255.Audio301314.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		// Reached for a null playlist, a missing filename or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The STATUS extra is read from the field, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String mainPlaylistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev710560.app784255.Audio301314.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
		}
		if (mainPlaylistId != null)
		{
			broadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", mainPlaylistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * The field is set first for onDestroy, and commit() writes synchronously, so readStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.Audio301314.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
