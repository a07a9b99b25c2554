/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through broadcasts. A load reads a file through a PlaylistLoader, rejects
 * it as stale when its timestamp is too old, and on success stores it as the shared static current
 * playlist. An expand rebuilds that current playlist from four string-array resources and can
 * chain into a save, and a save writes the current playlist to a named file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static helpers. A cancel intent is intercepted in onStartCommand so it
 * can reach a job that is already running.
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

public class Audio301271_PlaylistManager extends IntentService {
    // Constants

    private static final String ACTION_BASE =
            "com.mivorio.dev710560.app784255.Audio301271.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String BROADCAST_BASE =
            ACTION_BASE + "broadcast.";
    public static final String BROADCAST_ERROR =
            BROADCAST_BASE + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_BASE + "PLAYLIST_EXPANDED";

    public static final String PREF_PLAYLIST_STATUS =
            "com.mivorio.dev710560.app784255.Audio301271.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    public static final String EXTRA_BASE =
            "com.mivorio.dev710560.app784255.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME   = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_FILES_RES_ID   = EXTRA_BASE + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID  = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE +
            "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            EXTRA_BASE + "STATUS";

    // Variables

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current job, replaced on each load and save; volatile because onStartCommand
     * and onDestroy read it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Expander of the latest expand job, kept so that a cancel intent or onDestroy can stop it
     * while it runs.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; nothing in this class sets it back to false, so it affects every
     * later job handled by this instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance and can be read by other classes
     * through the accessors below; it is replaced only after a successful load or expand, or
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // Constructor

    public Audio301271_PlaylistManager() {
        // IntentService uses this name for the worker thread it creates.
        super("Audio301271_PlaylistManager");
    }

    // Getters and setters

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREF_PLAYLIST_STATUS, Context.MODE_PRIVATE);
        // Falls back to UNKNOWN when no status has been written yet; a stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        if (sharedPreferences != null && sharedPreferences.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Updates the in-memory status that the broadcasts report and persists it for readStatus;
     * commit blocks until the write finishes, and the callers here run on the worker thread.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        final SharedPreferences sharedPreferences = getSharedPreferences(
                PREF_PLAYLIST_STATUS, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }

    // For convenience

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio301271_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (Audio301271_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio301271_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Android Service lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left untouched so an in-progress save is not marked
        // cancelled; a running or pending load or expansion is cancelled before the service is
        // destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread, while onHandleIntent takes queued intents one by
        // one on the worker thread, so a cancel handled here reaches a job that is already running
        // instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String playlistFilename,
                                  final long                   maxAgeMillisecs) {
        Playlist result = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();
                storage.load(this, playlistFilename);
                // On cancel or failure no status is set here and null is returned; onHandleIntent
                // decides what to report.
                if (!(storage.isCancelled() || storage.hasFailed())) {
                    // Zero or less disables the age check. Example with the one-day default of
                    // 86,400,000 ms: a timestamp 90,000,000 ms old gives STALE and null; a
                    // timestamp later than now gives a negative age and is also stale.
                    if (maxAgeMillisecs > 0L) {
                        final long ageMillisecs = now - storage.timestamp;
                        if (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }
                    result = storage.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    @SuppressWarnings("UnnecessaryReturnStatement")
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        // A null playlist or a null or empty filename skips saving and goes straight to
        // ERROR_SAVING with an error broadcast.
        boolean error = (playlist == null || playlistFilename == null ||
                         "".equals(playlistFilename));
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces storage, so onDestroy sees this one and, while the status is
            // SAVING, leaves it alone.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) return;
            try {
                storage.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);

                final Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                sendBroadcast(savedIntent);
                // Returning here keeps the error block below from running after a successful save.
                return;
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                error = true;
            }
            catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    @SuppressWarnings("unused")
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a loaded playlist older than one day counts as stale.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel that arrives during the load is caught here through the flag, the
                    // loader state or the expander state, and is reported as CANCELLED_LOADING
                    // instead of a loaded or not-loaded broadcast.
                    if (!cancelled && (storage == null || !storage.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only when the load succeeded and was
                                // not cancelled; receivers get just the filename and read the
                                // playlist through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The extra carries the status left by loadPlaylist, such as STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist kept by an earlier load or expand; with none,
                // it fails with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                String sourcePlaylistID = null;
                Playlist resultPlaylist = null;
                if (playlist != null) {
                    sourcePlaylistID = playlist.id;
                    // Each resource ID defaults to 0, which is not a valid resource ID, so
                    // getStringArray throws Resources.NotFoundException unless the caller supplies
                    // all four.
                    final int fileNamesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameForSaving = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is chained only when the flag is set and the filename is not empty; a
                    // null filename passes this test and then ends in ERROR_SAVING inside
                    // savePlaylist.
                    boolean saveAfterExpanding =
                            (!"".equals(filenameForSaving) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (!cancelled) {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(
                                        playlist.id, playlist.title);
                                if (expander != null) {
                                    final String[] fileNames = resources.getStringArray(
                                            fileNamesResID);
                                    final String [] titles = resources.getStringArray(titlesResID);
                                    final String[] descriptions = resources.getStringArray(
                                            descriptionsResID);
                                    final String[] trackTypes = resources.getStringArray(
                                            trackTypesResID);
                                    // The expander starts from the source's id and title and
                                    // copies its other header fields, so the expanded playlist
                                    // keeps the source's metadata.
                                    expander.creator = playlist.creator;
                                    expander.info = playlist.info;
                                    expander.annotation = playlist.annotation;
                                    expander.image = playlist.image;
                                    resultPlaylist = expander.expand(fileNames, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    // The expander's cancel state takes priority over a built result, so an
                    // expansion cancelled while it runs never replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistID);
                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (resultPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers that call getCurrentPlaylist see the new version.
                            currentPlaylist = resultPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // savePlaylist sends its own SAVED or error broadcast after the EXPANDED
                        // one.
                        if (saveAfterExpanding) {
                            savePlaylist(resultPlaylist, filenameForSaving);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the intent is handled, not when it was
                // sent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Reads the status field at send time, so callers set the status first; the filename and
     * playlist ID extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(intent);
    }
}
