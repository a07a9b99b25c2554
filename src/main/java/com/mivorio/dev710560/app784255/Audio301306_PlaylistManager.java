/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to the rest of the app through broadcast intents. The last loaded or
 * expanded playlist lives in a static field that other components read and replace through the
 * static accessors. Progress status is held in the instance and also written to private shared
 * preferences, so the static status queries can read it from any context. A typical sequence loads
 * a saved file, expands the current playlist from string-array resources, then saves it. Cancel
 * requests are caught in onStartCommand, so they act while an earlier request is still being
 * handled.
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
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio301306_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; onHandleIntent replaces it only after a
     * successful load or expansion.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it through setStatus, while onDestroy reads it on
     * the main thread to decide whether a running store may be cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared-preferences file and key under which setStatus stores the status name, so getStatus
     * can read it without a service instance.
     */
    public static final String PREFS_NAME = "com.mivorio.dev710560.app784255.Audio301306.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Actions a caller sets on the start intent; onHandleIntent dispatches on them, except CANCEL,
     * which onStartCommand handles.
     */
    final public static String ACTION_LOAD = "com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.action.LOAD";
    final public static String ACTION_EXPAND = "com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.action.EXPAND";
    final public static String ACTION_SAVE = "com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.action.SAVE";
    final public static String ACTION_CANCEL = "com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.action.CANCEL";
    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT and carrying the filename, playlist id or
     * status extras set by the code below.
     */
    final public static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final public static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final public static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final public static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final public static String BROADCAST_ERROR = "com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.broadcast.ERROR";
    final public static String EXTRA_FILENAME = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";
    final public static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final public static String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";
    final public static String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";
    final public static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final public static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final public static String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";
    final public static String EXTRA_STATUS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";
    final public static String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    /**
     * Volatile so a cancel arriving on the main thread sees the loader or expander that the worker
     * thread created most recently.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set once by a cancel request and never cleared, so later load and expand requests handled by
     * this instance also end as cancelled.
     */
    private volatile boolean cancelled = false;


    public Audio301306_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio301306_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, so callers can query before any request
     * runs.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFS_STATUS)) {
                // The stored text must match a PlaylistStatus constant name, since valueOf throws
                // IllegalArgumentException for any other string.
                status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other components install a playlist that a later ACTION_EXPAND or ACTION_SAVE will work
     * on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Loads a previously saved playlist file. The filename is passed in <code>filename</code> and the maximum
     * allowed age of the file is passed in <code>maxAgeMillisecs</code> (the file must be no older than
     * <code>maxAgeMillisecs</code> compared to the current time). If maxAgeMillisecs is 0 or less then
     * <code>filename</code> may be any age, and system time changes will be ignored and the file treated as "fresh".
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A fresh loader for each call, kept in the field so onDestroy or a cancel request can
        // mark it cancelled during load.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                // When the loader was cancelled or failed, no status is set here: it stays LOADING
                // and the method returns null.
                if (!playlistStore.isCancelled()) {
                    if (!playlistStore.hasFailed()) {
                        // Example: with the default limit of 86,400,000 ms, a file stamped
                        // 90,000,000 ms before now is STALE, and one stamped in the future gives a
                        // negative age, which is also STALE.
                        long playlistAge = now - playlistStore.timestamp;

                        // Since && binds tighter than ||, this reads as maxAgeMillisecs <= 0 or an
                        // age inside 0..maxAgeMillisecs.
                        if (maxAgeMillisecs <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillisecs) {
                            playlist = playlistStore.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException, because FileNotFoundException is its subclass and
                // needs its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // ERROR_SAVING broadcast at the end.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while saving; onDestroy leaves it alone while status is SAVING,
            // but a cancel request still marks it cancelled.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(intent);

                    // Returning here keeps the success path from reaching the error status and
                    // broadcast below.
                    return;
                }
                catch (IOException e) {
                    // An IOException only logs here, then falls through to the shared error
                    // handling below the if block.
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field, which broadcasts report, and the persisted copy that the static
     * status queries read.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                // commit writes synchronously, so the new status is visible to getStatus as soon
                // as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Either argument may be null; a null one is left out of the intent, so receivers must check
     * for the extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        // The current status rides along, so receivers can tell causes apart, such as
        // CANCELLED_LOADING versus ERROR_LOADING.
        intent.addCategory(CATEGORY_DEFAULT);

        // status

        intent.putExtra(EXTRA_STATUS, status.name());

        // filename

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        // playlist id

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is saving is not cancelled on destroy, so a save in progress is left to
        // complete.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the store
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                final String filename;
                final Playlist playlist;
                final long maxAgeMillisecs;

                // Set before checking the filename, so observers see LOADING even for a request
                // that fails at once.
                setStatus(PlaylistStatus.LOADING);

                // filename

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // maximum age in milliseconds

                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The expander check also covers one left cancelled by an earlier expand
                    // request handled by this instance.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(CATEGORY_DEFAULT);
                            // The static field changes only on this success path, so failed loads
                            // keep the previously loaded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(CATEGORY_DEFAULT);
                        // The status extra tells why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without an exception.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist;
                final int playlistFilesResId;
                final int playlistTitlesResId;
                final int playlistDescriptionsResId;
                final int playlistTrackTypesResId;
                final String filename;
                final boolean saveAfterExpanding;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist an earlier load or setCurrentPlaylist left
                // in the static field.
                playlist = currentPlaylist;

                if (playlist != null) {
                    // The id is captured now because the playlist variable is later replaced by
                    // the expanded result or null.
                    final String playlistId = playlist.id;

                    // playlist files

                    playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    // playlist titles

                    playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    // playlist descriptions

                    playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    // playlist track types

                    playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // filename for saving

                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // save after expanding

                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                        playlist = null;
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                // The four arrays go to expand together, with files, titles,
                                // descriptions and track types in that order.
                                String[] files = resources.getStringArray(playlistFilesResId);
                                String[] titles = resources.getStringArray(playlistTitlesResId);
                                String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // The expander starts from only the id and title, so the other
                                // header fields are copied from the current playlist before build.
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // Checked after expansion because a cancel from the main thread can mark the
                    // expander while expand is running.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // goes out, so receivers reading getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // The EXPANDED broadcast is sent before saving, so status next moves
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                String filename;

                // Set before savePlaylist checks its inputs, so a null current playlist or a bad
                // filename goes from SAVING straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // filename

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // actual save

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // do nothing - handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	String action;

    	if (intent != null) {
    		action = intent.getAction();

    		if (ACTION_CANCEL.equals(action)) {
    			// The flag is read by the load and expand branches of onHandleIntent.
    			cancelled = true;

    			if (playlistStore != null) {
    				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the store
    			}

    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}

    			// After stopSelf, onDestroy may run and cancel any loader or expander still
    			// pending or running.
    			stopSelf();
    		}
    	}

    	// The cancel intent is still queued for the worker, where onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

}
