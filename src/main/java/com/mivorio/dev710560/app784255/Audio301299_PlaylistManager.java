/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Every step records a PlaylistStatus both in a field and
 * in shared preferences, so other components can query progress through the static readers.
 * Loading reads a file through a Playlist.PlaylistLoader, keeps the result only if its timestamp
 * is young enough, and publishes it as the static current playlist. Expanding builds a new
 * playlist from the current one plus four string-array resources, replaces the current playlist
 * with it, and may then save it. Cancel requests are caught in onStartCommand and set flags that
 * the worker checks.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301299_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds only the status key; the static readers and
     * setStatus must use the same name and mode.
     */
    private static final String PREF_MANAGER = "com.mivorio.dev710560.app784255.Audio301299.PlaylistManager";
    /**
     * 0 is Context.MODE_PRIVATE.
     */
    private static final int PREF_MODE = 0;
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev710560.app784255.Audio301299.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app784255.Audio301299.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app784255.Audio301299.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app784255.Audio301299.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app784255.Audio301299.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app784255.Audio301299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app784255.Audio301299.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app784255.Audio301299.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev710560.app784255.Audio301299.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Static, so the playlist outlives any one service instance and callers can read it between
     * requests. Successful load and expand requests replace it, and ACTION_SAVE writes whatever it
     * holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One field is reused for loading and saving, so it refers to whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel request and read by the worker during load and expand
     * handling.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when there are no preferences or the key is absent. A stored value
     * must be a PlaylistStatus constant name, because valueOf throws for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREF_MANAGER, PREF_MODE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, because an expand request is still producing the current
     * playlist.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand request can end with a save.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio301299_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio301299_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress. During a
        // save the loader field holds the saving loader, which is left alone.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // the worker is busy instead of waiting behind the running job. The intent is still passed
        // to super, so it later reaches onHandleIntent, which ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals(action) ) {
                // LOADING is stored before anything is read, so isLoading reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of these conditions marks the result as cancelled and overrides whatever
                    // status loadPlaylist set, even if a playlist came back.
                    if (cancelled || ((loader != null) && loader.isRunning()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader was cancelled
                        // or failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A snapshot of the static field, so the expansion works on the playlist that was
                // current when the request began.
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // All four ids must name string-array resources, because each is passed to
                    // getStringArray without a check.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename with the flag set still
                    // gives true, and savePlaylist then rejects it with ERROR_SAVING and an error
                    // broadcast.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts is reported here. No expander
                    // is created, so the branch below stays inactive.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts with the id and title and then copies the other
                            // fields of the source playlist. expand adds entries from the four
                            // arrays, and build produces the new playlist.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] names = res.getStringArray(titlesResId);
                                String[] notes = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                expander.createdTime = playlistToExpand.createdTime;
                                expander.tracks = playlistToExpand.tracks;
                                expander.sourceType = playlistToExpand.sourceType;
                                expander.flags = playlistToExpand.flags;
                                playlist = expander.expand(files, names, notes, types).build();
                            }
                        }
                    }
                    // The order matters: this check stops a second error broadcast for a cancel
                    // already reported above.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported as cancelled before expanding
                    } else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is broadcast before the optional save. The save then moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries no id extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ( ACTION_SAVE.equals(action) ) {
                // savePlaylist sets SAVING again only when its arguments are valid. Otherwise the
                // status goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ( ACTION_CANCEL.equals(action) ) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeded and passed the age check, and returns null
     * in every other case. The reason is left in status, except that a cancelled or failed load
     * leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // The time is taken before loading, so age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timestampAge = now - loader.timestamp;
                    // A maxAge of zero or less turns the age check off. Example: with the default
                    // of 86400000 and a timestamp 1000 ms before now, the age is 1000 and the
                    // result is FRESH. A timestamp later than now gives a negative age and is
                    // STALE.
                    if ((maxAge <= 0) || ((timestampAge >= 0) && (timestampAge <= maxAge))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The success path sets SAVED, broadcasts and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                // Replaces the shared loader field with one wrapping the playlist. While the
                // status is SAVING, onDestroy leaves this loader uncancelled.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first and the preference afterwards. commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_MANAGER, PREF_MODE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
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
