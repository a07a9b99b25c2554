package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach a request that is already
 * running. The status is also written to shared preferences so other components can read it
 * without a reference to the service.
 */
public class Audio301255_PlaylistManager extends IntentService
  {
  /**
   * Initialises a new instance of the {@link Audio301255_PlaylistManager} class.
   */
  public Audio301255_PlaylistManager ()
    {
    super ("Audio301255_PlaylistManager");
    }

  /**
   * Cancellation flag; set to true when a cancel request is received.
   */
  private volatile boolean cancelled;

  /**
   * A playlist expander instance, created when expansion begins.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * A playlist loader instance, created when loading or saving begins.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * The current playlist status.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The current playlist loaded by the service.
   */
  private static Playlist currentPlaylist;

  /**
   * Gets the current playlist loaded by the service.
   *
   * @return The current playlist loaded by the service.
   */
  static Playlist getCurrentPlaylist ()
    {
    // Static so the playlist outlives this service instance, which stops itself once its request
    // queue is empty.
    return currentPlaylist;
    }

  /**
   * Gets the stored playlist status.
   *
   * @return The status of this manager's current operation or the most recent once it has stopped.
   */
  static PlaylistStatus getStoredStatus (final ContextWrapper contextWrapper)
    {
    // Returns UNKNOWN when no status has been stored yet. The stored string must be a
    // PlaylistStatus name as written by setStatus, because valueOf throws on any other string.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    // Attempt to get the stored status.
    SharedPreferences prefs =
        contextWrapper.getSharedPreferences ("com.mivorio.dev710560.app784255.Audio301255.PlaylistManager",
            Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains ("STATUS"))
      result =
          PlaylistStatus.valueOf (prefs.getString ("STATUS",
              PlaylistStatus.UNKNOWN.name ()));

    return result;
    }

  /**
   * Gets whether or not the manager is currently expanding a playlist.
   *
   * @return <code>true</code>, if the manager is currently expanding a playlist.
   */
  static boolean isExpanding (final ContextWrapper contextWrapper)
    {
    // Reads the persisted status, so after the service stops this reflects the last status
    // written, not live work.
    return getStoredStatus (contextWrapper) == PlaylistStatus.EXPANDING;
    }

  /**
   * Gets whether or not the manager is currently loading or expanding a playlist.
   *
   * @return <code>true</code>, if the manager is currently loading or expanding a playlist.
   */
  static boolean isLoadingOrExpanding (final ContextWrapper contextWrapper)
    {
    PlaylistStatus status = getStoredStatus (contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

  /**
   * Gets whether or not the manager is currently saving or expanding a playlist.
   *
   * @return <code>true</code>, if the manager is currently saving or expanding a playlist.
   */
  static boolean isSavingOrExpanding (final ContextWrapper contextWrapper)
    {
    PlaylistStatus status = getStoredStatus (contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

  /**
   * Sets the current playlist for the service.
   *
   * @param playlist
   *        The playlist to set as current for the service.
   */
  static void setCurrentPlaylist (final Playlist playlist)
    {
    currentPlaylist = playlist;
    }

  /**
   * Attempts to load a playlist from the specified file name and returns the instance if successful.
   *
   * @param fileName
   *        The name or path of the file to attempt to load.
   * @param maxAgeMilliseconds
   *        The maximum age in milliseconds of a file to accept, or 0 to always accept.
   * @return The loaded <see cref='Playlist'/> instance or <c>null</c> upon failure.
   */
  private Playlist loadPlaylist (final String fileName, final long maxAgeMilliseconds)
    {
    Playlist result = null;

    // Assigned to the field before loading so onStartCommand and onDestroy can mark this loader
    // cancelled mid-load.
    loader = new Playlist.PlaylistLoader ();
    if (loader != null)
      try
        {
        // Get the time before loading.
        long currentTime = System.currentTimeMillis ();

        // Load the playlist.
        loader.load (this, fileName);

        // Check whether or not the load was successful and the file is recent enough to process.
        if (loader.isCancelled () || loader.hasFailed ())
          result = null;
        else
          {
          // If the playlist is not up to specification in terms of age, update the status.
          long fileAge = currentTime - loader.timestamp;
          // A limit of 0 or less accepts any age. Otherwise a negative age, meaning a timestamp
          // later than the request, is treated as stale.
          if (maxAgeMilliseconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliseconds))
            {
            // Only a fresh file is built into a playlist. STALE returns null, and the status tells
            // the caller why.
            result = loader.createPlaylist (this);
            setStatus (PlaylistStatus.FRESH);
            }
          else
            setStatus (PlaylistStatus.STALE);
          }
        }
      catch (FileNotFoundException e)
        {
        // Caught before IOException because FileNotFoundException is a subclass of it.
        setStatus (PlaylistStatus.NOT_FOUND);
        }
      catch (IOException e)
        {
        e.printStackTrace ();
        setStatus (PlaylistStatus.ERROR_LOADING);
        }

    return result;
    }

  /**
   * Saves the given playlist to the specified file name.
   *
   * @param fileName
   *        The name or path of the file to save the playlist to.
   */
  private void savePlaylist (final Playlist playlist, final String fileName)
    {
    // A null playlist or a null or empty file name falls through to ERROR_SAVING and an error
    // broadcast.
    if (playlist != null && fileName != null && !"".equals (fileName))
      {
      // Set here as well because EXPAND with SAVE_AFTER_EXPANDING calls this directly. While
      // SAVING, onDestroy leaves the loader running.
      setStatus (PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader (playlist);
      if (loader == null)
        return;
      try
        {
        loader.save (this, fileName);
        setStatus (PlaylistStatus.SAVED);

        // Send broadcast message indicating the playlist has been successfully saved.
        Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction ("com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast (broadcastIntent);
        // Returning here skips the error path below, which is reached only on invalid input or an
        // IOException.
        return;
        }
      catch (IOException e)
        {
        e.printStackTrace ();
        }
      }

    setStatus (PlaylistStatus.ERROR_SAVING);
    broadcastError (fileName, null);
    }

  /**
   * Sets the current status into memory and storage.
   *
   * @param value
   *        The new status value to use for the service.
   */
  private void setStatus (final PlaylistStatus value)
    {
    // Set the local and stored status.
    status = value;
    // Uses the same preferences file and key that getStoredStatus reads.
    SharedPreferences prefs =
        getSharedPreferences ("com.mivorio.dev710560.app784255.Audio301255.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
      {
      SharedPreferences.Editor editor = prefs.edit ();
      if (editor != null)
        {
        editor.putString ("STATUS", value.name ());
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows.
        editor.commit ();
        }
      }
    }

  /**
   * Notifies the application of an error.
   *
   * @param fileName
   *        The file name, if one was in use at the time of error or <code>null</code>.
   * @param playlistId
   *        The playlist identifier, if one was in use at the time of error or <code>null</code>.
   */
  private void broadcastError (final String fileName, final String playlistId)
    {
    Intent broadcastIntent = new Intent ();
    broadcastIntent.setAction ("com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
    // Carries the status field, so callers must set the error status before calling this.
    broadcastIntent.putExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name ());
    if (fileName != null)
      broadcastIntent.putExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      broadcastIntent.putExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast (broadcastIntent);
    }

  @Override
  public void onCreate ()
    {
    super.onCreate ();
    }

  @Override
  public void onDestroy ()
    {
    // Request cancellation for the current operation.
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isRunning () || loader.isPending ()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if (expander != null && (expander.isPending () || expander.isRunning ()))
      expander.cancel ();

    super.onDestroy ();
    }

  @Override
  protected void onHandleIntent (final Intent intent)
    {
    if (intent != null)
      {
      // Execute the relevant request.
      String action = intent.getAction ();
      if ("com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.action.LOAD".equals (action))
        {
        // Set the current status.
        setStatus (PlaylistStatus.LOADING);

        // Get the additional data values for the request.
        String fileName = intent.getStringExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
        // Defaults to 86400000 ms, which is 24 hours, when the extra is absent.
        long maxAgeMilliseconds =
            intent.getLongExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);

        // Attempt to load the specified file.
        if (fileName != null && !"".equals (fileName))
          {
          Playlist loadedPlaylist = loadPlaylist (fileName, maxAgeMilliseconds);
          // Cancellation takes priority over the result. A cancelled request reports
          // CANCELLED_LOADING even if a playlist was built.
          if (cancelled || (loader != null && loader.isCancelled ())
              || (expander != null && expander.isCancelled ()))
            {
            setStatus (PlaylistStatus.CANCELLED_LOADING);
            broadcastError (fileName, null);
            }
          else if (loadedPlaylist != null)
            {
            // If the playlist was successfully loaded, send a broadcast message.
            if (loadedPlaylist != null)
              {
              // Send broadcast message indicating the playlist has been successfully loaded.
              Intent broadcastIntent = new Intent ();
              broadcastIntent.setAction ("com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
              // Replaced before broadcasting so receivers reading getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = loadedPlaylist;
              broadcastIntent.putExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast (broadcastIntent);
              }
            }
          else
            {
            // If the playlist was not successfully loaded, send a broadcast message.
            Intent broadcastIntent = new Intent ();
            broadcastIntent.setAction ("com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
            // The status says why loading failed: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
            // the loader failed without an exception.
            broadcastIntent.putExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name ());
            broadcastIntent.putExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast (broadcastIntent);
            }
          }
        else
          {
          setStatus (PlaylistStatus.ERROR_LOADING);
          broadcastError (fileName, null);
          }
        }
      else if ("com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.action.EXPAND".equals (action))
        {
        // Set the current status.
        setStatus (PlaylistStatus.EXPANDING);

        // Get a copy of the loaded playlist.
        Playlist loadedPlaylist = currentPlaylist;
        // Expansion needs a playlist already in place. Without one, the error broadcast carries
        // neither a file name nor an id.
        if (loadedPlaylist != null)
          {
          // Get the additional data values for the request.
          String playlistId = loadedPlaylist.id;
          // Each id must name a string-array resource. The default 0 is not a valid resource id,
          // and getStringArray throws for it.
          int filesResId = intent.getIntExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId =
              intent.getIntExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId =
              intent.getIntExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String destinationFileName =
              intent.getStringExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
          boolean saveAfter = false;
          // A null name also passes this check. savePlaylist then rejects it with ERROR_SAVING.
          if (!"".equals (destinationFileName))
            saveAfter =
                intent.getBooleanExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // Expand the playlist from the specified resources.
          Playlist expandedPlaylist = null;
          if (cancelled)
            {
            setStatus (PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError (null, loadedPlaylist.id);
            }
          else if (loadedPlaylist != null)
            {
            Resources resources = getResources ();
            if (resources != null)
              {
              // Stored in the field before expanding so a CANCEL or onDestroy can cancel it while
              // expand runs.
              expander = new Playlist.PlaylistExpander (loadedPlaylist.id, loadedPlaylist.title);
              if (expander != null)
                {
                String[] files = resources.getStringArray (filesResId);
                String[] titles = resources.getStringArray (titlesResId);
                String[] descriptions = resources.getStringArray (descriptionsResId);
                String[] trackTypes = resources.getStringArray (trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.description = loadedPlaylist.description;
                playlistExpander.album = loadedPlaylist.album;
                playlistExpander.creator = loadedPlaylist.creator;
                playlistExpander.image = loadedPlaylist.image;
                expandedPlaylist =
                    playlistExpander.expand (files, titles, descriptions, trackTypes)
                        .build ();
                }
              }
            }

          // A cancelled expander wins over any result it produced.
          if (status == PlaylistStatus.CANCELLED_EXPANDING)
            {
            // A cancel seen before expanding began has already been reported above.
            }
          else if (expander != null && expander.isCancelled ())
            {
            setStatus (PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError (null, playlistId);
            }
          else if (expandedPlaylist != null)
            {
            // Set the current status.
            setStatus (PlaylistStatus.EXPANDED);

            // If the playlist was successfully expanded, send a broadcast message.
            if (expandedPlaylist != null)
              {
              // Send broadcast message indicating the playlist has been successfully expanded.
              Intent broadcastIntent = new Intent ();
              broadcastIntent.setAction ("com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the loaded one before the broadcast is sent.
              currentPlaylist = expandedPlaylist;
              broadcastIntent
                  .putExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast (broadcastIntent);
              }

            // Additional behaviour specified if the playlist should be saved after expansion.
            if (saveAfter)
              savePlaylist (expandedPlaylist, destinationFileName);
            }
          else
            {
            setStatus (PlaylistStatus.ERROR_EXPANDING);
            broadcastError (null, playlistId);
            }
          }
        else
          {
          setStatus (PlaylistStatus.ERROR_EXPANDING);
          broadcastError (null, null);
          }
        }
      else if ("com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.action.SAVE".equals (action))
        {
        // Set the current status.
        setStatus (PlaylistStatus.SAVING);

        // Save the currentPlaylist if there is one.
        savePlaylist (currentPlaylist,
            intent.getStringExtra ("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME"));
        }
      else if ("com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.action.CANCEL".equals (action))
        {
        // Do nothing to handle this case. Handled in onStartCommand.
        }
      }
    }

  @Override
  public int onStartCommand (final Intent intent, final int flags, final int startId)
    {
    // Handle the specific case that the caller is requesting cancellation.
    if (intent != null
        && "com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.action.CANCEL".equals (intent.getAction ()))
      {
      // Volatile, so the worker thread sees the flag set here on the main thread.
      cancelled = true;

      // If there is a loader, mark it as cancelled.
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      // If there is an expander, attempt to cancel it.
      if (expander != null)
        expander.cancel ();

      // Stopping the service triggers onDestroy, which also cancels a running load or expansion.
      stopSelf ();
      }

    // The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
    return super.onStartCommand (intent, flags, startId);
    }

  }
