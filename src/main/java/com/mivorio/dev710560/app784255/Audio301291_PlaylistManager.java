/*
 * Runs playlist work on a background queue: LOAD reads a playlist file and rejects it when it is
 * older than a maximum age, EXPAND adds tracks from string-array resources to the shared current
 * playlist and can save the result, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so other components
 * can poll progress through the static status readers, while results go out as broadcast intents.
 * The loaded or expanded playlist is kept in a static field shared by all instances and callers. A
 * CANCEL intent is caught in onStartCommand before it is queued, so it can flag the loader and
 * expander while another intent is still being handled.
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
 * Service that loads, expands and saves playlists in the background.
 */
public class Audio301291_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; it is set after a successful load or
     * expand, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written through setStatus on the worker thread and volatile so that onDestroy on the main
     * thread sees the latest value; broadcastError reads it, so callers set it before
     * broadcasting.
     */
    private       volatile PlaylistStatus                  status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and polled by onHandleIntent on the worker thread;
     * nothing here clears it again.
     */
    private       volatile boolean                         cancelled;
    /**
     * Holds the most recent loader, whether it is loading or saving, so cancel requests can reach
     * it while it runs.
     */
    private       volatile Playlist.PlaylistLoader          playlistStore;
    /**
     * Holds the expander from the latest EXPAND, kept so cancel requests can reach it.
     */
    private       volatile Playlist.PlaylistExpander       playlistExpander;

    public Audio301291_PlaylistManager() {
        // IntentService uses this name for the worker thread it creates.
        super("Audio301291_PlaylistManager");
    }

    /**
     * Return current playlist.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Return status of current (or last) operation.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // UNKNOWN is returned when no status has been stored yet, for example before the first
        // intent has run.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This is the same preference file and key that setStatus writes, so a committed status is
        // visible here from any component of the app.
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager", MODE_PRIVATE);
        if(null != prefs && prefs.contains("STATUS")) {
            // The stored text must be the name of a PlaylistStatus constant, since valueOf throws
            // for any other string.
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        // Reads the persisted status once, so both comparisons test the same value.
        final PlaylistStatus status = Audio301291_PlaylistManager.readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (Audio301291_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = Audio301291_PlaylistManager.readStatus(ctx);
        // True during a save, and also during an expansion, which may end in a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Broadcast an error carrying the current status.
     * @param filename The name of the playlist file 
     * @param playlistId The id of the playlist
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The status extra is always present, but the filename and id extras are added only when
        // non-null, so receivers must treat both as optional.
        Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
        if(null != filename) {
            outIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
        }
        if(null != playlistId) {
            outIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistId);  
        }
        sendBroadcast(outIntent);
    }
    
    /**
     * Load a playlist from the given file, unless it is older than maxAge.
     */
    private Playlist loadPlaylist(String filename, final long maxAge) {
        Playlist result = null;
        // The loader is stored in the field before loading starts, so a CANCEL arriving meanwhile
        // can mark it cancelled.
        playlistStore = new Playlist.PlaylistLoader();

        if(null != playlistStore) {
            try {
                // The current time is taken before loading, and the age is measured from this
                // moment back to the loader's timestamp.
                final long modTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed load leaves the result null and the status at LOADING, so
                // the caller reports either a cancellation or a not-loaded broadcast carrying
                // LOADING.
                if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long duration = modTime - playlistStore.timestamp;
                    // A maxAge of 0 or less turns the age check off. With the one-day default of
                    // 86400000 ms, a file stamped 3600000 ms before now is FRESH. One stamped
                    // 90000000 ms before now is STALE, and so is any timestamp later than now,
                    // where the duration is negative.
                    if(maxAge > 0 && (duration < 0 || duration > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch(FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is its subclass; a missing file becomes NOT_FOUND without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Save the playlist to the given file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename all skip straight to ERROR_SAVING
        // below.
        if(null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing and replaces any earlier loader in the
            // field.
            playlistStore = new Playlist.PlaylistLoader(playlist);
    
            if(null != playlistStore) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(outIntent);
                    // Returning here keeps the success path away from the error status and
                    // broadcast at the end.
                    return;
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on invalid input or on an IOException from save; the error broadcast carries the
        // filename, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the status in memory and in preferences; commit writes synchronously, so readStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager", MODE_PRIVATE);
        if(null != prefs) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if(null != prefEditor) {
                prefEditor.putString("STATUS", status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets callers supply the playlist that a later EXPAND or SAVE works on, replacing any
        // loaded one.
        Audio301291_PlaylistManager.currentPlaylist = playlist;
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Kill any active operation
        if(this.status != PlaylistStatus.SAVING && null != playlistStore && 
                (playlistStore.isRunning() || playlistStore.isPending())) {
            // Reached only when the status is not SAVING, so a save under way is not cut off; the
            // loader is cancelled by setting its state directly.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if(null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending()) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread for one intent at a time, so LOAD, EXPAND
        // and SAVE never overlap within one instance.
        if(null != intent) {
            final String action = intent.getAction();
            
            if("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so readers see the load as
                // under way even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day
                final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(null != filename && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL is discarded and CANCELLED_LOADING replaces FRESH or STALE. A
                    // cancelled expander left from an earlier EXPAND in this instance also counts.
                    if(cancelled || (null != playlistStore && playlistStore.isCancelled()) ||
                            (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if(null != playlist) {
                            if(null != playlist) {
                                Intent outIntent = new Intent();
                                outIntent.setAction("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current one before
                                // receivers are told, so they can fetch it through
                                // getCurrentPlaylist.
                                Audio301291_PlaylistManager.currentPlaylist = playlist;
                                outIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(outIntent);
                            }
                        }
                        else {
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            outIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
                            outIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(outIntent);
                        }
                    }
                }
                else {
                    // A missing or empty filename is treated as a load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever the last load, the last expand or setCurrentPlaylist
                // left in the static field.
                final Playlist playlist = Audio301291_PlaylistManager.currentPlaylist;
                
                if(null != playlist) {
                    final String playlistId = playlist.id;
                    // Each of the four ids must name a string-array resource; an extra that is
                    // absent defaults to 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                    // doSave is true only when the flag is set and the filename is not empty. With
                    // no FILENAME extra and the flag true, doSave is still true, and savePlaylist
                    // then reports ERROR_SAVING for the null name.
                    final boolean doSave = ( !("".equals(filename)) && 
                            intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ); 
                    
                    Playlist editedPlaylist = null;
                            
                    // A CANCEL handled before this intent started leaves the flag set, so the
                    // expansion is skipped and reported as cancelled at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else {
                        if(null != playlist) {
                            final Resources res = this.getResources();
                            if(null != res) {
                                // The expander is stored in the field before the arrays are read,
                                // so a CANCEL can reach it during expand.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if(null != playlistExpander) {
                                    final String[] files;
                                    final String[] titles;
                                    final String[] descriptions;
                                    final String[] trackTypes;
                                    files = res.getStringArray(filesResId);
                                    titles = res.getStringArray(titlesResId);
                                    descriptions = res.getStringArray(descResId);
                                    trackTypes = res.getStringArray(trackTypeResId);
            
                                    // Carry the playlist's details over, then add the tracks from the resource arrays
                                    final Playlist.PlaylistExpander expander = playlistExpander;
                                    // These four fields, together with the id and title given to
                                    // the constructor, are what the expander takes from the source
                                    // playlist.
                                    expander.description = playlist.description;
                                    expander.artworkUrl = playlist.artworkUrl;
                                    expander.author = playlist.author;
                                    expander.category = playlist.category;
                                    editedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // The status still holds CANCELLED_EXPANDING only when the early cancel path
                    // ran, and that path has already broadcast the error, so nothing more is sent.
                    if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    }
                    else if(null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(null != editedPlaylist) {
                        // EXPANDED is stored before any save; when saving follows, the status
                        // moves on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if(null != editedPlaylist) {
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE
                            // without a new load writes the expanded version.
                            Audio301291_PlaylistManager.currentPlaylist = editedPlaylist;
                            outIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", editedPlaylist.id);
                            sendBroadcast(outIntent); 
                        }
                        
                        if(doSave) {
                            savePlaylist(editedPlaylist, filename);
                        
                        }
                    }
                    else {
                        // No playlist was built, for example because getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }                    
                }
                else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored here and again inside savePlaylist; a null current playlist or
                // a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio301291_PlaylistManager.currentPlaylist, filename);
            }
            else if("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing here, as the cancel flag will have already been set by onStartCommand.
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives and before it is queued for
        // onHandleIntent, so a CANCEL takes effect while an earlier intent is still being handled.
        if(null != intent) {
            final String action = intent.getAction();
            
            if("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(null != playlistStore) {
                    // Here the loader is marked cancelled whatever it is being used for at the
                    // time.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if(null != playlistExpander) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels again anything still running or
                // pending.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
