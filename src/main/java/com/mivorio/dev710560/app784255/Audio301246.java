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

import com.mivorio.dev710560.app784255.AudioService.PlaybackState;
import com.mivorio.dev710560.app784255.CacheItem.CacheState;
import com.mivorio.dev710560.app784255.Playlist.AdvanceReason;
import com.mivorio.dev710560.app784255.Playlist.ExpandMode;
import com.mivorio.dev710560.app784255.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app784255.Playlist.RepeatMode;
import com.mivorio.dev710560.app784255.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own track click and
 * track menu listener; refreshPlaylistView passes this instance three times into the
 * PlaylistAdapter, so row taps come back through onTrackClick and onCreateTrackMenu.
 */
public class Audio301246 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.TrackClickListener,
                   PlaylistAdapter.TrackMenuListener {
    /**
     * The playlist shown on screen. It is null until onCreate builds it from resources or a
     * manager broadcast delivers one. It can be swapped for the service's own instance in
     * onServiceConnected, so afterwards both sides may share one object and its current index.
     */
    private Playlist playlist;

    private static boolean enabledFlag = true;
    /**
     * Passed to FallbackNames.getName whenever a share text comes out empty, both for the toolbar
     * share action and for the per-track share entry.
     */
    int fallbackTextId = -1;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached, passing this activity and the key string "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * One Toast reused by showToast, so quick taps on the shuffle and repeat indicators change the
     * text of the same toast instead of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Start values for the indicator tints. applyColorTheme overwrites both from the theme in
     * onCreate and again from the toolbar swatch in onToolbarSwatchReady, before the indicators
     * are normally redrawn.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Holds the last valid toolbar swatch colour; onToolbarSwatchReady also paints the music
     * controls bar with it.
     */
    private int toolbarColor;

    private boolean cacheBound;

    /**
     * The pending ringtone request spans dialogs, the system settings screen and the permission
     * prompt. pendingRequestCode holds the menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestType the playlist position; -1 in either means nothing is pending. Both
     * survive recreation through onSaveInstanceState and onRestoreInstanceState.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Context menu switches read by onCreateTrackMenu and checked again in onContextItemSelected.
     * With these values only the track-info and share entries are added.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is shown as an action with an
     * icon or removed from the menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * State of the track-info dialog (id 2). onPrepareDialog shows these fields, and
     * onSaveInstanceState and onCreate carry them across recreation. An empty or null field hides
     * its section in the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The metadata, asset or file info task started by onPrepareDialog for dialog 3. It is
     * cancelled when the progress dialog is cancelled and in onDestroy, and cleared by
     * showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled. While true,
     * onSaveInstanceState records the dialog's scroll offset, and onCreate skips the cached
     * playlist.
     */
    boolean showingTrackInfo;
    /**
     * The last stream uri compared by hasNewBadHtml. Marking it volatile makes a write on any
     * thread visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Root view of the info dialog, inflated once in onCreateDialog(2) and searched by
     * onPrepareDialog and onSaveInstanceState. It stays null until that dialog has been created.
     */
    private View trackInfoView;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * When true, the playlist comes from Audio301246_PlaylistManager (load, expand, save on stop,
     * reload on restart). When false, onCreate builds it in place from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * The toolbar refresh item, or null before the menu exists or when the refresh action is
     * removed. startRefreshAnimation needs it to attach the progress view.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    /**
     * Set when startRefreshAnimation ran before refreshItem existed; onCreateOptionsMenu starts
     * the animation once the item is available. Saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * When true, the next onServiceConnected or refreshPlaylistView starts track 0 and then clears
     * the flag, so the automatic start happens at most once. onCreate resets it to false.
     */
    private boolean pendingScrollRestore;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    @Override
    protected void setContentView() {
        // Inflates the screen layout; MivorioActivity calls this hook.
        setContentView(R.layout.audio_main);
    }

    /**
     * Cached views, looked up lazily by their setters. onStop drops trackTitleView and seekBar so
     * that they are looked up again after the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView totalTimeView;
    private TextView currentTimeView;

    private SeekBar seekBar;

    /**
     * The last text passed to setTrackTitle. It is saved in the bundle, and the Stopped and
     * now-playing handlers compare it with the no-track string to decide whether to blank the
     * title.
     */
    String statusText;
    private TextView trackTitleView;

    /**
     * Set when playerConnection connects and cleared only in onDestroy. onServiceDisconnected
     * changes serviceBound but leaves this reference in place.
     */
    private AudioService audioService;

    /**
     * Connection to AudioService. On connect it reconciles the two playlists, refreshes the seek
     * bar and indicators and resumes blinking when the player is paused.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this program's ServiceBinder, which holds a reference to the service;
            // the cast means any other binder type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // bindSeekBar runs again now because onStart called it before audioService existed,
            // which left the bar disabled.
            bindSeekBar();
            onSeekBarUnavailable();
            // A paused player makes the elapsed time blink. onStop stopped the blinker, so it is
            // restarted here after binding again.
            if (audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }
            // Playlist reconciliation. If the service already holds a non-empty copy of the same
            // playlist, that instance is adopted here and in the adapter, so the service's current
            // index shows. If the service holds no playlist or an empty one, ours is handed to it.
            // If it holds a different non-empty playlist, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist tempPlaylist = audioService.getPlaylist();
                if (tempPlaylist != null && tempPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(tempPlaylist)) {
                        playlist = tempPlaylist;
                        // startIndex is reset to 0 every time this activity hands a playlist to
                        // the service; the play intent carries the real index as TRACK_INDEX.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(updateCacheStatus());
                        updateCacheStatus();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(updateCacheStatus());
                }
                updateCacheStatus();
                // One-shot automatic start; the flag is cleared after playTrack(0) so a later
                // reconnect does not restart playback.
                if (pendingScrollRestore) {
                    playTrack(0);
                    pendingScrollRestore = false;
                }
            }
            // The indicators are drawn from the stored modes, which getShuffleMode and
            // getRepeatMode read from preferences before any playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;

    /**
     * Connection to AudioCacheService; nothing in this activity binds it, so these callbacks run
     * only if a bind happens elsewhere.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Names the file in which the cache service keeps its entries for this screen.
            cacheService.setCacheFile("Audio301246_cache.dat");
            updateCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
            updateCacheStatus();
        }
    };

    private CacheLoader cacheLoader;

    private CacheSyncTask cacheSyncTask;

    private PlaylistManagerReceiver playlistReceiver;
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Receives Audio301246_PlaylistManager results. The playlist itself is not in the intent; it
     * is read from the manager's static getCurrentPlaylist when the broadcast arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // PLAYLIST_LOADED: a saved playlist was read back.
            if ("com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The new playlist goes to the player only if a player is connected and holds
                // either nothing or the same playlist. If it is playing another list, that list is
                // left alone.
                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // The stored modes are copied onto the loaded playlist, so it follows the user's
                // current shuffle and repeat choice rather than whatever was saved with it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio301246_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the player's current track into the new list before the view is
                    // refreshed, so the highlighted row matches what is playing.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writing the loaded list back through the manager also makes it the manager's
                    // current playlist for the next save.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    onPlaybackStarted();
                    bindSeekBar();
                    onSeekBarUnavailable();

                    // The blinking is restarted only when the player holds this playlist and is
                    // paused; isPlaylistPlaying tests list identity, not whether audio is running.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                    updateCacheStatus();
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED: nothing usable was loaded, so the list is rebuilt from the
                // resource arrays through the manager, which also starts the refresh animation.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED: the same takeover as a load, except that nothing is saved
                // here (the expand request already asks the manager to save) and the seek bar is
                // not rebound.
                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio301246_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateCacheStatus();
                }
                // The animation stops even when no playlist arrived, so a failed expansion does
                // not leave the spinner running.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name. Only ERROR_EXPANDING has an effect,
                // which is stopping the refresh spinner.
                String statusValue = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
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
     * Refreshes cache status on any cache broadcast; no registration of this receiver appears in
     * this activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheStatus();
        }
    }

    /**
     * Which visibility the next blink tick sets; it flips on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created during field initialisation on the UI thread, so runnables posted here (dialog work
     * from background task callbacks) run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Tick action for the paused state: it alternates the elapsed time between visible and
     * invisible. stopBlinking and onStop make it visible again.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the player once a second while it plays. Each run posts itself again only while
     * isPlaying() is true, so the loop ends by itself when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {  // if seeking while not playing, update once
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    onSeekBarUnavailable();
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Mirrors player broadcasts into the transport bar. Every broadcast is ignored unless the
     * player holds this screen's playlist, so a list playing from another screen does not change
     * this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);

                    switch (PlaybackState.valueOf(stateName)) {
                        // Preparing: the title comes from the service, the pause button shows,
                        // blinking stops, and the bar and label start again at 0 and 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing: bindSeekBar reads the new duration and starts the once-a-second
                        // progress polling.
                        case Playing:
                            onPlaybackStarted();
                            bindSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        // Paused: the play button returns and the elapsed time starts blinking.
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        // Stopped: the bar resets, and any title other than the no-track text is
                        // blanked; for example "Listening to X" becomes empty while "No track"
                        // stays.
                        case Stopped:
                            resetSeekBar();
                            updatePlayButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows, because the adapter reads per-row
                    // playing state when it binds.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        onSeekBarUnavailable();
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    trackTrackChanged();
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
                    // ERROR: a non-null message is shown in the title slot; a missing message
                    // leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Transport bar clicks. Play, pause and stop go to the service as intents through
     * startService, using action strings the service itself supplies; nothing happens before the
     * service is connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service first, so play starts this list at its
            // current index (0 when there is no playlist) even if the service was holding another
            // one.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent whatever list the service is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the player holds this list, previous and next are executed by the service.
                // Otherwise only the on-screen cursor moves, without playback, and the rows are
                // redrawn to show the new current track.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any other mode also goes to SEQUENTIAL.
                // The string is shown as a toast.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean onPlaybackStarted() {
        return true;
    }

    private static boolean onSeekBarUnavailable() {
        return false;
    }

    private static boolean trackTrackChanged() {
        return true;
    }

    private static boolean updateCacheStatus() {
        return false;
    }

    /**
     * Puts the bar and the elapsed label back to 0 and 0:00, looking the bar up again if onStop
     * dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the paused-state blink ticks.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink and leaves the elapsed time visible; nothing happens while currentTimeView
     * has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the "listening to" text. Title T, album A, artist R and year Y give "T (A, R, Y)".
     * Without an album it is "T (R, Y)", with only a year "T (Y)", and the url follows after a
     * space when showsUrl(). Without a title the url stands alone. A null item gives an empty
     * description, which is returned empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // A part counts only when it is non-null and non-empty; for example an empty year
                // string is left out with its comma.
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear = year != null && year.length() > 0;

                description = title;
                // Worked example: title "Song", no album, artist "Band", year "1999" gives "Song
                // (Band, 1999)"; with only the year it is "Song (1999)", and with none of the
                // three the parentheses are left out.
                if (includeAlbum || includeArtist || includeYear) {
                    description = description + " (";
                    if (includeAlbum) {
                        description = description + album;
                        if (includeArtist) {
                            description = description + ", " + artist;
                        }
                        if (includeYear) {
                            description = description + ", " + year;
                        }
                    } else if (includeArtist) {
                        description = description + artist;
                        if (includeYear) {
                            description = description + ", " + year;
                        }
                    } else if (includeYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                // The uri is appended only when item.isRemote() is true; for example a remote item
                // "Song" with uri U becomes "Song U".
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // A non-empty description is wrapped in the listening_to format string; an empty one
        // returns "" so callers can switch to the fallback name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Builds the screen. It wires the controls, restores dialog and menu state from the bundle,
     * then obtains a playlist in one of three ways: a load through the manager, a direct build
     * from resources, or waiting for a manager already at work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio301246_activity_title);

        // The music controls are inflated from a stub. -1 is View.NO_ID, so the inflated root
        // keeps the id given in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional: a button missing from the layout is skipped, so its click
        // never reaches onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        boolean needDialog = false;

        // recyclerView is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The bundle keys must match the ones written in onSaveInstanceState exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means dialog 3 was open or being prepared when the activity went down;
            // needDialog then keeps the cached playlist from being used below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle also sets statusText again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags are restored, so a spinner that started before rotation is shown
            // again once onCreateOptionsMenu runs.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingScrollRestore = false;
        // When the manager is neither loading nor expanding, this activity decides how to get a
        // playlist. When it is busy, the playlist arrives later through PlaylistManagerReceiver.
        if (!Audio301246_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio301246_track_types,
                    R.array.Audio301246_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean useCache = !showingTrackInfo && !needDialog;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day: a saved playlist up to a day old
                // may be used. A max age of 0 is sent when a track-info dialog was up on restore.
                loadPlaylist(useCache ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from four resource arrays. The
                // fields are set on the expander returned by expand(), which builds the playlist,
                // and the view is filled at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio301246/playlist_784255_710560_301246";
                PlaylistExpander resourceExpander = expander.expand(this,
                        R.array.Audio301246_track_files,
                        R.array.Audio301246_track_titles,
                        R.array.Audio301246_track_descriptions,
                        R.array.Audio301246_track_types);
                resourceExpander.expandMode = ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation they came from the
            // bundle. The spinner is resumed only for an expansion in progress, not for a plain
            // load.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio301246_track_types,
                        R.array.Audio301246_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio301246_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Style.DEFAULT);

        // Stores the display rotation at creation in lastRotationValue.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        // -1 asks applyColorTheme for theme colours; the toolbar swatch may replace them later
        // through onToolbarSwatchReady.
        applyColorTheme(-1);
    }

    private int lastRotationValue = -1;

    /**
     * From API 23 (M) writing system settings needs a special grant, checked with
     * Settings.System.canWrite; earlier versions return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device reports PHONE_TYPE_NONE when it has no phone radio. A missing TelephonyManager
     * counts as having a phone, so only a confirmed non-phone device blocks the ringtone entries.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request (the group goes into pendingRequestCode, the position into
     * pendingRequestType), then asks the user before opening the system write-settings screen; the
     * flow continues in onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request code 50 must equal the constant in onActivityResult,
                                // which is the only place that resumes this request.
                                final int REQUEST_SETTINGS_PERMISSION = 50;
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The uri names this app's package, so the settings screen opens
                                // on this app's own switch.
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
                                startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling clears the pending pair, so a later
                                // settings result does nothing.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * The grant is read again with canWriteSettings instead of from resultCode. If it is now
     * allowed and a request is pending, the storage step runs next; otherwise the pending pair is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int REQUEST_SETTINGS_PERMISSION = 50;
        if (requestCode == REQUEST_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    ensureStorageAndSetRingtone(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument; back or
     * an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of setting a ringtone. The group number (1, 2 or 3) doubles as the runtime
     * permission request code, so onRequestPermissionsResult can tell which sound type was asked
     * for. When storage access is already granted, the sound is set at once.
     */
    private void ensureStorageAndSetRingtone(final int requestCode,  final int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale should be shown, the user first sees a confirmation,
            // and only OK leads to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int result) {
                                switch (result) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio301246.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the system prompt appears directly; the pending fields stay
                // set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps group 1, 2 and 3 to the RingtoneManager types; any other code sets nothing but
            // still clears the pending pair.
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Checks everything the ringtone service needs, showing a toast for each failure: mounted
     * external storage, a playlist, a valid index, an item that is not a live stream, and a phone
     * radio when the type is ringtone. Only then does SetRingtoneService receive the item, the
     * playlist folder and the type.
     */
    private void setRingtoneForItem(int i, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(i)) {
                    item = playlist.getItem(i);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Uses the platform's managed dialogs. showDialog creates a dialog the first time an id is
     * shown and calls onPrepareDialog each time it is shown, and removeDialog drops it so the next
     * show creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // Dialog 2 shows track info. Both OK and cancel clear showingTrackInfo, so a later
            // save no longer records its scroll offset.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Dialog 3 is an indeterminate progress dialog shown while info is fetched; the fetch
            // itself starts in onPrepareDialog.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling interrupts the running task and clears the item, so a
                        // recreated activity does not reopen the dialog. The dialog is also
                        // removed so that the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    /**
     * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // A missing title shows the no-title text. Each other section (artist, album, year, stream
        // status, description) is hidden together with its heading and line when its text is null
        // or empty.
        if (id == 2) { // showing track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() >0) {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so that it runs after the text has been laid out; an
                        // immediate scrollTo would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) { // getting track info (after long-click)
            // Chooses the fetch by item kind: live streams get stream metadata, assets are read
            // through an AssetFileDescriptor, and any other item is read by uri. Each task reports
            // to a listener that leads to showTrackInfo.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A stream whose uri equals lastBadHtml is not queried again; its dialog opens at
                // once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio301246_MetadataListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new Audio301246_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" give "music/a.mp3", while a null or empty folder uses
                            // "a.mp3" alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio301246_ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        // Any item that is neither a live stream nor an asset has its uri passed
                        // to FileInfoTask.
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio301246_ToastRunnable(this));
            }
        }
    }

    /**
     * Builds the toolbar menu. The share and refresh items are kept or removed by flags, and a
     * refresh spinner requested earlier starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // refreshItem is kept only when the refresh action is wanted; otherwise it is nulled and
        // removed, and startRefreshAnimation then only sets the deferred flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes every time the
     * menu opens; an unknown repeat mode falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu submenu = shuffleModeMenuItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode currentMode = getShuffleMode();
                int id = currentMode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subMenuItem = submenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu submenu = repeatModeMenuItem.getSubMenu();
            if (submenu != null) {
                RepeatMode currentMode = getRepeatMode();
                int id;
                switch (currentMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = submenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions. consumed decides whether the base class also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // Refresh stores the scroll position first, so refreshPlaylistView can return to it
            // after the expanded list arrives.
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // The shuffle entries leave consumed false, so the item is passed on to super as well.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries are handled only when a playlist exists; with none, the item goes
            // to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            // Builds the share text from the first source that gives something: the player's
            // now-playing text plus a remote uri, then the current playlist item through
            // describeTrack, then the fallback name.
            case R.id.share:
                String playingHint = "";
                // A now-playing text equal to the no-track string is not shared; for example "No
                // track" with a remote uri U gives just U.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playingHint = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (playingHint.length() > 0) {
                            playingHint = playingHint + " ";
                        }
                        playingHint = playingHint + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingHint = describeTrack(playlist.getCurrentItem());
                }

                if (playingHint.length() == 0) {
                    playingHint = getString(R.string.listening_to,
                            FallbackNames.getName(this, fallbackTextId));
                }

                // Plain-text ACTION_SEND, so the system lets the user choose which app receives
                // the text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingHint);
                startActivity(intent);

                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;

            default:
                break;
        }

        // An unhandled or unconsumed item falls through to MivorioActivity.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301246_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * navigationHelper decides with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Final step of the ringtone flow. Request codes 1, 2 and 3 map to ringtone, notification and
     * alarm, and the position comes from pendingRequestType. An empty results array (an
     * interrupted request) counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after any result, including codes passed on to super.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no swatch colour, which keeps toolbarColor and the controls background;
     * applyColorTheme still runs with the text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    /**
     * Binds the player and registers the three receivers. Each step is guarded, so a repeated
     * onStart without onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type may have changed in settings while the screen was stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding marks a bind in progress, which stops a second bind before
        // onServiceConnected runs; onStop resets both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter; the actions are the ones the three
            // handlers test.
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistReceiverFilter);
            }
        }

        // On the first start audioService is still null, so this only disables the bar;
        // onServiceConnected enables it later.
        bindSeekBar();
    }

    /**
     * Returning to a stopped screen with an expandable list picks up manager work done in the
     * meantime: EXPANDED starts a new expansion, and SAVED reloads a saved list up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio301246_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the pending ringtone request, dialog state, refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestType", pendingRequestType);

        // The item is stored only while a fetch is pending; onCreate treats its presence as an
        // open progress dialog.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing; otherwise no
        // TrackInfoScrollY key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Runs after onStart, so the pending request read here is in place before any permission
     * result arrives.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
        pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
    }

    /**
     * Records that a configuration change is in progress, then defers to the base class for the
     * retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so it survives both finishing and recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Undoes onStart in reverse: it saves the playlist, cancels cache syncing, unbinds the player,
     * unregisters the receivers, freezes the blink and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, which
        // avoids two writes to the same file.
        if (playlistExpandable && !Audio301246_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still binding. serviceBinding is reset too, so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are unregistered and nulled, so onStart's null checks register new ones next
        // time.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinking restarts from onServiceConnected after the next onStart binds again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // These views are looked up again on the next use; playTrack and bindSeekBar also rely on
        // a null trackTitleView to refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a fetch still in flight, so its listener no longer drives this activity's dialogs.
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
     * Gives the player a new copy of the playlist while keeping its place. When the player holds a
     * different object of the same playlist, the current track is carried into newPlaylist, and
     * the player's state is copied. If the player holds another playlist, the method returns and
     * nothing is handed over.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Compared with the playlist field, not the argument; the receiver assigns
                // playlist = newPlaylist before calling, so both are the same object there.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The player's index is trusted only when it points at the item the player
                    // reports as current. Otherwise the item is searched for in the new list,
                    // first as an item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Worked example: the player is on item X at index 3, and the new list holds X
                    // at index 5, so index 5 becomes current. If X is missing, -1 fails
                    // isValidIndex and the new list keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state into the new playlist, so rows can show playing or
                // paused without asking the service.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the player holds no playlist or a copy of the same one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts the track at index. The current index moves even when nothing can play yet, and
     * playback starts only if the adapter has an item there and the player is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Autoplay is turned off, so the service plays only the track named by TRACK_INDEX.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes bindSeekBar fetch the new now-playing text.
            trackTitleView = null;

            // If the connection was lost, the same intent is used to bind again; otherwise the
            // seek bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * Result sink for the info tasks, which may call it from any thread. The task fields are
     * cleared at once, and everything else is posted to the UI thread, which closes dialog 3,
     * fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem,  final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by identity, so only that exact object
                    // counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            // The stream's song title goes under the item title after a blank
                            // line, e.g. "Radio X", separator, separator, "Song".
                            trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream status text has five lines joined by the platform line
                        // separator: online or offline, current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = (metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + separator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so their sections are hidden
                    // in the info dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the dialog only while it is set.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Looks the label up on first use or after onStop; a layout without it makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml still null, any
     * non-null uri returns true.
     */
    private boolean hasNewBadHtml(String metadataUrl) {
        return metadataUrl != null && !metadataUrl.equals(lastBadHtml);
    }

    /**
     * True only when a cache service is bound, the url is non-empty and the file at the service's
     * item path exists on disk.
     */
    private static boolean isCachedFile(Audio301246 activity, String url) {
        return activity.cacheService != null && url != null && url.length() > 0
                && new File(activity.cacheService.getItemPath(url)).exists();
    }

    /**
     * Negative indexes, such as a position that is no longer in the adapter, are ignored.
     */
    @Override
    public final void onTrackClick(int selectedIndex) {
        if (selectedIndex >= 0) {
            playTrack(selectedIndex);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Entries encode the action as the group id and the track position as the item id;
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int selectedIndex) {
        if (playlist != null && playlist.isValidIndex(selectedIndex)) {
            AudioItem selectedItem = playlist.getItem(selectedIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);

                // Track info (group 6) is offered only when the item exists; a null item gets the
                // generic header instead.
                menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry additionally needs a phone radio; notification and alarm do not.
            if (ringtoneMenuEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context menu actions by group id, using the item id as the playlist position. Any
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 cannot be a track position, so such items go straight to the base
        // class.
        int selectedItemIndex = item.getItemId();
        if (selectedItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSetRingtone(1, selectedItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, selectedItemIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSetRingtone(2, selectedItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, selectedItemIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSetRingtone(3, selectedItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, selectedItemIndex);
                    }
                }
                break;
            // Share uses describeTrack for the chosen row, falling back to the fallback name; a
            // missing playlist or item shows an error toast instead.
            case 4: // share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedItemIndex);
                        if (selectedItem != null) {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        FallbackNames.getName(this, fallbackTextId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // Stores the item and opens the progress dialog; onPrepareDialog then starts the
            // fetch.
            case 6: // track info
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedItemIndex);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        trackInfoItem = item1;
                        showDialog(3);
                    }
                }
                break;
            // Downloads only downloadable items that are not live streams. A bound cache service
            // starts the download directly; otherwise a DOWNLOAD intent starts the service with
            // the application context and AUTOPLAY set to true.
            case 11: // download
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedItemIndex);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item1.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // The same as group 11, but with autoplay off in both paths.
            case 12: // download without autoplay
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedItemIndex);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item1.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(selectedItemIndex);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            // Both play and enqueue start the track at once through playTrack.
            case 14: // play
                playTrack(selectedItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: // enqueue
                playTrack(selectedItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the player holds this playlist and the chosen row is
            // its current track.
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Start over: the current track of a playing list is sought back to 0 and its cache
            // rank reset. For any other track only the rank is reset, which needs the cache
            // service.
            case 18: // start over
                if (audioService != null && playlist != null) {
                    boolean updateList;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemRank(playlist.getUri(selectedItemIndex), 0);
                        }
                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemRank(playlist.getUri(selectedItemIndex), 0);
                        updateList = true;
                    } else {
                        updateList = false;
                    }
                    // Rows are redrawn only when something changed.
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound cache service or, without one, through a
            // DELETE intent to AudioCacheService.
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedItemIndex);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Reads the repeat mode from the preferences file shared with setRepeatMode and
     * getShuffleMode, defaulting to OFF. An unknown stored name makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the top row, the playlist's player state and its current index in this activity's
     * private preferences; refreshPlaylistView scrolls back to listIndex.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as in an empty list, and is stored as 0.
            int exitIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (exitIndex == -1) {
                exitIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", exitIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause or the
                    // refresh action continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the shuffle mode by tint only. SHUFFLE keeps the current drawable and uses the active
     * colour; every other mode resets the icon and uses the inactive colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode that swaps in the repeat-one icon; ALL_TRACKS keeps
                // the normal icon with the active tint.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the player's, then redraws the indicator,
     * stores the mode and shows the hint.
     */
    private void setShuffleMode(ShuffleMode mode, String hint) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only SHUFFLE reorders; switching to SEQUENTIAL just records the mode and leaves the
            // current order as it is.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The player's list is reshuffled unless hasSameOrder reports that it matches
                // ours; with no local playlist it is always reshuffled.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // The mode is stored whether or not any playlist exists, so getShuffleMode returns it the
        // next time.
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev710560.app784255.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (hint != null && hint.length() > 0) {
            showToast(hint);
        }
    }

    /**
     * Applies the repeat mode to the player and to the local playlist, redraws the indicator and
     * stores the mode; null or empty hints show no toast.
     */
    private void setRepeatMode(RepeatMode mode, String hint) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (hint != null && hint.length() > 0) {
            showToast(hint);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text and then reused with setText for each
                // message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist rather than the
     * intent. It is set before startService, because the service starts asynchronously.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.action.SAVE", null,
                this, Audio301246_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301246_playlist.json");

        Audio301246_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the service
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file; maxAge in milliseconds limits how old the file may
     * be, as set by onCreate and onRestart.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.action.LOAD", null,
                this, Audio301246_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301246_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Start the service
        startService(intent);
    }

    /**
     * Expansion runs in the manager. The playlist set here carries only the id, modes and owner;
     * the track data travels as resource ids in the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301246.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio301246_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio301246/playlist_784255_710560_301246";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio301246_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio301246_track_files);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio301246_track_titles);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio301246_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio301246_track_types);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301246_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the result, which is why the EXPANDED
        // handler does not save.
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(intent);

        // The spinner starts now, or later through startProgressWhenReady if the menu is not built
        // yet.
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, creating the adapter once and swapping the playlist
     * afterwards, then scrolls to the row saved by saveListPosition (0 if none).
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio301246));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int startIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(startIndex);
                }
            }

            if (pendingScrollRestore && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped OR (paused AND another list): a stopped player always gets
                // track 0, and a paused one only when it holds a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
                pendingScrollRestore = false;
            }
        }
    }

    /**
     * Sets the control tints. -1 takes the active colour from the toolbar theme's text colour, and
     * any other value is used directly. The inactive colour is the theme's secondary text colour
     * derived from the active one.
     */
    private void applyColorTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeId));
            }
        } else {
            activeColor = swatchColor;
        }
        // If the theme attribute cannot be resolved, inactive equals active, so the indicators
        // look on.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeId), activeColor);
        }

        // Play, pause, previous, next, the title and both time labels use the active colour.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator tint them by mode afterwards.
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * True when the player holds the same playlist as this screen, whether or not audio is
     * running.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows pause or play, never both.
     */
    private void updatePlayButtons(boolean playMode) {
        // Pause shows only when playMode is true and the player holds this list; otherwise play
        // shows.
        boolean preparingState = playMode && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(preparingState ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(preparingState ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is saved and restored
     * anyway.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Swaps the refresh item for a progress view, or remembers the request when the item does not
     * exist yet.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets up the seek bar from the player. It is enabled only when the player holds this list;
     * the max becomes the track duration, the position and labels are copied, and polling starts
     * while audio plays.
     */
    private void bindSeekBar() {
        // The bar is looked up on every call, because onStop drops it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Without a track only the progress is reset; the max, the labels and the listener
                // setup still follow.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched only after its view was dropped, in onStop or
                    // playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress updates, which stop when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from this class report
                        // fromUser false and are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Button state follows actual playback: pause shows while audio plays.
                updatePlayButtons(audioService.isPlaying());
            } else {
                // A disabled bar cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and with the
     * player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>  {
        Audio301246 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            // The activity's playlist, player and cache service are read from the worker thread
            // without locking.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                boolean useBackgroundDownloader = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the player holds another list, AudioItem.empty() is used as the current
                    // item, so no row matches.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A complete entry stays complete only when auto-download is on
                                // and its file exists; for example, with auto-download off every
                                // complete entry is reset.
                                if (cacheItem.complete && !(autoCache && isCachedFile(activity, url))) {
                                    activity.cacheService.setItemComplete(url, false);
                                    updated = true;
                                }
                                CacheState status = cacheItem.state;
                                // Queued entries start downloading in the background only if the
                                // item is downloadable and not a live stream.
                                if (useBackgroundDownloader && status == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's entry mirrors the player: STREAMING or PLAYING
                            // while audio runs, PAUSED when paused, and unchanged when stopped.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.complete) {
                                    if (!autoCache || !isCachedFile(activity, url)) {
                                        activity.cacheService.setItemComplete(url, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return Boolean.valueOf(updated);
        }

        /**
         * Rows are redrawn only when some entry changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
