/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a saved
 * playlist from a file, expanding the current playlist with tracks listed in string-array
 * resources, and saving the current playlist to a file. The finished playlist is kept in one
 * static field that other classes read and write through getCurrentPlaylist and
 * setCurrentPlaylist. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * so other components can query progress through the static is… helpers. Results go out as
 * broadcasts that carry the filename or playlist id. Cancellation is handled in onStartCommand on
 * the main thread, so it can reach a loader or expander while onHandleIntent is still busy with an
 * earlier intent.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301244_PlaylistManager extends IntentService
{
    public Audio301244_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio301244_PlaylistManager");
    }

    /******************************************** Private Data *******************************************/

    private static Playlist currentPlaylist = null;
    /**
     * Preferences file holding the last status name under STATUS_PREFS_KEY; setStatus writes it
     * and readStatus reads it, so the value outlives this service instance.
     */
    private static final String STATUS_PREFS_NAME = "com.mivorio.dev710560.app784255.Audio301244.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";

    /**
     * The worker thread writes these fields, and onStartCommand and onDestroy read and change them
     * on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, never cleared, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /******************************* Overrides ******************************************/

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Runs before the intent is queued, so a cancel takes effect at once; the cancel intent is
     * still passed to super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // Marks the loader as cancelled; loadPlaylist checks isCancelled after load
                    // returns and then builds no playlist.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the saving loader, so it is left alone here; a
        // loading loader still pending or running is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            {
            expander.cancel();
            }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 hours (24 × 60 × 60 × 1000 ms); zero or less turns off the age
                // check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename != null) && !"".equals(filename))
                {
                	playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancellation signals wins over a loaded result, so
                    // currentPlaylist is left unchanged.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
                    {
                    	// if cancelled during loading - don't load into current playlist  
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);   // broadcast this so controlling activity knows loading didn't succeed due to cancellation
                    }
                    else if (playlist != null)
                    {
                    	if (playlist != null)
                    	{
                        	final Intent loaded = new Intent();
                        	loaded.setAction("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        	loaded.addCategory(Intent.CATEGORY_DEFAULT);

                        	// Stored before the broadcast, so receivers that call
                        	// getCurrentPlaylist see the new playlist; status stays FRESH as set
                        	// in loadPlaylist.
                        	currentPlaylist = playlist;

                        	loaded.putExtra(EXTRA_FILENAME, filename);
                        	sendBroadcast(loaded);
                    	}
                    }
                    else
                    {
                    	// A null result without cancellation carries the status left by
                    	// loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
                    	// loader failed without an exception.
                    	final Intent notLoaded = new Intent();
                    	notLoaded.setAction("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    	notLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                    	notLoaded.putExtra(EXTRA_STATUS, status.name());
                    	notLoaded.putExtra(EXTRA_FILENAME, filename);
                    	sendBroadcast(notLoaded);
                    }
                }
                else
                {
                	// A missing or empty filename is reported as ERROR_LOADING without touching
                	// the loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                final Playlist currentPlaylist = Audio301244_PlaylistManager.currentPlaylist;   // need to copy reference to protect against its being redirected to a different playlist during expansion

                if (currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;

	                // Missing extras give 0 for each resource id.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // replace needs the save flag; a null filename passes the empty-string test,
	                // so replace can be true, and savePlaylist then rejects the null name and
	                // reports ERROR_SAVING.
	                final boolean replace = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                	if (cancelled)
                	{
                		// if cancelled before expansion - don't expand into current playlist  
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, currentPlaylist.id);   // broadcast this so controlling activity knows expanding didn't succeed due to cancellation
                	}
                    else if (currentPlaylist != null)
                    {
		            	final Resources resources = getResources();

		                if (resources != null)
		                {
		                	// Kept in the field so onStartCommand and onDestroy can cancel it
		                	// mid-expansion.
		                	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

		                	if (expander != null)
		                	{
	                    		String[] files = resources.getStringArray(filesResId);
	                    		String[] titles = resources.getStringArray(titlesResId);
	                    		String[] descriptions = resources.getStringArray(descriptionsResId);
	                    		String[] trackTypes = resources.getStringArray(trackTypesResId);

		                    	// copy the fields from the original playlist, so that if a different playlist is loaded while this one is
		                    	// expanding, the expansion still uses this playlist's values
		                		expander.currentIndex = currentPlaylist.currentIndex;
		                		expander.shuffleMode = currentPlaylist.shuffleMode;
		                		expander.repeatMode = currentPlaylist.repeatMode;
		                		expander.shuffleOrder = currentPlaylist.shuffleOrder;

	                           // Builds a new Playlist; the shared playlist is only swapped below,
	                           // after the cancellation checks.
	                           playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		                	}
		                }
                    }

                	// Checked first so a cancellation before expansion is not broadcast a second
                	// time.
                	if (status == PlaylistStatus.CANCELLED_EXPANDING)
                	{
                		// cancelled before expansion - already reported above
                	}
                	else if ((expander != null) && (expander.isCancelled()))
                	{
                		// if cancelled during expansion - don't expand current playlist
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);   // broadcast this so controlling activity knows expanding didn't succeed due to cancellation
                	}
                	else if (playlist != null)
                    {
                    	setStatus(PlaylistStatus.EXPANDED);

                    	if (playlist != null)
                    	{
                        	final Intent expanded = new Intent();
                        	expanded.setAction("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        	expanded.addCategory(Intent.CATEGORY_DEFAULT);

                        	// Qualified with the class name because the local copy shadows the
                        	// static field.
                        	Audio301244_PlaylistManager.currentPlaylist = playlist;

                        	expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        	sendBroadcast(expanded);
                    	}

                    	// Saving sets SAVING and then SAVED or ERROR_SAVING, overwriting EXPANDED
                    	// once the expanded broadcast has gone out.
                    	if (replace)
                        {
                        	savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);   // broadcast so controlling activity knows expanding failed
                    }
	            }
	            else
	            {
	            	// No current playlist to expand; the error broadcast carries neither filename
	            	// nor id.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);   // broadcast so controlling activity knows expanding failed
	            }
            }

            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // handling of the cancel action is done in onStartCommand()
            }
        }
    }

    /******************************************* Actions **************************************/

    public static final String ACTION_LOAD = "com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.action.CANCEL";

    /******************************************* Parameters ***********************************/

    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**************************************** Methods *******************************************/
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREFS_KEY))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Updates the field that broadcasts read, then persists the name; commit writes synchronously,
     * so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
	        final SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	            editor.putString(STATUS_PREFS_KEY, status.name());
	            editor.commit();
	        }
        }
    }

    /**
     * The status extra lets receivers tell cancellation from failure; load and save errors pass a
     * filename, expand errors pass a playlist id.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	final Intent loadedOrExpanded = new Intent();
    	loadedOrExpanded.setAction("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.broadcast.ERROR");
    	loadedOrExpanded.addCategory(Intent.CATEGORY_DEFAULT);
    	loadedOrExpanded.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    	{
    		loadedOrExpanded.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null)
    	{
    		loadedOrExpanded.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	sendBroadcast(loadedOrExpanded);
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * Returns a playlist only when loading succeeded and the file is fresh enough; otherwise
     * returns null, leaving the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
    	Playlist loadedPlaylist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null)
    	{
	    	try
	    	{
	    		// Captured before loading, so age is measured from the start of the request.
	    		final long now = System.currentTimeMillis();
	    		loader.load(this, filename);
	
	    		if (!loader.isCancelled() && !loader.hasFailed())
	    		{
		    		final long age = now - loader.timestamp;
		            // Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
		            // which is more than the limit, so the result is STALE and no playlist is
		            // built; a timestamp in the future gives a negative age and is also STALE.
		            if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
		            {
	                	setStatus(PlaylistStatus.STALE);
		            }
		            else
		            {
	                	loadedPlaylist = loader.createPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);
	            	}
	    		}
	    	}
	    	catch (FileNotFoundException e)
	    	{
	        	setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	        catch (IOException e)
	        {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
    	
    	return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
    	if ((playlist != null) && (filename != null) && ("".equals(filename) == false))
    	{
    		setStatus(PlaylistStatus.SAVING);

	        // Replaces the loader field with one wrapping the playlist to save; onDestroy leaves
	        // it running because status is SAVING.
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null)
	        {
		        try
		        {
		            loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);

		        	final Intent saved = new Intent();
		        	saved.setAction("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        	saved.addCategory(Intent.CATEGORY_DEFAULT);
		        	saved.putExtra(EXTRA_FILENAME, filename);
		        	sendBroadcast(saved);
		        	
		        	// Returns early so the error path below runs only for rejected input or an
		        	// IOException.
		        	return;
		
		        }
		        catch (IOException e)
		        {
		        	e.printStackTrace();
		        }
	        }
    	}
    	
    	// Reached on a null playlist, a null or empty filename, or a failed save.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

}
