package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An IntentService class which manages all the details of loading, expanding, and saving playlists.
 *	This IntentService supports several different types of actions: 1) load a playlist from a file,
 *	2) expand a playlist (populating it with data from arrays defined as static resources), and 3)
 *	save a playlist to a file.
 */
public class Audio301295_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives each service instance, because an IntentService stops once
     * its queue is empty; callers read it through getCurrentPlaylist().
     */
    private static Playlist currentPlaylist = null;		// The playlist that is currently loaded in memory
    /**
     * These three fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;			// The class used to expand incomplete playlists
    private volatile Playlist.PlaylistLoader playlistFile;			// The class used to load and save playlist files
    /**
     * Nothing shown resets this, so once a CANCEL arrives, later LOAD and EXPAND intents handled
     * by the same instance also report cancellation.
     */
    private volatile boolean cancelled;						// True if the user has cancelled a load, expand, or save

    // The status of the PlaylistManager class; it is also recorded in the app's shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio301295_PlaylistManager() {
        super("Audio301295_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Loads a playlist from a file */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile == null)
            return playlist;
        try {
            // The time is taken before loading, so the time spent reading the file is not added to
            // its age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // If the loader was cancelled or failed without throwing, null is returned and the
            // status stays as the caller set it.
            if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                long fileAge = now - playlistFile.timestamp;
                // With maxAge 86400000 (one day), a file stamped 25 hours ago gives fileAge
                // 90000000, which marks it STALE and returns null. maxAge <= 0 turns off the age
                // check, and a timestamp in the future also counts as stale.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) // The file is too old and needs to be regenerated
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        }
        catch (FileNotFoundException fnf) {setStatus(PlaylistStatus.NOT_FOUND);}
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /** Fetches the status flag out of the app's shared preferences */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match setStatus. Mode 0 is MODE_PRIVATE.
        SharedPreferences settings = cw.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager", 0);
        // valueOf throws IllegalArgumentException for a name that is not a constant, so renaming a
        // PlaylistStatus constant breaks reading a status already stored.
        if((settings != null) && (settings.contains("STATUS")))
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Saves the current playlist to a file */
    private void savePlaylist(Playlist playlist, String filename) {
        // filename may be null here, and broadcastError leaves out the FILENAME extra when it is.
        if((playlist == null) || (filename == null) || ("".equals(filename))) {
            // The current playlist and/or filename information is invalid
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is stored before writing, so onDestroy will not cancel the loader partway through
        // the file.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if(playlistFile == null)
            return;
        try {
            playlistFile.save(this, filename);
            // SAVED is set only after save() returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            Intent updateIntent = new Intent();
            updateIntent.setAction("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
            updateIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(updateIntent);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Saves a status flag to the app's shared preferences */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError reads it for the STATUS extra.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager", 0);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() blocks until the write finishes; this only runs from onHandleIntent on
                // the worker thread.
                editor.commit();
            }
        }
    }

    /** Broadcasts messages related to playlist errors */
    private void broadcastError(String filename, String playlistID) {
        Intent updateIntent = new Intent();
        updateIntent.setAction("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.broadcast.ERROR");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell which operation failed and how.
        updateIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            updateIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
        if(playlistID != null)
            updateIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(updateIntent);
    }

    /**
     * These helpers read shared preferences rather than the field, so they work without a service
     * instance. A status such as EXPANDING stays stored if the process dies mid-operation.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /** Override of IntentService.onCreate */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /** Override of IntentService.onDestroy */
    @Override
    public void onDestroy() {
        // If the IntentService is stopped because Android needs to reclaim resources, make sure
        // to cancel any outstanding loads, expansions, or downloads that might throw exceptions later
        if(status != PlaylistStatus.SAVING) {			// DO NOT stop in the middle of saving the playlist--that can result in a corrupted file!
            // The loader is cancelled by setting its state directly.
            if((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status, even while saving.
        if((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /** Override of IntentService.onHandleIntent */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Senders must use these exact action strings.
            if ("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.action.LOAD".equals(action)) {
                // This Intent wants this PlaylistManager to load a playlist from a file
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                // Defaults to a maximum file age of one day
                long maxAge = intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist;
                if((filename == null) || ("".equals(filename))) {
                    // The filename information is not valid; broadcast an error and return
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // load() is not interrupted by a cancel, so cancellation is checked only after it
                // returns. The expander check also catches an expander left over from an earlier
                // EXPAND on this instance.
                if(cancelled || ((playlistFile != null) && (playlistFile.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist != null) {
                    // The playlist was loaded successfully; tell the activity/fragment AND anything else
                    // that might care that the current Playlist has changed
                    if(playlist != null) {
                        Intent updateIntent = new Intent();
                        updateIntent.setAction("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before broadcasting, so receivers calling
                        // getCurrentPlaylist() see the new one.
                        currentPlaylist = playlist;
                        updateIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(updateIntent);
                    }
                }
                else {		// The playlist couldn't be loaded; broadcast an error about this
                    Intent updateIntent = new Intent();
                    updateIntent.setAction("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // when the loader failed without throwing.
                    updateIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
                    updateIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(updateIntent);
                }
            }
            else if ("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.action.EXPAND".equals(action)) {
                // This Intent wants this PlaylistManager to expand the current playlist.
                // The activity/fragment passes resource IDs for string arrays that it has
                // prepared to expand the playlist; the passed Intent will also specify
                // whether to write the result to a playlist file.
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the source fixed if setCurrentPlaylist is called during
                // expansion.
                Playlist oldPlaylist = currentPlaylist;
                if(oldPlaylist == null) {
                    // The current playlist is invalid; broadcast an error and return
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = oldPlaylist.id;
                // All four IDs are needed: 0 is not a valid resource ID, and getStringArray throws
                // Resources.NotFoundException for it.
                int fileResID = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
                int titleResID = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descResID = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typeResID = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                // Only an empty filename turns off saving; a null filename still goes to
                // savePlaylist, which reports ERROR_SAVING.
                boolean savePlaylist = (("".equals(filename)) ? false :
                        intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Playlist expandedPlaylist = null;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else {
                    if(oldPlaylist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.title);
                            if(expander != null) {
                                // These fields are copied so the expanded playlist keeps the old
                                // playlist's metadata.
                                expander.artist = oldPlaylist.artist;
                                expander.genre = oldPlaylist.genre;
                                expander.album = oldPlaylist.album;
                                expander.coverArt = oldPlaylist.coverArt;

                                String[] files = resources.getStringArray(fileResID);
                                String[] titles = resources.getStringArray(titleResID);
                                String[] descriptions = resources.getStringArray(descResID);
                                String[] types = resources.getStringArray(typeResID);

                                expandedPlaylist = expander.expand(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                }

                // Cancellation is checked even when expansion produced a playlist; a cancel
                // overrides the result.
                if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported above.
                } else if(expander != null && expander.isCancelled()) {
                    // The expansion was cancelled before it finished; broadcast an error and return
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                // If the expansion process succeeded, broadcast the current playlist to anyone who cares;
                // save the playlist to disk if requested and possible.
                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if(expandedPlaylist != null) {
                        Intent updateIntent = new Intent();
                        updateIntent.setAction("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before broadcasting, so receivers see the
                        // expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        updateIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        sendBroadcast(updateIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if(savePlaylist)
                        savePlaylist(expandedPlaylist, filename);
                }
                else {
                    // The playlist could not be expanded; broadcast an error about this
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.action.SAVE".equals(action)) {
                // This Intent wants this PlaylistManager to save the current playlist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /** Override of IntentService.onStartCommand */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This version of onStartCommand doesn't do much; however, it feels nicer to toggle a flag
        // before even calling the method to handle the intent, as that can take a while and we
        // need the flag to be changed right away in case we're cancelling the expansion.
        if(intent != null && "com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // onStartCommand runs on the main thread straight away, while the CANCEL intent itself
            // would wait in the queue behind the running task.
            cancelled = true;
            // stopSelf does not interrupt onHandleIntent, so ensure the loader also cancels
            if(playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            // stopSelf does not interrupt onHandleIntent, so ensure the expander also cancels
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // CANCEL is still passed to super, so it is queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
