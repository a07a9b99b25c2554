/*
 * Runs a screen that lists a playlist of audio tracks and drives a separately bound AudioService
 * through start intents. It mirrors the service's state in a seek bar, play and pause buttons, a
 * blinking time label and a track title. The playlist is either built in place from resource
 * arrays or, when expandable, loaded and expanded by Audio301269_PlaylistManager, whose broadcasts
 * replace the activity's playlist and hand it to the service. Player broadcasts flow back through
 * AudioServiceReceiver and are acted on only while the service holds this screen's playlist. A
 * track-info lookup starts when progress dialog 3 is prepared, and its listener fills the fields
 * that dialog 2 later shows; repeat and shuffle modes persist in shared preferences and are
 * reapplied whenever the playlist is replaced.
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

/**
 * A scrollable list of audio
 */
public class Audio301269 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstRun = true;
    /** The current activity helper. */
    private static final MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Background pass over the playlist that reconciles each item's cache record with the files on
     * disk and with what the player service is doing. doInBackground returns a Boolean saying
     * whether any record changed, and onPostExecute uses it on the UI thread to decide whether the
     * list must redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio301269 activity;

        public CacheSyncTask(Audio301269 act) {
            super();
            activity = act;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistHasChanges;
            // With no playlist or no bound cache service there is nothing to reconcile, so the
            // task falls through to report no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // When the player service is bound, records are also corrected for playback state;
                // without it only the completeness check in the loop below runs.
                if (activity.audioService != null) {
                    // If the service is playing some other playlist, the comparison item is
                    // AudioItem.empty(), so no entry in this list matches as the playing one.
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    playlistHasChanges = false;
                    // isCancelled is checked on every pass, so the cancel(true) in onStop ends the
                    // loop between items instead of after the whole list.
                    for (int i = 0; i < playlistLength && ! isCancelled(); ++i) {
                        AudioItem ithItem = activity.playlist.getItem(i);
                        if (ithItem == null) { continue; }
                        String uri = ithItem.uri;
                        boolean isPlaying = ithItem.matches(item);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cit = activity.cacheService.getItem(uri);
                            // A record marked complete is reset to incomplete when caching is
                            // turned off or its cached file no longer exists. For example, a track
                            // whose file was deleted goes from complete true to false, and the
                            // flag makes the list redraw.
                            if (cit.complete && ! (cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setItemComplete(uri, false);
                                playlistHasChanges = true;
                            }
                            CacheItem.CacheState state = cit.state;
                            // With auto-download on, queued items start downloading, but only
                            // those that are downloadable and not live streams, using the same
                            // arguments as the cache-only menu action.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (ithItem.isDownloadable() && ! ithItem.type.isLiveStream()) {
                                    activity.cacheService.startDownload(ithItem.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (! playlistPlaying || ! isPlaying)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                playlistHasChanges = true;
                            }
                        }
                        // The current item's record is then overwritten from live service state:
                        // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                        // service state leaves the record as the steps above set it.
                        if (playlistPlaying && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                playlistHasChanges = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                playlistHasChanges = true;
                            }
                        }
                    }
                } else {
                    int playlistLength = activity.playlist.size();
                    playlistHasChanges = false;
                    for (int i = 0; i < playlistLength && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).complete
                                && ! (cachingEnabled && activity.isCachedFileAvailable(uri))) {
                            activity.cacheService.setItemComplete(uri, false);
                            playlistHasChanges = true;
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                playlistHasChanges = false;
            }
            // The result is boxed because the raw AsyncTask type makes the return value an Object;
            // onPostExecute casts it back to Boolean.
            return new Boolean(playlistHasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // Runs on the UI thread. The adapter is refreshed only for a run that was not
            // cancelled, changed at least one record, and still has a list to redraw.
            Boolean isChanged = (Boolean) changed;
            if (! isCancelled() && isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running reconciliation pass, if any; onStop cancels it and clears the field so no result
     * arrives after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Text shown by track-info dialog 2. setTrackInfo or the info listeners fill these fields,
     * onPrepareDialog copies them into the view, and they are saved and restored across recreation
     * under the TrackInfo keys.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoDetails;
    String infoDescription;
    /**
     * Vertical scroll of the dialog's description. It is captured in onSaveInstanceState while
     * dialog 2 is showing, reapplied by onPrepareDialog, and reset to 0 for each new lookup so a
     * new description opens at the top.
     */
    int infoScrollY;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read later by onPrepareDialog and
     * onSaveInstanceState to fill it and capture its scroll.
     */
    private View infoView;

    /**
     * Item whose info is being fetched. It is set before progress dialog 3 is shown and cleared
     * when the lookup ends or is cancelled; it is saved as a parcelable so a recreated activity
     * knows a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so that cancelling dialog 3 or destroying the activity can
     * stop it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a write from any thread is seen by the UI thread. isNewHtml compares a stream
     * URI with it to decide whether to fetch metadata, and it survives recreation under the
     * LastBad7Html key.
     */
    volatile String errorMessage;
    /**
     * True while dialog 2 should show track info. Its OK button or a cancel clears it, it is saved
     * across recreation, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Last text passed to setTrackTitle. It is saved as StatusText, and it is compared with the
     * no-track string to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * Whether the track list must be expanded by the playlist manager instead of being built in
     * place. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList plays track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean pendingSync;
    /**
     * The activity's playlist. It may be null while loading, and load or expand broadcasts replace
     * it with the manager's current playlist.
     */
    private Playlist playlist;
    /**
     * Bound player service, set when the connection is made and cleared in onDestroy. The code
     * checks it for null before use because binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * Connection for the player service. On connect it wires up the controls, resumes blinking if
     * the service is paused, and reconciles playlists: the service's non-empty list is adopted
     * when it matches this screen's list, and an empty service is given this screen's list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            bindPlayerControls();

            // A paused track is shown by making the current-time label blink.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // The service already has a playlist; use it if it matches the activity playlist.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Adopting the service's instance means both now share one Playlist
                        // object, so index changes made by the service show in this list.
                        playlist = serviceList;
                        // The same reset of startIndex and autoplay is made in playTrack and in
                        // the pause and stop menu actions whenever the service is handed a list.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no playlist set. Set it from the activity playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A deferred start that was waiting for the service begins at track 0 now that the
                // playlist is in place.
                if (pendingSync) {
                    playTrack(0);
                    pendingSync = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    /**
     * serviceBinding marks a bind request in flight so onStart does not bind twice. It stays true
     * after connecting, and onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;

    /**
     * Toggles the current-time label between visible and invisible on each Blinker tick, which
     * makes the paused position flash. stopBlinking stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker (
        new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // blinkOn holds the visibility to apply on this tick and flips after it, so
                    // consecutive ticks alternate shown and hidden.
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = ! blinkOn;
                }
            }
        });
    /**
     * Updates the seek bar and elapsed time from the service once, then reposts itself every 1000
     * ms while the service reports playing. The loop therefore ends by itself on pause or stop,
     * and bindPlayerControls starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            final AudioService service = audioService;
            if (service != null && seekBar != null) {
                int pos = service.getPosition();
                // A position of -1 from the service means no position, and the time label shows
                // 0:00 instead of a formatted value.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (service.isPlaying()) {
                    // Keep updating every second while the track is playing.
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Asks Audio301269_PlaylistManager to load the saved playlist JSON. maxAgeMillis is passed
     * through: onCreate passes 0 when an info dialog needs restoring, otherwise 86400000 ms, which
     * is 24 hours. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent svc = new Intent("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.action.LOAD", null, this, Audio301269_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301269_playlist.json");
        svc.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svc);
    }

    /**
     * Builds the string audio_event by lower-casing the literal and appending _event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looks the label up on first use and caches it; if the layout has no such view the text is
     * dropped.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) { currentTimeView = (TextView) findViewById(R.id.time_current); }
        if (currentTimeView != null) { currentTimeView.setText(currentTime); }
    }

    /**
     * The controls which allow the user to play/pause the playback and perform seek related operations.
     */
    private SeekBar seekBar;
    /**
     * Views looked up on first use and then cached. onStop clears trackTitleView and seekBar so
     * the next start finds them again in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to FallbackNames.getName when a share message would otherwise be empty; it defaults
     * to -1.
     */
    int fallbackId = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position waiting for a permission
     * result, with -1 meaning none. Both are saved across recreation and reset after each
     * permission outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Read from preferences in onStart each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Handles player broadcasts. Every broadcast is ignored unless the service is playing this
     * activity's playlist, so playback started from another screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)  {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws on an
                    // unknown name and on a missing one.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the service's now-playing text and the pause button,
                        // stops blinking, and resets the bar and time to zero before the new track
                        // starts.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets progress and shows the play button. The title is blanked
                        // unless it already shows the no-track string; for example, a stopped
                        // track's name is cleared instead of being left on screen.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            String noTrackStr = getString(R.string.no_track);
                            if (statusText != null && ! statusText.equals(noTrackStr)) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing rebinds the controls, which reads the new duration and position
                        // and restarts the once-a-second progress loop.
                        case Playing:
                            bindPlayerControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // recyclerView is set in onCreate, which runs before onStart registers this
                    // receiver. Every state change then redraws all rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no-track string. While the service is
                    // stopped, a non-empty text is replaced by an empty title, unless the title
                    // already shows no-track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            String noTrackStr = getString(R.string.no_track);
                            if (statusText != null && ! statusText.equals(noTrackStr)) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if (! "com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this branch; TRACK_CHANGED is excluded and
                    // takes no action. An ERROR with a message replaces the title with that
                    // message.
                    final String message = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)  {
            String action = intent.getAction();

            if (! "com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)  {
        }
    }

    /**
     * Receives playlist manager results. Loaded and expanded playlists replace this screen's
     * playlist with the manager's current one, carry over the persisted repeat and shuffle modes,
     * and go to the service. A failed load starts an expansion from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)  {
            // updateService becomes false when there is no service or the service holds a
            // different non-null playlist, so playback of another list is not replaced.
            boolean updateService = true;
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Keep the repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through a static current playlist, not through
                // the intent. A null value leaves the screen unchanged.
                final Playlist pmp = Audio301269_PlaylistManager.getCurrentPlaylist();
                if (pmp != null) {
                    playlist = pmp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList so the current index copied from the service's track
                    // is the one the list shows.
                    syncServicePlaylist(playlist);

                    // Change the list items
                    refreshList();
                    updateModeIcons();

                    // Save the playlist content immediately.
                    savePlaylist();

                    // audioService is non-null here, because updateService stays true only when
                    // the service exists.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindPlayerControls();
                    // Resumes the blinking time label for a paused service, as the service
                    // connection does.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding. The refresh
                // spinner is then hidden.
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Keep the repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist pmp = Audio301269_PlaylistManager.getCurrentPlaylist();
                if (pmp != null) {
                    playlist = pmp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Change the list items
                    refreshList();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden even when no playlist came back, so the spinner does not keep running.
                hideRefreshAction();
            } else if (! "com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED takes no action. For an ERROR, the STATUS extra must name a
                // PlaylistStatus constant; ERROR_EXPANDING stops the spinner and other statuses
                // are ignored.
                String statusAsString = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (statusAsString != null) {
                    switch (PlaylistStatus.valueOf(statusAsString)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Switches for the optional context-menu entries and the toolbar share item. As initialised,
     * the ringtone, notification and alarm entries are off and both share options are on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkOn = false;

    /**
     * Created while the activity is built on the main thread, so runnables posted to it run on the
     * main thread, where dialogs can be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Tints for the main controls and for the mode indicators. applyTheme replaces both in
     * onCreate and again when the toolbar swatch is ready.
     */
    private int primaryColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * One Toast is reused for mode messages; showToast only changes its text before showing it.
     */
    private Toast toast = null;

    /**
     * Refresh menu item, non-null only while the options menu includes it. Until the menu exists,
     * showRefreshAction records its request in startProgressPending.
     */
    private MenuItem refreshItem;

    private int displayRotation = -1;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect, it points the cache service at this screen's cache file. On disconnect, it
     * clears the bound flag and cacheLoader but keeps the cacheService reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCacheFile("Audio301269_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private CacheLoader cacheLoader;

    /**
     * startProgressPending records a spinner request made before the refresh item existed.
     * needRefresh decides whether the menu keeps the refresh item. Both survive recreation.
     */
    private boolean startProgressPending;
    private boolean needRefresh;

    /**
     * The bound recyclerView that displays the list of audio.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager that lays out each audio item in the list.
     */
    protected LinearLayoutManager layoutManager;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301269_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when the caller says a
     * track is active and the service is playing this playlist; otherwise play shows. For example,
     * a Paused broadcast passes false, so play shows.
     */
    private void updatePlayPauseButtons(boolean isTrackChanging) {
        boolean isAlbumPlaying = isTrackChanging && isPlayingPlaylist();

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (isAlbumPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (isAlbumPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the manager's current playlist from an expander that holds only this list's id, modes
     * and owner class. It then asks the manager to expand from the four resource arrays and save
     * the result to the JSON file. The spinner stays on until PLAYLIST_EXPANDED or an expansion
     * error arrives.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301269_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio301269/playlist_784255_710560_301269";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;

        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();

        pe.ownerClassName = this.getClass().getName();
        Audio301269_PlaylistManager.setCurrentPlaylist(pe.build());

        svc.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301269_track_files);
        svc.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301269_track_titles);
        svc.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301269_track_descriptions);
        svc.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301269_track_types);

        svc.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301269_playlist.json");
        svc.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(svc);

        showRefreshAction();
    }

    /**
     * True only for a non-null value that differs from errorMessage; null always gives false.
     */
    private boolean isNewHtml(String html) {
        // For example, with errorMessage null and html set to a stream URI the result is true;
        // with html equal to errorMessage it is false.
        boolean result = html != null && ! html.equals(errorMessage);
        return result;
    }

    /**
     * Completes a metadata lookup from any thread. The task fields are cleared at once, and the
     * dialog swap is posted to the main thread. Passing TrackMetadata.empty() fills the dialog
     * with only the item's title and description.
     */
    void updateTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Progress dialog 3 is removed before dialog 2 is shown, so only one of them
                    // is up at a time. infoScrollY is reset so the new description opens at the
                    // top.
                    removeDialog(3);
                    setTrackInfo(item, trackMetadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from stream metadata. With real metadata, the title is the item
     * title, a blank line, then the song title, and the details list the server status, listeners,
     * peak, maximum and bitrate, one per line. With null or the empty instance only the title and
     * description are set. Artist, album and year are always blanked.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
        // Compared by identity, so only the instance that empty() returns counts as no data.
        boolean success = trackMetadata != null && trackMetadata != TrackMetadata.empty();
        if (success) {
            String newline = System.getProperty("line.separator");
            String titleText = item.title;
            String trackTitle = trackMetadata.getSongTitle();
            // getSongTitle must not return null here. An empty title keeps the item title alone.
            boolean hasTitle = trackTitle.length() > 0;
            if (hasTitle) {
                titleText = item.title + newline + newline + trackTitle;
            }
            // online is read as a flag: any non-zero value shows the online string.
            String serverStatus = (trackMetadata.online != 0) ? getString(R.string.metadata_status_online): getString(R.string.metadata_status_offline);
            int currentListeners = trackMetadata.currentListeners;
            int peakListeners = trackMetadata.peakListeners;
            int maxListeners = trackMetadata.maxListeners;
            int nominalBitrate = trackMetadata.bitrate;
            int uniqueListeners = trackMetadata.uniqueListeners;
            String shoutstatusText = serverStatus + newline
                    + getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, maxListeners) + newline
                    + getString(R.string.metadata_bitrate, nominalBitrate);

            infoTitle = titleText;
            infoDetails = shoutstatusText;
        } else {
            infoTitle = item.title;
            infoDetails = "";
        }
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request 50 returns from the system write-settings screen. If write access is now granted,
     * the sound action saved by requestWriteSettings resumes through startSetSound. Otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    startSetSound(pendingRequestCode, pendingPosition);
                }
            } else {
                // Permission denied
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles taps on the music controls. Play hands this screen's playlist to the service and
     * starts it at the playlist's current index. Pause and stop only send the service's actions.
     * Prev and next go through the service when it plays this list; otherwise they move the list's
     * own index and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                AudioService a = audioService;
                if (a != null) {
                    a.setPlaylist(playlist);
                    a.startIndex = 0;

                    Intent intent = new Intent(a.getPlayAction(), null, this, a.getClass());
                    // The index falls back to 0 when no playlist is loaded.
                    int idx = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", idx);
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                AudioService a = audioService;
                if (a != null) {
                    final String action = a.getPauseAction();
                    startService(new Intent(action, null, this, a.getClass()));
                }
            } else if (id == R.id.stop) {
                AudioService a = audioService;
                if (a != null) {
                    final String action = a.getStopAction();
                    startService(new Intent(action, null, this, a.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    final String action = audioService.getPreviousAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final String action = audioService.getNextAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, and
                // each change shows a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                    default:
                        break;
                    }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the row position as its item id,
     * which onContextItemSelected reads back. Track info needs a non-null item, the ringtone entry
     * also needs a telephony-capable device, and the other entries follow the feature switches.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) { menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone); }

            if (notificationEnabled) { menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound); }
            if (alarmEnabled) { menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound); }
            if (shareEnabled) { menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share); }
        }
    }

    /**
     * Group ids choose the action in onContextItemSelected, while the item id of each entry holds
     * the row position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ALT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Routes a context selection by group id. Any handled group returns true, even when its
     * feature is off or the item is missing. Unknown groups, and items whose id is -1, go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs write-settings access first. Without it,
                // requestWriteSettings explains why and opens the system screen, and
                // onActivityResult continues later. Type 1 is ringtone, 2 notification and 3
                // alarm.
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            startSetSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startSetSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startSetSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        // The share text comes from describeItem. When that is empty, a
                        // listening-to line naming the fallback call sign is used instead.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    final String callSign = FallbackNames.getName(this, fallbackId);
                                    message =  getString(R.string.listening_to, callSign);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Only records the item and opens progress dialog 3; the lookup itself starts in
                // onPrepareDialog when the dialog is prepared.
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads go straight to the bound cache service, or as a DOWNLOAD start intent
                // when it is not bound. Live streams and non-downloadable items are skipped.
                // Cache-and-play asks for autoplay and the cache-only entry below does not.
                case MENU_GROUP_CACHE_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent svc = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
                                svc.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                                startService(svc);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case MENU_GROUP_CACHE_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent svc = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
                                svc.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                                startService(svc);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; there is no intent route
                // for it.
                case MENU_GROUP_CANCEL_CACHE: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both play groups start the chosen row the same way as a tap on it.
                case MENU_GROUP_PLAY: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_PLAY_ALT: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop apply only to the row that is the current track of the playlist
                // the service is playing; any other row does nothing.
                case MENU_GROUP_PAUSE: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Restart seeks to 0 when the row is the service's current track. Whenever a cache
                // service is bound, the row's cache rank is reset to 0. The list redraws only when
                // one of these happened.
                case MENU_GROUP_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemRank(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemRank(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletion goes through a DELETE start intent when the cache service is not bound.
                case MENU_GROUP_DELETE_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent svc = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
                                startService(svc);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups return the superclass result directly and skip result = true.
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the control bar, wires the buttons and list, and restores track-info and menu
     * state. It then gets a playlist: built in place from the resource arrays when the list does
     * not expand, or loaded through the manager when it does. If the manager is already loading or
     * expanding, only the refresh state is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio301269_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            int layoutWithoutId = R.layout.music_controls;
            musicControls.setLayoutResource(layoutWithoutId);
            // NO_ID leaves the inflated root's own id unchanged instead of assigning a new one.
            musicControls.setInflatedId(View.NO_ID);
            View inflaters = musicControls.inflate();
            if (inflaters == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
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
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasGettingTrackInfo = false;
        // Track-info state is restored before the playlist request, because a pending or visible
        // info dialog forces a fresh load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys here must match those written in onSaveInstanceState.
            errorMessage = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was in progress when the previous instance was
            // destroyed.
            if (trackInfoItem != null) { wasGettingTrackInfo = true; }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoDetails = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) { setTrackTitle(statusText); }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingSync = false;

        // With the manager idle, decide from the resource arrays whether the list must be
        // expanded.
        if (! Audio301269_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio301269_track_types, R.array.Audio301269_track_files);

            if (! playlistExpandable) {
                // The track list does not expand, so the playlist is built from the resource arrays.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio301269/playlist_784255_710560_301269";
                Playlist.PlaylistExpander loaded = pe.expand(this, R.array.Audio301269_track_files, R.array.Audio301269_track_titles, R.array.Audio301269_track_descriptions, R.array.Audio301269_track_types);
                // Built synchronously, so the list shows at once without waiting for a broadcast.
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;

                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();

                loaded.ownerClassName = this.getClass().getName();

                playlist = loaded.build();
                refreshList();
            } else {
                // Expandable lists keep the refresh menu item.
                needRefresh = true;

                long maxAge = 86400000L;
                // The saved list is accepted if it is up to 24 hours old. A max age of 0 is used
                // while an info dialog is being restored.
                if (showingTrackInfo || wasGettingTrackInfo) { maxAge = 0; }
                loadPlaylist(maxAge);
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are recomputed. A
            // running expansion shows the spinner, which is deferred until the menu exists if
            // needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio301269_track_types, R.array.Audio301269_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio301269_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Style.DEFAULT);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyTheme to take colours from the toolbar theme, because no swatch is
        // available yet.
        applyTheme(-1);
    }

    /**
     * Counts as a phone when the telephony service is missing or reports any phone type other than
     * NONE, so a missing service still allows the ringtone entry.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the two managed dialogs. Dialog 2 is the track-info view, and both its OK button and
     * a cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running lookup. onPrepareDialog fills both each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case(2): {
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case(3): {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a running lookup is cancelled. removeDialog discards the dialog so
                        // the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share item is shown as an action when enabled and removed otherwise. The refresh item is
     * kept only when needRefresh is true, and a spinner requested earlier is applied now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup, so its result is not delivered to a destroyed activity, and
     * drops the service reference. Unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Repeat items need a playlist. Shuffle items apply without one but leave result false, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else if (id == R.id.shuffle_mode_on) {
            // result stays false here even though the mode was changed.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.stop) {
            final AudioService a = audioService;
            if (a != null) {
                final String action = a.getStopAction();
                startService(new Intent(action, null, this, a.getClass()));
            }
            result = true;
        }
        else if (id == R.id.refresh) {
            // Refresh saves the scroll position, then expands the list again from the resources,
            // replacing the saved copy.
            saveListIndex();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }
        else if (id == R.id.share) {
            // Prefers the service's now-playing text and appends the URI for remote items.
            // Otherwise it describes the playlist's current item. An empty result falls back to
            // the call-sign line. For example, a remote track named X gives the listening-to text
            // for X, a space, then its URI.
            String message = "";
            final AudioService a = audioService;
            if (a != null && a.hasTrack()) {
                String trackName = a.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = a.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (message.length() > 0) message += " ";
                    message += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used only when the service has no track and the playlist has a current index.
                message = describeItem(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
                final String callSign = FallbackNames.getName(this, fallbackId);
                message =  getString(R.string.listening_to, callSign);
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll, player state and current index each time the screen loses the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListIndex();

        retainingInstance = false;
    }

    /**
     * For dialog 2, copies the info fields into the view and hides the heading, divider and text
     * of each empty field. For dialog 3, starts the lookup for trackInfoItem: metadata for live
     * streams, and asset or file tag reading for other items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the no-title string instead of hiding the row.
                    if (infoTitle != null && infoTitle.length() > 0) {
                        titleTextView.setText(infoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section below follows the same rule: a null or empty value hides
                // its heading, line and text, and a non-empty value shows all three.
                View artistHeadingView = infoView.findViewById(R.id.artist_heading);
                View artistLineView = infoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeadingView != null) { artistHeadingView.setVisibility(View.VISIBLE); }
                    if (artistLineView != null) { artistLineView.setVisibility(View.VISIBLE); }
                    if (artistTextView != null) {
                        artistTextView.setText(infoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) { artistHeadingView.setVisibility(View.GONE); }
                    if (artistLineView != null) { artistLineView.setVisibility(View.GONE); }
                    if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
                }

                View albumHeadingView = infoView.findViewById(R.id.album_heading);
                View albumLineView = infoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeadingView != null) { albumHeadingView.setVisibility(View.VISIBLE); }
                    if (albumLineView != null) { albumLineView.setVisibility(View.VISIBLE); }
                    if (albumTextView != null) {
                        albumTextView.setText(infoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) { albumHeadingView.setVisibility(View.GONE); }
                    if (albumLineView != null) { albumLineView.setVisibility(View.GONE); }
                    if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
                }

                View yearHeadingView = infoView.findViewById(R.id.year_heading);
                View yearLineView = infoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeadingView != null) { yearHeadingView.setVisibility(View.VISIBLE); }
                    if (yearLineView != null) { yearLineView.setVisibility(View.VISIBLE); }
                    if (yearTextView != null) {
                        yearTextView.setText(infoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) { yearHeadingView.setVisibility(View.GONE); }
                    if (yearLineView != null) { yearLineView.setVisibility(View.GONE); }
                    if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
                }

                View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                // infoDetails holds the server status block that setTrackInfo builds for streams.
                if (infoDetails != null && infoDetails.length() > 0) {
                    if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.VISIBLE); }
                    if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.VISIBLE); }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(infoDetails);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.GONE); }
                    if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.GONE); }
                    if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
                }

                View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
                View descriptionLineView = infoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeadingView != null) { descriptionHeadingView.setVisibility(View.VISIBLE); }
                    if (descriptionLineView != null) { descriptionLineView.setVisibility(View.VISIBLE); }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(infoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) { descriptionHeadingView.setVisibility(View.GONE); }
                    if (descriptionLineView != null) { descriptionLineView.setVisibility(View.GONE); }
                    if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams and local items take different lookups.
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    // A stream is queried only when its URI differs from errorMessage. A URI equal
                    // to it goes straight to the empty result, which shows only the title and
                    // description.
                    boolean isHtmlNew = isNewHtml(item.uri);
                    if (isHtmlNew) {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new Audio301269_MetadataListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        // trackInfoTask is kept so that cancelling dialog 3 can stop the task.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        updateTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new Audio301269_TrackInfoListener(this, item);
                    // Assets are opened by a path relative to the playlist folder, or by the bare
                    // file name when there is no folder; for example, folder audio and file a.mp3
                    // give audio/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // playlist may still be null while it loads.
                            String audioFolder =  playlist != null ? playlist.folder : null;
                            String fullPath;
                            if (audioFolder == null || "".equals(audioFolder)) {
                                fullPath = fileName;
                            } else {
                                fullPath = audioFolder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio301269_ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        // Other items are read from their URI by FileInfoTask.
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else  {
                // With no item to look up, the failure toast runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio301269_ToastRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the persisted shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1 to 3 come from startSetSound's storage permission request and match the
     * sound types; a grant sets that sound for pendingPosition.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including those passed to the superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * On return to an expandable list, re-reads what the manager last finished. An EXPANDED status
     * starts another expansion, SAVED reloads the file with the 24-hour age limit, and other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio301269_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The pending permission state is restored here, defaulting to -1 when absent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pendingPosition = savedInstanceState.getInt("PendingPosition", -1);
        pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean retainingInstance;

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves the pending permission state, the track-info lookup and dialog content, and the menu
     * and title flags under the keys that onCreate and onRestoreInstanceState read back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PendingPosition", pendingPosition);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", errorMessage);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll is captured only while dialog 2 is showing. Otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoDetails);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once per start, registers the three receivers, then binds the
     * controls. Receivers are created here and removed in onStop, so broadcasts are handled only
     * while the screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is asynchronous; playerConnection receives the service later.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so each start is paired with one stop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) { registerReceiver(audioReceiver, filter); }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) { registerReceiver(ringtoneReceiver, filter); }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) { registerReceiver(playlistReceiver, filter); }
        }

        bindPlayerControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then undoes
     * onStart: it cancels the cache pass, unbinds and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio301269_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Unbinding while a bind is still pending also drops that connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cleared so the next start looks them up again; bindPlayerControls then also sets the
        // title again, because trackTitleView is null.
        trackTitleView = null;

        seekBar = null;

        if (blinker != null) { blinker.stop(); }
        if (currentTimeView != null) { currentTimeView.setVisibility(View.VISIBLE); }

        hideRefreshAction();
    }

    /**
     * -1 means no swatch colour. The control bar keeps its background, and applyTheme falls back
     * to the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the mode from preferences, defaulting to OFF when none is stored. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        // Use the persisted mode.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String def = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", def);
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        // Else use the playing repeat mode
        if (result == null) {
            // Reached only when getSharedPreferences returned null: the playlist's mode is used,
            // then the service's, then OFF.
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        // Use the persisted mode.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String def = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString("PLAYLIST_MODE", def);
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        // Else use the playing shuffle mode
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applies the mode to both playlists, persists it and updates the icon. The service's list is
     * shuffled only when there is no activity list or its order differs from the freshly shuffled
     * activity list, so a Playlist object shared by both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final AudioService as = audioService;
        Playlist servicePl = as != null ? as.getPlaylist() : null;
        if (servicePl != null) {
            servicePl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean newList = true;
                if (playlist != null) {
                    newList = ! servicePl.hasSameOrder(playlist);
                }
                if (newList) servicePl.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on tints the current drawable with primaryColor. Off resets the drawable and tints
     * it with indicatorColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    int resId = R.drawable.ic_shuffle_black_24dp;
                    shuffleButton.setImageDrawable(getResources().getDrawable(resId));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                } break;
                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                } break;
                default : {
                    int resId = R.drawable.ic_shuffle_black_24dp;
                    shuffleButton.setImageDrawable(getResources().getDrawable(resId));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity playlist, persists it under REPEAT_MODE
     * and updates the icon. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        final AudioService as = audioService;
        if (as != null) {
            as.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and differ only by tint, while ONE_TRACK uses
     * the repeat-one icon. Active modes use primaryColor and OFF uses indicatorColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int resId = 0;
            switch (repeatMode) {
                case OFF: {
                    resId = R.drawable.ic_repeat_black_24dp;
                    repeatButton.setImageDrawable(getResources().getDrawable(resId));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                }  break;
                case ONE_TRACK: {
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    repeatButton.setImageDrawable(getResources().getDrawable(resId));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }  break;
                case ALL_TRACKS: {
                    resId = R.drawable.ic_repeat_black_24dp;
                    repeatButton.setImageDrawable(getResources().getDrawable(resId));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }  break;
                default: {
                    resId = R.drawable.ic_repeat_black_24dp;
                    repeatButton.setImageDrawable(getResources().getDrawable(resId));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                }
            }

        }
    }

    /**
     * Called after a playlist change or a service connection so the icons match the persisted
     * modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /* package */ boolean isPlayingPlaylist() {
        // True only when the service is bound and holds a playlist that isSamePlaylist accepts as
        // this one, whether or not it is playing. Much of the control logic depends on this check.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Write-settings access is a runtime grant only from API 23; earlier versions always allow
        // it.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean isCachedFileAvailable(String uri) {
        // False for an unbound cache service or an empty URI; otherwise true only if the cache
        // path exists on disk.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Moves the given playlist into the service, keeping the service's current track
     * when the service was playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist, nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePl = audioService.getPlaylist();
            if (servicePl != null) {
                // When the service's list differs from the activity's list but is the same
                // playlist as the new one, the service's current track is carried over. A
                // different playlist returns without touching the service.
                if (! servicePl.equals(playlist)) {
                    if (! servicePl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int servicePlIdx = servicePl.getCurrentIndex();
                    // The service's index is used only if it still points at the service's current
                    // item. Otherwise the item is searched for in the new list, first as an item
                    // and then by URI; for example, a track that moved from row 2 to row 5 yields
                    // 5.
                    if (servicePlIdx == -1 || ! AudioItem.areSame(servicePl.getItem(servicePlIdx), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            servicePlIdx = newPlaylist.indexOfItem(serviceCurrentItem);
                            if (servicePlIdx == -1) {
                                // Try for URI
                                servicePlIdx = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            servicePlIdx = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(servicePlIdx)) {
                        newPlaylist.setCurrentIndex(servicePlIdx);
                    }
                }
                // The service's player state is copied into the new list so the list records it.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service exists, so a service with no playlist is given this
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again when onStop has cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
        if (seekBar != null) { seekBar.setProgress(0); }
        setCurrentTime("0:00");
    }

    /**
     * Looks up the seek bar again and syncs it with the service. It is disabled unless the service
     * plays this playlist; otherwise its maximum is the track duration, the position and time
     * labels are set, the progress loop is scheduled while playing, and user drags seek the
     * service.
     */
    private void bindPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            final AudioService a = audioService;
            if ((a == null) || ! isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (a.hasTrack()) {
                    seekBar.setMax(a.getDuration());

                    // The title is refreshed only when the view is not cached, for example after
                    // onStop or playTrack has cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(a.getNowPlayingText());
                    }
                    int position = a.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = a.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The progress loop reposts itself until playing stops.
                    if (a.isPlaying()) {
                        // Track progress while playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each rebind.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Calls to setProgress from the update loop arrive
                        // with fromUser false.
                        if (fromUser) {
                            final AudioService a = audioService;
                            if (a != null) {
                                // When the service plays another list, the label still follows the
                                // drag but no seek is sent.
                                if (isPlayingPlaylist()) {
                                    a.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                });

                // a is non-null here, because the null case took the disabled branch above.
                updatePlayPauseButtons(a.isPlaying());
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) { totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) { totalTimeView.setText(totalTime); }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) { trackTitleView = (TextView) findViewById(R.id.track_title); }
        if (trackTitleView != null) { trackTitleView.setText(status); }
    }

    /**
     * Ignores empty messages. The single Toast is created when first needed and shown again with
     * new text.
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

    /**
     * Sets primaryColor from the given foreground colour, or from the toolbar theme's text colour
     * when passed -1. indicatorColor is derived as the theme's secondary text colour relative to
     * it, or equals primaryColor without a toolbar theme. Every control is then tinted.
     */
    private void applyTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            primaryColor = foregroundColor;
        }
        indicatorColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Puts a progress view on the refresh item, or records the request in startProgressPending
     * until onCreateOptionsMenu creates the item.
     */
    protected void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the spinner and any pending request, so a menu created later starts without it.
     */
    protected void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }

    /**
     * Publishes the activity's playlist as the manager's current one, then asks the manager to
     * write it to the JSON file.
     */
    private void savePlaylist() {
        Intent svc = new Intent("com.mivorio.dev710560.app784255.Audio301269.PlaylistManager.action.SAVE", null, this, Audio301269_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301269_playlist.json");

        Audio301269_PlaylistManager.setCurrentPlaylist(playlist);

        startService(svc);
    }

    /* package */ void refreshList() {
        // Binds the playlist to the list, creating the adapter on first use, and scrolls to the
        // saved first visible row.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // First time through - populate list with playlist
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio301269);
                recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
            }
            // A deferred start plays track 0 only if the service is stopped, or is paused on a
            // different playlist; a pause on this playlist is left alone. pendingSync is cleared
            // either way.
            if (pendingSync && playlist != null && audioService != null) {
                boolean serviceOwnsList = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioService a = audioService;
                if (a.isStopped() || (a.isPaused() && ! serviceOwnsList)) {
                    playTrack(0);
                }
                pendingSync = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's preferences; refreshList reads listIndex back.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            if (firstCompletelyVisibleItem == -1) firstCompletelyVisibleItem = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the share line for an item: the title, followed by artist, album and year in
     * parentheses, separated by commas and skipping empty parts, plus the URI for remote items.
     * With no title, the URI alone is used. For example, title T with artist A and year Y gives T
     * (A, Y).
     */
    private String describeItem(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // The listening-to wrapper is applied only to non-empty text. An empty result lets callers
        // substitute the call-sign line.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the pending request, then checks external-storage write permission. If it is
     * granted, the sound is set now and the pending state is cleared. Otherwise a rationale dialog
     * or a direct request follows, and onRequestPermissionsResult finishes the job using the sound
     * type as the request code.
     */
    private void startSetSound(int ringType, int position) {
        pendingRequestCode = ringType;
        pendingPosition = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode, because this callback runs
                                // after the dialog is answered.
                                ActivityCompat.requestPermissions(Audio301269.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // The sound type is the request code, so onRequestPermissionsResult can tell the
                // three types apart.
                ActivityCompat.requestPermissions(this, new String[] {permission }, ringType);
            }
        } else {
            // Permission has already been granted. Change the sound now.
            switch (ringType) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                } break;
                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                } break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Explains why system write access is needed and, on OK, opens the system settings screen for
     * this package with request code 50. Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettings(int ringType, int position) {
        pendingRequestCode = ringType;
        pendingPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
                        startActivityForResult(intent, 50);
                    } break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Checks the request before handing the item to SetRingtoneService: external storage must be
     * mounted, the position valid, the item not a live stream, and a ringtone needs a phone. Each
     * failure shows a toast naming the problem instead.
     */
    private void setRingtone(int position, int ringType) {
        String externalStorageState = Environment.getExternalStorageState();
        boolean externalAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        if (externalAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String unable = getString(R.string.unable_to_set_live_stream, getTypeName(ringType));
                        Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                    } else if (! isPhoneDevice() && ringType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", ringType);
                        startService(intent);
                    }
                }  else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String unable = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringType));
            Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers must pass only the three types handled here.
     */
    private String getTypeName(int ringType) {
        String result = null;
        switch (ringType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringType);
        }
        return result;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Moves the list to position. Then, if the adapter yields an item and the service is bound,
     * hands the playlist to the service and sends a play intent for that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item is read from the list's adapter, so a list not yet bound to an adapter plays
        // nothing.
        PlaylistAdapter mAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (mAdapter != null) {
            // Gets the newly selected item
            item = (AudioItem) mAdapter.getItem(position);
        }
        if (item != null && audioService != null) {
            AudioService a = audioService;
            a.setPlaylist(playlist);
            a.startIndex = 0;
            a.setAutoPlay(false);
            Intent intent = new Intent(a.getPlayAction(), null, this, a.getClass());
            intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so bindPlayerControls sets the title from the service's now-playing text.
            trackTitleView = null;

            // If the binding has dropped, it is bound again with the play intent and
            // playerConnection then rebinds the controls; otherwise they are rebound now.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                bindPlayerControls();
            }
        }
    }
}
