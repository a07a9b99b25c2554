/*
 * Runs playlist jobs on the worker thread of an IntentService and reports each outcome by
 * broadcast. LOAD reads a playlist file into the static cached playlist, EXPAND builds a new
 * playlist from that cache plus string-array resources and may then save it, and SAVE writes the
 * cache to a file. Each step records a PlaylistStatus in a field and in private SharedPreferences,
 * so the static getters can read it through any ContextWrapper. CANCEL is handled on the main
 * thread in onStartCommand, which flags the service and cancels the current loader and expander.
 * EXPAND depends on an earlier LOAD or setCurrentPlaylist call; otherwise it reports
 * ERROR_EXPANDING.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists on its worker thread
 * and reports the results by broadcast.
 */
public class Audio301308_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * broadcastError and the not-loaded broadcast send its name to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, so cancel and onDestroy act on whichever job used it
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and never cleared here; LOAD checks it after loading and EXPAND
     * checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by all service instances and by callers of the accessors; LOAD and
     * EXPAND replace it, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /* ****************************************************************************************** */
    /*                                          Constructor                                       */
    /* ****************************************************************************************** */

    public Audio301308_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio301308_PlaylistManager");
    }


    /* ****************************************************************************************** */
    /*                                           Methods                                          */
    /*                                        static methods                                      */
    /* ****************************************************************************************** */


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code seed the template that EXPAND and SAVE read, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Returns UNKNOWN when the preference has never been written; otherwise it parses the enum
     * name that setStatus stored.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context without a
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is in progress, because
        // savePlaylist reuses the same loader field and must not be interrupted; the expander is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.action.LOAD".equals(action)) {
                // Load the playlist from its file.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                final long maximumAgeInMillis = intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A missing or empty filename fails at once, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Returns a playlist only when the status becomes FRESH; in every other case
                    // it returns null and leaves the reason in status.
                    final Playlist pl = loadPlaylist(filename, maximumAgeInMillis);

                    // Only report the result if neither the service nor the loader or the
                    // expander has been cancelled.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // All three cancellation sources are checked, so a cancel that arrives
                        // while the file is loading suppresses both the success and the not-loaded
                        // broadcasts.
                        if (pl != null) {
                            // The playlist was successfully loaded, cache it and send a
                            // successfully loaded intent.
                            if (pl != null) {
                                final Intent success = new Intent();
                                success.setAction("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                success.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = pl;
                                success.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(success);
                            }
                        } else {
                            // The status extra lets receivers tell STALE, NOT_FOUND and
                            // ERROR_LOADING apart. If the loader failed without throwing, the
                            // status extra still reads LOADING.
                            final Intent failure = new Intent();
                            failure.setAction("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            failure.addCategory(Intent.CATEGORY_DEFAULT);
                            failure.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
                            failure.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(failure);
                        }
                    } else {
                        // Loading was cancelled; broadcast an error.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if ("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the cached playlist with the tracks from the given resource arrays.
                setStatus(PlaylistStatus.EXPANDING);
                // The cache is read once into a local, so a later change to the static field does
                // not affect this expansion.
                Playlist template = currentPlaylist;
                String id = null;
                Playlist expanded_pl = null;
                if (template != null) {
                    id = template.id;
                    // Any resource id that was not supplied defaults to 0.
                    int files_id = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_id = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descs_id = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int tt_id = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // The template is cleared after this early report, so the final else-if does
                    // not send a second, ERROR_EXPANDING broadcast for the same request.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        template = null;
                    } else if (template != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Create the playlist expander and expand!
                            expander = new Playlist.PlaylistExpander(template.id,
                                    template.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(files_id);
                                String[] titless = r.getStringArray(titles_id);
                                String[] descriptions = r.getStringArray(descs_id);
                                String[] track_type_strings = r.getStringArray(tt_id);
                                // The expanded playlist inherits the template's playback flags.
                                expander.shuffle = template.shuffle;
                                expander.continuous = template.continuous;
                                expander.repeat = template.repeat;
                                expander.autoPlay = template.autoPlay;
                                expanded_pl = expander.expand(files, titless, descriptions,
                                        track_type_strings).build();
                            }
                        }
                    }
                    // If the expansion was cancelled, report it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);

                    } else if (expanded_pl != null) {
                        // The playlist was successfully expanded, cache it and send a successfully
                        // expanded intent.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded_pl != null) {
                            final Intent success = new Intent();
                            success.setAction("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            success.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced before the broadcast, so receivers that call
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expanded_pl;
                            success.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", expanded_pl.id);
                            sendBroadcast(success);
                        }

                        // Save the playlist if requested.
                        if (save) {
                            // savePlaylist sets its own statuses, so after a requested save the
                            // persisted status ends as SAVED or ERROR_SAVING, not EXPANDED.
                            savePlaylist(expanded_pl, filename);
                        }

                    } else if (template != null) {
                        // Expansion failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Without a cached template there is no playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.action.SAVE".equals(action)) {
                // Save the cached playlist.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached at this moment; a null cache or filename gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME"));

            } else if ("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }

        }
    }

    /**
     * Validates its input, then wraps the playlist in a loader to write it. Storing that loader in
     * the field exposes it to cancel, while onDestroy skips it because the status is SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    // A successful write moves the status from SAVING to SAVED before the saved
                    // broadcast.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent success = new Intent();
                    success.setAction("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    success.addCategory(Intent.CATEGORY_DEFAULT);
                    success.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(success);

                } catch (IOException ex) {
                    ex.printStackTrace();
                    // On any IOException the status becomes ERROR_SAVING and the error broadcast
                    // carries the filename.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * This method runs on the main thread as soon as the intent arrives, so a CANCEL takes effect
     * at once instead of waiting behind the queued work. The intent is still passed to super, and
     * onHandleIntent ignores CANCEL when it reaches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops the running loader and expander and then the service.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag stops a load from being reported and stops an expansion from starting.
                // The loader and expander are cancelled directly because they may already be
                // running.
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
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The current time is taken before the load, so age is measured from the start of loading. For
     * example, with a maximum of 86400000 and a file timestamp 90000000 ms earlier, age exceeds
     * the maximum, the status becomes STALE and null is returned. A timestamp in the future gives
     * a negative age, which also counts as stale. A maximum of zero or less disables the check.
     */
    private Playlist loadPlaylist(final String filename, final long maximumAgeInMillis) {
        // A playlist older than maximumAgeInMillis (when positive) is reported as stale.
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long millis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load that does not throw leaves the status unchanged, at
                // LOADING, and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = millis - loader.timestamp;
                    if (maximumAgeInMillis > 0 && (age < 0 || age > maximumAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ffe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * commit writes the preference synchronously, so a getStatus call on another thread sees the
     * new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error path uses the ERROR action with the current status name. The filename and
     * playlist id are added only when they are non-null, so receivers must allow either extra to
     * be missing.
     */
    private void broadcastError(String filename, String playlist_id) {
        final Intent success = new Intent();
        success.setAction("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.broadcast.ERROR");
        success.addCategory(Intent.CATEGORY_DEFAULT);
        success.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            success.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            success.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(success);
    }

}
