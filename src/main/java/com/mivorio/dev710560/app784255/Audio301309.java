/*
 * Screen for one fixed playlist, backed by a bound AudioService and, when present, an
 * AudioCacheService. An expandable playlist is loaded, expanded and saved through
 * Audio301309_PlaylistManager, whose broadcasts swap the result in. A fixed playlist is built
 * straight from resource arrays. Service broadcasts drive the play/pause buttons, seek bar, time
 * labels and title, but only while the service holds this screen's playlist. Track info follows a
 * fixed order: set pendingTrack, show the progress dialog, let onPrepareDialog start a load task,
 * and let its listener fill the info fields and show the info dialog. Receivers and the service
 * binding live between onStart and onStop.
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
import android.graphics.Color;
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
import android.support.v4.content.ContextCompat;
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

public class Audio301309 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
  private static boolean firstLaunch = true;

  /**
   * Shared by all instances. It is created once in the static block below and used only by
   * isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentChecker;

  static
  {
    parentChecker = new MivorioActivity.ParentChecker();
  }

  /**
   * Handles broadcasts from Audio301309_PlaylistManager. LOADED and EXPANDED both take the
   * manager's current playlist while keeping this screen's repeat and shuffle modes. LOADED also
   * saves the playlist and resumes blinking when paused, and EXPANDED stops the refresh spinner.
   * NOT_LOADED starts an expand instead, and an ERROR_EXPANDING status stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String strAction = intent.getAction();
      if ("com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(strAction))
      {
        // Decided before the playlist is replaced. The service gets the new list only when it
        // holds no playlist, or one that isSamePlaylist matches with the current local one. A
        // service busy with a different playlist is left alone.
        boolean bSyncService = Audio301309.this.audioService != null
                && (Audio301309.this.audioService.getPlaylist() == null || Audio301309.this.audioService.getPlaylist().isSamePlaylist(Audio301309.this.playlist));
        // The modes are read before the swap so the incoming playlist inherits the screen's modes
        // instead of its own.
        Playlist.RepeatMode oldRepeatMode = Audio301309.this.getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = Audio301309.this.getShuffleMode();
        Playlist newPlaylist = Audio301309_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          Audio301309.this.playlist = newPlaylist;
          Audio301309.this.playlist.repeatMode = oldRepeatMode;
          Audio301309.this.playlist.shuffleMode = oldShuffleMode;
          // Carries the service's current track over into the new list before the rows are rebuilt
          // from it.
          Audio301309.this.syncServicePlaylist(Audio301309.this.playlist);
          Audio301309.this.refreshList();
          Audio301309.this.updateShuffleIndicator(Audio301309.this.getShuffleMode());
          Audio301309.this.updateRepeatIndicator(Audio301309.this.getRepeatMode());
          // Writes the freshly loaded playlist back through the manager's SAVE action.
          Audio301309.this.savePlaylist();
          if (bSyncService)
          {
            Audio301309.this.audioService.setPlaylist(Audio301309.this.playlist);
            Audio301309.this.audioService.startIndex = 0;
          }
          Audio301309.this.updateProgressBar();
          // When the service is paused on this playlist, the current-time label starts blinking
          // again, matching the Paused branch of AudioServiceReceiver.
          if (Audio301309.this.audioService != null && Audio301309.this.isPlayingThisPlaylist() && Audio301309.this.audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (Audio301309.this.blinkHandler != null)
            {
              Audio301309.this.blinkHandler.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(strAction))
      {
        // No saved playlist could be used, so the playlist is rebuilt from the resource arrays
        // through an expand.
        Audio301309.this.expandPlaylist();
      }
      else if ("com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(strAction))
      {
        boolean bSyncService = Audio301309.this.audioService != null
                && (Audio301309.this.audioService.getPlaylist() == null || Audio301309.this.audioService.getPlaylist().isSamePlaylist(Audio301309.this.playlist));
        Playlist.RepeatMode oldRepeatMode = Audio301309.this.getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = Audio301309.this.getShuffleMode();
        Playlist newPlaylist = Audio301309_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          Audio301309.this.playlist = newPlaylist;
          Audio301309.this.playlist.repeatMode = oldRepeatMode;
          Audio301309.this.playlist.shuffleMode = oldShuffleMode;
          Audio301309.this.syncServicePlaylist(Audio301309.this.playlist);
          Audio301309.this.refreshList();
          Audio301309.this.updateShuffleIndicator(Audio301309.this.getShuffleMode());
          Audio301309.this.updateRepeatIndicator(Audio301309.this.getRepeatMode());
          if (bSyncService)
          {
            Audio301309.this.audioService.setPlaylist(Audio301309.this.playlist);
            Audio301309.this.audioService.startIndex = 0;
          }
        }
        // Called whether or not a new playlist arrived, so the spinner stops after every expand
        // broadcast.
        Audio301309.this.hideRefreshAction();
      }
      else if ("com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.broadcast.ERROR".equals(strAction))
      {
        // A missing extra is ignored. A name that is not a PlaylistStatus constant makes valueOf
        // throw IllegalArgumentException.
        String strError = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
        if (strError != null)
        {
          PlaylistStatus error = PlaylistStatus.valueOf(strError);
          switch (error)
          {
            case ERROR_EXPANDING:
              Audio301309.this.hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts. Its
   * onReceive body is empty.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Mirrors AudioService broadcasts in the controls, but only while isPlayingThisPlaylist holds.
   * Broadcasts about another playlist are dropped. State changes switch the buttons, blinking and
   * seek bar, position updates move the seek bar and time, and text and error broadcasts replace
   * the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String strAction = intent.getAction();
      if (Audio301309.this.isPlayingThisPlaylist())
      {
        if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(strAction))
        {
          String strValue = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
          intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
          // The STATE extra must always be present and valid: null or an unknown name makes
          // valueOf throw.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strValue);
          switch (state)
          {
            // Playing stops the blinker and forces the time label visible, because the blinker may
            // have left it hidden.
            case Playing:
              Audio301309.this.updateProgressBar();
              Audio301309.this.updatePlayPauseButtons(true);
              if (Audio301309.this.blinkHandler != null && Audio301309.this.currentTimeView != null)
              {
                Audio301309.this.blinkHandler.stop();
                Audio301309.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            // Preparing takes the title from the service and resets the seek bar and time to zero
            // for the new track.
            case Preparing:
              if (Audio301309.this.audioService != null)
              {
                Audio301309.this.setTrackTitle(Audio301309.this.audioService.getNowPlayingText());
              }
              Audio301309.this.updatePlayPauseButtons(true);
              if (Audio301309.this.blinkHandler != null && Audio301309.this.currentTimeView != null)
              {
                Audio301309.this.blinkHandler.stop();
                Audio301309.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              if (Audio301309.this.seekBar != null)
              {
                Audio301309.this.seekBar.setProgress(0);
              }
              Audio301309.this.setCurrentTime("0:00");
              break;
            // While paused, the play button is shown and the time label blinks.
            case Paused:
              Audio301309.this.updatePlayPauseButtons(false);
              if (Audio301309.this.blinkHandler != null)
              {
                Audio301309.this.blinkHandler.start();
              }
              break;
            case Stopped:
              // onStop nulls seekBar, so it is looked up again before being reset.
              if (Audio301309.this.seekBar == null)
              {
                Audio301309.this.seekBar = (SeekBar) Audio301309.this.findViewById(R.id.seekbar);
              }
              if (Audio301309.this.seekBar != null)
              {
                Audio301309.this.seekBar.setProgress(0);
              }
              Audio301309.this.setCurrentTime("0:00");
              Audio301309.this.updatePlayPauseButtons(false);
              if (Audio301309.this.blinkHandler != null && Audio301309.this.currentTimeView != null)
              {
                Audio301309.this.blinkHandler.stop();
                Audio301309.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              // Remove track name if it was left from previous track.
              if (Audio301309.this.statusText != null && !Audio301309.this.statusText.equals(getString(R.string.no_track)))
              {
                Audio301309.this.setTrackTitle("");
              }
              break;
            default:
              break;
          }
          // All rows are redrawn after any state change, so the row of the current track shows the
          // new state.
          RecyclerView.Adapter adapter = Audio301309.this.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(strAction))
        {
          if (Audio301309.this.seekBar != null)
          {
            // Defaults to 0 when the extra is absent, which resets the bar and shows 0:00.
            int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
            Audio301309.this.seekBar.setProgress(seekPosition);
            Audio301309.this.setCurrentTime(TimeFormatter.format(seekPosition));
          }
        }
        else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(strAction))
        {
          String strText = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
          // A missing or empty text shows the no-track string. A real text is blanked when the
          // service is stopped and the title already holds something other than no-track. For
          // example, with the service stopped and the title showing an old track name, the
          // incoming name becomes "" and the title is cleared.
          if (strText == null || strText.length() == 0)
          {
            strText = getString(R.string.no_track);
          }
          else
          {
            if (Audio301309.this.audioService != null && Audio301309.this.audioService.getState() == AudioService.PlaybackState.Stopped)
            {
              if (Audio301309.this.statusText != null && !Audio301309.this.statusText.equals(getString(R.string.no_track)))
              {
                strText = "";
              }
            }
          }
          Audio301309.this.setTrackTitle(strText);
        }
        else if ("com.mivorio.dev710560.app784255.broadcast.ERROR".equals(strAction))
        {
          // A null message leaves the current title in place.
          String strMessage = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
          if (strMessage != null)
          {
            Audio301309.this.setTrackTitle(strMessage);
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds the share text for one track. Without a title it falls back to the uri. With a title it
   * appends the non-empty artist, album and year in parentheses, joined by commas, then the uri
   * for remote items. For example, title "Song", artist "A", no album and year "1999" on a local
   * file give "Song (A, 1999)" wrapped in listening_to. A null item, or one with neither title nor
   * uri, gives "".
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String strNowPlayingText = "";
    if (item != null)
    {
      strNowPlayingText = item.title;
      if (strNowPlayingText == null || strNowPlayingText.length() <= 0)
      {
        strNowPlayingText = item.uri;
        if (strNowPlayingText == null || strNowPlayingText.length() <= 0)
        {
          strNowPlayingText = "";
        }
        else
        {
          strNowPlayingText = item.uri;
        }
      }
      else
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          strNowPlayingText += " (";
          // Commas go only between the parts that are present. For example, only album and year
          // give "(B, 2001)", and only a year gives "(2001)", with no leading or doubled comma.
          if (hasArtist)
          {
            strNowPlayingText += artist;
            if (hasAlbum)
            {
              strNowPlayingText += ", " + album;
            }
            if (hasYear)
            {
              strNowPlayingText += ", " + year;
            }
          }
          else
          {
            if (hasAlbum)
            {
              strNowPlayingText += album;
              if (hasYear)
              {
                strNowPlayingText += ", " + year;
              }
            }
            else
            {
              if (hasYear)
              {
                strNowPlayingText += year;
              }
            }
          }
          strNowPlayingText += ")";
        }
        // Remote items get their uri appended after a space. With a title the text is never empty
        // here, so the space is always added in this branch.
        if (item.isRemote())
        {
          if (strNowPlayingText.length() > 0)
          {
            strNowPlayingText += " ";
          }
          strNowPlayingText += item.uri;
        }
      }
    }
    // listening_to is applied only when some text was built. Otherwise the caller gets "" and
    // chooses its own fallback, as onContextItemSelected and onOptionsItemSelected do.
    return strNowPlayingText.length() > 0 ? getString(R.string.listening_to, strNowPlayingText) : "";
  }

  /**
   * IDs of the two managed dialogs: the track info dialog and the indeterminate progress dialog
   * shown while info loads. Both are built in onCreateDialog and filled in onPrepareDialog.
   */
  protected static final int TRACK_INFO_DIALOG = 2;
  protected static final int PROGRESS_DIALOG = 3;

  /**
   * Used as the group id of context menu entries, while the item id carries the row position.
   * MENU_RING, MENU_NOTIFICATION and MENU_ALARM also serve as permission request codes and as
   * pendingPermissionA values.
   */
  private static final int MENU_RING = 1;
  private static final int MENU_NOTIFICATION = 2;
  private static final int MENU_ALARM = 3;
  private static final int MENU_SHARE = 4;
  private static final int MENU_INFO = 6;
  private static final int MENU_DOWNLOAD = 11;
  private static final int MENU_QUEUE = 12;
  private static final int MENU_REMOVE = 13;
  private static final int MENU_PLAY = 14;
  private static final int MENU_RESUME = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_REWIND = 18;
  private static final int MENU_DELETE = 19;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Passed to FallbackNames.getName for the share text when no track text can be built.
   */
  int listeningToStringId = -1;
  /**
   * True while the info dialog should be on screen. It is saved across recreation, gates the
   * refill in onPrepareDialog, and makes onCreate load the playlist with a max age of 0.
   */
  boolean trackInfoShown;

  private int toolbarColor;
  /**
   * Last text given to setTrackTitle. It is saved and restored across recreation, and compared
   * with no_track to decide whether a stale title must be cleared.
   */
  private String statusText;
  /**
   * Whether the playlist goes through the manager service (load, expand, save) rather than being
   * built directly from the resource arrays.
   */
  private boolean playlistExpandable;
  private boolean shareVisible = true;
  private boolean shareAllowed = true;
  private boolean retainingInstance;
  /**
   * When set, the first track plays once the service connects or the list is refreshed, and the
   * flag is then cleared. onCreate always resets it to false.
   */
  private boolean refreshPending;
  /**
   * Keeps the refresh item in the options menu. It is restored from saved state or derived from
   * playlistExpandable in onCreate.
   */
  private boolean refreshNeeded;

  private Playlist playlist;
  private CacheLoader playlistLoader;
  /**
   * The MENU_* code and row position of a ringtone, notification or alarm request that is waiting
   * for a permission, or -1 when there is none. They survive recreation through saved state and
   * are consumed by onActivityResult or onRequestPermissionsResult.
   */
  private int pendingPermissionA = -1;
  private int pendingPermissionB = -1;

  private AudioService audioService;
  /**
   * serviceBinding is set when bindService is called and stays set until onStop, so onStart never
   * binds twice. serviceBound is set once the connection arrives.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private AudioCacheService cacheService;
  private boolean cacheBound;
  private CacheSyncTask cacheSyncTask;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private TextView totalTimeView;
  private SeekBar seekBar;

  /**
   * Each receiver is non-null exactly while it is registered: created and registered in onStart,
   * unregistered and nulled in onStop.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Content view of the info dialog. It is inflated in onCreateDialog and searched by
   * onPrepareDialog and onSaveInstanceState.
   */
  private View infoDialogView;
  /**
   * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState and
   * reapplied after the text is set in onPrepareDialog.
   */
  int infoScrollY;
  /**
   * Text for the rows of the info dialog. infoGenre fills the year row and infoComment fills the
   * shoutcast row. The saved-state keys TrackInfoYear and TrackInfoShoutcast hold them.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoGenre;
  String infoComment;
  String infoDescription;
  private PlayerType podcastPrefs = PlayerType.STREAM;
  /**
   * Track whose info the progress dialog is loading. It is set before showDialog(PROGRESS_DIALOG),
   * which reads it in onPrepareDialog. It is cleared when the load ends or is cancelled, and saved
   * across recreation as GettingTrackInfo.
   */
  AudioItem pendingTrack;
  /**
   * The running info task, kept so that cancelling the progress dialog or destroying the activity
   * can cancel it.
   */
  TrackInfoTask infoLoadTask;
  /**
   * Compared with a live stream's uri before its metadata is fetched, and the fetch is skipped
   * when they are equal. It is saved and restored under LastBad7Html.
   */
  volatile String lastFailedUrl;
  /**
   * One Toast reused by showToast, so each new message updates the same toast with setText.
   */
  private Toast toast = null;
  /**
   * Both start as translucent white, and applyThemeColors replaces them from the theme or the
   * toolbar swatch. normalColor tints controls and active indicators. accentColor tints indicators
   * whose mode is off.
   */
  private int normalColor = Color.argb(0xdf, 255, 255, 255);
  private int accentColor = Color.argb(0xdf, 255, 255, 255);
  /**
   * Records a spinner request made before the refresh menu item exists, so onCreateOptionsMenu can
   * start the spinner later.
   */
  private boolean refreshAnimating;
  private MenuItem refreshItem;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  // Toggled on every blinker tick; when true the current time is shown on the next tick.
  private boolean blinkOn = false;
  /**
   * Created while the activity is constructed, so runnables posted to it run on the UI thread that
   * owns the dialogs.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;

  /**
   * On connect it stores the service, updates the seek bar and reconciles the playlists. If the
   * service already holds a non-empty playlist that isSamePlaylist matches, this screen adopts the
   * service's instance. If the service holds none or an empty one, it receives this screen's
   * playlist with autoplay off. A different non-empty playlist is left untouched.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio301309.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Audio301309.this.serviceBound = true;
      Audio301309.this.updateProgressBar();
      if (Audio301309.this.audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (Audio301309.this.blinkHandler != null)
        {
          Audio301309.this.blinkHandler.start();
        }
      }
      if (Audio301309.this.playlist != null && Audio301309.this.audioService != null)
      {
        Playlist servicePlaylist = Audio301309.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (Audio301309.this.playlist.isSamePlaylist(servicePlaylist))
          {
            // After this assignment both sides share one Playlist object, so index and state
            // changes the service makes to it are seen here directly.
            Audio301309.this.playlist = servicePlaylist;
            Audio301309.this.audioService.startIndex = 0;
            Audio301309.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio301309.this.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Audio301309.this.audioService.setPlaylist(Audio301309.this.playlist);
          Audio301309.this.audioService.startIndex = 0;
          Audio301309.this.audioService.setAutoPlay(false);
        }
        // A play requested before the connection existed is carried out now, on the first track,
        // and then cleared.
        if (Audio301309.this.refreshPending)
        {
          Audio301309.this.playTrack(0);
          Audio301309.this.refreshPending = false;
        }
      }
      // The indicators are redrawn once the service is known, because the mode getters can fall
      // back to it.
      Audio301309.this.updateShuffleIndicator(Audio301309.this.getShuffleMode());
      Audio301309.this.updateRepeatIndicator(Audio301309.this.getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared. audioService keeps its last reference until onDestroy nulls it.
      Audio301309.this.serviceBound = false;
    }
  };

  /**
   * On connect, the cache service loads this screen's own cache file. On disconnect, the loader
   * reference is dropped along with the flag.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio301309.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio301309.this.cacheBound = true;
      Audio301309.this.cacheService.loadCache("Audio301309_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      Audio301309.this.cacheBound = false;
      Audio301309.this.playlistLoader = null;
    }
  };

  /**
   * Each tick flips the time label between visible and invisible, and Blinker decides when ticks
   * happen. The Playing, Preparing and Stopped handlers stop it and force the label visible, so it
   * never stays hidden.
   */
  private Blinker blinkHandler = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      if (Audio301309.this.currentTimeView != null)
      {
        if (Audio301309.this.blinkOn)
        {
          Audio301309.this.currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          Audio301309.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio301309.this.blinkOn = !Audio301309.this.blinkOn;
      }
    }
  });

  /**
   * SHUFFLE tints the button with normalColor. SEQUENTIAL and any other value restore the shuffle
   * icon in accentColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
  {
    ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      switch (shuffle)
      {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to this screen's playlist and then to the service's playlist so both agree,
   * and SHUFFLE reorders each list. The service's list is shuffled only when it is not already in
   * the same order as the local one, or when there is no local list. The choice is stored under
   * PLAYLIST_MODE for getShuffleMode, and a non-empty msg is toasted.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist audioPlaylist = null;
    if (this.audioService != null)
    {
      audioPlaylist = this.audioService.getPlaylist();
    }
    if (audioPlaylist != null)
    {
      audioPlaylist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE)
      {
        if (playlist == null || !audioPlaylist.hasSameOrder(playlist))
        {
          audioPlaylist.shuffle();
        }
      }
    }
    this.updateShuffleIndicator(shuffle);
    // Mode 0 is MODE_PRIVATE, and commit writes synchronously. getShuffleMode and getRepeatMode
    // read this same preferences file.
    SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffle.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
    {
      this.showToast(msg);
    }
  }

  /**
   * OFF and any unknown value show the repeat icon in accentColor. ONE_TRACK shows the repeat-one
   * icon and ALL_TRACKS the plain repeat icon, both in normalColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      switch (mode)
      {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on the service first, then on the local playlist, redraws the indicator and
   * stores the name under REPEAT_MODE for getRepeatMode. A null or empty msg skips the toast, as
   * the options menu calls do.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg)
  {
    if (this.audioService != null)
    {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null)
    {
      this.playlist.repeatMode = mode;
    }
    this.updateRepeatIndicator(mode);
    SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
    {
      this.showToast(msg);
    }
  }

  /**
   * Both buttons report to the same listener, which tells them apart through its which argument.
   * cancelListener covers a dismissal by the back key.
   */
  private void showConfirmDialog(String msgText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msgText)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  /**
   * Shows pause only when play is true and the service holds this screen's playlist, and shows
   * play otherwise. For example, with the service playing another playlist, play is visible and
   * pause is gone. Each button is looked up only if it is not cached yet.
   */
  private void updatePlayPauseButtons(boolean play)
  {
    boolean forThisPlaylist = play && this.isPlayingThisPlaylist();
    if (this.playButton == null)
    {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (forThisPlaylist)
      {
        this.playButton.setVisibility(View.GONE);
      }
      else
      {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null)
    {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (forThisPlaylist)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Returns false for a missing cache service or an empty uri before any file check, so
   * getItemPath is never called for those.
   */
  private boolean cachedFileExists(String uri)
  {
    return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getItemPath(uri)).exists();
  }

  // Hands the freshly loaded playlist to the service, keeping the track it is currently on.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (this.audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // When the service already holds the very playlist this screen holds, its index is left as
        // is. Otherwise, a service playlist that isSamePlaylist does not match ends the method
        // without touching the service.
        if (!servicePlaylist.equals(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The stored index is trusted only if it is set and points at the item the service is
          // on. Otherwise the current item is searched for in the new list, first as an item and
          // then by uri, and no current item gives -1.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOfItem(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index that is not valid in the new list, such as -1 when the item is gone, leaves
          // the new list's current index unchanged.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state, which savePlaylistState later
        // stores under playerState.
        newPlaylist.playerState = this.audioService.getState();
      }
      // Also reached when the service had no playlist, so a null service list simply receives the
      // new one.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * Checks everything before handing the item to SetRingtoneService. External storage must be
   * mounted, a playlist and a valid item must exist, live streams are refused, and a ringtone
   * needs a cellular radio. Each failed check shows a long toast instead.
   */
  private void setAsRingtoneOrSound(int position, int ringtoneType)
  {
    boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (mounted)
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (this.playlist.isValidIndex(position))
        {
          item = playlist.getItem(position);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(Audio301309.this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(Audio301309.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(Audio301309.this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(Audio301309.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(Audio301309.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(Audio301309.this, getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * True for a non-null value that differs from lastFailedUrl; null gives false.
   */
  private boolean hasNewBadHtml(String badHtml)
  {
    return badHtml != null && !badHtml.equals(lastFailedUrl);
  }

  /**
   * Maps a RingtoneManager type to its display name for the toasts. Any type other than the three
   * handled here throws IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    String strTypeName = "";
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_NOTIFICATION:
        strTypeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        strTypeName = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        strTypeName = getString(R.string.ringtone);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return strTypeName;
  }

  /**
   * Takes a live stream's metadata, or an empty result. It clears the task and pending track at
   * once, then posts the dialog work to the UI handler. A non-empty result puts the stream's song
   * title under the track title and builds a status block into infoComment. An empty or null
   * result shows only title and description.
   */
  void handleMetadata(final AudioItem track, final TrackMetadata result)
  {
    infoLoadTask = null;
    pendingTrack = null;
    if (handler != null)
    {
      Runnable runnable = new Runnable()
      {
        @Override
        public void run()
        {
          Audio301309.this.removeDialog(PROGRESS_DIALOG);
          String lineSeparator = System.getProperty("line.separator");
          // The comparison with TrackMetadata.empty() uses !=, so it is a reference check on the
          // returned instance.
          if (result != null && result != TrackMetadata.empty())
          {
            if (result.getSongTitle().length() > 0)
            {
              // Example: title "Radio X" and song "Tune" give "Radio X", two line separators, then
              // "Tune".
              infoTitle = track.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else
            {
              infoTitle = track.title;
            }
            // online acts as a flag: any non-zero value picks the online string. Each metadata
            // line is joined with the platform line separator.
            infoComment = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
          }
          else
          {
            infoTitle = track.title;
            infoComment = "";
          }
          infoArtist = "";
          infoAlbum = "";
          infoGenre = "";
          infoDescription = track.description;
          infoScrollY = 0;
          trackInfoShown = true;
          Audio301309.this.showDialog(TRACK_INFO_DIALOG);
          Audio301309.this.hasNewBadHtml(track.uri);
        }
      };
      handler.post(runnable);
    }
  }

  /**
   * Asks the manager service to load the saved JSON playlist, accepting it only if it is no older
   * than maxage milliseconds. For example, 86400000 is one day. PlaylistManagerReceiver reacts to
   * the LOADED and NOT_LOADED broadcasts.
   */
  private void loadPlaylist(long maxage)
  {
    Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.action.LOAD", null, this, Audio301309_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301309_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
    startService(intent);
  }

  /**
   * Null or empty text is ignored. The Toast is created on first use and then reused.
   */
  private void showToast(String szText)
  {
    if (szText != null && szText.length() > 0)
    {
      if (this.toast == null)
      {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(szText);
        this.toast.show();
      }
    }
  }

  /**
   * A color of -1 means no swatch. normalColor then comes from the toolbar theme's text color when
   * that attribute resolves, and otherwise keeps its previous value. accentColor starts equal to
   * normalColor and becomes the theme's secondary text color when the theme resolves. Every
   * control is then tinted: buttons and time labels with normalColor, the shuffle and repeat
   * indicators with accentColor.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeRid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeRid != 0)
      {
        this.normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeRid));
      }
    }
    else
    {
      this.normalColor = color;
    }
    this.accentColor = this.normalColor;
    int themeRid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeRid != 0)
    {
      this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeRid), this.normalColor);
    }
    final ImageView buttonPlay = (ImageView) this.findViewById(R.id.play);
    if (buttonPlay != null)
    {
      buttonPlay.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView buttonPause = (ImageView) this.findViewById(R.id.pause);
    if (buttonPause != null)
    {
      buttonPause.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
    if (trackTitle != null)
    {
      trackTitle.setTextColor(this.normalColor);
    }
    final TextView currentTime = (TextView) this.findViewById(R.id.time_current);
    if (currentTime != null)
    {
      currentTime.setTextColor(this.normalColor);
    }
    final ImageView buttonPrev = (ImageView) this.findViewById(R.id.prev);
    if (buttonPrev != null)
    {
      buttonPrev.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView buttonNext = (ImageView) this.findViewById(R.id.next);
    if (buttonNext != null)
    {
      buttonNext.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView buttonShuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
    if (buttonShuffle != null)
    {
      buttonShuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView buttonRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (buttonRepeat != null)
    {
      buttonRepeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView totalTime = (TextView) this.findViewById(R.id.time_total);
    if (totalTime != null)
    {
      totalTime.setTextColor(this.normalColor);
    }
  }

  /**
   * A primary color of -1 leaves the control bar's background unchanged. The accent color is
   * passed on as is, and -1 there makes applyThemeColors fall back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int accentColor)
  {
    if (primaryColor != -1)
    {
      this.toolbarColor = primaryColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    this.applyThemeColors(accentColor);
  }

  /**
   * Runs each time a managed dialog is about to be shown. For the info dialog it refills every row
   * from the info fields, hiding the heading, line and text of each empty row. For the progress
   * dialog it starts the load for pendingTrack, which must be set before
   * showDialog(PROGRESS_DIALOG).
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case TRACK_INFO_DIALOG:
        // Skipped unless trackInfoShown is set, so the dialog is refilled only while it is meant
        // to be visible.
        if (trackInfoShown && infoDialogView != null)
        {
          TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
          if (titleText != null)
          {
            if (infoTitle != null && infoTitle.length() > 0)
            {
              titleText.setText(infoTitle);
            }
            else
            {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
          View artistLine = infoDialogView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
          if (infoArtist != null && infoArtist.length() > 0)
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null)
            {
              artistText.setText(infoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null)
            {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = infoDialogView.findViewById(R.id.album_heading);
          View albumLine = infoDialogView.findViewById(R.id.album_line);
          TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
          if (infoAlbum != null && infoAlbum.length() > 0)
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null)
            {
              albumText.setText(infoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null)
            {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = infoDialogView.findViewById(R.id.year_heading);
          View yearLine = infoDialogView.findViewById(R.id.year_line);
          TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
          // The year row is driven by infoGenre.
          if (infoGenre != null && infoGenre.length() > 0)
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null)
            {
              yearText.setText(infoGenre);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null)
            {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
          if (infoComment != null && infoComment.length() > 0)
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null)
            {
              shoutcastText.setText(infoComment);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null)
            {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
          View descriptionLine = infoDialogView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
          if (infoDescription != null && infoDescription.length() > 0)
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null)
            {
              descriptionText.setText(infoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after this pass, once the new text is in place.
              // infoScrollY reapplies the offset saved in onSaveInstanceState, and is 0 for a
              // freshly opened dialog.
              final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, Audio301309.this.infoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null)
            {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      case PROGRESS_DIALOG:
        // Read into a local variable because the branches below reassign or clear the field.
        final AudioItem track = this.pendingTrack;
        if (track != null)
        {
          if (track.type.isLiveStream())
          {
            // A live stream's metadata is fetched only when its uri differs from lastFailedUrl.
            // Otherwise the info dialog opens with empty metadata.
            if (hasNewBadHtml(track.uri))
            {
              this.pendingTrack = track;
              MetadataTask.DownloadListener callback = new Audio301309_MetadataListener(this, track);
              MetadataTask task = new MetadataTask(callback);
              this.infoLoadTask = task;
              task.execute(track.uri);
            }
            else
            {
              // The info dialog still opens, through handleMetadata, but without stream status.
              handleMetadata(track, TrackMetadata.empty());
            }
          }
          else
          {
            this.pendingTrack = track;
            TrackInfoListener trackListener = new Audio301309_TrackInfoListener(this, track);
            // Asset tracks are opened as an AssetFileDescriptor under the playlist's folder. Other
            // tracks are read by uri.
            if (track.isAsset())
            {
              AssetInfoTask task = new AssetInfoTask(trackListener);
              this.infoLoadTask = task;
              try
              {
                String fileName = track.uri;
                String folder = this.playlist.folder;
                // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                // folder uses the uri alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                task.execute(descriptor);
              }
              catch (IOException e)
              {
                // If the asset cannot be opened, the task is dropped and
                // Audio301309_ShowTrackRunnable is posted to the handler in its place.
                e.printStackTrace();
                this.infoLoadTask = null;
                this.pendingTrack = null;
                if (this.handler != null)
                {
                  Runnable runnable = new Audio301309_ShowTrackRunnable(this, track);
                  this.handler.post(runnable);
                }
              }
            }
            else
            {
              FileInfoTask task = new FileInfoTask(trackListener);
              this.infoLoadTask = task;
              task.execute(track.uri);
            }
          }
        }
        else
        {
          // With no pending track, no task starts and Audio301309_ToastRunnable is posted instead.
          if (this.handler != null)
          {
            Runnable runnable = new Audio301309_ToastRunnable(this);
            this.handler.post(runnable);
          }
        }
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      // Code 50 is the return from the write-settings screen started by
      // requestWriteSettingsPermission. If the permission is now granted, the saved request is
      // replayed through requestTrackPermission. Otherwise both pending values are reset to -1.
      case 50: // ACTION_MANAGE_WRITE_SETTINGS
        if (this.canWriteSettings())
        {
          if (pendingPermissionA != -1 && pendingPermissionB != -1)
          {
            this.requestTrackPermission(pendingPermissionA, pendingPermissionB);
          }
        }
        else
        {
          pendingPermissionA = -1;
          pendingPermissionB = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches the control bar. Play hands this playlist to the service and starts it at the
   * playlist's current index, or 0 without a playlist. Pause and stop only send actions. Prev and
   * next go through the service only while it holds this playlist, and otherwise move the local
   * index and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
   * back to OFF.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int viewId = v.getId();
      if (viewId == R.id.play)
      {
        if (this.audioService != null)
        {
          // Tell playlist service to play this playlist.
          // Tell it to start playing the current track.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // TRACK_INDEX tells the service which track to start from.
          int curTrackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", curTrackIndex);
          intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          Audio301309.getEventName();
          this.getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause)
      {
        if (this.audioService != null)
        {
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }
      }
      else if (viewId == R.id.stop)
      {
        if (this.audioService != null)
        {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }
      }
      else if (viewId == R.id.prev)
      {
        // isPlayingThisPlaylist also guarantees that audioService is non-null inside this branch.
        if (this.isPlayingThisPlaylist())
        {
          Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(Audio301309.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next)
      {
        if (this.isPlayingThisPlaylist())
        {
          Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(Audio301309.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          // Shuffle is off. Turn it on:
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          // Shuffle is on. Turn it off:
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)
        {
          case OFF:
            // Repeat is off. Change to "Repeat Current Song":
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            // Repeat is on for current track. Change to "Repeat All Songs":
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            // Repeat is on for all tracks. Change to "Repeat Off":
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Entries were added with the MENU_* constant as group id and the row position as item id. The
   * switch therefore works on the group, and menuPosition indexes the playlist. An item id of -1
   * or an unknown group goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = true;
    int menuPosition = item.getItemId();
    if (menuPosition != -1)
    {
      int parentItemId = item.getGroupId();
      switch (parentItemId)
      {
        case MENU_RING:
          // Ringtone, notification and alarm take the same path. With the write-settings
          // permission, the storage permission is checked next. Without it, the user is first
          // asked to grant write settings, and the request is replayed on return.
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
            {
              this.requestTrackPermission(MENU_RING, menuPosition);
            }
            else
            {
              requestWriteSettingsPermission(MENU_RING, menuPosition);
            }
          }
          break;
        case MENU_NOTIFICATION:
          if (notificationAllowed)
          {
            if (canWriteSettings())
            {
              this.requestTrackPermission(MENU_NOTIFICATION, menuPosition);
            }
            else
            {
              requestWriteSettingsPermission(MENU_NOTIFICATION, menuPosition);
            }
          }
          break;
        case MENU_ALARM:
          if (alarmAllowed)
          {
            if (canWriteSettings())
            {
              this.requestTrackPermission(MENU_ALARM, menuPosition);
            }
            else
            {
              requestWriteSettingsPermission(MENU_ALARM, menuPosition);
            }
          }
          break;
        case MENU_SHARE:
          if (shareAllowed)
          {
            Intent intent = null;
            if (this.playlist != null)
            {
              // The row index comes from onCreateTrackMenu, which adds entries only for valid
              // indexes.
              AudioItem track = playlist.getItem(menuPosition);
              if (track != null)
              {
                String msg = buildNowPlayingText(track);
                if (msg.length() == 0)
                {
                  msg = getString(R.string.listening_to, FallbackNames.getName(this, listeningToStringId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
              startActivity(intent);
            }
          }
          break;
        case MENU_INFO:
          if (this.playlist != null)
          {
            AudioItem track = playlist.getItem(menuPosition);
            if (track != null)
            {
              track.type.isLiveStream();
              // Showing the progress dialog triggers onPrepareDialog, which picks up pendingTrack
              // and starts the info load.
              pendingTrack = track;
              showDialog(PROGRESS_DIALOG);
            }
          }
          break;
        case MENU_DOWNLOAD:
          if (this.playlist != null)
          {
            AudioItem track = playlist.getItem(menuPosition);
            if (track != null)
            {
              // Only downloadable, non-live tracks are fetched. DOWNLOAD passes autoplay true and
              // QUEUE passes false. Without a bound cache service, the request goes to
              // AudioCacheService as an intent instead.
              if (track.isDownloadable() && !track.type.isLiveStream())
              {
                if (cacheService != null)
                {
                  cacheService.startDownload(track.uri, false, true);
                }
                else
                {
                  // Use intent to initialize cache service
                  Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", track.uri);
                  intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                  startService(intent);
                }
                Audio301309.getEventName();
                this.getActivityTitleForAnalytics();
              }
            }
          }
          break;
        case MENU_QUEUE:
          if (this.playlist != null)
          {
            AudioItem track = playlist.getItem(menuPosition);
            if (track != null)
            {
              if (track.isDownloadable() && !track.type.isLiveStream())
              {
                if (cacheService != null)
                {
                  cacheService.startDownload(track.uri, false, false);
                }
                else
                {
                  // Use intent to initialize cache service
                  Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", track.uri);
                  intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          break;
        case MENU_REMOVE:
          if (this.playlist != null)
          {
            if (this.cacheService != null)
            {
              AudioItem track = playlist.getItem(menuPosition);
              if (track != null)
              {
                // Cancelling needs a bound cache service. Without one, nothing happens.
                this.cacheService.cancelDownload(track.uri);
              }
            }
          }
          break;
        case MENU_PLAY:
          this.playTrack(menuPosition);
          Audio301309.getEventName();
          this.getActivityTitleForAnalytics();
          break;
        case MENU_RESUME:
          // Resume takes the same path as play: the chosen row is made current and sent to the
          // service.
          this.playTrack(menuPosition);
          Audio301309.getEventName();
          this.getActivityTitleForAnalytics();
          break;
        case MENU_PAUSE:
          if (this.audioService != null && this.playlist != null)
          {
            // Pause acts only when the service holds this playlist and the chosen row is its
            // current track. Other rows are ignored.
            boolean thisService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (thisService && this.playlist.isCurrentIndex(menuPosition))
            {
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              startService(intent);
            }
          }
          break;
        case MENU_STOP:
          if (this.audioService != null && this.playlist != null)
          {
            boolean thisService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (thisService && this.playlist.isCurrentIndex(menuPosition))
            {
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
              startService(intent);
            }
          }
          break;
        case MENU_REWIND:
          if (this.audioService != null && this.playlist != null)
          {
            boolean handled2;
            // Rewind seeks to 0 when the row is the service's current track on this playlist, and
            // resets the cache rank to 0 whenever a cache service exists. The list is redrawn only
            // when one of these was done.
            boolean thisService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (thisService && this.playlist.isCurrentIndex(menuPosition))
            {
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              this.audioService.seekTo(0);
              if (this.cacheService != null)
              {
                this.cacheService.setItemRank(this.playlist.getUri(menuPosition), 0);
              }
              handled2 = true;
            }
            else if (this.cacheService != null)
            {
              this.cacheService.setItemRank(this.playlist.getUri(menuPosition), 0);
              handled2 = true;
            }
            else
            {
              handled2 = false;
            }
            if (handled2)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case MENU_DELETE:
          if (this.playlist != null)
          {
            AudioItem track = playlist.getItem(menuPosition);
            if (track != null)
            {
              // Uses the bound cache service when present. Otherwise a DELETE intent starts
              // AudioCacheService for the same uri.
              if (this.cacheService != null)
              {
                this.cacheService.deleteCachedFile(track.uri);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", track.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
   * for this package with request code 50, which onActivityResult handles. Cancel, back or any
   * other button clears the remembered request.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int menuPosition)
  {
    this.pendingPermissionA = ringtoneType;
    this.pendingPermissionB = menuPosition;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        Intent intent;
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
            Audio301309.this.startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            Audio301309.this.pendingPermissionA = -1;
            Audio301309.this.pendingPermissionB = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        Audio301309.this.pendingPermissionA = -1;
        Audio301309.this.pendingPermissionB = -1;
      }
    };
    this.showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * Needs WRITE_EXTERNAL_STORAGE. When it is granted, the MENU_* code is mapped to a
   * RingtoneManager type and applied at once, and the pending values are cleared. When it is not,
   * the MENU_* code itself becomes the request code, so onRequestPermissionsResult can tell the
   * sound types apart. A rationale dialog comes first when the system asks for one.
   */
  private void requestTrackPermission(int ringtoneType, int menuPosition)
  {
    this.pendingPermissionA = ringtoneType;
    this.pendingPermissionB = menuPosition;
    if (ContextCompat.checkSelfPermission(Audio301309.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio301309.this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // The user has denied the permission before; explain why it is needed
        // and request it again if the user agrees.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio301309.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionA);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                Audio301309.this.pendingPermissionA = -1;
                Audio301309.this.pendingPermissionB = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Audio301309.this.pendingPermissionA = -1;
            Audio301309.this.pendingPermissionB = -1;
          }
        };
        this.showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(Audio301309.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                ringtoneType);
      }
    }
    else
    {
      // An unknown code does nothing, but the pending values are still cleared.
      switch (ringtoneType)
      {
        case MENU_RING:
          this.setAsRingtoneOrSound(menuPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        case MENU_NOTIFICATION:
          this.setAsRingtoneOrSound(menuPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case MENU_ALARM:
          this.setAsRingtoneOrSound(menuPosition, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      this.pendingPermissionA = -1;
      this.pendingPermissionB = -1;
    }
  }

  /**
   * Inflates the control-bar stub, wires its buttons to onClick and sets up the list. Saved state
   * restores the info dialog fields, status text and refresh flags. While the manager is not
   * loading, an expandable playlist is loaded from its saved file and a fixed one is built
   * straight from resource arrays. While it is loading, only the flags and the spinner are set.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setToolbarTitle(R.string.Audio301309_activity_title);

    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null)
    {
      musicControls.setLayoutResource(R.layout.music_controls);
      // -1 equals View.NO_ID, so the inflated layout keeps its own root id and the later
      // findViewById(R.id.music_controls) can find it.
      musicControls.setInflatedId(-1);
      View inflated = musicControls.inflate();
      if (inflated == null)
      {
        musicControls.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null)
    {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null)
    {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(layoutManager);

    boolean bGettingTrackInfo = false;
    if (savedInstanceState != null)
    {
      this.trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
      // These keys must match onSaveInstanceState exactly, including LastBad7Html for
      // lastFailedUrl and TrackInfoYear for infoGenre.
      this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      // A track still loading when the activity was recreated counts like a shown dialog when the
      // load age is chosen below.
      bGettingTrackInfo = pendingTrack != null;
      this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.infoGenre = savedInstanceState.getString("TrackInfoYear");
      this.infoComment = savedInstanceState.getString("TrackInfoShoutcast");
      this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        this.setTrackTitle(statusText);
      }
      this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    this.refreshPending = false;
    if (!Audio301309_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(Audio301309.this, R.array.Audio301309_track_types, R.array.Audio301309_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        // The max age is 0 when the info dialog was showing or loading, and 86400000 ms (24 hours)
        // otherwise.
        this.loadPlaylist(trackInfoShown || bGettingTrackInfo ? 0L : 86400000L);
      }
      else
      {
        // A fixed playlist is built directly from the four resource arrays with the stored modes,
        // and the list is filled at once without the manager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio301309/playlist_784255_710560_301309";
        Playlist.PlaylistExpander tracksBuilder = builder.expand(Audio301309.this, R.array.Audio301309_track_files, R.array.Audio301309_track_titles, R.array.Audio301309_track_descriptions, R.array.Audio301309_track_types);
        tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.ownerClassName = getClass().getName();
        this.playlist = tracksBuilder.build();
        this.refreshList();
      }
    }
    else
    {
      // On a fresh start while the manager is still busy, the expandable flag is recomputed so the
      // refresh action appears. After recreation, the restored flags are kept.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(Audio301309.this, R.array.Audio301309_track_types, R.array.Audio301309_track_files);
        this.refreshNeeded = this.playlistExpandable;
      }
      // An expand already running shows the spinner, which is deferred through refreshAnimating
      // until the menu exists.
      if (Audio301309_PlaylistManager.isExpanding(this))
      {
        this.startRefreshAction();
      }
    }
    // Makes the volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.showAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdOptions.Style.DEFAULT);
    // Set initial rotation value
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      rotation = display.getRotation();
    }
    // -1 means no swatch yet, so the colors come from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Stops the blinker and cancels any running info task, so no result is delivered to a destroyed
   * activity. audioService is dropped here, not in onServiceDisconnected.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (blinkHandler != null)
    {
      blinkHandler.stop();
    }

    if (this.infoLoadTask != null)
    {
      this.infoLoadTask.cancel(true);
      this.infoLoadTask = null;
    }
    this.pendingTrack = null;
    this.audioService = null;
  }

  /**
   * Creates each managed dialog, whose contents onPrepareDialog then fills. The info dialog's view
   * is kept in infoDialogView for that. Cancelling the progress dialog cancels the running task,
   * clears pendingTrack and removes the dialog so it is rebuilt next time. With no task running,
   * cancelling does nothing extra.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case TRACK_INFO_DIALOG:
        infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(infoDialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    // Both dismissing and cancelling clear trackInfoShown. onSaveInstanceState
                    // stores that flag, and onCreate uses it to choose the playlist load age.
                    Audio301309.this.trackInfoShown = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                    Audio301309.this.trackInfoShown = false;
                  }
                })
                .create();
        break;
      case PROGRESS_DIALOG:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (Audio301309.this.infoLoadTask != null)
            {
              Audio301309.this.infoLoadTask.cancel(true);
              Audio301309.this.infoLoadTask = null;
              Audio301309.this.pendingTrack = null;
              Audio301309.this.removeDialog(PROGRESS_DIALOG);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is pinned to the action bar while shareVisible is set, and removed otherwise.
    if (shareVisible)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only when refreshNeeded is set, and its reference is kept for the
    // spinner. A spinner requested before the menu existed is started now.
    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshAnimating)
      {
        this.startRefreshAction();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Refresh saves the list state and starts a new expand. Share prefers the service's now-playing
   * text and appends the uri of a remote current item. Without a service track, it builds the text
   * from the local current item, and falls back to the generic listening_to string. The shuffle
   * entries leave handled false, so the superclass also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position and current track are stored before the expand replaces the playlist.
        this.savePlaylistState();
        expandPlaylist();
        Audio301309.getEventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share:
        String msg = "";
        if (this.audioService != null && this.audioService.hasTrack())
        {
          String trackName = this.audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track)))
          {
            msg = getString(R.string.listening_to, trackName);
          }
          AudioItem item2 = this.audioService.getCurrentItem();
          if (item2 != null && item2.isRemote())
          {
            if (msg.length() > 0)
            {
              msg += " ";
            }
            msg += item2.uri;
          }
        }
        else
        {
          if (playlist != null)
          {
            if (playlist.getCurrentIndex() != -1)
            {
              msg = buildNowPlayingText(playlist.getCurrentItem());
            }
          }
        }
        if (msg.length() == 0)
        {
          msg = getString(R.string.listening_to, FallbackNames.getName(Audio301309.this, listeningToStringId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        this.startActivity(intent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null)
        {
          Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent2);
        }
        handled = true;
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The scroll position and current track are written to preferences on every pause, so
    // refreshList can restore the position later.
    this.savePlaylistState();
    retainingInstance = false;
  }

  /**
   * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes are
   * checked. An unknown repeat value checks Off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        Playlist.ShuffleMode mode = this.getShuffleMode();
        MenuItem item = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatModes = repeatItem.getSubMenu();
      if (repeatModes != null)
      {
        Playlist.RepeatMode modeId = this.getRepeatMode();
        int resId;
        switch (modeId)
        {
          case OFF:
            resId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;
          default:
            resId = R.id.repeat_mode_off;
            break;
        }
        MenuItem checkedItem = repeatModes.findItem(resId);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults)
  {
    // requestCode is the MENU_* code that requestTrackPermission passed, and the row comes from
    // pendingPermissionB. An empty grantResults means the request was interrupted, and nothing is
    // set.
    switch (requestCode)
    {
      case MENU_RING:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          this.setAsRingtoneOrSound(pendingPermissionB, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case MENU_NOTIFICATION:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          this.setAsRingtoneOrSound(pendingPermissionB, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case MENU_ALARM:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          this.setAsRingtoneOrSound(pendingPermissionB, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared in every case, including denial and unknown codes, so a stale request is never
    // replayed.
    this.pendingPermissionA = -1;
    this.pendingPermissionB = -1;
  }

  /**
   * Only for expandable playlists. An EXPANDED status triggers a new expand, and a SAVED status
   * reloads the file if it is under one day old. Any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Reload playlist
    if (this.playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio301309_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        this.expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        this.loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Restores the pending permission request, or -1 when none was saved. This runs after onCreate
   * and onStart, so these values are not yet set while those run.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    pendingPermissionA = savedInstanceState.getInt("PendingPermissionA", -1);
    pendingPermissionB = savedInstanceState.getInt("PendingPermissionB", -1);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves everything that onCreate and onRestoreInstanceState read back. The info dialog's scroll
   * position is captured only while the dialog is shown. Otherwise TrackInfoScrollY is not written
   * and comes back as 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("PendingPermissionA", pendingPermissionA);
    savedInstanceState.putInt("PendingPermissionB", pendingPermissionB);
    if (pendingTrack != null)
    {
      // Stored only when a load is pending. Its absence makes onCreate read null, so
      // bGettingTrackInfo is false.
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    savedInstanceState.putString("LastBad7Html", lastFailedUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShown);
    if (trackInfoShown && infoDialogView != null)
    {
      View scrollView = infoDialogView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        infoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", infoTitle);
    savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
    savedInstanceState.putString("TrackInfoArtist", infoArtist);
    savedInstanceState.putString("TrackInfoYear", infoGenre);
    savedInstanceState.putString("TrackInfoShoutcast", infoComment);
    savedInstanceState.putString("TrackInfoDescription", infoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds to AudioService unless it is already bound or binding. It then registers the three
   * receivers, each only if onStop has cleared it, and updates the seek bar from the service if it
   * is already connected.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.podcastPrefs = PodcastPreferences.getPlayerType(this);
    // Bind to Service
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if it is not running. The connection then arrives
      // asynchronously in playerConnection.
      this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
      {
        this.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
      {
        this.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
      {
        this.registerReceiver(this.playlistReceiver, filter);
      }
    }

    this.updateProgressBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, and cancels the cache sync
   * task. It then unbinds, unregisters the receivers and drops the cached title and seek bar views
   * so they are looked up again. hideRefreshAction also clears refreshAnimating.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (this.playlistExpandable && !Audio301309_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds even when the connection has not arrived yet, since binding alone already set
    // serviceBinding.
    if (serviceBound || serviceBinding)
    {
      this.unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.unregisterReceiver(this.audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.unregisterReceiver(this.ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.unregisterReceiver(this.playlistReceiver);
      playlistReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefreshAction();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Before API 23 there is no write-settings permission, so the answer is true. From API 23,
   * Settings.System.canWrite decides.
   */
  @SuppressWarnings("deprecation")
  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWriteSettings = Settings.System.canWrite(Audio301309.this);
    }
    return canWriteSettings;
  }

  /**
   * True unless the phone type is PHONE_TYPE_NONE. A missing TelephonyManager also counts as
   * having a radio.
   */
  private boolean hasCellularRadio()
  {
    boolean hasCellularRadio = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null)
    {
      switch (tm.getPhoneType())
      {
        case TelephonyManager.PHONE_TYPE_NONE:
          hasCellularRadio = false;
          break;
      }
    }
    return hasCellularRadio;
  }

  /**
   * Creates the adapter on first use, and otherwise swaps the playlist into the existing one. It
   * then scrolls to the saved first visible row. With refreshPending set, the first track plays
   * when the service is stopped, or paused on a different playlist, and the flag is cleared either
   * way.
   */
  private void refreshList()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        this.recyclerView.setAdapter(new PlaylistAdapter(Audio301309.this, Audio301309.this, Audio301309.this,
                playlist, R.layout.audio_list_row_audio301309));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = this.getPreferences(0);
      if (prefs != null)
      {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
        {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (this.refreshPending && playlist != null && audioService != null)
      {
        boolean thisService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped()
                || (this.audioService.isPaused() && !thisService))
        {
          playTrack(0);
        }
        refreshPending = false;
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
   * returns -1. With a playlist it also stores the player state and current index. These go into
   * the activity's private preferences, and refreshList reads listIndex back.
   */
  private void savePlaylistState()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
      {
        firstVisible = 0;
      }
      SharedPreferences prefs = this.getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Reads REPEAT_MODE from the shared preferences, defaulting to OFF. valueOf throws for an
   * unknown stored name rather than returning null. The playlist and service fallbacks below are
   * therefore reached only if the preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
    if (settings != null)
    {
      String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else
      {
        if (this.audioService != null)
        {
          mode = audioService.getRepeatMode();
        }
        else
        {
          mode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default. An unknown
   * stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
    if (settings != null)
    {
      String shuffleName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(shuffleName);
    }
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else
      {
        if (this.audioService != null)
        {
          mode = audioService.getShuffleMode();
        }
        else
        {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return mode;
  }

  /**
   * Hands the manager a playlist built from a fresh expander that carries the id and current
   * modes. It then sends EXPAND with the resource array ids and file name, and asks for a save
   * afterwards. The result returns as the EXPANDED broadcast, which swaps it in. The spinner
   * starts now, and that broadcast or an ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist()
  {
    final Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio301309_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio301309/playlist_784255_710560_301309";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio301309_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301309_track_files);
    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301309_track_titles);
    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301309_track_descriptions);
    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301309_track_types);
    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301309_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    this.startRefreshAction();
  }

  /**
   * The manager receives the playlist through setCurrentPlaylist, so that call must come before
   * the SAVE intent is sent.
   */
  private void savePlaylist()
  {
    final Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301309.PlaylistManager.action.SAVE",
            null, this, Audio301309_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301309_playlist.json");
    Audio301309_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  @Override
  public final void onTrackClick(int position)
  {
    // Negative positions are ignored.
    if (position >= 0)
    {
      this.playTrack(position);
      Audio301309.getEventName();
      this.getActivityTitleForAnalytics();
    }
  }

  /**
   * Adds entries with the MENU_* constant as group and the row position as item id, which
   * onContextItemSelected decodes. Nothing is added for an invalid position. Only the info entry
   * needs a non-null track, and the ringtone entry also needs a cellular radio.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position)
  {
    if (this.playlist != null && this.playlist.isValidIndex(position))
    {
      AudioItem track = this.playlist.getItem(position);
      if (track != null)
      {
        menu.setHeaderTitle(track.title);
        menu.add(MENU_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneAllowed && this.hasCellularRadio())
      {
        menu.add(MENU_RING, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed)
      {
        menu.add(MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed)
      {
        menu.add(MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed)
      {
        menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The view is looked up only if it is not cached yet, so the method works after onStop or before
   * the first lookup.
   */
  private void setCurrentTime(String currentTime)
  {
    if (this.currentTimeView == null)
    {
      this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null)
    {
      this.currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime)
  {
    if (this.totalTimeView == null)
    {
      this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null)
    {
      this.totalTimeView.setText(totalTime);
    }
  }

  /**
   * True only with a bound service and a local playlist that isSamePlaylist matches with the
   * service's. Most of the UI updates from the service depend on it.
   */
  private boolean isPlayingThisPlaylist()
  {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * statusText is always updated, even when the view is missing, so the text is still saved and
   * restored.
   */
  private void setTrackTitle(String trackTitle)
  {
    this.statusText = trackTitle;
    if (this.trackTitleView == null)
    {
      this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null)
    {
      this.trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Moves the local index, then asks the service to play that index of this playlist. The track is
   * checked through the adapter, and no adapter or no item means nothing is sent. trackTitleView
   * is nulled so updateProgressBar reloads the title from the service. If not bound yet, it binds
   * with the same intent.
   */
  private void playTrack(int itemId)
  {
    if (this.playlist != null)
    {
      this.playlist.setCurrentIndex(itemId);
    }
    AudioItem track = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null)
    {
      track = (AudioItem) adapter.getItem(itemId);
    }
    if (track != null)
    {
      if (this.audioService != null)
      {
        // Tell playlist service to play this playlist.
        // Tell it to start playing the current item.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", itemId);
        startService(intent);
        this.trackTitleView = null;
        if (!serviceBound)
        {
          serviceBinding = true;
          this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          this.updateProgressBar();
        }
      }
    }
  }

  /**
   * Looks up the seek bar again and enables it only while the service holds this playlist. It
   * copies duration, position and both times, showing 0:00 for -1. While playing, it schedules
   * progressUpdater a second later. The listener seeks only on user drags, and only on this
   * playlist.
   */
  private void updateProgressBar()
  {
    this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if (this.audioService != null && this.isPlayingThisPlaylist())
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.trackTitleView == null)
          {
            this.setTrackTitle(this.audioService.getNowPlayingText());
          }
          int curPos = this.audioService.getPosition();
          if (curPos != -1)
          {
            this.seekBar.setProgress(curPos);
            this.setCurrentTime(TimeFormatter.format(curPos));
          }
          else
          {
            this.seekBar.setProgress(0);
            this.setCurrentTime("0:00");
          }
          int totalDuration = this.audioService.getDuration();
          if (totalDuration != -1)
          {
            this.setTotalTime(TimeFormatter.format(totalDuration));
          }
          else
          {
            this.setTotalTime("0:00");
          }
          if (this.audioService.isPlaying())
          {
            // progressUpdater reschedules itself every 1000 ms until the service stops playing.
            this.seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser)
            {
              if (Audio301309.this.audioService != null)
              {
                if (Audio301309.this.isPlayingThisPlaylist())
                {
                  Audio301309.this.audioService.seekTo(progress);
                }
                Audio301309.this.setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Stops rescheduling as soon as the service is not playing, or the seek bar was cleared in
   * onStop. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (Audio301309.this.audioService != null)
      {
        if (Audio301309.this.seekBar != null)
        {
          int curPosition = Audio301309.this.audioService.getPosition();
          if (curPosition != -1)
          {
            Audio301309.this.seekBar.setProgress(curPosition);
            Audio301309.this.setCurrentTime(TimeFormatter.format(curPosition));
          }
          else
          {
            Audio301309.this.seekBar.setProgress(curPosition);
            Audio301309.this.setCurrentTime("0:00");
          }
          if (Audio301309.this.audioService.isPlaying())
          {
            Audio301309.this.seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * If the refresh menu item exists, its action view becomes the progress layout. Otherwise
   * refreshAnimating records the request, so onCreateOptionsMenu can start it later.
   */
  private void startRefreshAction()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      refreshAnimating = false;
    }
    else
    {
      refreshAnimating = true;
    }
  }

  /**
   * Restores the normal refresh icon if the item exists, and always drops any deferred spinner
   * request.
   */
  private void hideRefreshAction()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    refreshAnimating = false;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio301309_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /**
   * Uses the static checker shared by all instances.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * For each track, a cache entry marked complete whose file is missing, or whose caching is
     * disabled, is marked incomplete. Queued entries start downloading when auto-download is on.
     * PLAYING or STREAMING entries that are not current on this playlist become STOPPED. The
     * current track gets STREAMING, PLAYING or PAUSED from the service. Without a service, only
     * the completeness check runs. Returns whether anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed;
      if (playlist != null && cacheService != null)
      {
        boolean storageAvailable = CacheSettings.isCachingEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        if (audioService != null)
        {
          boolean thisService = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service holds another playlist, currentItem is AudioItem.empty(), and
          // isCurrent matters only together with thisService.
          AudioItem currentItem = thisService ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          changed = false;
          // isCancelled is checked on every pass, so cancel(true) from onStop ends the scan early.
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              boolean isCurrent = track.matches(currentItem);
              if (cacheService.hasItem(uri))
              {
                CacheItem cacheItem = cacheService.getItem(uri);
                if (cacheItem.complete && !(storageAvailable && cachedFileExists(uri)))
                {
                  cacheService.setItemComplete(uri, false);
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                {
                  if (track.isDownloadable() && !track.type.isLiveStream())
                  {
                    cacheService.startDownload(track.uri, false, false);
                  }
                }
                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!thisService || !isCurrent))
                {
                  cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (thisService && isCurrent)
              {
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (audioService.isPaused())
                {
                  cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          int count = playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              if (cacheService.hasItem(uri) && cacheService.getItem(uri).complete && !(storageAvailable && cachedFileExists(uri)))
              {
                cacheService.setItemComplete(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Redraws the list only when something changed and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && recyclerView != null)
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
