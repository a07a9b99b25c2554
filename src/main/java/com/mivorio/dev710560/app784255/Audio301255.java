/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and controls playback by sending intents to a bound AudioService, whose
 * state broadcasts come back through AudioServiceReceiver. Previous, next, seeking, the play/pause
 * button state and all receiver handling act on the service only when isPlayingPlaylist finds it
 * holding the same files as the local playlist. On connection, a matching service playlist
 * replaces the local one, so both then share one Playlist object. Expandable playlists are loaded,
 * expanded and saved by Audio301255_PlaylistManager, and its result broadcasts are handled in
 * PlaylistManagerReceiver. Long-pressing a track offers track info, sharing and setting ringtone,
 * notification or alarm sounds; the last three pass through write-settings and storage permission
 * steps that are held in two pending fields.
 */
package com.mivorio.dev710560.app784255;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar, and as the track click and context-menu
 * listener that setupPlaylistAdapter passes to PlaylistAdapter three times over. Row taps,
 * long-press menus and buttons therefore all route back into this activity's methods and share its
 * fields.
 */
public class Audio301255 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackMenuListener {

  /**
   * Last text written by setTrackTitle, kept even when no title view exists. It is saved under
   * KEY_STATUS_TEXT. The Stopped and now-playing handlers compare it with the no_track string to
   * decide whether to blank the title.
   */
  private String statusText;
  /**
   * Builds the share text as title, then "(artist, album, year)" with only the parts present, then
   * the URL for streams. For example, title "Song" with artist "Band" and album "Live" gives "Song
   * (Band, Live)". A track without a title is described by its URL alone. A non-empty result passes
   * through the listening_to string; an empty one stays empty.
   */
  private String describeTrack(AudioItem item) {
    String description = "";
    if (item != null) {
      String title = item.title;
      if (title == null || title.length() <= 0) {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          description = item.uri;
        }
      } else {
        description = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // The nested branches put a comma only between parts that are present. Artist "Band" with
        // year "1999" and no album gives "(Band, 1999)", and a year alone gives "(1999)".
        if (hasArtist || hasAlbum || hasYear) {
          description = description + " (";
          if (hasArtist) {
            description = description + artist;
            if (hasAlbum) {
              description = description + ", " + album;
            }
            if (hasYear) {
              description = description + ", " + year;
            }
          } else {
            if (hasAlbum) {
              description = description + album;
              if (hasYear) {
                description = description + ", " + year;
              }
            } else {
              if (hasYear) {
                description = description + year;
              }
            }
          }
          description = description + ")";
        }
        // The URI is appended only to titled remote items, after a space when text already exists.
        // An untitled item already used its URI above and skips this block.
        if (item.isRemote()) {
          if (description.length() > 0) {
            description += " ";
          }
          description = description + item.uri;
        }
      }
    }
    // The share paths in onContextItemSelected and onOptionsItemSelected test for an empty result
    // to choose their app-name fallback text, so the empty case must stay empty here.
    String describingText = description.length() > 0 ? getString(R.string.listening_to, description) : "";
    return describingText;
  }

  /**
   * Runs the storage step of the ringtone flow for request type 1, 2 or 3, the REQUEST_SET_*
   * constants. The type and track are stored in the pending fields first, because the permission
   * answer arrives later in onRequestPermissionsResult and reads them there. When permission is
   * already granted, the sound is set at once and both pending fields are reset to -1.
   */
  private void checkStoragePermissionAndSet(int ringtoneOrAlarm,
      int trackPosition) {
    pendingPermissionType = ringtoneOrAlarm;
    pendingTrackPosition = trackPosition;
    // Without WRITE_EXTERNAL_STORAGE, the request type itself is used as the runtime-permission
    // request code. onRequestPermissionsResult switches on that code to pick the RingtoneManager
    // type.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the platform says a rationale should be shown, an OK/Cancel dialog explains the need
      // first, and only its OK button actually sends the permission request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String text =
            getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  String[] permissions = {
                      Manifest.permission.WRITE_EXTERNAL_STORAGE};
                  ActivityCompat.requestPermissions(Audio301255.this,
                      permissions, pendingPermissionType);
                  break;
                // Default sits before the negative case so that any button other than OK abandons
                // the pending request the same way.
                default:
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionType = -1;
                  pendingTrackPosition = -1;
                  break;
              }
            }
          };
        // Dismissing the explanation without pressing a button also drops the pending type and
        // position, leaving nothing for a later result to act on.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              pendingPermissionType = -1;
              pendingTrackPosition = -1;
            }
          };
        showConfirmDialog(text, listener, cancelListener);
      } else {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(this, permissions, ringtoneOrAlarm);
      }
    } else {
      // Request types 1 to 3 are not RingtoneManager constants (TYPE_ALARM is 4 there), so this
      // switch translates them. An unknown type sets nothing but still clears the pending fields
      // below.
      switch (ringtoneOrAlarm) {
        case 1:
          setAsRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionType = -1;
      pendingTrackPosition = -1;
    }
  }

  /**
   * Both buttons share one listener, so that listener must switch on its which argument to tell OK
   * from Cancel. The separate cancel listener covers a dismissal made without either button.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored. Any other position
   * goes to playTrack, which sends the play intent to the service.
   */
  @Override
  public final void onTrackClick(int position) {
    if (position >= 0) {
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the long-press menu for one row. Each entry uses the row position as its item id and
   * the action as its group id: 6 for info, 1 ringtone, 2 notification, 3 alarm, 4 share.
   * onContextItemSelected decodes both. An invalid position or missing playlist adds nothing, and
   * with the field defaults only the info and share entries appear.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs ringtoneAllowed and a true isPhoneUnavailable, which holds when
      // the device reports a phone type other than none or no telephony service is found.
      if (ringtoneAllowed && isPhoneUnavailable()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Asks Audio301255_PlaylistManager, started as a service, to load the saved
   * Audio301255_playlist.json. maxAgeMillis is passed through unchanged. Nothing is returned here;
   * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent(
        "com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.action.LOAD", null,
        this, Audio301255_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",
        "Audio301255_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }

  /**
   * Background pass that reconciles the cache service's per-track records with the playlist and
   * the player. The activity field must be assigned before execute, because doInBackground
   * dereferences it without a null check. The Boolean result says whether any record changed, and
   * onPostExecute then redraws the list.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio301255 activity;

    @Override
    protected final Object doInBackground(Object[] parameters) {
      boolean notify = false;
      // Nothing is reconciled unless both a local playlist and a bound cache service exist; the
      // result is then false.
      if (activity.playlist != null && activity.cacheService != null) {
        boolean deleteAsPlayed = CacheSettings.isCachingEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // The service's current item is used only when the service holds this playlist.
          // Otherwise each row is compared against AudioItem.empty() instead.
          boolean playingPlaylist = activity.playlist.isSamePlaylist(
              activity.audioService.getPlaylist());
          AudioItem currentItem = playingPlaylist
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          int itemCount = activity.playlist.size();
          // isCancelled is checked on every pass, so the cancel(true) issued in onStop ends the
          // loop between items.
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean currentTrack = item.matches(currentItem);
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A complete entry keeps its complete flag only when caching is enabled and its
                // cached file is still on disk. In every other case it is marked incomplete and a
                // redraw is requested.
                if (cacheItem.complete) {
                  boolean cacheFileExists = false;
                  if (deleteAsPlayed) {
                    if (activity.cacheService != null
                        && uri != null
                        && uri.length() > 0) {
                      String filename =
                          activity.cacheService.getItemPath(uri);
                      File file = new File(filename);
                      if (file.exists()) {
                        cacheFileExists = true;
                      }
                    }
                  }
                  if (!cacheFileExists) {
                    activity.cacheService.setItemComplete(uri, false);
                    notify = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, a QUEUED entry starts a download with both flags false,
                // unless the item is a live stream or not downloadable. A PLAYING or STREAMING
                // entry that is not the service's current track in this playlist is reset to
                // STOPPED.
                if (autoDownload
                    && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.startDownload(
                        item.uri, false, false);
                  }
                } else if (state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING) {
                  if (!playingPlaylist || !currentTrack) {
                    activity.cacheService.setItemStatus(
                        uri, CacheItem.CacheState.STOPPED);
                    notify = true;
                  }
                }
              }

              // After the cache checks, the current track's status is set from the live player:
              // STREAMING or PLAYING while playing, PAUSED while paused. A stopped player leaves
              // it as it is. This runs whether or not hasItem was true for the URI.
              if (playingPlaylist && currentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(
                        uri, CacheItem.CacheState.STREAMING);
                    notify = true;
                  } else {
                    activity.cacheService.setItemStatus(
                        uri, CacheItem.CacheState.PLAYING);
                    notify = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(
                      uri, CacheItem.CacheState.PAUSED);
                  notify = true;
                }
              }
            }
          }
        } else {
          // Without a bound player only the completion check runs, with the same rule as the
          // branch above.
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.complete) {
                  boolean cacheFileExists = false;
                  if (deleteAsPlayed) {
                    if (activity.cacheService != null
                        && uri != null
                        && uri.length() > 0) {
                      String filename =
                          activity.cacheService.getItemPath(uri);
                      File file = new File(filename);
                      if (file.exists()) {
                        cacheFileExists = true;
                      }
                    }
                  }
                  if (!cacheFileExists) {
                    activity.cacheService.setItemComplete(uri, false);
                    notify = true;
                  }
                }
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
      }
      // Boxed so the value fits the raw AsyncTask's Object result, which onPostExecute unboxes.
      return new Boolean(notify);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * AsyncTask runs this on the main thread, so the adapter may be touched here. A task cancelled
     * in the meantime skips the redraw.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean notify = (Boolean) result;
      if (!isCancelled()) {
        if (notify) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter =
                activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Binding callback for AudioService. The binder's serviceRef yields the service instance; then
   * the seek bar, the blink state and the indicators are refreshed, and the service and local
   * playlists are reconciled.
   */
  private ServiceConnection playerConnection =
      new ServiceConnection() {
          @Override
          public final void onServiceConnected(
              ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            bound = true;

            updateSeekBar();

            // A service that is already paused starts the elapsed-time blink at once, matching
            // what the Paused broadcast does later.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }

            if (playlist != null && audioService != null) {
              Playlist servicePlaylist = audioService.getPlaylist();
              // A service with no playlist, or an empty one, takes the local list without
              // auto-play. If it holds the same files, the local field and the adapter switch to
              // the service's object, so later edits such as shuffling change the list actually
              // played. A service holding a different list is left alone.
              if (servicePlaylist == null
                  || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
              } else {
                boolean sameFiles = playlist.isSamePlaylist(servicePlaylist);
                if (sameFiles) {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter =
                      (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                  }
                }
              }
              // pendingExpand requests playback of the first track once the service is available;
              // it is cleared so the request fires only once.
              if (pendingExpand) {
                playTrack(0);
                pendingExpand = false;
              }
            }
            // Both indicators read the stored preferences, not either playlist, so they match what
            // the options menu checks.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
          }

          // Only bound is cleared here; binding keeps its value, and onStop unbinds when either
          // flag is set.
          @Override
          public final void onServiceDisconnected(
              ComponentName className) {
            bound = false;
          }
        };

  /**
   * Binding callback for AudioCacheService. On connection the cache index is loaded from
   * Audio301255_cache.dat. On disconnection cacheBound and cacheHolder are cleared, while
   * cacheService keeps its last reference.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
          @Override
          public final void onServiceConnected(
              ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("Audio301255_cache.dat");
          }

          @Override
          public final void onServiceDisconnected(
              ComponentName className) {
            cacheBound = false;
            cacheHolder = null;
          }
        };

  /**
   * Contents of the track info dialog. showTrackInfo fills them, onCreate restores them from saved
   * state, and onPrepareDialog renders them; trackInfoScrollY brings back the dialog's scroll
   * offset after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. It is set before the progress dialog is shown and read in
   * onPrepareDialog; it is saved as a Parcelable so a recreated activity can tell that a fetch was
   * in progress.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared by showTrackInfo.
   */
  TrackInfoTask pendingTask;
  /**
   * URI of a live stream whose metadata fetch is skipped; isNewHtml compares against it. Being
   * volatile, a value written on another thread becomes visible to the main thread.
   */
  volatile String lastBadHtml;
  /**
   * Finishes an info fetch. The pending task and item are cleared at once; then, on the
   * main-thread handler, the progress dialog is removed and the info dialog is shown. Posting lets
   * task callbacks call this from any thread.
   */
  void showTrackInfo(AudioItem item, TrackMetadata metadata) {
    pendingTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // Real metadata adds the stream's current song under the title and a listener summary.
          // Otherwise the title is the item's own and the stream text is empty, which hides that
          // section. Example: title "Radio" and song "Tune" give "Radio", a blank line, then
          // "Tune".
          if (metadata != null
              && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title
                  + newline
                  + newline
                  + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // online is used as a flag: any non-zero value selects the online text.
            trackInfoShoutcast = getString(
                    (metadata.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                + newline + getString(
                    R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners)
                + newline + getString(
                    R.string.metadata_peak_listeners,
                    metadata.peakListeners)
                + newline + getString(
                    R.string.metadata_max_listeners,
                    metadata.maxListeners)
                + newline + getString(
                    R.string.metadata_bitrate,
                    metadata.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are emptied on this path, so onPrepareDialog hides those three
          // rows in the dialog it opens.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A new dialog starts at the top. showingTrackInfo tells onPrepareDialog to fill the
          // view and onSaveInstanceState to record its scroll.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Managed dialog ids. showDialog and removeDialog use them; onCreateDialog builds each dialog
   * and onPrepareDialog fills it. After removeDialog, the next showDialog creates a fresh
   * instance.
   */
  public static final int DIALOG_TRACK_INFO = 2;
  public static final int DIALOG_GETTING_TRACK_INFO = 3;

  private static boolean enabled = true;

  private static MivorioActivity.ParentChecker parentChecker =
    new MivorioActivity.ParentChecker();

  /**
   * Content view of the info dialog, inflated in onCreateDialog and searched by onPrepareDialog
   * and onSaveInstanceState.
   */
  private View trackInfoView;
  boolean showingTrackInfo;

  /**
   * Last toolbar swatch color applied as the control bar background.
   */
  private int playbackColor;

  /**
   * Stores the text in statusText even when no title view exists, then writes it to the view. The
   * view is looked up again whenever onStop or playTrack has cleared the cached reference.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)
          findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Yields "audio_event": the literal "Audio" is lower-cased to "audio", then "_event" is
   * appended.
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts. Any other value throws
   * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM,
   * as setAsRingtone's callers do.
   */
  private String getRingtoneTypeName(int ringtoneOrAlarm) {
    String typeName;
    switch (ringtoneOrAlarm) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: "
            + ringtoneOrAlarm);
    }
    return typeName;
  }

  /**
   * Final step of the ringtone flow. External storage must be mounted, the playlist must exist,
   * the position must be valid and the track must not be a live stream. Then the item, the
   * playlist folder and the type go to SetRingtoneService. Each failed check shows a long toast
   * instead.
   */
  private void setAsRingtone(int trackPosition, int ringtoneOrAlarm) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        // An out-of-range position leaves item null and reaches the could-not-get-item toast
        // rather than an exception.
        if (playlist.isValidIndex(trackPosition)) {
          item = playlist.getItem(trackPosition);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneOrAlarm)),
                Toast.LENGTH_LONG).show();
          } else {
            // A ringtone is refused when isPhoneUnavailable returns false, that is, when the
            // device reports no phone type. Notification and alarm sounds skip this check.
            boolean ringtoneOnWiFi = !isPhoneUnavailable()
                && RingtoneManager.TYPE_RINGTONE
                == ringtoneOrAlarm;
            if (ringtoneOnWiFi) {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this,
                  SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", ringtoneOrAlarm);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneOrAlarm)),
          Toast.LENGTH_LONG).show();
    }
  }


  /**
   * Request types used as context-menu group ids, as pending types and as runtime-permission
   * request codes. They are not RingtoneManager values.
   */
  static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
  static final int REQUEST_SET_NOTIFICATION_PERMISSION = 2;
  static final int REQUEST_SET_ALARM_PERMISSION = 3;



  /**
   * Ringtone request waiting on a permission step; -1 in both fields means none. They are saved
   * and restored across recreation, so a result that arrives after the activity is rebuilt still
   * knows the type and track.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackPosition = -1;

  /**
   * Reads the shuffle mode from the "AudioActivity" preferences, defaulting to SEQUENTIAL. valueOf
   * either returns a constant or throws, so the fallback chain below runs only when no preferences
   * object is returned.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs =
        getSharedPreferences(
            "com.mivorio.dev710560.app784255.AudioActivity",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      String modeString = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeString);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Same lookup for the repeat mode under REPEAT_MODE, defaulting to OFF. setRepeatMode writes
   * that key.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev710560.app784255.AudioActivity",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      String modeString = prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeString);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * True when the playlist resources need expanding through the manager. It decides in onCreate,
   * onRestart and onStop whether the manager is asked to load, expand or save.
   */
  private boolean playlistExpandable;

  private boolean pendingExpand;

  private boolean retainedInstance;
  /**
   * Bundle keys for state written in onSaveInstanceState and read back in onCreate.
   */
  private static final String KEY_SHOWING_TRACK_INFO =
    "ShowingTrackInfo";
  private static final String KEY_GETTING_TRACK_INFO =
    "GettingTrackInfo";
  private static final String KEY_LAST_BAD_7_HTML =
    "LastBad7Html";
  private static final String KEY_TRACK_INFO_TITLE =
    "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM =
    "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST =
    "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR =
    "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST =
    "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION =
    "TrackInfoDescription";
  private static final String KEY_TRACK_INFO_SCROLLY =
    "TrackInfoScrollY";
  private static final String KEY_STATUS_TEXT = "StatusText";

  /**
   * Keys for refreshAnimating, a spinner request made before the menu existed, and refreshNeeded,
   * which decides whether the refresh item is kept at all.
   */
  private static final String KEY_REFRESH = "StartProgressWhenActionReady";
  private static final String KEY_REFRESH_ACTION = "NeedRefreshAction";

  private static final String KEY_PLAYLIST_EXPANDABLE =
      "PlaylistIsExpandable";

  /**
   * SHUFFLE only tints the button with activeColor and keeps its current drawable. The other modes
   * also reset the drawable to the shuffle icon and use inactiveColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(
        R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SHUFFLE:
          shuffleIndicator.setColorFilter(activeColor,
              PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor,
              PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor,
              PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF show the plain repeat icon. Both
   * repeating modes are tinted with activeColor and OFF with inactiveColor, matching
   * applyThemeColors.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView playlistIndicator =
        (ImageView) findViewById(R.id.indicator_repeat);
    if (playlistIndicator != null) {
      switch (repeatMode) {
        case ALL_TRACKS:
          playlistIndicator.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          playlistIndicator.setColorFilter(
              ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          playlistIndicator.setColorFilter(activeColor,
              PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          playlistIndicator.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_one_black_24dp));
          playlistIndicator.setColorFilter(activeColor,
              PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          playlistIndicator.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          playlistIndicator.setColorFilter(inactiveColor,
              PorterDuff.Mode.SRC_IN);
          break;
        default:
          playlistIndicator.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          playlistIndicator.setColorFilter(inactiveColor,
              PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Handles broadcasts from the player; onStart registers it and onStop unregisters it. Every
   * action is ignored unless isPlayingPlaylist is true, so a service playing another playlist
   * cannot change this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (isPlayingPlaylist()) {
        if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {

          String stateCode = intent.getStringExtra(
              "com.mivorio.dev710560.app784255.extra.STATE");
          int playerType = intent.getIntExtra(
              "com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
          // valueOf throws if the state extra is missing or names no PlaybackState.
          AudioService.PlaybackState state =
              AudioService.PlaybackState.valueOf(stateCode);
          switch (state) {
            // Preparing shows the service's now-playing text, keeps the pause button and resets
            // progress and elapsed time to zero for the new track.
            case Preparing:
              if (audioService != null) {
                String trackTitle = audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
              }
              updatePlayPauseButtons(true);
              if (blinkTimer != null
                  && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkTimer != null
                  && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            // Paused switches to the play button and starts the blink. Preparing, Playing and
            // Stopped stop it and force the time visible, so it cannot stay hidden mid-blink.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            case Stopped:
              // Stopped resets the position, shows the play button and blanks the title, unless
              // the title already reads the no_track text.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null
                  && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (statusText != null
                  && !statusText.equals(getString(
                      R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            default:
              break;
          }

          // The rows are redrawn after every state change so their displayed state follows the
          // player.
          RecyclerView.Adapter pa =
              recyclerView.getAdapter();
          if (pa != null) {
            pa.notifyDataSetChanged();
          }

        } else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED"
            .equals(action)) {
          // Ignored until updateSeekBar has found the seek bar. Progress and elapsed text both use
          // the position extra, defaulting to 0.
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra(
                "com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }

        } else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(action)) {

          String title = intent.getStringExtra(
              "com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
          // Empty text shows no_track. While the service is stopped, a non-empty text is blanked
          // unless the title currently reads no_track, matching the Stopped case.
          if (title == null || title.length() == 0) {
            title = getString(R.string.no_track);
          } else {
            if (audioService != null
                && audioService.getState()
                == AudioService.PlaybackState.Stopped) {
              if (statusText != null
                  && !statusText.equals(getString(
                      R.string.no_track))) {
                title = "";
              }
            }
          }

          setTrackTitle(title);

        } else if ("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED"
            .equals(action)) {

        } else if ("com.mivorio.dev710560.app784255.broadcast.ERROR"
            .equals(action)) {
          // An error message replaces the title; a missing message leaves the title unchanged.
          String errorMessage = intent.getStringExtra(
              "com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Passed to FallbackNames.getName when a share text would otherwise be empty.
   */
  int appNameIndex = -1;
  /**
   * Tints for active and inactive controls. applyThemeColors replaces both, from onCreate and
   * onToolbarSwatchReady.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  /**
   * Cached view lookups. onStop clears trackTitleView and seekBar, and the setters look them up
   * again when needed.
   */
  private TextView trackTitleView;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * bound becomes true in the connection callback. binding marks a bind in flight, so onStart does
   * not bind twice before the callback runs.
   */
  private boolean bound = false;
  private boolean binding = false;

  private boolean cacheBound;
  /**
   * Switches for the context and options menus. Only the two share switches start enabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuAllowed = true;

  private AudioService audioService;
  private AudioCacheService cacheService;
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Registered once in onStart and released in onStop; a null field means the receiver is not
   * registered.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private boolean refreshNeeded;
  private MenuItem refreshMenuItem;
  private boolean refreshAnimating;
  private boolean blinkOn = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it run there.
   */
  private final Handler handler = new Handler();
  /**
   * Reads the service position once and, while the service is playing, posts itself again after
   * 1000 ms. This gives a one-second update loop that ends by itself once playback stops. A
   * position of -1 sets progress to -1 and shows 0:00.
   */
  private Runnable progressRunnable = new Runnable()
  {

    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }

  };

  /**
   * Each tick flips the elapsed-time view between visible and invisible; blinkOn records which
   * state comes next.
   */
  private Blinker blinkTimer = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  private int displayRotation = -1;

  /**
   * Looks the view up lazily and does nothing when the layout lacks it.
   */
  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)
          findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)
          findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Running cache reconciliation task; onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  private CacheLoader cacheHolder;

  /**
   * Handles the return from the write-settings screen opened by requestWriteSettingsPermission. If
   * writing is now allowed and a request is pending, the flow continues with the storage check;
   * otherwise the pending request is dropped. Every request code, including this one, is still
   * passed to the superclass afterwards.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    if (requestCode == REQUEST_SYSTEM_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1
            && pendingTrackPosition != -1) {
          checkStoragePermissionAndSet(pendingPermissionType,
              pendingTrackPosition);
        }
      } else {
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes control-bar clicks by view id; a null view is ignored.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the local playlist to the service and plays its current index, or index 0
          // when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent =
              new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
          startService(intent);


          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent audioService1 = new Intent(
              audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(audioService1);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent audioService1 = new Intent(
              audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(audioService1);
        }
      } else if (id == R.id.prev) {
        // Previous and next go through the service only when it plays this playlist. Otherwise
        // they just move the local cursor and redraw, without starting playback.
        if (isPlayingPlaylist()) {
          Intent audioService1 =
              new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(audioService1);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent audioService1 =
              new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(audioService1);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode =
            getPlaylistMode();
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
        // new state.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          String message =
              getString(R.string.audio_shuffle_is_on);
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
              message);
        } else {
          String message =
              getString(R.string.audio_shuffle_is_off);
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
              message);
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // The repeat button cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
        // to OFF.
        switch (repeatMode) {
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the row position and the group id carries the action, as set in
    // onCreateTrackMenu. An id of -1 goes to the superclass.
    final int position = item.getItemId();
    if (position != -1) {
      int group = item.getGroupId();
      switch (group) {
        // Groups 1 to 3 need system write-settings access first; before API 23 it is assumed.
        // Without it the user is sent to the settings screen, and the request resumes in
        // onActivityResult.
        case 1:
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              checkStoragePermissionAndSet(
                  REQUEST_SET_RINGTONE_PERMISSION, position);
            } else {
              requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSION, position);
            }
          }
          break;
        case 2:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              checkStoragePermissionAndSet(
                  REQUEST_SET_NOTIFICATION_PERMISSION, position);
            } else {
              requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_PERMISSION, position);
            }
          }
          break;
        case 3:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              checkStoragePermissionAndSet(
                  REQUEST_SET_ALARM_PERMISSION, position);
            } else {
              requestWriteSettingsPermission(REQUEST_SET_ALARM_PERMISSION, position);
            }
          }
          break;
        // Share sends describeTrack's text as plain text. When that text is empty, it falls back
        // to listening_to with the app name.
        case 4:
          if (shareAllowed) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem =
                  playlist.getItem(position);
              if (audioItem != null) {
                String description =
                    describeTrack(audioItem);
                if (description.length() == 0) {
                  description = getString(
                      R.string.listening_to,
                      FallbackNames.getName(this, appNameIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                    description);
              } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Track info stores the item and shows the progress dialog; onPrepareDialog for that
        // dialog starts the actual fetch.
        case 6:
        {
          if (playlist != null) {
            AudioItem audioItem =
                playlist.getItem(position);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingTrackItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        }
        // Groups 11 and 12 download downloadable, non-stream items, directly through the bound
        // cache service or else by starting AudioCacheService with a DOWNLOAD intent. They differ
        // only in the autoplay extra (true for 11, false for 12) and the matching third
        // startDownload argument.
        case 11:
        {
          if (playlist != null) {
            AudioItem audioItem =
                playlist.getItem(position);
            if (audioItem != null) {
              if (audioItem.isDownloadable()
                  && !audioItem.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.startDownload(
                      audioItem.uri,
                      false, true);
                } else {
                  Intent intent = new Intent(
                      "com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(),
                      AudioCacheService.class);
                  intent.putExtra(
                      "com.mivorio.dev710560.app784255.extra.FROM_URI",
                      audioItem.uri);
                  intent.putExtra(
                      "com.mivorio.dev710560.app784255.extra.AUTOPLAY",
                      true);
                  startService(intent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              }
            }
          }
          break;
        }
        case 12:
        {
          if (playlist != null) {
            AudioItem audioItem =
                playlist.getItem(position);
            if (audioItem != null) {
              if (audioItem.isDownloadable()
                  && !audioItem.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.startDownload(
                      audioItem.uri,
                      false, false);
                } else {
                  Intent intent = new Intent(
                      "com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(),
                      AudioCacheService.class);
                  intent.putExtra(
                      "com.mivorio.dev710560.app784255.extra.FROM_URI",
                      audioItem.uri);
                  intent.putExtra(
                      "com.mivorio.dev710560.app784255.extra.AUTOPLAY",
                      false);
                  startService(intent);
                }
              }
            }
          }
          break;
        }
        // Cancelling a download needs a bound cache service; without one, nothing happens.
        case 13:
        {
          if (playlist != null
              && cacheService != null) {
            AudioItem audioItem =
                playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(
                  audioItem.uri);
            }
          }
          break;
        }
        // Groups 14 and 15 both simply play the row.
        case 14:
        {
          playTrack(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 15:
        {
          playTrack(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }
        // Pause (16) and stop (17) act only when the service holds this playlist and the row is
        // its current index. Before sending the intent they reset the service's start index and
        // auto-play.
        case 16:
        {
          if (audioService != null
              && playlist != null) {
            boolean thisPlaylist = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position)) {
              thisPlaylist = true;
            }
            if (thisPlaylist) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent audioService1 =
                  new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass());
              startService(audioService1);
            }
          }
          break;
        }
        case 17:
        {
          if (audioService != null
              && playlist != null) {
            boolean thisPlaylist = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position)) {
              thisPlaylist = true;
            }
            if (thisPlaylist) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent audioService1 =
                  new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
              startService(audioService1);
            }
          }
          break;
        }
        // Group 18 restarts a track. If it is the service's current track in this playlist, the
        // player seeks to 0. In either case the cache rank for its URI is set to 0 when the cache
        // service is bound, and the list is redrawn.
        case 18:
        {
          if (audioService != null
              && playlist != null) {
            boolean thisPlaylist = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position)) {
              thisPlaylist = true;
            }
            boolean notify = false;
            if (thisPlaylist) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService
                    .setItemRank(playlist
                        .getUri(position), 0);
              }
              notify = true;
            } else if (cacheService != null) {
              cacheService
                  .setItemRank(playlist
                      .getUri(position), 0);
              notify = true;
            }
            if (notify) {
              RecyclerView.Adapter adapter =
                  recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // Group 19 deletes the cached file, either through the bound cache service or with a
        // DELETE intent.
        case 19:
        {
          if (playlist != null) {
            AudioItem audioItem =
                playlist.getItem(position);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(
                    audioItem.uri);
              } else {
                Intent intent = new Intent(
                    "com.mivorio.dev710560.app784255.AudioCache.action.DELETE",
                    null, getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra(
                    "com.mivorio.dev710560.app784255.extra.FROM_URI",
                    audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        // Unknown groups go to the superclass; handled groups return true even when their checks
        // did nothing.
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Applies a shuffle mode to the local and the service playlists, updates the button, commits the
   * mode to preferences and shows a toast only for a non-empty message. Switching to SHUFFLE
   * reshuffles the local list. The service's list is shuffled only when hasSameOrder finds its
   * order different from the local one.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist =
        audioService != null
        ? audioService.getPlaylist()
        : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null
            || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev710560.app784255.AudioActivity",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE",
            mode.name());
        // commit writes synchronously, so a getPlaylistMode call made right afterwards reads the
        // new value.
        prefsEditor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sends the repeat mode to the service through its setter and sets it on the local playlist's
   * field, then updates the indicator and preferences the same way as setPlaylistMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", mode.name());
        prefsEditor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Checks the submenu entries that match the stored modes each time the menu is shown. Any
   * shuffle mode other than SEQUENTIAL checks the on entry, and an unexpected repeat mode checks
   * off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu pOptionsMenu) {
    MenuItem shuffleOptionsItem = pOptionsMenu.findItem(R.id.shuffle_mode);
    if (shuffleOptionsItem != null) {
      SubMenu shuffleOptionsMenu = shuffleOptionsItem.getSubMenu();
      if (shuffleOptionsMenu != null) {
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        MenuItem option = shuffleOptionsMenu.findItem(shuffleMode
            == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (option != null) {
          option.setChecked(true);
        }
      }
    }
    MenuItem repeatOptionsItem = pOptionsMenu.findItem(R.id.repeat_mode);
    if (repeatOptionsItem != null) {
      SubMenu repeatOptionsMenu = repeatOptionsItem.getSubMenu();
      if (repeatOptionsMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int optionId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ALL_TRACKS:
            optionId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            optionId = R.id.repeat_mode_single;
            break;
          case OFF:
            optionId = R.id.repeat_mode_off;
            break;
          default:
            optionId = R.id.repeat_mode_off;
            break;
        }
        MenuItem option = repeatOptionsMenu.findItem(optionId);
        if (option != null) {
          option.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(pOptionsMenu);
  }

  /**
   * Sets up the control bar and list, restores saved state, then gets a playlist in one of three
   * ways. An expandable playlist is loaded through the manager; a non-expandable one is built from
   * resource arrays; if the manager is already busy, the result arrives later by broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio301255_activity_title);
    ViewStub bottomBarStub = (ViewStub)
        findViewById(R.id.music_controls);
    if (bottomBarStub != null) {
      bottomBarStub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id from its own layout; a failed inflate hides the
      // stub.
      bottomBarStub.setInflatedId(View.NO_ID);
      if (bottomBarStub.inflate() == null) {
        bottomBarStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton playlistButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (playlistButton != null) {
      playlistButton.setOnClickListener(this);
    }

    // The layout must contain the recycler view: neither this setup nor the later getAdapter calls
    // check it for null.
    recyclerView =
        (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean gettingTrackInfo = false;
    // Saved state restores the info dialog fields, the title text, the refresh flags and
    // expandability. A saved pendingTrackItem marks an info fetch as in progress.
    if (savedInstanceState != null) {
      showingTrackInfo =
          savedInstanceState
          .getBoolean(KEY_SHOWING_TRACK_INFO);
      lastBadHtml =
          savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
      pendingTrackItem = savedInstanceState
          .getParcelable(KEY_GETTING_TRACK_INFO);
      if (pendingTrackItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState
          .getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState
          .getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState
          .getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState
          .getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState
          .getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState
          .getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY =
          savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY,
              0);
      statusText =
          savedInstanceState.getString(KEY_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshAnimating =
          savedInstanceState.getBoolean(KEY_REFRESH);
      refreshNeeded =
        savedInstanceState.getBoolean(KEY_REFRESH_ACTION);

      playlistExpandable =
          savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
    }

    pendingExpand = false;
    // When the manager is neither loading nor expanding, expandability is recomputed from the type
    // and file arrays.
    if (!Audio301255_PlaylistManager
        .isLoadingOrExpanding(this)) {
      boolean playlistAvailable = false;

      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio301255_track_types,
          R.array.Audio301255_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;
        long maxAge = 0;
        // Normally a saved playlist up to 24 hours old is accepted: 24 * 3600 * 1000 = 86,400,000
        // ms, computed in int arithmetic, which fits. While an info dialog is shown or being
        // fetched, zero is passed instead.
        if (!showingTrackInfo && !gettingTrackInfo) {
          int ageInHours = 24;
          maxAge = ageInHours * 3600 * 1000;
        }
        loadPlaylist(maxAge);
      } else {
        // A non-expandable playlist is built synchronously from the four resource arrays with the
        // stored modes, and the adapter is attached right away.
        Playlist.PlaylistExpander builder =
            new Playlist
            .PlaylistExpander(this);
        builder.id
            = "Audio301255/playlist_784255_710560_301255";
        builder = builder.expand(this,
            R.array.Audio301255_track_files,
            R.array.Audio301255_track_titles,
            R.array.Audio301255_track_descriptions,
            R.array.Audio301255_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();

        builder.ownerClassName = getClass().getName();

        playlist = builder.build();

        playlistAvailable = true;
      }
      if (playlistAvailable) {
        setupPlaylistAdapter();
      }
    } else {
      // While the manager is busy, expandability is recomputed only on a fresh start, because
      // saved state already carries it.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio301255_track_types,
            R.array.Audio301255_track_files);
        refreshNeeded = playlistExpandable;
      }

      // An expansion in progress restarts the refresh spinner; the start is deferred if the menu
      // is not built yet.
      if (Audio301255_PlaylistManager
          .isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Makes the hardware volume keys adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.showAd(this, (LinearLayout)
        findViewById(R.id.contentAdLayout), AdOptions.Style.DEFAULT);

    Display display =
        ((WindowManager) getSystemService(WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 means no toolbar text color is known yet, so colors come from the toolbar theme.
    applyThemeColors(-1);

  }

  /**
   * Reuses one Toast, created on first use, and replaces its text for each message. Null or empty
   * messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private Toast toast = null;

  /**
   * Builds the two managed dialogs. The info dialog's button and its cancellation both clear
   * showingTrackInfo, so onPrepareDialog and onSaveInstanceState stop treating it as open.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
      {
        LayoutInflater i =
            LayoutInflater.from(this);
        // Inflated again each time the dialog is created and kept in the field for onPrepareDialog
        // to fill.
        trackInfoView = i.inflate(R.layout.audio_track_info,
            null);
        DialogInterface.OnClickListener doneListener =
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(
                    DialogInterface dialog, int which) {
                  showingTrackInfo = false;
                }
              };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(
                    DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              };
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, doneListener)
            .setOnCancelListener(cancelListener)
            .create();
        break;
      }
      case DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog progressDialog =
            new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog
            .setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running task with interruption and removes
        // the dialog, so the next showDialog builds a new one. With no task running, cancelling
        // does nothing more.
        progressDialog
            .setOnCancelListener(new DialogInterface
                .OnCancelListener() {
              @Override
              public final void onCancel(
                  DialogInterface dialog) {
                if (pendingTask != null) {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingTrackItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;

  }

  /**
   * Forces the not-playing layout when the service plays another playlist. Only one of the two
   * buttons is visible at a time: pause while playing, play otherwise.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    if (isPlaying && isPlayingPlaylist()) {
      isPlaying = true;
    } else {
      isPlaying = false;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Inflates the options menu. The share item is pinned to the action bar with its icon, or
   * removed when shareMenuAllowed is false.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuAllowed) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
          }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only while refreshNeeded is true. Storing it lets
    // startRefreshAnimation attach the spinner, and a spinner requested before the menu existed is
    // started here.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Stops the blinker, cancels any info task and drops the service reference; unbinding and
   * receiver removal already happened in onStop.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (blinkTimer != null) {
      blinkTimer.stop();
    }

    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();
    switch (id) {
      // Refresh first saves scroll and playback position, then asks the manager to rebuild the
      // playlist.
      case R.id.refresh: {
        savePlaybackState();
        expandPlaylist();
        handled = true;
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case R.id.goto_current_track:
        Toast.makeText(this,
            R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Shuffle entries change the mode without a toast; repeat entries need a local playlist.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent audioService1 =
              new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(audioService1);
        }
        handled = true;
        break;
      // Share prefers the service's now-playing text, followed by the URI when the current item is
      // remote. Without a service track it describes the playlist's current item. An empty result
      // falls back to the app name. Example: now-playing "Song" on a remote item gives
      // listening_to with "Song", a space, then the URI.
      case R.id.share: {
        String description = "";
        if (audioService != null
            && audioService.hasTrack()) {
          String titleString = audioService.getNowPlayingText();
          if (titleString != null
              && titleString.length() > 0
              && !titleString.equals(
                  getString(R.string.no_track))) {
            description = getString(
                R.string.listening_to,
                titleString);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null
              && item2.isRemote()) {
            if (description.length() > 0) {
              description += " ";
            }
            description += item2.uri;
          }
        } else if (playlist != null
            && playlist.getCurrentIndex() != -1) {
          AudioItem item2 = playlist.getCurrentItem();
          description = describeTrack(item2);
        }
        if (description.length() == 0) {
          description = getString(R.string.listening_to,
              FallbackNames.getName(this, appNameIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
            description);
        startActivity(intent);
        handled = true;
        break;
      }
      default:
        break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Saves the first visible row and the playback position each time the screen leaves the
   * foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainedInstance = false;
  }

  /**
   * Runs on every showDialog. For the info dialog it fills each section from the trackInfo fields,
   * hiding heading, divider and text when a field is empty. For the progress dialog it starts the
   * fetch for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo
          && trackInfoView != null) {
        TextView titleText = (TextView)
            trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or null title shows the track_has_no_title text.
          if (trackInfoTitle != null
              && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(
                getString(R.string.track_has_no_title));
          }
        }

        View artistHeading =
          trackInfoView.findViewById(
              R.id.artist_heading);
        View artistLine =
          trackInfoView.findViewById(
              R.id.artist_line);
        TextView artistText = (TextView)
          trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null
            && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading =
            trackInfoView.findViewById(
                R.id.album_heading);
        View albumLine =
            trackInfoView.findViewById(
                R.id.album_line);
        TextView albumText = (TextView)
            trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null
            && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading =
            trackInfoView.findViewById(
                R.id.year_heading);
        View yearLine =
            trackInfoView.findViewById(
                R.id.year_line);
        TextView yearText = (TextView)
            trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null
            && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading =
            trackInfoView.findViewById(
                R.id.shoutcast_heading);
        View shoutcastLine =
            trackInfoView.findViewById(
                R.id.shoutcast_line);
        TextView shoutcastText = (TextView)
            trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null
            && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading =
            trackInfoView.findViewById(
                R.id.description_heading);
        View descriptionLine =
            trackInfoView.findViewById(
                R.id.description_line);
        TextView descriptionText = (TextView)
            trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null
            && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The saved scroll is restored only when there is a description. The scroll is posted
            // rather than called directly, so it runs after the current callback returns.
            final ScrollView scrollView =
              (ScrollView) trackInfoView
                  .findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        // Live streams fetch stream metadata unless the URI equals lastBadHtml. In that case the
        // info dialog opens at once with empty metadata.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingTrackItem = item;
            TrackInfoTask.Listener listener =
              new TrackDownloadListener(this, item);
            MetadataTask task =
                new MetadataTask(listener);
            pendingTask = task;
            task.execute(new String[] {item.uri});
          } else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        } else {
          // Other items read track information: assets through an AssetFileDescriptor, anything
          // else by URI, both reporting to Audio301255_TrackInfoCallback.
          pendingTrackItem = item;
          final TrackInfoListener listener =
              new Audio301255_TrackInfoCallback(this, item);
          if (item.isAsset()) {
            AssetInfoTask task =
                new AssetInfoTask(listener);
            pendingTask = task;
            try {
              String url = item.uri;
              // Asset paths get the playlist folder as a prefix when one is set: folder "music"
              // and file "a.mp3" give "music/a.mp3". A null or empty folder leaves "a.mp3".
              String folder = playlist != null ? playlist.folder : null;
              String path = folder != null && !"".equals(folder)
                  ? folder + "/" + url
                  : url;
              task.execute(new AssetFileDescriptor[] {
                  getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new ShowTrackInfoRunnable(this, item));
              }
            }
          } else {
            FileInfoTask task =
                new FileInfoTask(listener);
            pendingTask = task;
            task.execute(new String[] {item.uri});
          }
        }
      } else {
        // With no pending item, TrackInfoErrorRunnable is posted instead of starting a task.
        if (handler != null) {
          handler.post(new TrackInfoErrorRunnable(this));
        }
      }
    }
  }

/**
 * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every non-null
 * URI passes.
 */
