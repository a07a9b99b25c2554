/*
 * Runs playlist loading, saving and expanding as queued background work, one intent at a time on
 * the service's worker thread, and announces each outcome with a broadcast. Each phase is written
 * both to an in-memory field and to a private SharedPreferences "STATUS" entry, so other
 * components can poll it through the static helpers without a service instance. A loaded or
 * expanded playlist goes into a static field that the SAVE and EXPAND actions then read, so one of
 * LOAD or EXPAND has to succeed before those two can do useful work. A CANCEL intent is handled on
 * the main thread in onStartCommand: it sets a flag and stops the loader or expander held in
 * volatile fields, and onHandleIntent checks those after the work returns.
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

public class Audio301277_PlaylistManager extends IntentService {

  /**
   * Besides the persisted copy, this field supplies the status name sent by broadcastError and by
   * the PLAYLIST_NOT_LOADED broadcast, so it reports the last phase reached.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because the worker thread assigns it in onHandleIntent while onStartCommand and
   * onDestroy read it on the main thread.
   */
  private volatile Playlist.PlaylistExpander expandTask;
  private volatile Playlist.PlaylistLoader playlistFile;
  /**
   * Set by a CANCEL intent and not cleared anywhere in this class, so it stays true for the rest
   * of this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
   * and setCurrentPlaylist; access is not synchronized.
   */
  private static Playlist currentPlaylist;

  public Audio301277_PlaylistManager() {
    super("Audio301277_PlaylistManager");
  }

  /**
   * Returns UNKNOWN when the key is absent. The stored value only ever comes from setStatus
   * writing name(), so valueOf maps it back to the same constant.
   */
  static PlaylistStatus readStatus(ContextWrapper c) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = c.getSharedPreferences(
        "com.mivorio.dev710560.app784255.Audio301277.PlaylistManager",
        Context.MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS")) {
      result = PlaylistStatus.valueOf(sp.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reads the persisted status rather than the field, so it reflects whichever instance last
   * called setStatus.
   */
  static boolean isSavingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.SAVING
      || status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.LOADING
      || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev710560.app784255.Audio301277.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null) {
          expandTask.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // While SAVING, the loader is left alone, so a save in progress is not marked cancelled.
    if (status != PlaylistStatus.SAVING && playlistFile != null  &&
        // only allow interrupting if still loading or processing results
        // before this IntentService returns..
        (playlistFile.isRunning() || playlistFile.isPending())) {
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expandTask != null  &&
        // only allow interrupting if still expanding or processing results
        // before this IntentService returns..
        (expandTask.isPending() || expandTask.isRunning())) {
      expandTask.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev710560.app784255.Audio301277.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filepath = intent.getStringExtra(
            "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
        // Default maximum age is 86400000 ms, which is 24 hours; loadPlaylist treats zero or a
        // negative value as no limit.
        final long maxAge = intent.getLongExtra(
            "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);
        if (filepath != null && !"".equals(filepath)) {
          Playlist playlist = loadPlaylist(filepath, maxAge);
          // Cancellation wins over a result, so a playlist that finished loading just as CANCEL
          // arrived is discarded. expandTask may be left from an earlier EXPAND on this instance.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled())
              || (expandTask != null && expandTask.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filepath, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              final Intent i = new Intent();
              i.setAction("com.mivorio.dev710560.app784255.Audio301277.PlaylistManager.broadcast.PLAYLIST_LOADED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The static field is replaced before the broadcast, so receivers calling
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = playlist;
              i.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filepath);
              sendBroadcast(i);
            }
          }
          else {
            final Intent i = new Intent();
            i.setAction("com.mivorio.dev710560.app784255.Audio301277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
            // or still LOADING if the loader failed without throwing.
            i.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
            i.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filepath);
            sendBroadcast(i);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filepath, null);
        }
      }
      else if ("com.mivorio.dev710560.app784255.Audio301277.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filepath = intent.getStringExtra(
            "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
        // If no playlist is current, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filepath);
      }
      else if ("com.mivorio.dev710560.app784255.Audio301277.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Takes a local snapshot so the rest of this branch works on one playlist even if the
        // static field is reassigned meanwhile.
        final Playlist curPlaylist = currentPlaylist;
        String playlistId = null;
        if (curPlaylist != null) {
          playlistId = curPlaylist.id;
          int fileArrayResId = 0;
          int titleArrayResId = 0;
          int descriptionArrayResId = 0;
          int typeArrayResId = 0;
          // Each id defaults to 0, which Resources.getStringArray rejects with NotFoundException,
          // so all four extras must be supplied.
          fileArrayResId = intent.getIntExtra(
              "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
          titleArrayResId = intent.getIntExtra(
              "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionArrayResId = intent.getIntExtra(
              "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          typeArrayResId = intent.getIntExtra(
              "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String savePlaylist = intent.getStringExtra(
              "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
          boolean save = false;
          if (!"".equals(savePlaylist)) {
            save = intent.getBooleanExtra(
                "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, curPlaylist.id);
          }
          else if (curPlaylist != null) {
            final Resources r = getResources();
            if (r != null) {
              expandTask = new Playlist.PlaylistExpander(curPlaylist.id,
                  curPlaylist.title);
              if (expandTask != null) {
                final String[] files = r.getStringArray(fileArrayResId);
                final String[] titles = r.getStringArray(titleArrayResId);
                final String[] descriptions = r.getStringArray(
                    descriptionArrayResId);
                final String[] trackTypes = r.getStringArray(
                    typeArrayResId);
                expandTask.radioFolder = curPlaylist.radioFolder;
                expandTask.description = curPlaylist.description;
                expandTask.subtitle = curPlaylist.subtitle;
                expandTask.imageUrl = curPlaylist.imageUrl;
                playlist = expandTask.expand(files,
                        titles, descriptions, trackTypes).build();
              }
            }
          }
          // Separates a cancel seen before expanding, already broadcast, from one that stopped the
          // expander partway.
          if (status == PlaylistStatus.CANCELLED_EXPANDING) {
            // Already reported above.
          }
          else if (expandTask != null && expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              final Intent i = new Intent();
              i.setAction("com.mivorio.dev710560.app784255.Audio301277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              i.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(i);
            }
            // Saving happens after the EXPANDED broadcast and moves the status on to SAVING, then
            // SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(playlist, savePlaylist);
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
    }
  }

  /**
   * A null playlist, a null or empty path, and an IOException all fall through to ERROR_SAVING
   * plus an error broadcast. Only success returns early.
   */
  private void savePlaylist(Playlist playlist, final String filepath) {
    if (playlist != null && filepath != null && !"".equals(filepath)) {
      setStatus(PlaylistStatus.SAVING);
      // Keeping the loader in playlistFile makes it visible to onStartCommand; onDestroy skips it
      // while the status is SAVING.
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, filepath);
          setStatus(PlaylistStatus.SAVED);
          final Intent i = new Intent();
          i.setAction("com.mivorio.dev710560.app784255.Audio301277.PlaylistManager.broadcast.PLAYLIST_SAVED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filepath);
          sendBroadcast(i);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filepath, null);
  }

  private Playlist loadPlaylist(String filepath, long maxAge) {
    Playlist newPlaylist = null;
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      try {
        // Taken before load, so time spent reading the file does not count toward the age.
        // Example: with the default 86400000 and a file timestamp 90000000 ms before now, the age
        // of 90000000 exceeds the limit and the result is STALE. A timestamp after now gives a
        // negative age, which is also STALE.
        final long now = System.currentTimeMillis();
        playlistFile.load(this, filepath);
        if (!playlistFile.isCancelled()
            && !playlistFile.hasFailed()) {
          long age = now - playlistFile.timestamp;
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            newPlaylist = playlistFile.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return newPlaylist;
  }

  /**
   * commit writes synchronously on the worker thread, so a receiver polling readStatus after the
   * following broadcast sees this value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sp = getSharedPreferences(
        "com.mivorio.dev710560.app784255.Audio301277.PlaylistManager",
        Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor edit = sp.edit();
      if (edit != null) {
        edit.putString("STATUS", status.name());
        edit.commit();
      }
    }
  }

  /**
   * The status name is always included; the file name and playlist id are added only when
   * non-null, so receivers must allow for either being absent.
   */
  private void broadcastError(String filepath, String playlistId) {
    final Intent i = new Intent();
    i.setAction("com.mivorio.dev710560.app784255.Audio301277.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
    if (filepath != null) {
      i.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filepath);
    }
    if (playlistId != null) {
      i.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(i);
  }
}
