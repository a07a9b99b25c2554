/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE requests are handled one at a time
 * on the worker thread in onHandleIntent, while CANCEL is acted on at once in onStartCommand on
 * the main thread. Outcomes are reported as broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. The active playlist lives in a static field shared
 * between requests, so EXPAND and SAVE work on whatever a previous LOAD or EXPAND stored. Each
 * status change is written to SharedPreferences, which lets the static helpers report progress to
 * other components.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands playlists.
 */
public class Audio301279_PlaylistManager extends IntentService {
    /**
     * Holds the loader for the latest load or save, because savePlaylist also replaces it;
     * onStartCommand and onDestroy reach it from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander from the most recent EXPAND request; the LOAD branch also checks it for
     * cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from the main thread by a CANCEL request and read on the worker thread between steps.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status that setStatus also persists; broadcasts read their STATUS
     * extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The playlist that is currently active
    private static Playlist currentPlaylist;

    public Audio301279_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio301279_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // if we're busy cancel the loader/expander if it's running.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel whatever is going on
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on so IntentService can queue it; the
        // CANCEL branch in onHandleIntent then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename check, so an empty filename passes through LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename ends the request with an ERROR broadcast that
                // carries no FILENAME extra for null and an empty one for "".
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist result = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked before the result, so a cancelled load is reported as
                // CANCELLED_LOADING even if a playlist came back.
                if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } else if (result != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The loaded playlist becomes the shared current one before receivers are
                    // told; status is already FRESH from loadPlaylist.
                    setPlaylist(result);
                    broadcastIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist set earlier by a LOAD, an EXPAND or setPlaylist.
                final Playlist playlist = getPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is absent, so callers must supply
                // all four arrays for the expansion to work.
                final int filesResId = intent.getIntExtra(
                        "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
                final int trackTitlesResId = intent.getIntExtra(
                        "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int trackDescriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                // Only an empty string disables saving here; a null filename still lets the flag
                // through, and savePlaylist then answers with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(
                        "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);

                Playlist result = null;
                // A CANCEL received before this request started skips expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    if ((playlist != null) && (getResources() != null)) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String files[] = getResources().getStringArray(filesResId);
                            final String titles[] = getResources().getStringArray(trackTitlesResId);
                            final String descriptions[] = getResources().getStringArray(trackDescriptionsResId);
                            final String types[] = getResources().getStringArray(trackTypesResId);
                            expander.artist = playlist.artist;
                            expander.artwork = playlist.artwork;
                            expander.album = playlist.album;
                            expander.genre = playlist.genre;
                            // The four arrays are handed over together, with the playlist's
                            // artist, artwork, album and genre copied onto the expander first.
                            result = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Status is CANCELLED_EXPANDING here only when the early branch above set it,
                // since this request began by setting EXPANDING.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported above.
                } else if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the current one, so a later SAVE request
                    // writes the expanded version.
                    setPlaylist(result);
                    broadcastIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    sendBroadcast(broadcastIntent);

                    // Saving runs after the EXPANDED broadcast, so receivers hear of the expansion
                    // before the save's own SAVED or ERROR broadcast.
                    if (saveAfterExpanding) {
                        // Now save the playlist
                        savePlaylist(result, filename);
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getPlaylist(), intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from file if present and still fresh.
     *
     * @param filename     The filename
     * @param maxAgeMillis The maximum age (in millisecs) that the file can be. Older files will not be loaded.
     * @return The Playlist if successful, null if not.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    // The playlist has loaded ok, now check its age
                    if ((maxAgeMillis <= 0) || ((now - loader.timestamp >= 0) && (now - loader.timestamp <= maxAgeMillis))) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // The playlist is stale.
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
        return result;
    }

    /**
     * Get the last set playlist.
     *
     * @return the Playlist
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist the Playlist
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to file.
     *
     * @param playlist the Playlist
     * @param filename The filename to save to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, null filename or empty filename each fail without touching the loader
        // field.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, which is why onDestroy
            // skips cancelling it during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast an intent to say the playlist has been saved
                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Set the status of the manager. This is also saved in the shared preferences so it is readable
     * outside of this object.
     *
     * @param newStatus the new status
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        // Mode 0 is Context.MODE_PRIVATE, so only this app reads the file.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app784255.Audio301279.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a status read right after this call already sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Get the status of the manager. This state is stored in the SharedPreferences so it can be
     * queried by other objects.
     *
     * @return PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev710560.app784255.Audio301279.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Broadcast an error message.
     *
     * @param filename The filename related to the error
     * @param playlistId The id of the playlist related to the error.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    // ********************************************************
    // STATIC METHODS
    // ********************************************************

    /**
     * Checks whether the Playlist is currently being expanded.
     *
     * @param context The context
     * @return True if the playlist is being expanded, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio301279_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the Playlist is currently being loaded or expanded.
     *
     * @param context The context
     * @return True if the playlist is being loaded or expanded, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // A single status read serves both comparisons, so the answer rests on one consistent
        // value.
        final PlaylistStatus status = Audio301279_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the Playlist is currently being saved or expanded.
     *
     * @param context The context
     * @return True if the playlist is being saved or expanded, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // SAVING is also set during an EXPAND that saves afterwards, and this covers both stages.
        final PlaylistStatus status = Audio301279_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
