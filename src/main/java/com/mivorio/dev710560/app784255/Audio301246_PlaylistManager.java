package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager allows a media player activity to deal with loading, expanding and saving
 * playlists in the background. This service takes playlist requests from activities and, once
 * processing is complete, broadcasts an indication back to the activity.
 * <p/>
 * The activity must register a BroadcastReceiver in order to perform any post-processing
 * of results (such as updating GUI components).
 * <p/>
 * When the service is destroyed, it will cancel any ongoing loading or expanding.
 * <p/>
 * The current playlist is kept in a static variable and the status is stored in
 * SharedPreferences (for status checks) rather than exposed through a Binder.
 */
public class Audio301246_PlaylistManager extends IntentService {

    // Broadcast actions sent by this service
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_LOAD_FAILED =
            "com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.broadcast.ERROR";

    // Actions that can be sent to tell the service to do some work
    public static final String ACTION_LOAD =
            "com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.action.CANCEL";

    // The extra key for the Intent that sends the playlist filename
    public static final String ACTION_EXTRA_FILENAME = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";

    // The extra key for the Intent that sends the file indicator that is used when
    // expanding the playlist
    public static final String ACTION_EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";

    // The extra key for the Intent that sends the title indicator that is used when
    // expanding the playlist
    public static final String ACTION_EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";

    // The extra key for the Intent that sends the description indicator that is used
    // when expanding the playlist
    public static final String ACTION_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // The extra key for the Intent that sends the track type indicator that is used
    // when expanding the playlist
    public static final String ACTION_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // The extra key used when expanding the playlist to indicate that the playlist
    // should be saved after expansion is complete. The filename must be set using the
    // FILENAME key, otherwise no save will occur.
    public static final String ACTION_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The extra key used when the a playlist is sent with an indication of it's maximum age
    public static final String ACTION_EXTRA_MAX_AGE = "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // The default max age of a playlist is 24 hours
    public static final long DEFAULT_MAX_AGE = (60L * 60L * 24L) * 1000;

    // The extra key used in the ERROR and PLAYLIST_EXPANDED broadcasts to indicate the playlist
    public static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";

    // The extra key used in the ERROR and PLAYLIST_NOT_LOADED broadcasts to indicate the status
    public static final String BROADCAST_EXTRA_STATUS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";

    // Preferences-related constants. Our Shared Preferences will be synchronized with the
    // current playlist manager status
    public static final String PREF_FILE = "com.mivorio.dev710560.app784255.Audio301246.PlaylistManager";
    /**
     * Holds an enum name written by setStatus. readStatus parses it with valueOf, so renaming a
     * PlaylistStatus constant makes a previously stored value throw IllegalArgumentException.
     */
    public static final String PREF_STATUS = "STATUS";

    // The current playlist, available to all activities using this service
    private static Playlist currentPlaylist;

    /**
     * Mirrors the value in the preference file. broadcastError reads this field, so set the status
     * with setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand runs on the main thread and writes them
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile boolean cancelled;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Audio301246_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent; requests are handled
        // one at a time in arrival order.
        super("Audio301246_PlaylistManager");
    }

    /**
     * Returns a reference to current Playlist
     */
    static Playlist getCurrentPlaylist() {
        // Shared by all instances. Null until a load or expansion succeeds or setCurrentPlaylist
        // is called.
        return currentPlaylist;
    }

