/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and keeps the resulting playlist in a process-wide static field. Each LOAD, EXPAND or
 * SAVE action first sets an in-progress status, then a result status, and ends with a broadcast.
 * Every status is stored in private SharedPreferences, so other components can poll progress
 * through the static helpers. CANCEL is caught in onStartCommand on the main thread and flags the
 * live loader or expander. EXPAND and SAVE work on whatever playlist an earlier LOAD, EXPAND or
 * setCurrentPlaylist left as current.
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

public class Audio301269_PlaylistManager extends IntentService
{
	/**
	 * Shared by every caller in the process. It is replaced only after a successful load or
	 * expand, and always before that action's broadcast is sent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread. Only the most recently created loader is reachable for cancelling.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a CANCEL seen in onStartCommand. Nothing here sets it back, so it stays
     * true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status. onDestroy reads it to avoid cancelling a save, and
     * broadcastError sends it as an extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio301269_PlaylistManager()
	{
		super(Audio301269_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist()
    {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load succeeds and the file's timestamp is within
	 * maxAgeMillisecs of the start time; zero or a negative value turns the age check off.
	 * Example: with the default 86,400,000 ms, a file written 7,200,000 ms earlier is FRESH. A
	 * timestamp later than now gives a negative age, which is STALE. Returns null on any other
	 * outcome.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillisecs)
    {
		Playlist playlist = null;

		// Stored in the field before load runs, so a CANCEL arriving meanwhile can mark it
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
            {
				// Taken before loading, so time spent reading the file does not count toward the
				// file's age.
				long now = System.currentTimeMillis();

				loader.load(this, filePath);

				// A cancelled or failed load leaves the status at the caller's LOADING, and the
				// caller then checks the loader to tell the two cases apart.
				if (loader.isCancelled() || loader.hasFailed())
                {
                }
                else
                {
					long age = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
                        playlist = loader.createPlaylist(this);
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

    /**
     * Reads the persisted status, so it works from any component and even when the service is not
     * running. It gives UNKNOWN if no status was ever written. Enum.valueOf throws if the stored
     * text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Lets other code install a playlist directly, which EXPAND and SAVE then use without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

	/**
	 * A null playlist or a null or empty path skips straight to ERROR_SAVING plus an error
	 * broadcast. On success it returns early after the PLAYLIST_SAVED broadcast, so the failure
	 * tail runs only on bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filePath)
	{
        if (playlist != null && filePath != null && !"".equals(filePath))
        {
            setStatus(PlaylistStatus.SAVING);

            // Reusing the loader field while status is SAVING makes onDestroy leave this write
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filePath);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast playlist saved intent
                    Intent playlistBroadcastIntent = new Intent();
                    playlistBroadcastIntent.setAction("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistBroadcastIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filePath);
                    sendBroadcast(playlistBroadcastIntent);

                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
	}

    /**
     * commit() writes synchronously, so readStatus in other components sees the new value before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn which failure happened from the current status extra. The file name and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filePath, String playlistId)
    {
        // Broadcast error intent
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.broadcast.ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null)
            errorBroadcastIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filePath);
        if (playlistId != null)
            errorBroadcastIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(errorBroadcastIntent);
    }

    /**
     * Like the two helpers below, this compares only the last persisted status, so it reports an
     * action as still running if the process died before a result status was written.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A loader that is still running is cancelled unless a save is in progress, so a write in
     * flight is not abandoned. The expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING &&
                loader != null)
        {
            if (loader.isPending() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

	/**
	 * Runs on the worker thread, and each action resolves to exactly one final status and
	 * broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
    {
		if (intent != null)
        {
			String action = intent.getAction();

            if ("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filePath = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 hours, which is 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (filePath != null && !"".equals(filePath))
                {
                    // Load the playlist from file if it is fresh
				    Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);

                    // Cancellation is checked after loading returns and takes priority over any
                    // playlist that was loaded.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||(expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    }
                    else if (playlist != null)
				    {
					    // Set current playlist as fresh
					    if (playlist != null)
					    {
						    // Broadcast playlist loaded intent
						    Intent playlistBroadcastIntent = new Intent();
						    playlistBroadcastIntent.setAction("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.broadcast.PLAYLIST_LOADED");
						    playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so receivers that call getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
						    playlistBroadcastIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filePath);
						    sendBroadcast(playlistBroadcastIntent);
					    }
				    }
				    else
				    {
					    // Broadcast playlist not loaded intent
					    Intent playlistBroadcastIntent = new Intent();
					    playlistBroadcastIntent.setAction("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					    playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, LOADING if the loader failed, or FRESH if createPlaylist
                        // gave null.
                        playlistBroadcastIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
                        playlistBroadcastIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filePath);
					    sendBroadcast(playlistBroadcastIntent);
				    }
                }
				else
                {
                    // A missing or empty file name extra never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
			}
            else if ("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

				boolean savePlaylist = false;
				String playlistFilePath = null;
				Playlist expandedPlaylist = null;
                // Expanding needs an existing current playlist; without one the action ends in
                // ERROR_EXPANDING with no id.
                Playlist curPlaylist = getCurrentPlaylist();
                if (curPlaylist != null)
                {
					String currentPlaylistId = curPlaylist.id;

					// Each of these ids goes to getStringArray, so each must name a string-array
					// resource.
					int sourceFileListResourceId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
					int sourceTitleListResourceId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
					int sourceDescriptionListResourceId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int mediaTypeListResourceId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					playlistFilePath = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");

					// A null path also passes this check; if a save is then requested,
					// savePlaylist rejects it with ERROR_SAVING.
					if (!"".equals(playlistFilePath))
					{
						savePlaylist = intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

                    // Expand the playlist
					if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylist.id);
                    }
					else if (curPlaylist != null)
					{
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander starts from the current playlist's id and title, and
                            // the copied metadata carries over into the built playlist. It is
                            // stored in the field so CANCEL and onDestroy can reach it.
                            expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(sourceFileListResourceId);
                                String[] titles = resources.getStringArray(sourceTitleListResourceId);
                                String[] descriptions = resources.getStringArray(sourceDescriptionListResourceId);
                                String[] types = resources.getStringArray(mediaTypeListResourceId);

                                expander.description = curPlaylist.description;
                                expander.imageUrl = curPlaylist.imageUrl;
                                expander.author = curPlaylist.author;
                                expander.copyright = curPlaylist.copyright;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
					}

                    // An expander cancelled during expand wins over any playlist it returned.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null)
					{
						// Playlist has been expanded
                        setStatus(PlaylistStatus.EXPANDED);

						// Set new playlist as fresh
						if (expandedPlaylist != null)
						{
							// Broadcast playlist expanded intent
							Intent playlistBroadcastIntent = new Intent();
							playlistBroadcastIntent.setAction("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers reading the current
                            // playlist see the expanded one.
                            currentPlaylist = expandedPlaylist;
							playlistBroadcastIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(playlistBroadcastIntent);
						}

						// The save runs on this worker thread, so the status moves from EXPANDED
						// to SAVING, then to SAVED or ERROR_SAVING, before the next queued intent
						// is handled.
						if (savePlaylist)
						{
							// Do a blocking save of the new playlist
                            savePlaylist(expandedPlaylist, playlistFilePath);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			}
            else if ("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filePath = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                // Saves whatever is current at this moment; a null playlist or path ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filePath);
            }
            else if ("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.action.CANCEL".equals(action))
            {
            }
		}
	}

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is busy instead of waiting its turn. The intent still goes to super, and onHandleIntent
     * later ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Ends the service, and onDestroy then repeats the cancellation for any loader or
                // expander still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
