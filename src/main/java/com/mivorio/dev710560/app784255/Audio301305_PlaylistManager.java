/*
 * Runs playlist load, expand and save jobs as a background service and reports each outcome to the
 * rest of the app by broadcast. Each job records its progress as a PlaylistStatus both in an
 * instance field and in private shared preferences, and the static readers use those preferences
 * to query it from any component. A LOAD sets the shared current playlist only when the stored
 * copy is fresh, EXPAND builds a new playlist from that current one plus string-array resources,
 * and SAVE writes the current one to a file. A CANCEL arrives on the main thread and flags or
 * cancels whichever loader or expander the worker is using.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs on one worker thread and handles queued intents one at
 * a time, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio301305_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and polled by the worker between steps; it is
     * never reset within one service instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so the main thread can reach the job the worker is currently running and
     * cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a single service instance and is shared with any code that calls the
     * static accessors.
     */
    private static Playlist currentPlaylist;

	public Audio301305_PlaylistManager() {
		super("Audio301305_PlaylistManager");
	}

    /**
     * Reads the persisted status rather than the field, so callers without a service instance see
     * the last state any job recorded; a missing key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.mivorio.dev710560.app784255.Audio301305.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null)
            if (sharedPrefs.contains("STATUS")) {
                String statusS = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusS);
            }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status != null) {
            result = status == PlaylistStatus.LOADING ||
                    status == PlaylistStatus.EXPANDING;
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status != null) {
            result = status == PlaylistStatus.EXPANDING;
        }
        return result;
    }

    /**
     * Note that LOADING is not counted here, while EXPANDING appears in both this and
     * isLoadingOrExpanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status != null) {
            result =
                    status == PlaylistStatus.SAVING ||
                    status == PlaylistStatus.EXPANDING;
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field is updated first, then the preferences are written with commit, which is
     * synchronous, so a readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.mivorio.dev710560.app784255.Audio301305.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes into the extras so a receiver can tell which kind of failure or
     * cancellation occurred; filename and playlist id are added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

	@Override public void onCreate() {
		super.onCreate();
	}

    /**
     * Runs before the intent joins the worker's queue, so a CANCEL takes effect while a job is
     * still running; the intent is still passed on to super, and its branch in onHandleIntent does
     * nothing.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader used during SAVING is left alone, so a save in progress is not marked cancelled
     * when the service stops.
     */
    @Override public void onDestroy() {
        if(status != PlaylistStatus.SAVING) {
            if (playlistLoader != null)
                if (playlistLoader.isRunning() || playlistLoader.isPending())
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null)
            if (playlistExpander.isRunning() || playlistExpander.isPending())
                playlistExpander.cancel();

	    super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                // With no extra the maximum age is one day.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is discarded if the service flag or either job reports
                    // cancellation, even if a playlist was built.
                    if (!cancelled &&
                            !(playlistLoader != null && playlistLoader.isCancelled()) &&
                            !(playlistExpander != null && playlistExpander.isCancelled())) {
                        if(pl != null) {
                            if(pl != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = pl;
                                newIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(newIntent);
                            }
                        } else {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
                            newIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(newIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a missing or empty filename, with no load attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			} else if ("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared current playlist, so a successful LOAD or a
                // setCurrentPlaylist call must come first.
                Playlist pl = currentPlaylist;
                String playlistId = null;
                Playlist pl2 = null;
                boolean saveAfterExpanding = false;
                if (pl != null) {
                    playlistId = pl.id;
                    Resources res = null;
                    int filesResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding =
                            !"".equals(saveFilename)
                            && intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (!cancelled) {
                        if (pl != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            if ((res = getResources()) != null) {
                                // The expander takes the id and title here and the dates, url and
                                // version just below, so the expanded playlist keeps the
                                // original's identity.
                                playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
                                if(playlistExpander != null) {
                                    files = res.getStringArray(filesResId);
                                    titles = res.getStringArray(titlesResId);
                                    descriptions = res.getStringArray(descriptionsResId);
                                    trackTypes = res.getStringArray(trackTypesResId);
                                    playlistExpander.startDate = pl.startDate;
                                    playlistExpander.endDate = pl.endDate;
                                    playlistExpander.url = pl.url;
                                    playlistExpander.version = pl.version;
                                    // Each of the four resource ids is resolved to a string array
                                    // before expansion, and build returns a new playlist rather
                                    // than changing the current one.
                                    pl2 = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    } else {
                        // Cancelled before any expansion began: the error is broadcast with the
                        // original playlist's id.
                        pl2 = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    }
                    // Checked after both branches so a cancel that reached the expander during
                    // expand wins over a built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(pl2 != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // is sent.
                            currentPlaylist = pl2;
                            newIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", pl2.id);
                            sendBroadcast(newIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers may see
                        // EXPANDED and then SAVING or SAVED.
                        if(saveAfterExpanding)
                            savePlaylist(pl2, saveFilename);
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
			} else if ("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.action.SAVE".equals(action)) {
                // Set here as well as in savePlaylist, so the status also reads SAVING on the way
                // into the invalid-argument path.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current when this intent reaches the worker, which
                // may be one expanded by an earlier intent.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

    /**
     * Returns a playlist only when the stored copy loads and is fresh, and leaves the outcome in
     * the status; every other path returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age does not include load time; for
                // example now 100000 and a stored timestamp of 40000 give an age of 60000, which
                // is stale under a limit of 50000.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed load sets no new status, so it stays LOADING and null is
                // returned.
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()){
                    long age = (now - playlistLoader.timestamp);
                    // a non-positive maximum age means the stored playlist never goes stale
                    boolean update =
                            maxAgeMillisecs>0 && (age < 0 || age > maxAgeMillisecs);
                    if(update) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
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

    /**
     * Writes the playlist through a loader wrapped around it and broadcasts PLAYLIST_SAVED, or an
     * error carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, which onDestroy skips while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    // Returning here keeps SAVED and the saved broadcast from following a failed
                    // write.
                    return;
                }
                setStatus(PlaylistStatus.SAVED);
                Intent newIntent = new Intent();
                newIntent.setAction("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.broadcast.PLAYLIST_SAVED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(newIntent);
            }
        } else {
            // A null playlist, or a null or empty filename, ends here without touching any file.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

}
