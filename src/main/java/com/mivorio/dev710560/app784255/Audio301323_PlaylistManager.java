/*
 * Runs playlist loading, expansion and saving as queued background work, one request at a time on
 * the IntentService worker thread, and reports each outcome as a broadcast. Requests arrive as
 * intents carrying an action and extras, and onHandleIntent sends each one to loadPlaylist, the
 * expand branch or savePlaylist. The resulting playlist is kept in the static loadedPlaylist, so a
 * load must succeed before an expand or save has a playlist to act on. Status changes go through
 * setStatus, which writes them to shared preferences so the static query methods can read progress
 * from other components. Cancel requests are caught in onStartCommand on the main thread, ahead of
 * the queue.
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

public class Audio301323_PlaylistManager extends IntentService {

    /**
     * Actions a caller sets on the start intent; onHandleIntent picks a branch by comparing
     * against these, while ACTION_CANCEL is acted on in onStartCommand instead.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app784255.Audio301323.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app784255.Audio301323.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app784255.Audio301323.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app784255.Audio301323.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent when work ends, each with the default category; every failure uses
     * BROADCAST_ERROR with the status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app784255.Audio301323.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app784255.Audio301323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app784255.Audio301323.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app784255.Audio301323.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app784255.Audio301323.PlaylistManager.broadcast.ERROR";

    /**
     * Extra to hold the playlist ID
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra to hold the name of the file that the playlist should be loaded from or saved to
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";

    /**
     * Extra to store the maximum acceptable age of a loaded playlist
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extras to hold the string array resource IDs used when expanding a playlist
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * To store the current status of the loader and/or expander.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";

    /**
     * Boolean extra for ACTION_EXPAND; when true and the filename extra is not empty, the expanded
     * playlist is saved to that file straight after the expanded broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file holding the persisted status under the key STATUS, shared by
     * setStatus and getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app784255.Audio301323.PlaylistManager";

    /**
     * These fields are read by onStartCommand and onDestroy on the main thread while
     * onHandleIntent writes them on the worker thread, hence volatile; status mirrors the last
     * value passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set when a cancel request arrives and not reset anywhere in this class, so later load and
     * expand requests handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and stays reachable through
     * getLoadedPlaylist; it is replaced after each successful load or expand and read by expand
     * and save.
     */
    private static Playlist loadedPlaylist;

    /**
     * The name is handed to IntentService for its worker thread.
     */
    public Audio301323_PlaylistManager() {
        super("Audio301323_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Loads the specified playlist if it's at least as recent as the maximum age specified. Returns a playlist if loaded,
     * otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started rather than from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here and returns null, leaving the
                // status the caller set earlier.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // A non-positive maximum accepts any age, and a negative age, meaning a
                    // timestamp later than now, counts as stale. With the default 86400000 ms, a
                    // timestamp 7200000 ms old is in range and gives FRESH; one 90000000 ms old
                    // gives STALE and a null return.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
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
     * Reads the status persisted by setStatus, falling back to UNKNOWN when none has been written.
     * valueOf throws if the stored text is not a constant name, and setStatus only writes names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus obj = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (p != null) {
            if (p.contains("STATUS")) {
                obj = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return obj;
    }

    /**
     * Lets other code replace the shared playlist that expand and save work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        IOException ioEx = null;
        // A null playlist or a null or empty filename skips the save and falls through to the
        // error path below.
        if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field, so onDestroy sees it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_SAVED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent2);
                // Returning here keeps the success path away from the error status and broadcast
                // below.
                return;
            } catch (IOException e) {
                ioEx = e;
            }
        }
        if (ioEx != null)
            ioEx.printStackTrace();
        // not saved
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cancel loading (unless saving) and expanding if in progress
        if (!status.equals(PlaylistStatus.SAVING)) {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Updates the field and persists it synchronously with commit, so a getStatus call from
     * another component sees the new value once this returns. Broadcasts read the field, so
     * setStatus must come before broadcastError.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences p = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                Playlist playlist = null;

                // A missing or empty filename fails at once, with no load attempt.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first because a cancelled loader also returns null,
                    // which would otherwise be reported as not loaded.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so a receiver
                            // calling getLoadedPlaylist gets this one.
                            loadedPlaylist = playlist;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intent2);
                        }
                    } else {
                        // Covers a stale, missing, unreadable or failed load; EXTRA_STATUS carries
                        // whichever status loadPlaylist left.
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intent2);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or expand; with none, the
                // request fails in the outer else branch with no IDs in the error.
                Playlist playlist = loadedPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // Resource IDs default to 0, which Resources.getStringArray rejects with
                    // NotFoundException, so all four extras must be supplied.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so the flag alone decides
                    // here; savePlaylist then reports a save error for the null name.
                    saveAfterExpanding = ((!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expansion starts, so a
                            // cancel from onStartCommand or onDestroy can reach it while it runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Playlist-level fields are copied onto the expander so the built
                                // playlist keeps them alongside the expanded tracks.
                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.imageUrl = playlist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Keeps a cancellation already reported by the cancelled branch from being
                    // broadcast a second time.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // cancellation was already reported above
                    } else if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the shared playlist is updated before the broadcast
                            // is sent.
                            loadedPlaylist = playlist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(intent2);
                        }
                        // Saving runs on the same worker thread after the expanded broadcast, so
                        // its saved or error broadcast always arrives second.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently shared; with none loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Broadcast the status, filename (if applicable), playlist ID (if applicable).
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, so it names the status set just before this call.
        Intent intent2 = new Intent();
        intent2.setAction(BROADCAST_ERROR);
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent2.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent2);
    }

    /**
     * These checks read the persisted status rather than the field, so any component with a
     * context can call them without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread before the intent is queued, so cancellation takes effect
            // while onHandleIntent is still busy with earlier work.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