    /**
     * Load the playlist specified by fileName. Validate the file is not stale.
     *
     * @param fileName    The file name of the playlist
     * @param maxFileAge  The maximum age in number of milliseconds for the playlist. Playlists
     *                    older than this will be rejected
     * @return            The Playlist object that was just loaded, or null if an error occurred
     */
    private Playlist loadPlaylist(String fileName, long maxFileAge) {
        Playlist playlist = null;

        // The field is replaced for each load so that a cancel from onStartCommand or onDestroy
        // reaches the loader doing the current work.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Time is taken before opening, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // Status stays LOADING here and null is returned, so the caller decides what to
                // report.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // The loader may have been cancelled in another thread; exit
                    // without updating the status.
                } else {
                    // Enforce maximum age unless max age of zero is specified
                    long age = now - playlistFile.timestamp;
                    // A timestamp in the future gives a negative age and is treated as stale. With
                    // the default 86,400,000 ms, a file written 25 hours ago has an age of
                    // 90,000,000 ms and is rejected; a max age of zero or below skips the check.
                    if (maxFileAge > 0L &&
                            (age < 0L || age > maxFileAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A convenience method for activites to retrieve the current status of the playlist.
     *
     * @param context A non-null ContextWrapper used to read the preference file.
     * @return  The status stored in the preference file, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        // An absent key yields UNKNOWN without a parse attempt.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String stat = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stat);
        }

        return status;
    }

    /**
     * Set the current playlist to a new value.
     * @param playlist  The current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the specified playlist to the specified file. Save activity will be broadcast
     * to activities.
     *
     * @param playlist  The Playlist to be saved
     * @param fileName  The name of the file to write the playlist to
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // SAVING is set before the loader is replaced so that onDestroy, which skips loaders
            // while the status is SAVING, does not mark an in-progress save as cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, fileName);
                // Status is committed before the broadcast so a receiver calling readStatus sees
                // SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(ACTION_EXTRA_FILENAME, fileName);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Error trying to save the playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError sends the current status, so ERROR_SAVING must be set before it. Reached
        // for a null playlist, a null or empty file name, or a failed write.
        broadcastError(fileName, null);
    }

    /**
     * Update the current instance status and store it in the Shared Preferences under the
     * PREF_FILE file.
     *
     * @param newStatus The status to set the playlist to
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows and readStatus in another component sees it.
                editor.commit();
            }
        }
    }

    /**
     * Notify activities that an error has occurred, including the current status.
     *
     * @param fileName    The file name that may have been in use at the time of the error
     * @param playlistId  The id of the playlist that may have been in use at the time of the error
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(ACTION_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Check if a playlist is being expanded.
     *
     * @param context     The context in which to check (to read shared prefs)
     */
    static boolean isExpanding(ContextWrapper context) {
        // Status is read from preferences, so it reflects the last committed value even after the
        // service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if a playlist is being loaded or expanded.
     *
     * @param context     The context in which to check (to read shared prefs)
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if a playlist is being saved or expanded.
     *
     * @param context     The context in which to check (to read shared prefs)
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a save is left running; only a pending or running load is
        // cancelled here.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(ACTION_EXTRA_FILENAME);
                // A missing extra means 24 hours; passing 0 disables the age check.
                final long maxFileAge = intent.getLongExtra(ACTION_EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxFileAge);
                    // Cancellation is checked first, so it wins over a successfully loaded
                    // playlist. Once set, cancelled stays true for this service instance.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Setting the current playlist makes the loaded playlist
                            // available to other activities.
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast so receivers
                            // calling getCurrentPlaylist see the new list.
                            currentPlaylist = playlist;
                            bIntent.putExtra(ACTION_EXTRA_FILENAME, fileName);
                            sendBroadcast(bIntent);
                        }
                    } else {
                        // Load failed. Broadcast the status that caused it.
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_LOAD_FAILED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the reason left by loadPlaylist: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        bIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                        bIntent.putExtra(ACTION_EXTRA_FILENAME, fileName);
                        sendBroadcast(bIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the expansion on one playlist even if setCurrentPlaylist is
                // called meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Which resources to use for the files
                    int filesResId = intent.getIntExtra(ACTION_EXTRA_FILES_RES_ID, 0);

                    // Which resources to use as titles
                    int titlesResId = intent.getIntExtra(ACTION_EXTRA_TITLES_RES_ID, 0);

                    // Which resources to use as descriptions
                    int descResId = intent.getIntExtra(ACTION_EXTRA_DESCRIPTIONS_RES_ID,0);

                    // Which resources to use for the track types
                    int trackTypesResId = intent.getIntExtra(ACTION_EXTRA_TRACK_TYPES_RES_ID,0);

                    // The filename (if there is one) used to save the expanded playlist
                    String filename = intent.getStringExtra(ACTION_EXTRA_FILENAME);

                    // Whether or not to save the expanded playlist
                    boolean saveAfterExpanding = false;
                    // An empty file name disables saving after expansion; savePlaylist itself
                    // rejects a null or empty name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(ACTION_EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedList = null;
                    // Cancelled before expansion began, so nothing is expanded and the current
                    // playlist is kept.
                    if (cancelled) {
                        // Playlist was cancelled prior to being expanded
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        // Standard procedure. Expand the current (unexpanded) playlist
                        Resources res = this.getResources();
                        if (res != null) {
                            // Stored in the field so a cancel from onStartCommand or onDestroy can
                            // reach this expander.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // Each of the four extras must name a string-array resource; the
                                // default of 0 is not a valid resource id.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata is carried over from the unexpanded playlist so the
                                // expanded list keeps it.
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;

                                expandedList = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Publish the result of the expansion.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        // Tested before the result, so a cancel that arrives during expansion is
                        // reported even if a list was produced.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedList != null) {
                            // Setting the current playlist makes the expanded playlist
                            // available to other activities.
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers see the expanded list; any
                            // save broadcast comes after this one.
                            currentPlaylist = expandedList;
                            bIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedList.id);
                            sendBroadcast(bIntent);
                        }
                        // The save moves the status on from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedList, filename);
                        }
                    } else {
                        // Expander was unable to expand the playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Playlist was null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist or no file name it ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(ACTION_EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, because onHandleIntent would only see it
        // after the current request finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel any work in progress and stop the service.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which again cancels any loader or expander still
            // running.
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
