/*
 * Runs a playlist screen for audio tracks. It builds the Playlist from resource arrays or gets it
 * through Audio301218_PlaylistManager, shows it in a RecyclerView through PlaylistAdapter, and
 * sends play, pause, stop, skip and seek requests to a bound AudioService, mostly by starting it
 * with action intents. Playback state comes back as broadcasts, which AudioServiceReceiver turns
 * into seek bar, clock, title and play/pause changes; PlaylistManagerReceiver swaps in playlists
 * the manager loads or expands. Shuffle and repeat modes are kept in a shared preferences file and
 * applied to both the local playlist and the service's playlist. The service binding and all three
 * receivers are set up in onStart and released in onStop.
 */
package com.mivorio.dev710560.app784255;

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
 * Activity that is its own click listener for the transport buttons, its own row-click listener
 * and its own row context-menu builder. The PlaylistAdapter created in populateList receives this
 * activity three times for those roles.
 */
public class Audio301218 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from the permission request codes 1 to 3, so the two kinds of results never mix.
     */
    private final static int RESULT_SHOW_RINGTONE_SETTINGS = 50;
    /**
     * Passed as is to FallbackNames.getName to build the share text whenever a track yields no
     * description.
     */
    int shareTitleRes = -1;
    /**
     * Last text given to setTrackTitle. It is saved in instance state and restored in onCreate,
     * and several handlers compare it with the no_track string so the placeholder text is not
     * blanked when playback stops.
     */
    private String statusText = null;

    private static boolean firstRun = true;
    /**
     * One resolver shared by every instance of this activity; isParentReachable asks it whether
     * the parent named "material" can be reached.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Permission request codes. Each is also the value of pendingRequestCode while a request is
     * open and picks the RingtoneManager type in onRequestPermissionsResult and
     * requestFileAccessThenSet.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code and playlist position of an open ringtone, notification or alarm request.
     * pendingRingtoneType holds the row position taken from the context-menu item id, not a
     * RingtoneManager type. Both are -1 when nothing is pending, and onActivityResult resumes the
     * request only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast object reused by showToast, so a new shuffle or repeat message replaces the text
     * of the one on screen instead of queueing behind it.
     */
    private Toast statusToast = null;

    /**
     * Colours worked out in applyThemeColors. accentColor tints the transport buttons and
     * time/title text; iconTint tints the shuffle and repeat indicators while their mode is off.
     */
    private int toolbarSwatchColor;
    private int accentColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;

    /**
     * Filled in by playerConnection on connect. serviceBound records a live connection and
     * bindRequested a bind in flight; onStart checks both so it does not bind twice, and onStop
     * unbinds if either is set.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Views found lazily with findViewById and kept. onStop sets seekBar and titleView to null so
     * the next use looks them up again, and syncPlaybackUi looks up seekBar again on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flags that decide which row context-menu entries appear and which menu groups are acted on.
     * Ringtone, notification and alarm start disabled; share starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionShown = true;

    /**
     * State of the paused-time blink. The blinker runnable applies VISIBLE when true and INVISIBLE
     * when false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables it posts run on the thread that built the activity;
     * showTrackInfo relies on this to reach the dialogs from track-info listeners.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its fields and scroll view.
     */
    private View trackInfoView;
    /**
     * Text for the track-info dialog and its scroll offset. fillTrackInfo sets the text,
     * onPrepareDialog shows it, and it all goes through the instance-state bundle so the dialog
     * can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while progress dialog 3 is shown. It is stored as a
     * parcelable in instance state; in onCreate a non-null value sets gettingTrackInfo, which
     * changes the age passed to loadPlaylist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running background fetch for dialog 3. It is cancelled when that dialog is cancelled or the
     * activity is destroyed, and set to null by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URI compared in differsFromLastBadHtml. When a stream's URI equals it, dialog
     * 3 shows empty metadata right away instead of starting a MetadataTask. It is kept across
     * recreation in instance state.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable records whether the tracks must go through the playlist manager; it
     * controls saving in onStop and reloading in onRestart. pendingRefresh, when true, makes
     * populateList or a new service connection start track 0 and is then cleared.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean retainingInstance;

    /**
     * The list view and its layout manager, set up in onCreate. The scroll position is stored in
     * and restored from activity preferences under "listIndex".
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item is kept only when needRefreshAction is true. startProgressWhenReady records
     * a spinner asked for before the menu existed, so onCreateOptionsMenu can start it once the
     * item is found.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is open. Its OK and cancel handlers clear it, and while it is true
     * onSaveInstanceState records the dialog's scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Turns AudioService broadcasts into UI updates. Broadcasts are dropped unless the service is
     * playing this activity's playlist, so another playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                // AudioService state
                if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must be a PlaybackState name. Enum.valueOf throws on null or
                    // an unknown name, so a broadcast without a valid state ends this receiver
                    // with an exception.
                    String sState = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(sState)) {
                        case Stopped:
                            // onStop sets seekBar to null, so a Stopped broadcast that arrives
                            // before syncPlaybackUi runs again has to look it up first.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            // Stopping the blinker can leave the clock in its hidden phase, so the
                            // view is made visible again here, and likewise in the Preparing and
                            // Playing branches.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only when it is real track text. If it already
                            // shows the no_track placeholder, it is left as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Pausing starts the blinker so the current time flashes until
                            // playback resumes or stops.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                // While preparing, the title comes straight from the service, and
                                // the clock and bar go back to zero so the previous track's
                                // position is not shown.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // syncPlaybackUi reads duration and position again and schedules
                            // progressUpdater, which then updates the bar once a second for as
                            // long as the service reports playing.
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    // The adapter is refreshed after each state change so rows that show per-track
                    // state are redrawn. recyclerView is used without a null check and must have
                    // been set in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is used both as bar progress and as input to
                    // TimeFormatter, so it is in the same units as getPosition and getDuration; it
                    // defaults to 0 when absent.
                    if (seekBar != null) {
                        int newPos = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPos);
                        setCurrentTime(TimeFormatter.format(newPos));
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no_track placeholder. When the service
                    // is stopped and the title currently shows real text, the new text is blanked
                    // instead; for example, stopped with title "Song A" and a new text "Song B"
                    // gives an empty title.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update for a track change.
                } else if ("com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
                    // A service error message takes the place of the track title; a broadcast
                    // without a message changes nothing.
                    String error = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts. It reads the
     * action but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playlist manager broadcasts: a loaded or expanded playlist replaces the
            // current one, a failed load starts an expansion, and an expansion error stops the
            // refresh spinner.
            String action = intent.getAction();

            // Results are not acted on.
            if ("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it reflects whether the
                // service was playing the old list. It is also true when the service has no
                // playlist at all.
                boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // The stored shuffle and repeat modes win over any modes carried by the loaded
                // playlist, so the user's last choice survives a reload.
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                Playlist loaded = Audio301218_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // adoptPlaylist may move the new list's current index to the track the service
                    // is playing, so it must run before populateList draws the rows.
                    adoptPlaylist(playlist);

                    // Update the list view UI
                    populateList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // After a load the playlist is written straight back through the manager, and
                    // the call also makes it the manager's current playlist.
                    savePlaylist();

                    // Hands the new list to the service only when the service was already on this
                    // playlist or had none, so another screen's playback is left alone.
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    syncPlaybackUi();
                    // Reconnecting the UI to a paused service starts the blink again, matching
                    // what the Paused broadcast would have done.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays through the manager, which also starts the refresh spinner.
                refreshList();
            } else if ("com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as the load branch, except that nothing is saved here,
                // since refreshList asks the manager to save after expanding, and the refresh
                // spinner is stopped even if no playlist came back.
                boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                Playlist expanded = Audio301218_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    // Update the list view UI
                    populateList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name or valueOf throws. Only
                // ERROR_EXPANDING has a reaction, which is stopping the refresh spinner.
                String status = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache service broadcasts that takes no action on any of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Background pass that brings cache entries for this playlist in line with the disk and with
     * the player. The activity field must be set before execute, because every step reads through
     * it. The loop checks isCancelled between tracks, so onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio301218 activity;
        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;

            // Runs only while a playlist exists and the cache service is bound; otherwise nothing
            // changes and onPostExecute does not refresh.
            if (activity.playlist != null && activity.cacheService != null) {

                boolean autoDeleteOn = CacheSettings.isCachingEnabled();
                boolean autoDownloadOn = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is on another playlist, every row is compared with
                    // AudioItem.empty() instead of a real current item, and all playing or
                    // streaming marks for this list are cleared further down.
                    boolean playlistIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrackInfo = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            boolean deleteIt = false;
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrackInfo);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A completed entry is marked incomplete when caching is off, when
                                // its URI is missing or empty, or when its file is gone. For
                                // example, with caching on and the cached file deleted,
                                // file.exists() is false, setItemComplete(uri, false) runs and
                                // changed becomes true.
                                if (cacheItem.complete) {
                                    if (!autoDeleteOn || (activity.cacheService == null) ||
                                            uri == null || uri.length() == 0) {
                                        deleteIt = true;
                                    } else {
                                        String cachePath = activity.cacheService.getItemPath(uri);
                                        File file = new File(cachePath);
                                        if (!file.exists()) {
                                            deleteIt = true;
                                        }
                                    }
                                    if (deleteIt) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued entries start downloading, but
                                // only for downloadable items that are not live streams. Any other
                                // state only matters in the branch below.
                                if (autoDownloadOn && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A track still marked playing or streaming is set to STOPPED
                                    // unless it is the current track of the playlist the service
                                    // is playing.
                                    if (!playlistIsActive || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry is set from the player's live state.
                            // Streaming playback gives STREAMING, local playback gives PLAYING,
                            // and paused gives PAUSED; a stopped player leaves the entry as it is.
                            if (playlistIsActive && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the completeness check runs; no downloads start
                    // and no play states change.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            boolean deleteIt = false;
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (!autoDeleteOn || (activity.cacheService == null) ||
                                            uri == null || uri.length() == 0) {
                                        deleteIt = true;
                                    } else {
                                        String cachePath = activity.cacheService.getItemPath(uri);
                                        File file = new File(cachePath);
                                        if (!file.exists()) {
                                            deleteIt = true;
                                        }
                                    }
                                    if (deleteIt) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.cacheService;
            }


            // Returned boxed so onPostExecute can read it from the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when the pass changed something and was not cancelled, which
            // avoids a full adapter refresh on every run.
            boolean changed = ((Boolean)result).booleanValue();
            if (!this.isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheLoader cacheState;

    /**
     * Connection to AudioService. On connect it makes the service and this activity share one
     * playlist object whenever they hold the same playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder gives access to the service through serviceRef; the result is cast to
            // AudioService and used at once.
            ServiceBinder cBinder = (ServiceBinder) service;
            audioService = (AudioService) cBinder.serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();
            // A service found paused on connect starts the blink, the same as a Paused broadcast
            // would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // If the service already holds the same playlist, this activity switches to the
                // service's instance so indexes and order match what is playing. If the service's
                // list is empty or missing, it gets this activity's list instead, with autoplay
                // off.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh asked for before the service connected starts track 0 now, and only
                // once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are drawn from the stored modes after connecting.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; bindRequested is left set, so onStop still calls
            // unbindService.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On connect, the cache service loads this activity's cache file, which CacheSyncTask
            // then reads through hasItem and getItem.
            ServiceBinder cBinder = (ServiceBinder) service;
            cacheService =(AudioCacheService)cBinder.serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("Audio301218_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clears cacheBound and cacheState.
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Moves the seek bar and clock while playing. It posts itself again after 1000 ms only while
     * the service reports playing, so the chain ends on its own at pause or stop. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Toggles the current time display while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Tick body for the pause blink. blinkOn says which visibility to apply next and is
            // then flipped, so two ticks make one hidden/shown cycle; nothing happens while the
            // current-time view has not been looked up yet.
            TextView tv = currentTimeView;
            if (tv != null) {
                if (blinkOn) {
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Names of the possible parent activities, taken from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared resolver whether the parent named "material" can be reached from this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and a request is
     * pending, the storage-permission step runs next; if not, the pending request is dropped. The
     * superclass is always called afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_SHOW_RINGTONE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestFileAccessThenSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only calls the superclass.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons and mode indicators by view id. Play and pause go through
     * the service; previous and next only move the local cursor when the service is on another
     * playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            // Play gives the service this whole playlist and starts it at the playlist's current
            // index, or at 0 when there is no playlist. Nothing happens before the service has
            // connected.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            Audio301218.this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    String s = getAudioEventName();
                    s = getActivityTitleForAnalytics();

                }
            } else if (vid == R.id.pause) {
                // Pause and stop send the service's own action strings back to it; without a
                // connection they do nothing.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            Audio301218.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Audio301218.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (vid == R.id.prev) {
                // When the service plays this playlist it moves to the previous track itself.
                // Otherwise only the local cursor moves and the rows are redrawn, with no playback
                // started.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, Audio301218.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                // Same rule as previous. A local move is recorded as a MANUAL advance.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, Audio301218.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {

                // The shuffle indicator switches between only two modes and shows a toast
                // confirming the new one.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {

                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast for each step.
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other row plays at once through playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. The group id encodes the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info) and the item id carries the row position, which
     * onContextItemSelected reads back. Rows with invalid positions get no menu.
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
            // The ringtone entry also needs a phone radio; notification and alarm entries only
            // need their flags.
            if (ringtoneMenuEnabled && hasCellRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context actions by group id. Besides the groups built in
     * onCreateTrackMenu, it also handles 11 download and play, 12 download only, 13 cancel
     * download, 14 and 15 play, 16 pause, 17 stop, 18 rewind, and 19 delete the cached copy. An
     * item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position taken from the menu built in onCreateTrackMenu, so every
        // case below treats it as an index into the playlist.
        int which = item.getItemId();
        boolean handled;
        if (which != -1) {
            switch (item.getGroupId()) {
                // If settings can already be written, only the storage permission is needed;
                // otherwise the write-settings screen is asked for first and onActivityResult
                // continues the chain. The same two paths serve notification and alarm.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestFileAccessThenSet(REQUEST_RINGTONE, which);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_RINGTONE, which);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestFileAccessThenSet(REQUEST_NOTIFICATION, which);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_NOTIFICATION, which);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestFileAccessThenSet(REQUEST_ALARM, which);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_ALARM, which);
                        }
                    }
                    break;
                // Shares a text/plain message describing the row's track, falling back to a
                // generic "listening to" line when describeTrack gives nothing.
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(which);
                            if (item2 != null) {
                                String msg = describeTrack(item2);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            FallbackNames.getName(this, shareTitleRes));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                                sendIntent.setType("text/plain");
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;
                // Stores the row's item and shows progress dialog 3. onPrepareDialog for that
                // dialog starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(which);
                        if (item2 != null) {
                            pendingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play. The bound cache service is called directly; without it, the
                // cache service is started with a DOWNLOAD intent whose AUTOPLAY extra carries the
                // same choice.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(which);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item2.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                String s = getAudioEventName();
                                s = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Download only: same route as above with autoplay off. Live streams and items
                // that are not downloadable are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(which);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item2.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; with none, the request does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(which);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(which);
                    String s = getAudioEventName();
                    s = getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(which);
                    s = getAudioEventName();
                    s = getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause is sent only when this playlist is the service's and the row is its
                    // current track, so pausing another row does nothing.
                    if (audioService != null && playlist != null) {
                        boolean playlistWasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canJump = playlistWasPlaying && playlist.isCurrentIndex(which);
                        if (playlistWasPlaying && canJump) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null,
                                    Audio301218.this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playlistWasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canJump = playlistWasPlaying && playlist.isCurrentIndex(which);
                        if (playlistWasPlaying && canJump) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    Audio301218.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // Rewind seeks to zero only for the current track of the active playlist. The
                    // cache rank for the row's URI is reset whenever the cache service is bound,
                    // and the rows are redrawn after either change.
                    if (audioService != null && playlist != null) {
                        boolean playlistWasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canJump = playlistWasPlaying && playlist.isCurrentIndex(which);
                        boolean changed = false;
                        if (playlistWasPlaying && canJump) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemRank(playlist.getUri(which), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemRank(playlist.getUri(which), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy through the bound service or, without one, by
                    // starting the cache service with a DELETE intent.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(which);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group counts as handled even when its guard skipped the work, so those
            // items never reach the superclass.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, restores saved state, and gets
     * the playlist either from the resource arrays at once or through the playlist manager by
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio301218_activity_title);

        // The controls layout is put into the stub at runtime, and the stub is hidden if inflation
        // returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; later code uses it without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // Restores the track-info dialog state, the title, the refresh flags and the expandable
        // flag saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        boolean needToExpand = false;
        // Need to get playlist
        if (!Audio301218_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable playlist is loaded from its saved file: max
            // age 0 while a track-info dialog was open or being fetched, otherwise 86400000 ms,
            // one day. A playlist that is not expandable is built here from the resource arrays
            // and shown at once.
            needToExpand = Playlist.isExpandable(this, R.array.Audio301218_track_types,
                    R.array.Audio301218_track_files);
            playlistExpandable = needToExpand;
            if (needToExpand) {
                needRefreshAction = true;
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0l : 86400000l;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio301218/playlist_784255_710560_301218";
                Playlist.PlaylistExpander resourceExpander = expander.expand(this, R.array.Audio301218_track_files,
                        R.array.Audio301218_track_titles,
                        R.array.Audio301218_track_descriptions,
                        R.array.Audio301218_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                populateList();
            }
        } else {
            // When the manager is busy, the playlist will arrive by broadcast. Expandability is
            // worked out again only on a fresh start, since a restored bundle already holds it,
            // and the spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                needToExpand = Playlist.isExpandable(this, R.array.Audio301218_track_types,
                        R.array.Audio301218_track_files);
                playlistExpandable = needToExpand;
                needRefreshAction = needToExpand;
            }
            if (Audio301218_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showAd(this, ll, AdOptions.Style.DEFAULT);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no toolbar text colour yet, so colours come from the theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch(id) {
            // Dialog 2 shows the track info. Both OK and cancel clear showingTrackInfo, so a later
            // recreation does not reopen it.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the fetch,
            // forgets the pending item and removes the dialog, so the next showDialog(3) builds a
            // new one and onPrepareDialog starts a fresh fetch.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either pinned to the toolbar with its icon or removed. The refresh
        // item is kept only for playlists the manager expands, and a spinner asked for earlier
        // starts once the item is found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops the blinker and cancels any track-info fetch, then drops the service reference;
        // unbinding already happened in onStop.
        super.onDestroy();

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar actions. Shuffle items leave result false and so also reach the superclass;
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Refresh first stores the scroll position and player state, then expands the
                // playlist again through the manager.
                savePlaylistState();
                refreshList();
                String s = getAudioEventName();
                s = getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String msg = "";
                // See if we have a current track
                if (audioService != null && audioService.hasTrack()) {
                    // When the service has a track, the message uses its now-playing text and, for
                    // remote items, adds the URI after a space. Otherwise the playlist's last
                    // current item is described; if that gives nothing, the generic fallback line
                    // is used.
                    String newTitle = audioService.getNowPlayingText();
                    if (newTitle != null && newTitle.length() > 0 && !newTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, newTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentTrack.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // We have a last track played. Use that.
                        AudioItem item2 = playlist.getCurrentItem();
                        msg = describeTrack(item2);
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            FallbackNames.getName(this, shareTitleRes));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                result = true;
                break;
            // The stop menu item sends the service its stop action, the same as the stop button.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Audio301218.this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and current track in preferences even
        // when the activity is never stopped.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields. Each optional section, its heading and divider
        // are shown only when its text is non-empty and hidden with GONE otherwise, so empty
        // sections take no space.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading;
                View line;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable because the description's
                        // height is not known until layout has run.
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that fits the item. Live streams use a MetadataTask unless
            // the URI matches lastBadHtml, assets use an AssetInfoTask on a file descriptor, and
            // other items use a FileInfoTask; each reports back through a listener that ends in
            // showTrackInfo.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new Audio301218_MetadataListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio301218_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        // Asset
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String trackPath = item.uri;
                            // Asset paths are relative to the playlist folder when it has one; for
                            // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                trackPath = path + "/" + trackPath;
                            }
                            assetTask.execute(getAssets().openFd(trackPath));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and a runnable
                            // is posted to show the track without extra metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio301218_ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, a toast runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio301218_ToastRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. An
     * unexpected mode falls through to sequential or off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkId;
                switch (loadShuffleMode()) {
                    case SHUFFLE:
                        checkId = R.id.shuffle_mode_on;
                        break;
                    default:
                    case SEQUENTIAL:
                        checkId = R.id.shuffle_mode_off;
                        break;
                }
                MenuItem m = submenu.findItem(checkId);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkId;
                switch (loadRepeatMode()) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem m = submenu.findItem(checkId);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request was interrupted, counts as a denial. The
        // stored row position picks the track and the request code picks the sound type.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, even for codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only playlists the manager expands are checked. A finished expansion triggers a new
        // expansion and refresh, and a saved playlist is reloaded with the one-day age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio301218_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshList();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000l);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the pending request so a write-settings result that arrives after recreation
        // can still continue.
        pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
        pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets retainingInstance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the pending request, the dialog text and flags. The dialog's scroll offset is read
        // from the view only while the dialog is showing; otherwise the last stored offset is
        // saved.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingRingtoneType", pendingRingtoneType);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent. bindRequested prevents a second bind while the first is still
        // connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null,
                    Audio301218.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none exists, and onStop sets it back
        // to null, so each is registered exactly once per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Updates the seek bar right away in case the service is already connected.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is still saving or expanding, so a
        // save does not overlap a running job.
        if (playlistExpandable && !Audio301218_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when connected or when a bind is still pending, then clears both flags so the
        // next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Drops cached views so they are looked up again after restart, and stops the refresh
        // spinner.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackColor, int toolbarTextColor) {
        // -1 means no toolbar background colour; otherwise it also becomes the controls'
        // background. The text colour goes to applyThemeColors, where -1 falls back to the theme.
        if (toolbarBackColor != -1) {
            toolbarSwatchColor = toolbarBackColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Turns a RingtoneManager type into a label for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int which) {
        String result;
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return result;
    }

    /**
     * Takes no action.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * saved row. A pending refresh plays track 0 only when the service is stopped, or paused on
     * some other playlist.
     */
    private void populateList() {
        if (recyclerView != null) {
            PlaylistAdapter adapter = null;
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio301218));
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int saveIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(saveIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playlistWasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistWasPlaying) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // The player state name and current index are stored beside the scroll
                        // position; the commit writes synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the allowed age in milliseconds;
     * the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.action.LOAD", null,
                this, Audio301218_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301218_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a playlist with this screen's id, modes and owner and makes it the manager's current
     * playlist, then asks the manager to fill it from the resource arrays and save it. The spinner
     * runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void refreshList() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio301218_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio301218/playlist_784255_710560_301218";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio301218_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301218_track_files);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301218_track_titles);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301218_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301218_track_types);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301218_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Works out accentColor and iconTint and applies them. With -1, the accent is the text colour
     * of the toolbar theme, and it keeps its previous value when no theme attribute resolves;
     * iconTint is the theme's secondary colour for that accent.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int tt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tt != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, tt));
            }
        } else {
            accentColor = foregroundColor;
        }
        iconTint = accentColor;
        int tt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tt != 0) {
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, tt), accentColor);
        }
        ImageView imgButton = (ImageView) findViewById(R.id.play);
        if (imgButton != null) {
            imgButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgButton = (ImageView) findViewById(R.id.pause);
        if (imgButton != null) {
            imgButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imgButton = (ImageView)findViewById(R.id.prev);
        if (imgButton != null) {
            imgButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgButton = (ImageView)findViewById(R.id.next);
        if (imgButton != null) {
            imgButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE. When it is already granted,
     * the sound is set at once and the pending request cleared; otherwise a rationale dialog or
     * the system prompt follows, and onRequestPermissionsResult finishes the job.
     */
    private void requestFileAccessThenSet(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is used here, which is the value
                                        // set at the top of this method while the dialog is open.
                                        ActivityCompat.requestPermissions(Audio301218.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch(requestCode) {
                case REQUEST_RINGTONE:
                    setTrackAs(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setTrackAs(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setTrackAs(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * First step when settings cannot be written: confirming opens the system write-settings
     * screen for this package, and onActivityResult continues under RESULT_SHOW_RINGTONE_SETTINGS;
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
                                startActivityForResult(intent, RESULT_SHOW_RINGTONE_SETTINGS);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Before Android M no runtime check exists, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Counts as having a radio unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having one.
     */
    private boolean hasCellRadio() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Hands a new playlist to the service while keeping its place. When the service holds another
     * version of the same playlist, the new list's current index moves to the track being played,
     * matched first by item and then by URI. When the service holds a different playlist, it is
     * left alone.
     */
    private void adoptPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.equals(playlist)) {
                    if (serviceList.isSamePlaylist(newList)) {
                        // Can adopt. Adjust index if necessary.
                        int serviceTrack = serviceList.getCurrentIndex();
                        // For example, if the service is at index 3 on item X and X sits at index
                        // 5 in the new list, the new list's current index becomes 5.
                        AudioItem newItem = null;
                        boolean needAdjustment = true;
                        if (serviceTrack != -1) {
                            newItem = serviceList.getItem(serviceTrack);
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (AudioItem.areSame(newItem, currentItem)) {
                                needAdjustment = false;
                            }
                        }
                        if (needAdjustment) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            serviceTrack = -1;
                            if (currentItem != null) {
                                serviceTrack = newList.indexOfItem(currentItem);
                                if (serviceTrack == -1) {
                                    // See if we can find a track with the same source
                                    String to = currentItem.uri;
                                    serviceTrack = newList.indexOfUri(to);
                                }
                            }
                        }
                        if (newList.isValidIndex(serviceTrack)) {
                            newList.setCurrentIndex(serviceTrack);
                        }
                    } else {
                        return;
                    }
                }
                // The service's playback state is copied into the new list before it is handed
                // over, so rows can draw the right state.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. The stored string must be a
     * ShuffleMode name, since valueOf throws on anything else.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String sMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(sMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Sets the mode on the local list and the service list, shuffling each only when turning
     * shuffle on, then updates the indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                Playlist audioPlaylist = this.playlist;
                if (audioPlaylist != null) {
                    // When the service list already has the local order, as when both fields hold
                    // one instance after onServiceConnected, it is not shuffled a second time.
                    if (!serviceList.hasSameOrder(audioPlaylist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the one reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. As with shuffle, a stored value that is not
     * a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String sMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(sMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * Shuffle on keeps the current drawable and switches to accentColor; off, and any other value,
     * resets the drawable and uses iconTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is given to the service through setRepeatMode instead of being set on
     * its playlist; the local list, indicator and preferences are updated the same way.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK uses its own drawable. Both repeating modes end with the accent tint, while off
     * uses iconTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist; most playback UI updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The manager reads the playlist through its static current-playlist slot, so the slot is
     * filled before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301218.PlaylistManager.action.SAVE", null,
                this, Audio301218_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301218_playlist.json");
        Audio301218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Points the seek bar at the service. The bar works only while this playlist is the service's;
     * its maximum is the track duration, and -1 values show 0:00. A new change listener is set on
     * every call.
     */
    private void syncPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int len = audioService.getDuration();
                    if (len != -1) {
                        setTotalTime(TimeFormatter.format(len));
                    } else {
                        setTotalTime("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on the active playlist; the clock
                        // follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {

                    }
                });

                // Play and pause visibility come from the service's state whenever the playlist is
                // active.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Also stores the text in statusText, which is saved across recreation and checked by the
     * receivers.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * False for a null link; otherwise true unless the link equals lastBadHtml.
     */
    private boolean differsFromLastBadHtml(String link) {
        return link != null && !link.equals(lastBadHtml);
    }

    /**
     * Exactly one of play and pause is visible, and pause only while playing this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean displayPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the row current and, when the adapter has an item there and the service is bound,
     * hands the service the playlist and starts playback at that index. titleView is cleared so
     * syncPlaybackUi fetches the title again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
        AudioItem foundItem = null;
        if (playlistAdapter != null) {
            foundItem = (AudioItem)playlistAdapter.getItem(index);
        }

        if (foundItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        Audio301218.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                titleView = null;
                // If the connection has dropped, the service is bound again with the same intent
                // and the UI is updated from onServiceConnected; otherwise it is updated at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    private String describeTrack(AudioItem item2) {
        String msg;
        if (item2 != null) {
            msg = item2.title;
            if (msg != null && msg.length() > 0) {
                String album = item2.album;
                String artist = item2.artist;
                String year = item2.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Adds album, artist and year in brackets, in that order, leaving out empty ones;
                // for example "Song (Album, 1999)". Remote items then get their URI after a space.
                if (hasAlbum || hasArtist || hasYear) {
                    msg += " (";
                    if (hasAlbum) {
                        msg += album;
                        if (hasArtist) {
                            msg += ", " + artist;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasArtist) {
                        msg += artist;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasYear) {
                        msg += year;
                    }
                    msg += ")";
                }
                if (item2.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item2.uri;
                }
            } else {
                // Track has no title
                msg = item2.uri;
                // A track with no title is described by its URI alone, or by nothing when that is
                // empty.
                if (msg != null && msg.length() > 0) {
                    msg = item2.uri;
                } else {
                    msg = "";
                }
            }
        } else {
            msg = "";
        }
        // Any non-empty description is wrapped in the listening_to string; an empty one stays
        // empty so callers can use their fallback.
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

    @Override
    protected void setContentView() {
        // Layout this activity uses.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type label the superclass uses for analytics.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301218_activity_title);
    }

    /**
     * If the menu is not built yet, the spinner request is remembered and onCreateOptionsMenu
     * starts it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a remembered request, so a later menu build does not start a spinner.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Called by the track-info listeners when a fetch ends. The dialog work is posted to the
     * handler, where progress dialog 3 is removed and dialog 2 is filled and shown from the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata, the stream's song title is placed under the item title after two line
     * separators, and an online/offline line with listener and bitrate figures fills the shoutcast
     * section. Artist, album and year are always cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String online = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = online +
                    newLine +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void setTrackAs(int which, final int ringtoneType) {
        // Sets a row's track as a system sound through SetRingtoneService. It needs mounted
        // external storage and a valid row; live streams are refused, and ringtones also need a
        // phone radio. Each refusal is shown as a toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem foundItem;
                if (playlist.isValidIndex(which)) {
                    foundItem = playlist.getItem(which);
                } else {
                    foundItem = null;
                }
                if (foundItem != null) {
                    if (foundItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type; its result broadcasts reach SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", foundItem);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or outside
     * taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceller) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(msg).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(canceller);
        android.support.v7.app.AlertDialog dlg = builder.create();
        dlg.show();
    }
}