private boolean isNewHtml(String trackUrl) {
    return (trackUrl != null
        && !trackUrl.equals(lastBadHtml));
}

  /**
   * Records the pending request and asks, through showConfirmDialog, for system write-settings
   * access. OK opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50, and
   * onActivityResult handles the result. Cancel or dismissal drops the pending request.
   */
  private void requestWriteSettingsPermission(final int ringtoneOrAlarm, int position) {
    pendingPermissionType = ringtoneOrAlarm;
    pendingTrackPosition = position;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog,
              int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(
                    Settings
                        .ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri
                    .parse("package:com.mivorio.dev710560.app784255"));
                startActivityForResult(intent,
                    REQUEST_SYSTEM_WRITE_SETTINGS_PERMISSION);
                break;
              default:
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
                break;
            }
          }
        };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(
              DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackPosition = -1;
          }
        };
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        listener, cancelListener);
  }

  /**
   * Receives the storage permission answer. The request code is the request type, mapped here to a
   * RingtoneManager type. A denied or empty result sets nothing. The pending fields are cleared
   * afterwards in every case, including codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE_PERMISSION:
        if (grantResults.length > 0
            && grantResults[0]
            == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_SET_NOTIFICATION_PERMISSION:
        if (grantResults.length > 0
            && grantResults[0]
            == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackPosition,
              RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_SET_ALARM_PERMISSION:
        if (grantResults.length > 0
            && grantResults[0]
            == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode,
            permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingTrackPosition = -1;
}

  /**
   * When an expandable playlist returns from the background, an EXPANDED stored status triggers a
   * new expansion. SAVED reloads the saved file with the one-day limit, 86,400,000 ms. Any other
   * status does nothing.
   */
  @Override
protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status =
          Audio301255_PlaylistManager
          .getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else {
        if (status == PlaylistStatus.SAVED) {
          int ageInHours = 24;
          long maxAge = ageInHours * 3600 * 1000;
          loadPlaylist(maxAge);
        }
      }
    }
}

  /**
   * Restores the pending ringtone request saved in onSaveInstanceState; -1 is used when a key is
   * absent.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
    pendingTrackPosition = savedInstanceState.getInt("PendingTrackPosition", -1);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks the instance as being replaced by a configuration change; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the pending permission request, the in-flight info item, the info dialog fields and
   * scroll offset, the refresh state, expandability and the title text. onCreate or
   * onRestoreInstanceState read them back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("PendingPermissionType", pendingPermissionType);
    outState.putInt("PendingTrackPosition", pendingTrackPosition);
    if (pendingTrackItem != null) {
      outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
    }
    outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is shown. Otherwise no scroll
    // key is written, and onCreate defaults the offset to 0.
    if (showingTrackInfo
        && trackInfoView != null) {
      View scrollView = trackInfoView
              .findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
      }
    }
    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(KEY_REFRESH, refreshAnimating);

    outState.putBoolean(KEY_REFRESH_ACTION, refreshNeeded);

    outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

    outState.putString(KEY_STATUS_TEXT, statusText);

  }

  /**
   * Binds to AudioService with BIND_AUTO_CREATE unless a bind is done or in flight. It registers
   * each of the three receivers if not already registered, then refreshes the seek bar from any
   * service reference still held.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if (!bound && !binding) {
      binding = true;
      Intent serviceIntent =
          new Intent("com.mivorio.dev710560.app784255.audio.action.START", null,
          this, AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
      filter.addAction(
          "com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction(
          "com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
      filter.addAction(
          "com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
      filter.addAction(
          "com.mivorio.dev710560.app784255.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    updateSeekBar();
  }

  /**
   * Brings the seek bar, times and buttons in line with the service. The bar is disabled unless
   * the service plays this playlist. With a track, the max is the duration and the progress is the
   * position, and -1 from either shows 0:00. While playing, it starts the one-second progress
   * loop.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingPlaylist()) {
        seekBar.setEnabled(false);
      } else {

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // A null trackTitleView, as after onStop or playTrack, means the title may be stale, so
          // it is reloaded from the service.
          if (trackTitleView == null) {
            String trackTitle =
                audioService.getNowPlayingText();
            setTrackTitle(trackTitle);
          }

          final int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(
                position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int total = audioService.getDuration();
          if (total != -1) {
            setTotalTime(TimeFormatter.format(
                total));
          } else {
            setTotalTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A new listener is set on every call. Only user drags seek, and only while the service
        // plays this playlist; the elapsed time follows the drag even otherwise.
        seekBar
            .setOnSeekBarChangeListener(
                new SeekBar
                    .OnSeekBarChangeListener() {

                  @Override
                  public final void
                      onProgressChanged(
                      SeekBar seekBar,
                      int progress,
                      boolean fromUser) {
                      if (fromUser) {
                        if (audioService
                            != null) {
                          if (isPlayingPlaylist()
                              ) {
                            audioService
                              .seekTo( progress);
                          }
                          setCurrentTime(
                              TimeFormatter
                              .format(progress));
                        }
                      }
                    }

                  @Override
                  public final void
                      onStartTrackingTouch(
                    SeekBar seekBar) {

                  }

                  @Override
                  public final void onStopTrackingTouch(
                        SeekBar seekBar) {

                  }
                });

        updatePlayPauseButtons(
            audioService.isPlaying());
      }
    }
  }

  /**
   * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache task, unbinds, unregisters the receivers, clears cached views and
   * stops the refresh spinner.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable
        && !Audio301255_PlaylistManager
        .isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding also when only binding is set releases a bind whose connection callback has not
    // run yet.
    if (bound || binding) {
      unbindService(playerConnection);
      bound = false;
      binding = false;
    }

    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Puts the progress layout on the refresh item. If the item does not exist yet, refreshAnimating
   * records the request for onCreateOptionsMenu to replay.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshAnimating = false;
    } else {
      refreshAnimating = true;
    }
  }

  /**
   * Always clears refreshAnimating, so a deferred start is dropped as well.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshAnimating = false;
  }

  /**
   * Moves the local cursor to the position. If the adapter has an item there and the service is
   * known, the service gets this playlist without auto-play and a play intent with the track
   * index. Nothing is sent while audioService is null.
   */
  private void playTrack(final int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter =
        (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null
            ? (AudioItem) adapter.getItem(position)
            : null;
    if (item != null) {
      if (audioService != null) {

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent serviceIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", position);
        startService(serviceIntent);

        // Clearing the cached title view makes the next updateSeekBar reload the now-playing text.
        trackTitleView = null;

        // The same intent is used for binding when not yet bound; once bound, the seek bar is
        // refreshed right away.
        if (!bound) {
          binding = true;
          bindService(serviceIntent, playerConnection,
              Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Stores in this activity's own preferences the first fully visible row, or 0 when no row is
   * fully visible. With a playlist, it also stores the player state name and current index.
   * setupPlaylistAdapter reads listIndex back.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences preferences =
          getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState",
                playlist.playerState.name());
            editor.putInt("currentTrack",
                playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private PlayerType playerType = PlayerType.STREAM;

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio301255_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  private static final int REQUEST_SYSTEM_WRITE_SETTINGS_PERMISSION = 50;

  /**
   * Before API 23, writing system settings needs no runtime grant, so true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * True only when both the service and a local playlist exist and isSamePlaylist matches the
   * service's playlist. It gates the receivers, the play/pause buttons, previous, next and
   * seeking.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null
        ? (playlist != null
              ? playlist.isSamePlaylist(audioService.getPlaylist())
              : false)
        : false);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Returns true when no telephony service is found or the phone type is anything other than
   * PHONE_TYPE_NONE. It returns false only for a device that reports no phone type.
   */
  private boolean isPhoneUnavailable() {
    boolean phoneUnavailable = true;
    TelephonyManager tm = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      int phoneType = tm.getPhoneType();
      phoneUnavailable = phoneType
          != TelephonyManager.PHONE_TYPE_NONE;
    }
    return phoneUnavailable;
  }

  /**
   * A swatch of -1 leaves the control bar background unchanged; the text color is passed on to
   * applyThemeColors in every case.
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor) {
    if (swatch != -1) {
      playbackColor = swatch;
      LinearLayout musicLayout =
          (LinearLayout) findViewById(R.id.music_controls);
      if (musicLayout != null) {
        musicLayout.setBackgroundColor(playbackColor);
      }
    }

    applyThemeColors(textColor);
  }

  /**
   * Derives activeColor from the given text color or, for -1, from the toolbar theme.
   * inactiveColor is the theme's secondary text color against it, or equals activeColor when no
   * theme resolves. Then every control is tinted, lighting the shuffle indicator only in SHUFFLE
   * and the repeat indicator in ONE_TRACK or ALL_TRACKS.
   */
  private void applyThemeColors(int textColor) {
    if (textColor == -1) {
      int themeId = ThemeUtils
          .resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.activeColor =
            ThemeUtils.getTextColor(ThemeUtils
                .getThemeColor(this, themeId));
      }
    } else {
      this.activeColor = textColor;
    }

    inactiveColor = activeColor;
    int themeId = ThemeUtils
        .resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeUtils
          .getSecondaryTextColor(
              ThemeUtils.getThemeColor(
              this, themeId),
              activeColor);
    }

    ImageView playView =
        (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(activeColor,
          PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView =
        (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(activeColor,
          PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView)
        findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(activeColor);
    }
    TextView timeCurrentView = (TextView)
        findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(activeColor);
    }
    ImageView prevView =
        (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(activeColor,
          PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView =
        (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(activeColor,
          PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator =
        (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(
          getPlaylistMode() == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor,
          PorterDuff.Mode.SRC_IN);
    }
    ImageView playlistIndicator =
        (ImageView) findViewById(R.id.indicator_repeat);
    if (playlistIndicator != null) {
      Playlist.RepeatMode currentRepeatMode = getRepeatMode();
      playlistIndicator.setColorFilter(
          currentRepeatMode == Playlist.RepeatMode.ONE_TRACK
              || currentRepeatMode == Playlist.RepeatMode.ALL_TRACKS ? activeColor : inactiveColor,
          PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView)
        findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(activeColor);
    }
  }

  /**
   * Applies results from Audio301255_PlaylistManager. LOADED and EXPANDED install the manager's
   * current playlist, NOT_LOADED starts an expansion, and an ERROR_EXPANDING error stops the
   * spinner. SAVED broadcasts cause no action.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ("com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
          // Decided before the local playlist is replaced: the service should take the new list if
          // it has none or holds the same files as the old local one.
          boolean savePlaylist = (audioService != null
              ? (audioService.getPlaylist() != null
                    ? audioService
                    .getPlaylist().isSamePlaylist(playlist)
                    : true)
              : false);

          final Playlist.RepeatMode repeatMode =
              getRepeatMode();
          final Playlist.ShuffleMode shuffleMode =
              getPlaylistMode();
          Playlist loadedPlaylist =
              Audio301255_PlaylistManager.getCurrentPlaylist();
          if (loadedPlaylist != null) {
            playlist = loadedPlaylist;

            // The stored modes override whatever the loaded playlist carried.
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;


            applyLoadedPlaylist(playlist);

            setupPlaylistAdapter();
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());

            // The loaded playlist is saved back at once, now carrying the current modes and index.
            savePlaylist();

            // audioService is non-null whenever savePlaylist is true, by the check above.
            if (savePlaylist) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
            }

            updateSeekBar();

            if (audioService != null) {
              if (isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinkTimer != null) {
                    blinkTimer.start();
                  }
                }
              }
            }
          }
        } else if ("com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {


          expandPlaylist();
        } else if ("com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
          // EXPANDED differs from LOADED in three ways: it does not save (expandPlaylist asked the
          // manager to save after expanding), it does not refresh the seek bar, and it stops the
          // spinner.
          boolean savePlaylist = (audioService != null
              ? (audioService.getPlaylist() != null
                    ? audioService
                    .getPlaylist().isSamePlaylist(playlist)
                    : true)
              : false);

          Playlist.RepeatMode repeatMode =
              getRepeatMode();
          Playlist.ShuffleMode shuffleMode =
              getPlaylistMode();

          Playlist loadedPlaylist =
              Audio301255_PlaylistManager.getCurrentPlaylist();
          if (loadedPlaylist != null) {
            playlist = loadedPlaylist;

            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            applyLoadedPlaylist(playlist);

            setupPlaylistAdapter();
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());

            if (savePlaylist) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
            }
          }

          stopRefreshAnimation();
        } else if (!"com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
            && "com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
          // The error status is a PlaylistStatus name; only ERROR_EXPANDING has an effect, and a
          // missing extra is ignored.
          String errorCode = intent.getStringExtra(
              "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
          if (errorCode != null) {
            PlaylistStatus error = PlaylistStatus.valueOf(
                errorCode);
            switch (error) {
              case ERROR_EXPANDING:
                stopRefreshAnimation();
                break;
              default:
                break;
            }
          }
        }
      }
  }

  /**
   * Registered for the ringtone service's success and error broadcasts; both branches take no
   * action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Hands the reloaded playlist to the service, keeping the service's current
  // track selected when the reloaded playlist contains the same files.
  private void applyLoadedPlaylist(Playlist resultPlaylist) {
    // With no service or no result, nothing happens.
    if (audioService != null && resultPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // If the service already holds the result, only the player state is copied. If it holds a
        // list with different files, the method returns without handing over.
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSamePlaylist(resultPlaylist)) {
            return;
          }

          // The service's own index is kept while it still points at the service's current item.
          // Otherwise the item is looked up in the result, first as an item and then by URI.
          // Example: service index 2 while the current item sits at 5 in the result selects 5. A
          // failed lookup leaves the result's index unchanged.
          int currentTrackIndex = servicePlaylist.getCurrentIndex();
          if (currentTrackIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex),
                  audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentTrackIndex = resultPlaylist.indexOfItem(currentItem);
              if (currentTrackIndex == -1) {
                currentTrackIndex = resultPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentTrackIndex = -1;
            }
          }
          if (resultPlaylist.isValidIndex(currentTrackIndex)) {
            resultPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }
        // The result takes over the player's current state before being handed to the service.
        resultPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(resultPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
   * the row saved by savePlaybackState. When pendingExpand is set, it starts the first track if
   * the service is stopped, or is paused on a different playlist, and then clears the flag.
   */
  private void setupPlaylistAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
            new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio301255));
      } else {
        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs =
          getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      if (pendingExpand && playlist != null
          && audioService != null) {
        boolean samePlaylist = playlist
            .isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
        pendingExpand = false;
      }
    }
  }

  /**
   * Publishes the playlist through the manager's static setCurrentPlaylist before starting the
   * SAVE action with the file name, so the current playlist is in place when the service starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.action.SAVE",
        null, this, Audio301255_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",
        "Audio301255_playlist.json");
    Audio301255_PlaylistManager
        .setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Starts an expansion. A playlist built from an expander carrying only the id, modes and owner
   * class, with no resources expanded, is published as the manager's current playlist. The intent
   * passes the four resource array ids, the file name and a save-after-expanding flag. The spinner
   * starts at once, and PlaylistManagerReceiver stops it on EXPANDED or an expansion error.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev710560.app784255.Audio301255.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio301255_PlaylistManager.class);
    Playlist.PlaylistExpander builder =
        new Playlist.PlaylistExpander(this);
    builder.id
                = "Audio301255/playlist_784255_710560_301255";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();

    builder.ownerClassName = getClass().getName();

    Audio301255_PlaylistManager
        .setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio301255_track_files);
    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio301255_track_titles);
    intent.putExtra(
        "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio301255_track_descriptions);
    intent.putExtra(
        "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio301255_track_types);
    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",
        "Audio301255_playlist.json");
    intent.putExtra(
        "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    startRefreshAnimation();
  }
}
