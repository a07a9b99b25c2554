/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps the result in a
 * static current-playlist slot shared by every instance, and reports each outcome as a broadcast.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so the
 * static helpers can query progress from any ContextWrapper. LOAD reads a file through a
 * PlaylistLoader and checks its age. EXPAND builds a new playlist from the current one plus four
 * string-array resources and can then save it, while SAVE writes the current playlist. CANCEL is
 * acted on in onStartCommand on the main thread, which sets a flag and stops the loader and
 * expander while the worker thread is busy.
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

public class Audio301268_PlaylistManager extends IntentService {
    /**
     * Used for both loading and saving and replaced on each call; volatile so onStartCommand and
     * onDestroy on the main thread see the instance the worker thread created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND write it on success and
     * SAVE reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it for their STATUS extra, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a CANCEL intent and never cleared here, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * IntentService requires a name for its worker thread.
     */
    public Audio301268_PlaylistManager() {
        super("Audio301268_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load the specified playlist via PlaylistLoader
     * @param file Filename of playlist to load
     * @param maxAge Maximum age permitted, in milliseconds
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist playlist = null;

        // Stored in the field rather than a local so that a CANCEL arriving on the main thread can
        // mark this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the read starts, so the age is measured from when loading began.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, file);

                // A cancelled or failed load sets no status here, so status stays LOADING and null
                // is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long loadedMillis = loader.timestamp;
                    long age = nowMillis - loadedMillis;
                    // A maxAge of zero or less turns the check off. With the default of 86,400,000
                    // ms and a timestamp 90,000,000 ms old, age exceeds maxAge, the status becomes
                    // STALE and null is returned. A timestamp in the future gives a negative age
                    // and is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // Must come before the IOException catch because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Reads the persisted status, so other components can check progress without a service
     * instance. It returns UNKNOWN when nothing has been stored. The stored text must be an enum
     * constant name, as setStatus writes it, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(
                "com.mivorio.dev710560.app784255.Audio301268.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING with no write. Otherwise
     * status is SAVING during the write, so onDestroy leaves this loader alone, and success ends
     * in SAVED plus a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bcast = new Intent();
                    bcast.setAction("com.mivorio.dev710560.app784255.Audio301268.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(bcast);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first, then the name is persisted with commit(), which writes
     * synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app784255.Audio301268.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", value.name());
                ed.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field. The filename and playlist id extras
     * are added only when non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev710560.app784255.Audio301268.PlaylistManager.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(bcast);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted status, so they reflect the most recent setStatus call even
     * from another component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A save in progress is not cancelled
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still running or pending is marked, by setting its state field
            // directly.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel expansion
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Expansion is cancelled whatever the status, unlike loading.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread and
     * reports the results as broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301268.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                // The default max age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                // A missing or empty filename fails before any loader is created, so the error
                // broadcast carries no FILENAME extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any of three cancel signals wins, even if a playlist was loaded. The expander
                // check also catches one cancelled during an earlier EXPAND handled by this
                // instance.
                if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {

                    if (playlist != null) {
                        // Now take action on what was loaded
                        if (playlist != null) {
                            // Broadcast a loaded intent
                            final Intent bcast = new Intent();
                            bcast.setAction("com.mivorio.dev710560.app784255.Audio301268.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static slot is set before sending, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            bcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bcast);
                        }
                    } else {
                        // Broadcast failure
                        final Intent bcast = new Intent();
                        bcast.setAction("com.mivorio.dev710560.app784255.Audio301268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here STATUS can be STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader failed or was cancelled without an exception.
                        bcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
                        bcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301268.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local shadows the static field of the same name.
                Playlist currentPlaylist = Audio301268_PlaylistManager.getCurrentPlaylist();
                String currentPlaylistId = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;

                    // Each id defaults to 0 and must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException otherwise.
                    final int filesId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the remaining metadata is copied onto it below.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {

                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);

                                expander.description = currentPlaylist.description;
                                expander.copyright = currentPlaylist.copyright;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;

                                // The four arrays are passed as parallel lists to expand, and
                                // build produces the new playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check if cancelled
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        // Reached when CANCEL stopped the expander during expand; the current
                        // playlist id is reported.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {

                        // Broadcast the result
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Broadcast an expanded intent
                            if (playlist != null) {
                                final Intent bcast = new Intent();
                                bcast.setAction("com.mivorio.dev710560.app784255.Audio301268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast goes out.
                                Audio301268_PlaylistManager.setCurrentPlaylist(playlist);
                                bcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(bcast);
                            }

                            if (saveAfterExpanding) {
                                // Runs after the expanded broadcast, and savePlaylist sends its
                                // own saved or error broadcast.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301268.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever LOAD or EXPAND last stored in the static slot.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev710560.app784255.Audio301268.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs immediately on the main thread, while onHandleIntent runs queued, so
        // a cancel takes effect during running work. stopSelf leads to onDestroy. The CANCEL
        // intent is still passed to super, which queues it for onHandleIntent, where it does
        // nothing.
        if (intent != null && "com.mivorio.dev710560.app784255.Audio301268.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
