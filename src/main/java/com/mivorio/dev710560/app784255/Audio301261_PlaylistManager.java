/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. onHandleIntent dispatches by action: load reads a
 * stored playlist through a PlaylistLoader and checks its age, expand builds a new playlist from
 * four resource string arrays around the metadata of currentPlaylist, and save writes
 * currentPlaylist to a file. Each status change goes through setStatus, which also persists it so
 * the static readStatus helpers can query it without an instance. A cancel intent is caught in
 * onStartCommand on the main thread, so it can flag work that is already running on the worker.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301261_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the action and broadcast names below.
     */
    private static final String FULL_PACKAGE_PREFIX = "com.mivorio.dev710560.app784255.Audio301261.PlaylistManager.";

    // Extras use a prefix without the module name
    private static final String EXTRA_PACKAGE_PREFIX = "com.mivorio.dev710560.app784255.PlaylistManager.";

    /**
     * Actions accepted in onHandleIntent; an intent with any other action is ignored.
     */
    private static final String ACTION_LOAD = FULL_PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = FULL_PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = FULL_PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = FULL_PACKAGE_PREFIX + "action.CANCEL";

    /**
     * Every broadcast built below also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = FULL_PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = FULL_PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = FULL_PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = FULL_PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Always carries EXTRA_STATUS with the current status name, plus the filename or playlist id
     * when the caller knows them.
     */
    private static final String BROADCAST_ERROR = FULL_PACKAGE_PREFIX + "broadcast.ERROR";

    // From activity
    private static final String EXTRA_FILENAME = EXTRA_PACKAGE_PREFIX + "extra.FILENAME";
    /**
     * Read as a long and defaulted to 86400000 ms (one day) when absent; zero or a negative value
     * turns the age check off in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * These four hold string-array resource ids and default to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Broadcast
    private static final String EXTRA_STATUS = EXTRA_PACKAGE_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Preferences file that holds the status name under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app784255.Audio301261.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static and shared with callers: expand reads it as its source, save writes it, and
     * broadcastPlaylist replaces it with any non-null playlist it sends.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared in this class.
     */
    private volatile boolean cancelled;

    /**
     * These helpers read the persisted status, not the field, so any ContextWrapper can call them
     * without a service instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currStatus = readStatus(contextWrapper);
        return (currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currStatus = readStatus(contextWrapper);
        return (currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currStatus = readStatus(contextWrapper);
        return (currStatus == PlaylistStatus.EXPANDING);
    }

    public Audio301261_PlaylistManager() {
        super("Audio301261_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled by setting its state directly, but a loader used
        // for saving is left alone while the status is SAVING.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() ||
                        playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // onStartCommand runs before the intent is queued, so a cancel takes effect even while the
        // worker is busy; the intent is still passed to super and later ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Called on a background thread

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A null or empty filename skips loading and reports ERROR_LOADING at once.
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns: the global flag, the
                    // loader's state or the expander's state each turn the result into
                    // CANCELLED_LOADING, overriding whatever status loadPlaylist set.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (loaded != null) {
                            broadcastPlaylistLoaded(filename, loaded);
                        } else {
                            // The not-loaded broadcast carries the status name, so receivers can
                            // tell STALE, NOT_FOUND and ERROR_LOADING apart; if the loader reports
                            // failure without an exception the status is still LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot into a local so a concurrent setCurrentPlaylist cannot change the
                // source partway through.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    Playlist playlist = null;
                    // Kept so every error broadcast for this expand can name the playlist.
                    String playlistId = originalPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the original id and title and is published
                            // to the field so onStartCommand and onDestroy can cancel it.
                            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            playlistExpander = expander;
                            if (playlistExpander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descrsArray = resources.getStringArray(descriptionsResId);
                                String[] tracksArray = resources.getStringArray(trackTypesResId);
                                // Metadata is copied over so the expanded playlist keeps the
                                // original description, image, author and link.
                                expander.description = originalPlaylist.description;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.author = originalPlaylist.author;
                                expander.link = originalPlaylist.link;
                                // Arrays are passed in the order files, titles, descriptions,
                                // track types, then build produces the new playlist.
                                playlist = expander.expand(filesArray,
                                        titlesArray,
                                        descrsArray,
                                        tracksArray)
                                        .build();
                            }
                        }
                    }
                    // Prevents a second error broadcast for a cancel already reported before
                    // expanding.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    } else if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcastPlaylist stores the expanded playlist as currentPlaylist before
                        // sending.
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpand) {
                            // Save sets SAVING and then SAVED or ERROR_SAVING, so after an expand
                            // with save the persisted status ends as a save status, not EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a null or empty filename ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //  Handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the stored copy loads cleanly and is fresh; otherwise returns
     * null and records why in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Published to the field so a cancel or onDestroy can reach the running loader.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The current time is taken before loading; for example with now 1000000 and a
                // stored timestamp of 900000 the age is 100000 ms, well inside the default one
                // day, so the playlist is FRESH.
                long timestamp = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed load returns null without changing the status.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageMillis = timestamp - playlistStore.timestamp;
                    // A negative age means the stored timestamp is later than now, and is treated
                    // as stale like an over-age copy.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // Saved playlist is older than the allowed maximum age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException notFoundEx) {
                // A missing file is an expected case, recorded as NOT_FOUND without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it broadcasts saved and returns early; invalid arguments or an IOException fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field that onDestroy inspects, which skips cancelling it while the
            // status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field is updated first and the preference is written with commit, which is synchronous,
     * so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, this.status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        this.broadcastPlaylist(BROADCAST_PLAYLIST_LOADED, filename, playlist);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        this.broadcastPlaylist(BROADCAST_PLAYLIST_NOT_LOADED, filename, null);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        this.broadcastPlaylist(BROADCAST_PLAYLIST_EXPANDED, null, playlist);
    }

    /**
     * A non-null playlist becomes currentPlaylist before sending, so receivers can fetch it
     * through getCurrentPlaylist; only the not-loaded broadcast adds the status, and only the
     * expanded one adds the playlist id.
     */
    private void broadcastPlaylist(final String broadcastAction, final String filename, final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(broadcastAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
        }
        if (BROADCAST_PLAYLIST_NOT_LOADED.equals(broadcastAction)) {
            intent.putExtra(EXTRA_STATUS, status.name());
        }
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (BROADCAST_PLAYLIST_EXPANDED.equals(broadcastAction)) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers set the status before broadcasting the error.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
}
