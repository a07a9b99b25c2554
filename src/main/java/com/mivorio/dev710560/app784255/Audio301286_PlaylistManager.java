/*
 * Loads, expands and saves playlists one intent at a time on the service's worker thread, and
 * reports each outcome by broadcast. The playlist being worked on lives in a static field shared
 * with the rest of the process: load and expand replace it, and save writes it to a file. Each
 * step's progress goes to the status field and is also persisted under the key "STATUS" in private
 * SharedPreferences, so the static getStatus and is* helpers can answer without binding to the
 * service. Cancel intents are handled in onStartCommand on the main thread: they set a volatile
 * flag, cancel the active loader or expander, and stop the service, and the worker checks that
 * state after each step.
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

/**
 * Runs queued LOAD, EXPAND and SAVE intents in arrival order on a single worker thread; CANCEL
 * takes effect in onStartCommand before it is queued.
 */
public class Audio301286_PlaylistManager extends IntentService {
    /*
     * Static/shared items
     */
    private static Playlist currentPlaylist;
    
    /**
     * Static, so any component in the same process reads the last playlist that a load or expand
     * produced, or null before either has succeeded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /*
     * State information
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it to false, so once a cancel arrives, later intents handled by the same
     * instance also see it set.
     */
    private volatile boolean cancelled;
    /**
     * Loader used by the latest load or save. It is replaced on each of those calls and read from
     * the main thread so onStartCommand and onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Expander from the latest expand; kept so a cancel or onDestroy can stop it, and still
     * checked by later load intents in the same instance.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /*
     * Actions
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev710560.app784255.Audio301286.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev710560.app784255.Audio301286.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev710560.app784255.Audio301286.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev710560.app784255.Audio301286.PlaylistManager.action.CANCEL";
    
    /*
     * Extras
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; when absent, the load path uses a default of 86400000 ms, which is 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = 
            "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";
    
    /*
     * Broadcasts
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev710560.app784255.Audio301286.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev710560.app784255.Audio301286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev710560.app784255.Audio301286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev710560.app784255.Audio301286.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev710560.app784255.Audio301286.PlaylistManager.broadcast.ERROR";
    
    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio301286_PlaylistManager() {
        super("Audio301286_PlaylistManager");
    }
    
    /**
     * Returns the built playlist only when the load was neither cancelled nor failed and the file
     * is within the age limit; otherwise it returns null. Status becomes STALE, FRESH, NOT_FOUND
     * or ERROR_LOADING, but a cancelled or failed load without an exception leaves the status the
     * caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Captured before loading, so the age is measured from the moment the load began,
                // not from when reading finished.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: maxAgeMillis 86400000 and a timestamp 2 hours old gives age
                    // 7200000, which is FRESH. A timestamp 1 second in the future gives age -1000,
                    // which is STALE. A maxAgeMillis of 0 or less skips the check entirely.
                    long age = now - playlistStore.timestamp;
                    // If max age was specified, make sure that the playlist is within max age allowed.
                    // This ensures that a playlist is not loaded if its file date is off, i.e. in the future.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // A FileNotFoundException is caught by the earlier clause, so this only sees other
                // read errors.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * @return Currently known status of playlist generation. If the status is not known then
     * PlaylistStatus.UNKNOWN is returned.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and key must match those in setStatus, or this always reports UNKNOWN.
        SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301286.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
            // name of PlaylistStatus.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
     * Otherwise the playlist is wrapped in a new loader and written, and success sends
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Updates the in-memory status, which broadcasts read, and persists it for the static queries.
     * commit() writes synchronously, so a getStatus call from elsewhere right after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.Audio301286.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so callers must call setStatus before this to send the
        // right failure kind.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }
    
    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True while a load or an expand is in progress, judged only from the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * A running or pending loader is cancelled unless a save is in progress, so that destroying
     * the service does not interrupt a file write. A running or pending expander is always
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so observers see LOADING even when the
                // request is about to fail.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins even if a playlist was loaded: the result is discarded and
                    // not published.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so receivers of PLAYLIST_LOADED that
                                // call getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist; the expansion reads its id, title and metadata,
                // not later changes to the field.
                final Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    // Each array resource id defaults to 0 when the extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the filename extra is not the empty string.
                    if (!"".equals(newFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the old playlist's id and title; the
                                // remaining metadata is copied below, so the expanded playlist
                                // keeps the same identity.
                                playlistExpander = new Playlist.PlaylistExpander(
                                        oldPlaylist.id, oldPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = oldPlaylist.description;
                                    playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                    playlistExpander.author = oldPlaylist.author;
                                    playlistExpander.link = oldPlaylist.link;
                                    // Expands from the four parallel string arrays, then builds
                                    // the resulting playlist.
                                    newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Catches a cancel that arrived during expansion. The status test stops a
                    // second error broadcast when the early cancellation branch already sent one.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, oldPlaylist.id);
                        }
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (newPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast, so receivers of
                                // PLAYLIST_EXPANDED see the new playlist.
                                currentPlaylist = newPlaylist;
                                i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                sendBroadcast(i);
                            }
                            // Runs after the expanded broadcast, so receivers get EXPANDED before
                            // SAVED; status then goes from EXPANDED to SAVING to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, newFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylist.id);
                        }
                    }
                } else {
                    // There was no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist may replace this with ERROR_SAVING straight away if there is no
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it joins the worker queue, so a
     * cancel interrupts the current job instead of waiting behind it. The cancel intent is still
     * passed on and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
