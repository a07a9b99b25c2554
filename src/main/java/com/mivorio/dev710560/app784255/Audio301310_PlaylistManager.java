/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, reporting each outcome as a broadcast and recording a status name in SharedPreferences
 * so other components can poll it through the static helpers. onHandleIntent dispatches LOAD,
 * EXPAND and SAVE; onStartCommand handles CANCEL on the main thread so it can reach the loader or
 * expander that is already running. The static currentPlaylist links the steps: LOAD and EXPAND
 * store their result there, and EXPAND and SAVE read it. EXPAND and SAVE therefore need a
 * successful LOAD or a setCurrentPlaylist call first.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// @formatter:off
public class Audio301310_PlaylistManager extends IntentService
{
    // Fields
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is only ever set to true in this class, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Latest expander and loader, kept so CANCEL and onDestroy can reach the worker's objects from
     * another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives a destroyed service instance for as long as the process lives, and
     * getCurrentPlaylist can read it without a service.
     */
    private static Playlist currentPlaylist;
    
    public Audio301310_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio301310_PlaylistManager");
    }
    
    // Methods
    
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app784255.Audio301310.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The current status name always goes along, so receivers can tell which failure happened;
        // filename and playlist id are added only when non-null.
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.sendBroadcast(intent);
    }
    
    /**
     * Returns a playlist only when the load succeeds and passes the age check, otherwise null. n
     * is the maximum age in milliseconds, and n <= 0 turns the check off. If the loader reports
     * cancelled or failed, no status is set here and the caller's LOADING stays.
     */
    private Playlist loadFromFile(final String s, final long n) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before load, so the time spent loading does not count toward
                // the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, s);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A positive maximum age marks older (or future-dated) playlists as stale
                    if (n > 0L && (age < 0L || age > n)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This catch must stay above the IOException one because FileNotFoundException is
                // a subclass of IOException.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String s) {
    	
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING tail
        // below.
        if (playlist != null && (s != null && !"".equals(s))) {
        	
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved, so a CANCEL arriving during the
            // save targets this loader.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            
            try {
                loader.save(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev710560.app784255.Audio301310.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", s);
                this.sendBroadcast(intent);
                // The early return skips the error tail, which only runs after a rejected argument
                // or a failed write.
                return;
                
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }
    
    private void setStatus(final PlaylistStatus status) {
        // The status is kept both in memory and in preferences. commit writes synchronously, so a
        // readStatus from another component sees the new value as soon as this returns.
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301310.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Each of these checks reads the stored status, not the field, so they work from any
        // context even when the service is not running.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading too.
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }
    
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // With no stored key this returns UNKNOWN. A stored name that matches no enum constant
        // makes valueOf throw IllegalArgumentException.
        PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301310.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            unknown = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return unknown;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        // Lets other code supply the playlist that EXPAND and SAVE will use.
        Audio301310_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a save in progress is not cut short.
        // Cancelling sets the state field directly, while the expander uses cancel().
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents arrive here one at a time, in order, on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301310.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                // When no maximum age is given, it defaults to 86400000 ms, which is 24 hours.
                final long longExtra = intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra != null && !"".equals(stringExtra)) {
                    final Playlist loadFromFile = this.loadFromFile(stringExtra, longExtra);
                    // Cancellation is checked after the load returns and wins over any result. The
                    // expander tested here can be one left from an earlier EXPAND.
                    if (this.cancelRequested || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(stringExtra, null);
                    }
                    else if (loadFromFile != null) {
                        if (loadFromFile != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev710560.app784255.Audio301310.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // The playlist is stored before the broadcast, so receivers calling
                            // getCurrentPlaylist see it.
                            Audio301310_PlaylistManager.currentPlaylist = loadFromFile;
                            intent2.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", stringExtra);
                            this.sendBroadcast(intent2);
                        }
                    }
                    else {
                        final Intent intent3 = new Intent();
                        intent3.setAction("com.mivorio.dev710560.app784255.Audio301310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed or was cancelled
                        // without throwing.
                        intent3.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", this.status.name());
                        intent3.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", stringExtra);
                        this.sendBroadcast(intent3);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(stringExtra, null);
                }
            }
            else if ("com.mivorio.dev710560.app784255.Audio301310.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the shared playlist is used, so a concurrent
                // setCurrentPlaylist does not change the input mid-expansion.
                final Playlist currentPlaylist = Audio301310_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each id must name a string-array resource. Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, including the
                    // default 0.
                    final int intExtra = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int intExtra2 = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int intExtra3 = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int intExtra4 = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String stringExtra2 = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
                    boolean b2 = false;
                    // Only an empty filename disables the save-after flag. A null filename still
                    // lets the flag through, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(stringExtra2)) {
                        final boolean booleanExtra = intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        b2 = false;
                        if (booleanExtra) {
                            b2 = true;
                        }
                    }
                    Playlist expanded;
                    // The snapshot keeps the outcome chain below from sending a second
                    // cancellation broadcast when cancel was already reported here.
                    final boolean cancelledAtStart = this.cancelRequested;
                    if (cancelledAtStart) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        expanded = null;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                final String[] stringArray = resources.getStringArray(intExtra);
                                final String[] stringArray2 = resources.getStringArray(intExtra2);
                                final String[] stringArray3 = resources.getStringArray(intExtra3);
                                final String[] stringArray4 = resources.getStringArray(intExtra4);
                                final Playlist.PlaylistExpander playlistExpander = this.expander;
                                // The expander is built from id and title only, so the other
                                // metadata fields are copied over before expand.
                                playlistExpander.annotation = currentPlaylist.annotation;
                                playlistExpander.info = currentPlaylist.info;
                                playlistExpander.creator = currentPlaylist.creator;
                                playlistExpander.image = currentPlaylist.image;
                                expanded = playlistExpander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                            else {
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                    if (cancelledAtStart) {
                        // CANCELLED_EXPANDING was already set and broadcast above.
                    }
                    else if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            final Intent intent4 = new Intent();
                            intent4.setAction("com.mivorio.dev710560.app784255.Audio301310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            // As with LOAD, the expanded playlist replaces the shared one before
                            // the broadcast goes out.
                            Audio301310_PlaylistManager.currentPlaylist = expanded;
                            intent4.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.sendBroadcast(intent4);
                        }
                        if (b2) {
                            // The save runs after the EXPANDED broadcast, so the stored status
                            // then moves on to SAVING and then SAVED or ERROR_SAVING.
                            this.savePlaylist(expanded, stringExtra2);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // EXPAND with no current playlist fails at once, with neither filename nor id
                    // in the broadcast.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev710560.app784255.Audio301310.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself. It writes whatever playlist is shared at
                // this moment.
                this.savePlaylist(Audio301310_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev710560.app784255.Audio301310.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        // This runs on the main thread, before the intent is queued, so a cancel takes effect
        // while a long LOAD or EXPAND is still running instead of waiting behind it.
        if (intent != null && "com.mivorio.dev710560.app784255.Audio301310.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf without a start id asks the service to stop even if other intents are still
            // queued.
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, so it later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, n, n2);
    }
}
