/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * binds to AudioService for playback and to AudioCacheService for cached copies of tracks.
 * Commands go out as Intents to the services: play, pause, stop, previous and next. State comes
 * back as broadcasts, which AudioServiceReceiver turns into seek bar, time, title and play/pause
 * button updates. Playlist loading, expansion and saving run through Audio301308_PlaylistManager,
 * whose broadcasts PlaylistManagerReceiver uses to swap in the new list and pass it to the
 * service. Shuffle and repeat modes persist in shared preferences and are copied onto both the
 * activity's and the service's playlists. Receivers and the player binding exist only between
 * onStart and onStop.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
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

public class Audio301308 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * String resource id passed to FallbackNames.getName when share text would otherwise be empty;
     * -1 is passed through as is.
     */
    int fallbackNameRes = -1;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state. The Stopped handling compares it with the no_track string to decide
     * whether the title should be blanked.
     */
    private String statusText;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    /**
     * True from the moment bindService is called until onStop unbinds. Together with serviceBound
     * it keeps onStart and playTrackAt from binding a second time while a bind is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Set only by the connection callbacks and cleared in onStop. It tells playTrackAt whether it
     * must bind or can refresh the seek bar straight away.
     */
    private boolean serviceBound = false;
    /**
     * A Handler built with no Looper argument runs on the thread that creates the activity, which
     * is the main thread. Results from the track-info tasks are posted through it so that dialogs
     * and fields are touched on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 if no default display is found.
     */
    private int displayRotation = -1;
    /**
     * Binding callback for AudioService. On connect it stores the service, reconciles the
     * activity's playlist with the one the service holds, and refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the activity attaches gets the same blinking
            // time display that a Paused broadcast would start.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Both null checks matter: the playlist may still be loading through the manager, in
            // which case the service's list is left alone until PlaylistManagerReceiver delivers
            // one.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given ours with startIndex 0 and
                // auto-play off, so it knows the tracks but does not start playing by itself.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio301308.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio301308.this.playlist.isSamePlaylist(playlist)) {
                    Audio301308.this.playlist = playlist;
                    Audio301308.this.audioService.startIndex = 0;
                    Audio301308.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // An auto-play requested before the service connected is carried out now, once,
                // and the flag is cleared so a later reconnect does not restart track 0.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are drawn from the persisted modes, not from either playlist, because
            // getShuffleMode and getRepeatMode read shared preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };
    private AudioService audioService;
    /**
     * Binding callback for AudioCacheService: on connect it stores the service and points it at
     * this screen's cache file name; on disconnect it clears the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCacheFile("Audio301308_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private TextView currentTimeView;
    /**
     * Holds the visibility that the next blink tick applies. Flipping it after each tick makes
     * successive ticks alternate between VISIBLE and INVISIBLE.
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the current-time label while playback is paused. Paused starts it; Preparing, Playing
     * and Stopped stop it and force the label back to VISIBLE, so a stop never leaves the label
     * hidden.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run writes the position to the seek bar
     * and the time label. It reposts itself only while isPlaying() is true, so the loop ends on
     * its own after a pause or stop and must be restarted by updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is shown as "0:00" instead of being formatted.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Lazily looked up by setTotalTime; holds the formatted track duration.
     */
    private TextView totalTimeView;

    /**
     * Receivers are non-null only between onStart and onStop; the null checks in onStart keep each
     * one registered at most once.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheLoader cacheService;

    /**
     * Cached title view. playTrackAt and onStop set it to null so the next updateSeekBar re-reads
     * the now-playing text from the service.
     */
    private TextView trackTitleView;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onSaveInstanceState reads
     * the dialog's scroll position through it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, restored with a posted scrollTo after the
     * description text is set, so it applies after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings fill the sections of the track-info dialog. A null or empty value
     * hides that section's heading, line and text in onPrepareDialog. All of them are saved and
     * restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Context-menu group 6 sets it before showDialog(3). It is
     * cleared when the result is shown or the lookup is cancelled. It is saved as a parcelable so
     * a recreated activity knows a lookup was in progress.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1 means
     * nothing pending. It survives the rationale dialog, the system settings round trip and
     * recreation, and is reset to -1 after every outcome.
     */
    private int pendingRingtoneType = -1;

    /**
     * Playlist position paired with pendingRingtoneType; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused for every mode message, so quick taps replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * True when the track resources need the playlist manager, which loads the saved JSON or
     * expands. False means the list is built directly from resource arrays. It also decides
     * whether onRestart re-syncs and onStop saves.
     */
    private boolean playlistIsExpandable;
    private Playlist playlist;

    /**
     * Request to start track 0 once both a playlist and a connected service exist; consumed by
     * refreshList or the connection callback.
     */
    private boolean pendingAutoPlay;

    /**
     * Set while the activity is handing over a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    /**
     * Refresh action item, or null when the menu has not been created or has no refresh action.
     * The refresh animation functions swap its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu replays
     * it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh action. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Colour used for active controls, such as shuffle or repeat turned on, plus button and text
     * colour. The initial ARGB value has alpha 0xDF over white and is replaced by
     * applyToolbarColors in onCreate.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Colour for inactive indicators. applyToolbarColors derives it from the toolbar theme's
     * secondary text colour.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * These flags gate which entries onCreateTrackMenu adds, and onContextItemSelected checks them
     * again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share action is shown in the toolbar; otherwise it is removed from the options
     * menu.
     */
    private boolean shareInMenu = true;

    private static boolean sFirstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it about this activity.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies results from Audio301308_PlaylistManager. A loaded or expanded playlist replaces the
     * activity's one and is synced to the service; a failed load falls back to expansion; an
     * expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts true and becomes false when there is no service, or when the service holds a
            // different non-null playlist. In those cases the loaded list is not forced into the
            // service, so another screen's playback is not replaced.
            boolean useLoadedPlaylist = true;
            String status;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    useLoadedPlaylist = false;
                }
                // The modes are read before the new list replaces the old one. The loaded list
                // then takes the persisted shuffle and repeat settings rather than whatever it
                // carried when it was saved.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio301308_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track where possible. The
                    // explicit setPlaylist below still runs when useLoadedPlaylist allows it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is saved again so that the modes just applied are what the manager
                    // writes back.
                    savePlaylist();
                    if (useLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // As in the connection callback, a paused service playing this list gets the
                    // blinking time label.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the playlist is rebuilt from the resource
                // arrays. The result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as the loaded case, but without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding. The refresh animation
                // stops whether or not a playlist came back.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    useLoadedPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio301308_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (useLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI changes. Every action is ignored unless the service is
     * playing this activity's playlist, so another screen's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState playbackState;
                if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
                    // any other value.
                    playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE"));
                    intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    switch (playbackState) {
                        // A new track is being prepared: show its title, switch to the pause
                        // button, stop blinking and reset the seek bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so a Stopped broadcast arriving after a
                            // restart looks the view up again before resetting it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared after a stop unless it is null or already shows
                            // no_track, which leaves that placeholder in place.
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar re-reads duration and position and restarts the
                            // once-a-second progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Pausing shows the play button and starts the blinking label; progress
                        // polling stops by itself because isPlaying() is now false.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows' playing markers follow the
                    // service.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's per-track entries with the playlist and the current playback
     * state off the UI thread. It returns Boolean true when any entry was changed, and
     * onPostExecute then redraws the list. The activity field must be assigned before execute,
     * because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio301308 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching enabled, a complete entry stays complete only while its file exists
                // on disk. Example: caching on and file present, the entry is left alone; caching
                // off, every complete entry is marked incomplete.
                boolean shouldDeleteUnplayed = CacheSettings.isCachingEnabled();
                // With auto-download enabled, QUEUED entries start downloading, except
                // non-downloadable items and live streams.
                boolean shouldDownloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is the empty AudioItem,
                    // so matches() is tested against an empty item instead of another list's
                    // track.
                    AudioItem currentItem = isCurrentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The cancel check lets onStop end the pass between items rather than only
                    // after the whole list.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matches = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete && !(shouldDeleteUnplayed && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (shouldDownloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylistPlaying || !matches)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. These writes count as a
                            // change even when the state was already the same.
                            if (isCurrentPlaylistPlaying && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the complete flag is reconciled; playback
                    // states are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).complete && !(shouldDeleteUnplayed && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                // Nothing is examined without both a playlist and a cache service, so the result
                // is false.
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean) result;
            // A cancelled task, or one that found nothing to change, leaves the list as it is.
            if (!isCancelled() && bool.booleanValue() && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public String[] getParentClassNamesArray(){
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio301308_activity_title);
        // Inflates the music-controls layout into its stub. An inflated id of -1, which is
        // View.NO_ID, leaves the inflated root with the id from its own layout. A failed inflate
        // hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached because updatePlayPauseButtons toggles them often;
        // the other buttons are looked up once just to attach this activity as their click
        // listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);
        boolean gettingTrackInfo = false;
        // Restores the track-info dialog state, the title text and the refresh and expandable
        // flags from a previous instance. A saved pendingTrackInfoItem marks a lookup that was in
        // progress.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // onCreate never asks for auto-play; only later code may set it.
        pendingAutoPlay = false;
        // A load or expansion still running in the manager, for example after a rotation, is not
        // started again; its broadcast delivers the result. The expandable flag is recomputed only
        // on a fresh start, since otherwise it came from the bundle.
        if (Audio301308_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio301308_track_types, R.array.Audio301308_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio301308_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio301308_track_types, R.array.Audio301308_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The maximum age passed to the manager is 0 while track info is shown or being
                // fetched, otherwise 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 86400000;
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built straight from the resource arrays
                // with the persisted modes and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio301308/playlist_784255_710560_301308";
                Playlist.PlaylistExpander resourceExpander = expander.expand(this, R.array.Audio301308_track_files, R.array.Audio301308_track_titles, R.array.Audio301308_track_descriptions, R.array.Audio301308_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control music volume
        // on this screen.
        setVolumeControlStream(3);
        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Style.DEFAULT);
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Receives the result of a track-info lookup, possibly from another thread, clears the lookup
     * state and posts the dialog work to the main thread. When metadata is present, the title gets
     * two line separators and the song title appended. The stream text lists online status,
     * current and unique listeners, peak, max and bitrate. Artist, album and year are blanked so
     * their sections stay hidden. The progress dialog is removed before the info dialog opens.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            final AudioItem audioItem = item;
            final TrackMetadata meta = metadata;
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (meta == null || meta == TrackMetadata.empty()) {
                        Audio301308.this.trackInfoTitle = audioItem.title;
                        Audio301308.this.trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (meta.getSongTitle().length() > 0) {
                            Audio301308.this.trackInfoTitle = audioItem.title + eol + eol + meta.getSongTitle();
                        } else {
                            Audio301308.this.trackInfoTitle = audioItem.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(meta.online != 0 ? Audio301308.this.getString(R.string.metadata_status_online) : Audio301308.this.getString(R.string.metadata_status_offline)).append(eol);
                        sb.append(Audio301308.this.getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners)).append(eol);
                        sb.append(Audio301308.this.getString(R.string.metadata_peak_listeners, meta.peakListeners)).append(eol);
                        sb.append(Audio301308.this.getString(R.string.metadata_max_listeners, meta.maxListeners)).append(eol);
                        sb.append(Audio301308.this.getString(R.string.metadata_bitrate, meta.bitrate));
                        Audio301308.this.trackInfoShoutcast = sb.toString();
                    }
                    Audio301308.this.trackInfoArtist = "";
                    Audio301308.this.trackInfoAlbum = "";
                    Audio301308.this.trackInfoYear = "";
                    Audio301308.this.trackInfoDescription = audioItem.description;

                    Audio301308.this.trackInfoScrollY = 0;
                    Audio301308.this.showingTrackInfo = true;
                    Audio301308.this.showDialog(2);
                    Audio301308.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A remote item also gets a space and its uri appended. With no title
     * the uri alone is used. The result is wrapped in the listening_to string, or "" when nothing
     * is available.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        StringBuilder sb = new StringBuilder();
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            sb.append(audioItem.title);
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
                sb.append(" (");
                if (haveArtist) {
                    sb.append(artist);
                    if (haveAlbum) {
                        sb.append(", ").append(album);
                    }
                    if (haveYear) {
                        sb.append(", ").append(year);
                    }
                } else if (haveAlbum) {
                    sb.append(album);
                    if (haveYear) {
                        sb.append(", ").append(year);
                    }
                } else {
                    if (haveYear) {
                        sb.append(year);
                    }
                }
                sb.append(")");
            }
            if (audioItem.isRemote()) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(audioItem.uri);
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            sb.append(audioItem.uri);
        }
        return sb.length() > 0 ? getString(R.string.listening_to, sb.toString()) : "";
    }

    /**
     * SHUFFLE only recolours the current icon with the accent colour; every other mode also resets
     * the drawable and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, persists the mode name under PLAYLIST_MODE and shows the message if there is one.
     * Turning shuffle on reshuffles the activity's list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist audioPlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when its order differs from the
                // activity's freshly shuffled list, so a list already in that order is not
                // shuffled a second time.
                if (this.playlist == null || !audioPlaylist.hasSameOrder(this.playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call, for example from
                // the indicator or the menu, already sees the new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is created lazily and its text replaced
     * each time.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon in
     * the accent colour. ALL_TRACKS shows the plain icon in the accent colour. Any other value
     * falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIconImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIconImageView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIconImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIconImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, redraws the indicator,
     * persists the mode name under REPEAT_MODE and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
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
     * Both buttons use the same listener, which tells them apart by the which argument: -1 is
     * BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Dismissing by back or outside touch goes to the
     * cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and while the service is playing this activity's
     * playlist; in every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldShowPause = isPlaying && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (shouldShowPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (shouldShowPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null value or one equal to lastBadHtml; true otherwise. The track-info lookup
     * uses it to skip a metadata fetch for a stream recorded in lastBadHtml.
     */
    private boolean hasNewHtml(String newHtml) {
        if (newHtml == null || newHtml.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the
     * service's path for that uri exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getItemPath(uri)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track where the playlists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both the service and the new list are required; with no service there is nothing to hand
        // over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                // The index carry-over runs only when the service holds some list other than the
                // activity's current instance. A service list for a different playlist is left
                // alone, and the method returns without replacing it.
                if (!currentPlaylist.equals(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service list's current index is trusted only if its item matches the
                    // service's current item. Otherwise the item is searched in the new list by
                    // identity, then by uri. Example: a current index of 3 that no longer matches,
                    // with the uri found at 5 in the new list, gives index 5.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1, or a position past the new list's end,
                    // leaves the new list's own index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows can show whether the current track is
                // playing or paused.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist. It restores the
     * scroll position saved by savePlaybackState and carries out a pending auto-play.
     */
    private void refreshList() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio301308));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int firstVisibleItem = prefs.getInt("listIndex", 0);
                if (this.playlistLayoutManager != null) {
                    this.playlistLayoutManager.scrollToPosition(firstVisibleItem);
                }
            }
            if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts track 0 only if the service is stopped, or paused on a
                // different playlist; a pause on this same list is left for the user to resume.
                // The flag is cleared either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * The stored name, defaulting to OFF, must be a RepeatMode constant, or valueOf throws. The
     * playlist, service and OFF fallbacks apply only when no SharedPreferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default under the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shows a progress view in place of the refresh icon. If the menu item does not exist yet, the
     * request is remembered in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Restores the refresh icon and drops any remembered request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age. The answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.action.LOAD", null, this, Audio301308_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301308_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Hands the manager an initial list carrying the playlist id, the modes and the owner class.
     * It then asks the manager to expand it from the four resource arrays and to save the result.
     * The answer comes as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301308_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio301308/playlist_784255_710560_301308";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio301308_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301308_track_files);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301308_track_titles);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301308_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301308_track_types);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301308_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is handed to the manager before
     * the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.action.SAVE", null, this, Audio301308_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301308_playlist.json");
        Audio301308_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Selects a position and asks the service to play it. The service call happens only when the
     * adapter has an item at that position and a service is connected. It is given the activity's
     * playlist first, so the index refers to the right list.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar re-read the now-playing
            // text from the service.
            this.trackTitleView = null;
            // Binding with the play intent covers the case where the service was never bound.
            // Otherwise the controls are refreshed straight away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, as RecyclerView reports for rows no longer in the adapter, are
        // ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and its item id carries the playlist position, which onContextItemSelected
     * decodes. Track info is offered only for a non-null item, and the ringtone entry only on a
     * device with telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The share action is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed
     * entirely. The refresh item is kept only when needRefreshAction is set, and a refresh
     * animation requested earlier is applied once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * goto_current_track only shows the no_current_track message. Refresh saves the scroll
     * position, then re-expands the playlist. Repeat entries need a playlist. Shuffle entries
     * apply the mode but report unhandled, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service's now-playing text, plus the uri for a remote
            // track, when the service has a track. Otherwise it comes from the playlist's current
            // item. If both are empty, the fallback name wrapped in listening_to is used.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, FallbackNames.getName(this, this.fallbackNameRes)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (getRepeatMode()) {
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
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the user returns to an expandable playlist, the screen re-syncs with the manager's last
     * status. An expanded list is re-expanded, and a saved one is reloaded with the one-day
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio301308_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The scroll position and the playlist's state are saved on every pause so refreshList can
        // restore the list later.
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible (-1), under listIndex.
     * With a playlist it also records the player state name and the current index.
     */
    private void savePlaybackState() {
        if (this.playlistLayoutManager != null) {
            int listIndex = this.playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reloads the player type, binds to AudioService with the START action unless already bound or
     * binding, registers the three receivers once each and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent playerIntent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301308.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Stores the pending request, then checks external storage write permission; 0 is
     * PERMISSION_GRANTED. Without permission it either shows the rationale first or requests the
     * permission directly. The sound type is used as the request code so
     * onRequestPermissionsResult can finish the same action. With permission it sets the sound at
     * once.
     */
    private void requestStoragePermissionThenSet(int ringtoneType, int index) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Audio301308.this.pendingRingtoneType = -1;
                                Audio301308.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // The positive button requests the permission using the stored
                                // type as request code; the negative button and other dismissals
                                // drop the pending request.
                                ActivityCompat.requestPermissions(Audio301308.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio301308.this.pendingRingtoneType);
                                return;
                            default:
                                Audio301308.this.pendingRingtoneType = -1;
                                Audio301308.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        Audio301308.this.pendingRingtoneType = -1;
                        Audio301308.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Menu types map to RingtoneManager types: 1 ringtone → 1, 2 notification → 2, 3 alarm
            // → 4 (TYPE_ALARM).
            switch (ringtoneType) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending request and explains why system settings access is needed. The positive
     * button opens the MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
     * onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio301308.this.pendingRingtoneType = -1;
                        Audio301308.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
                        Audio301308.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio301308.this.pendingRingtoneType = -1;
                        Audio301308.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                Audio301308.this.pendingRingtoneType = -1;
                Audio301308.this.pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would write it anyway.
        if (this.playlistIsExpandable && !Audio301308_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding when only a bind is pending also cancels that bind; both flags are reset so
        // onStart binds afresh.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The view references are dropped so that after a restart the setters and the Stopped
        // handling look up fresh views.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stopping the blinker keeps its runnable from touching views after destroy.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        // A running lookup is cancelled and its item dropped, so a late result finds no pending
        // item.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    private static String getAnalyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Refreshes the seek bar and its labels from the service. The view is looked up again on every
     * call. The bar is disabled unless the service plays this activity's playlist. With a track,
     * the maximum becomes the duration, the position and both times are shown, and polling
     * restarts while playing. The button state is refreshed last.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                return;
            }

            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                // A duration of -1 shows "0:00" instead of a formatted time.
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                    // Only user drags seek, and only when this playlist is the one playing; the
                    // time label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so it can still be saved
     * and compared.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * True only when a service is connected and holds the same playlist as the activity; most UI
     * updates depend on this check.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as telephony present; otherwise any phone type other
        // than 0 (PHONE_TYPE_NONE) counts.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private boolean canWriteSettings() {
        // Before API 23 the system settings permission is granted at install, so no runtime check
        // is needed.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent serviceIntent = null;
        if (view != null) {
            int viewId = view.getId();
            // Play hands the activity's playlist to the service and starts the current index, or 0
            // with no playlist.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if (this.playlist != null) {
                        serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                    } else {
                        serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", 0);
                    }
                    serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When this playlist is playing, previous and next go to the service. Otherwise
                // only the list's own cursor moves and the rows are redrawn, and with no playlist
                // an error message is shown.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the persisted
                // mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                String message = null;
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. An unknown mode
                // changes nothing.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(repeatMode, message);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position; -1 means the entry has no position, and the
        // superclass handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound groups 1 to 3 first check system settings write access. The storage permission
            // step runs only after that access exists.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the selected track's text, using the fallback name when the track yields no
            // text; errors are shown for a missing playlist or track.
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            String text = getNowPlayingText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, FallbackNames.getName(this, this.fallbackNameRes));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // The track is remembered and the progress dialog opened; onPrepareDialog for dialog 3
            // starts the actual lookup.
            case 6:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        this.pendingTrackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Group 11 downloads with autoplay and group 12 without. Both need a downloadable,
            // non-live item. Without a bound cache service, a DOWNLOAD intent carries the uri and
            // the autoplay flag instead.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(track.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(track.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancels the track's download through the bound cache service; nothing happens when
            // it is not bound.
            case 13:
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only on the track the service is currently playing from
            // this playlist.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // For the current playing track, restart seeks to 0 and resets its cache rank. For any
            // other track only the rank is reset, which needs the cache service. The rows are
            // redrawn only when something was done.
            case 18:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean onStart;
                    boolean isPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (isPlaylistPlaying && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemRank(this.playlist.getUri(position), 0);
                        }
                        onStart = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemRank(this.playlist.getUri(position), 0);
                        onStart = true;
                    } else {
                        onStart = false;
                    }
                    if (onStart) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or with a DELETE intent when it
            // is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent cleanupIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cleanupIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", track.uri);
                            startService(cleanupIntent);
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
     * Sets a track as a system sound through SetRingtoneService. External storage must be
     * "mounted", the MEDIA_MOUNTED value. Live streams are refused, and ringtone type 1 is refused
     * on a device without telephony. The service receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        Intent intent;
        if ("mounted".equals(state)) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the RingtoneManager type for messages. Only 1, 2 and 4 are accepted, which are the
     * only values setAsSound receives here; anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Saves the pending sound request, the lookup item, the track-info texts, the refresh flags
     * and the title. The dialog's scroll position is read from the live view only while the dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("PendingRingtoneType", pendingRingtoneType);
        bundle.putInt("PendingTrackIndex", pendingTrackIndex);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // The pending sound request is restored here rather than in onCreate; missing keys give
        // -1, meaning nothing pending.
        pendingRingtoneType = bundle.getInt("PendingRingtoneType", -1);
        pendingTrackIndex = bundle.getInt("PendingTrackIndex", -1);
    }

    /**
     * Request codes 1 to 3 are the menu sound types passed by requestStoragePermissionThenSet; a
     * first result of 0 means granted. Whatever the outcome, the pending request is cleared
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the handover of a retained instance before delegating; onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the system settings screen. If writing is now allowed and
        // a request is pending, it moves on to the storage permission step. Otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * -1 means no background colour; the music controls keep their current background, but text
     * colours are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Picks the accent colour from the given text colour, or from the toolbar theme when it is -1.
     * It derives the inactive tint as the theme's secondary text colour against that accent, then
     * colours every control. Shuffle and repeat use the accent only when their mode is on.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeResId));
            }
        } else {
            this.accentColor = textColor;
        }
        this.tintColor = this.accentColor;
        int themeResId2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeResId2), this.accentColor);
        }
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.accentColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView forwardBtn = (ImageView) findViewById(R.id.next);
        if (forwardBtn != null) {
            forwardBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE
                    ? this.accentColor : this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            repeatBtn.setColorFilter(currentRepeatMode == Playlist.RepeatMode.ONE_TRACK
                    || currentRepeatMode == Playlist.RepeatMode.ALL_TRACKS
                    ? this.accentColor : this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.accentColor);
        }
    }

    /**
     * Dialog 2 is the track-info view; both OK and cancel clear showingTrackInfo so it is not
     * restored. Dialog 3 is an indeterminate progress dialog whose cancellation stops the running
     * lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio301308.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio301308.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * onPrepareDialog runs on every showDialog call. For dialog 2 it refills the sections from the
     * trackInfo fields. For dialog 3 it starts a new lookup each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View headingView;
        View lineView;
        TextView textView;
        if (id == 2) {
            View contentView = this.trackInfoView;
            if (this.showingTrackInfo && contentView != null) {
                TextView titleTextView = (TextView) contentView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title string rather than a blank line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(this.trackInfoTitle);
                    }
                }
                // Artist, album, year, stream info and description sections follow the same rule:
                // heading, line and text are hidden together when the value is null or empty, and
                // shown with the value otherwise.
                headingView = contentView.findViewById(R.id.artist_heading);
                lineView = contentView.findViewById(R.id.artist_line);
                textView = (TextView) contentView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = contentView.findViewById(R.id.album_heading);
                lineView = contentView.findViewById(R.id.album_line);
                textView = (TextView) contentView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = contentView.findViewById(R.id.year_heading);
                lineView = contentView.findViewById(R.id.year_line);
                textView = (TextView) contentView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = contentView.findViewById(R.id.shoutcast_heading);
                lineView = contentView.findViewById(R.id.shoutcast_line);
                textView = (TextView) contentView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = contentView.findViewById(R.id.description_heading);
                lineView = contentView.findViewById(R.id.description_line);
                textView = (TextView) contentView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scrollView2 = scrollView;
                            // The scroll is posted so it runs after the new text has been laid
                            // out; otherwise the saved offset could exceed the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView2.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // A live stream fetches metadata from its uri unless hasNewHtml rejects it; it is
                // then shown at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio301308_MetadataListener(this, item));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoListener fileInfoCallback = new Audio301308_TrackInfoListener(this, item);
                    // An asset is opened under the playlist folder when one is set. Example:
                    // folder "music" and uri "a.mp3" open "music/a.mp3". If the file cannot be
                    // opened, the lookup state is cleared and a runnable is posted to show the
                    // track anyway.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String mediaFolder = this.playlist != null ? this.playlist.folder : null;
                            String path = mediaFolder != null && !"".equals(mediaFolder) ? mediaFolder + "/" + filename : filename;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Audio301308_ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        // Files outside the assets are read by FileInfoTask directly from the
                        // item's uri.
                        FileInfoTask fileInfoTask = new FileInfoTask(fileInfoCallback);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.mainHandler != null) {
                this.mainHandler.post(new Audio301308_ToastRunnable(this));
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    protected boolean isParentReachable(){
        // Asks the shared checker about the "material" parent for this activity.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301308_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The lookup currently running for the track-info dialog; cancelled when the progress dialog
     * is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by hasNewHtml and saved under "LastBad7Html". It is volatile, so a write from
     * any thread is visible to reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be showing; restored from the bundle and cleared by
     * the dialog's OK or cancel.
     */
    boolean showingTrackInfo;
}
