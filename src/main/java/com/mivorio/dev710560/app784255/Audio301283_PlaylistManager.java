/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a stored
 * playlist if it is fresh enough, EXPAND turns the loaded playlist into a full one built from
 * string-array resources, and SAVE writes it back. The result is shared through the static
 * loadedPlaylist, so a later EXPAND or SAVE works on whatever the last LOAD or EXPAND produced.
 * Each step records its progress through setStatus, both in a field and in SharedPreferences, so
 * the static readStatus and is* helpers can query it from any context. Outcomes are announced by
 * broadcasts carrying the DEFAULT category. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the store and expander that onHandleIntent checks after its long steps.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301283_PlaylistManager
extends IntentService {
    /**
     * Loader for the latest load or save, replaced by each one; volatile because onStartCommand
     * and onDestroy read it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name into the STATUS extra.
     */
    private volatile PlaylistStatus status;
    /**
     * Only ever set to true, by CANCEL in onStartCommand, and not cleared in this class, so once
     * set, later LOAD and EXPAND intents on this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives any one service instance; LOAD and EXPAND set it before
     * broadcasting, and SAVE and EXPAND read it.
     */
    private static Playlist loadedPlaylist;

    public Audio301283_PlaylistManager() {
        super("Audio301283_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the stored copy
     * is fresh (status FRESH); otherwise returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves the status untouched on a failed or cancelled load. Example:
     * maxAgeMillis 86400000 and a copy stored two hours ago gives age 7200000, within the limit,
     * so FRESH; a timestamp after now gives a negative age and STALE unless maxAgeMillis is zero
     * or less.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {
            try {
                // Taken before load so the time spent loading does not count toward the stored
                // copy's age.
                long now = System.currentTimeMillis();
                this.store.load(this, fileName);
                if (this.store.isCancelled()) return playlist;
                if (this.store.hasFailed()) {
                    return playlist;
                }
                long age = now - this.store.timestamp;
                // A non-positive max age accepts the stored copy regardless of its age
                if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                    playlist = this.store.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the preferences or the STATUS key are absent, so callers never see
     * null.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager", 0);
        PlaylistStatus result = defaultStatus;
        if (sharedPreferences == null) return result;
        result = defaultStatus;
        if (!sharedPreferences.contains("STATUS")) return result;
        // setStatus stores the enum name, so valueOf maps it back to the same constant.
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends with ERROR_SAVING and an error broadcast
     * without touching store; on success the status becomes SAVED and PLAYLIST_SAVED carries the
     * file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        if ("".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replaces store with a loader wrapping the playlist; since the status is SAVING here,
        // onDestroy will not cancel this save.
        this.store = new Playlist.PlaylistLoader(playlist);
        if (this.store == null) return;
        try {
            this.store.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
    }

    /**
     * The field is updated first so broadcasts see the new status even when the preferences cannot
     * be written; commit writes synchronously, so a readStatus right after returns this value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager", 0);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the error status before
     * calling; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (Audio301283_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * True for LOADING and also for EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio301283_PlaylistManager.readStatus(contextWrapper);
        if (playlistStatus != PlaylistStatus.LOADING) {
            if (playlistStatus == PlaylistStatus.EXPANDING) return true;
            return false;
        }
        return true;
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio301283_PlaylistManager.readStatus(contextWrapper);
        if (playlistStatus != PlaylistStatus.SAVING) {
            if (playlistStatus == PlaylistStatus.EXPANDING) return true;
            return false;
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is marked cancelled
        // through its state field and a busy expander is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning())) {
            this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the file name is checked, so readers see the work as
                // started even when it fails at once.
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Checked after the load because a CANCEL can arrive on the main thread while
                // loadPlaylist is still running.
                if (this.cancelled || this.store != null && this.store.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist == null) return;
                    intent = new Intent();
                    intent.setAction("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    // Set before sending so receivers calling getLoadedPlaylist already see the
                    // new playlist.
                    loadedPlaylist = playlist;
                    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", fileName);
                    this.sendBroadcast(intent);
                    return;
                }
                intent = new Intent();
                intent.setAction("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory("android.intent.category.DEFAULT");
                // The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the loader failed without loadPlaylist changing the status.
                intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", this.status.name());
                intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", fileName);
                this.sendBroadcast(intent);
                return;
            }
            if ("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // With no earlier LOAD or setLoadedPlaylist this ends as ERROR_EXPANDING with an
                // error broadcast carrying no file name or id.
                Playlist playlist = loadedPlaylist;
                // Kept apart because playlist is reassigned to the expanded result or null, while
                // error broadcasts still need the original id.
                String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // Each resource id defaults to 0 when the extra is missing.
                int filesResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFileName = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                // Saving follows only when the flag is true and the file name is not empty; a
                // missing file name passes this check and is then rejected by savePlaylist with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander starts from the loaded playlist's id, title, author, image
                        // URL, description and link, then takes the four parallel string arrays
                        // read from resources.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = playlist.author;
                            this.expander.imageUrl = playlist.imageUrl;
                            this.expander.description = playlist.description;
                            this.expander.link = playlist.link;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // An expander cancelled through CANCEL or onDestroy while expanding overrides any
                // result that was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        intent = new Intent();
                        intent.setAction("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        // Updated before sending so receivers of PLAYLIST_EXPANDED read the
                        // expanded playlist.
                        loadedPlaylist = playlist;
                        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.sendBroadcast(intent);
                    }
                    // The status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING,
                    // with a second broadcast for the save.
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, saveFileName);
                        return;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            if ("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no loaded playlist
                // or no usable file name.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Cancellation is handled in onStartCommand
            "com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.action.CANCEL".equals(action);
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while an earlier intent is still being handled on the worker thread.
        if (intent != null && "com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued here and later reaches onHandleIntent, where it
        // matches no work branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
