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
 * Acts as its own click listener for every control-bar button wired in onCreate, and as the
 * adapter's track-click and track-menu listener.
 */
public class Audio301320 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Static, so every instance shares it; isParentReachable asks it whether this activity's
     * parent can be reached, passing the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * When true, the first moment both a playlist and the service are present the activity starts
     * track 0 and clears the flag; onServiceConnected and setupTrackList each check it, and
     * onCreate resets it to false before choosing the playlist source.
     */
    private boolean expandPending;

    /**
     * Toolbar swatch colour from onToolbarSwatchReady, also painted behind the music controls; it
     * is not updated when the swatch arrives as -1.
     */
    private int toolbarColor;
    private static boolean firstRun = true;
    private SeekBar seekBar;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, which is the main thread; track-info work uses it to run dialog and toast
     * changes there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    // back reference to the service
    private AudioService audioService;
    /**
     * Bound cache service, set in cacheConnection. Cache context-menu actions fall back to started
     * intents when it is null, CacheSyncTask reports no change without it, and
     * isCachedFileAvailable returns false.
     */
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The three receivers are created and registered in onStart only when null, and are
     * unregistered and nulled in onStop, so each start/stop cycle registers each of them once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refresh action item kept from onCreateOptionsMenu so the spinner can be set on it. It is
     * null before the menu is built or when the refresh item was removed, and then
     * startRefreshAnimation only records refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; it is set true whenever the
     * playlist comes from the expandable resource path.
     */
    private boolean needRefreshAction;
    /**
     * Deferred spinner request. It is set when startRefreshAnimation runs before refreshMenuItem
     * exists, honoured and cleared once onCreateOptionsMenu finds the item, cleared again by
     * stopRefreshAnimation, and saved across recreation under StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand; it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Ringtone target (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission step, both -1 when nothing is pending. They survive the write-settings screen and
     * recreation through instance state; denials, cancels and completions reset both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for enabled controls and active shuffle/repeat states, and below it the tint for
     * inactive states. Both start from this literal, and applyThemeColors replaces them during
     * onCreate and again when the toolbar swatch is ready.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound follows the connection callbacks. bindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time before the connection arrives; onStop
     * unbinds when either flag is set, because a pending bind still has to be released.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the framework asks for a non-configuration instance, cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * These flags gate both which entries onCreateTrackMenu adds and whether onContextItemSelected
     * acts on them; with these initial values, sharing is the only one of the ringtone,
     * notification, alarm and share entries that is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item shows as an always-visible action with its icon; when false the
     * item is removed from the options menu.
     */
    private boolean shareOnActionBar = true;
    /**
     * Phase of the pause blink: the blinker runnable shows the elapsed time when this is true,
     * hides it when false, and flips it on each tick.
     */
    private boolean showTime = false;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * True while the track info dialog (id 2) is up. showTrackInfo sets it, the OK button and
     * cancel clear it, and it is saved so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader progressHelper;
    private View trackInfoView;
    /**
     * Argument handed to FallbackNames.getName when a share text comes out empty, giving the name
     * put into the listening_to string.
     */
    int fallbackTrackNameId = -1;
    /**
     * Fields of the track info dialog. showTrackInfo writes them, onPrepareDialog reads them for
     * dialog 2, and they are saved in instance state so the dialog shows the same text after
     * rotation; a null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The track-info menu entry sets it before showDialog(3),
     * and onPrepareDialog reads it to start the fetch. showTrackInfo, cancelling the progress
     * dialog, a missing asset and onDestroy clear it. It is saved as a Parcelable, and when
     * restored it makes onCreate load the playlist with a zero maximum age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Vertical offset of the dialog's ScrollView, captured while dialog 2 is showing and reapplied
     * after its description is set.
     */
    int trackInfoScrollY;
    /**
     * Stream location that differsFromLastBad compares against; a live stream whose location
     * equals it gets empty metadata instead of a fetch. Volatile, so a write from a background
     * thread becomes visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Running track-info fetch; it is cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Single toast reused by showToast, so repeated mode changes update one Toast object instead
     * of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread after the bind succeeds. The service reference and flag are set
        // first because refreshSeekBar and isPlayingThisPlaylist read them. Then the blinker
        // starts if the service is paused, the two playlists are reconciled, and the shuffle and
        // repeat icons are redrawn from preferences.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshSeekBar();
            // A paused service at connect time makes the elapsed time blink straight away, before
            // any check that the service holds this activity's playlist.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same list wins: the activity adopts the
                // service's instance, so both share its current index and state, and the adapter
                // is pointed at it. A non-empty playlist of a different list is left untouched, so
                // its playback is not disturbed, and only an empty or missing one is replaced with
                // this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and auto-play off are set together each time the activity
                        // hands over or adopts a playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending start plays track 0 only once a playlist exists; while the playlist is
                // still null the flag stays set for setupTrackList.
                if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference, so a null check on
            // it alone does not show whether the service is connected.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            // On connect the cache service is told to load its state from Audio301320_cache.dat;
            // cacheBound mirrors the connection.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("Audio301320_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            progressHelper = null;
        }
    };

    /**
     * Toggles the elapsed time between visible and invisible while playback is paused
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips the elapsed-time view: starting from showTime false it hides the view,
        // the next tick shows it, and so on. Blinker owns the timing; pause starts it, while
        // preparing, play, stop and destroy stop it.
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (showTime) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                showTime = !showTime;
            }
        }
    });

    /**
     * Updates the seek bar and the elapsed time once a second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String formattedText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(formattedText);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // The pause button shows only when playback is reported and the service holds this
        // activity's playlist; otherwise play shows, so a different list playing leaves this
        // screen offering play. Both buttons are looked up on first use and then cached.
        boolean playing = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service's playlist is the same list as this one according to
        // isSamePlaylist, whatever the playback state, so paused or stopped playback of this list
        // also counts.
        return audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Finalizes the process of spinning the refresh icon
     */
    private void stopRefreshAnimation() {
        // Removing the action view returns the refresh item to its plain icon; refreshSpinning is
        // cleared even when no item exists, so a deferred request is dropped too.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Begins the process of spinning the refresh icon
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // The refresh_progress layout replaces the icon while the playlist manager works, and
            // the deferred flag is cleared because the request has been applied.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            // the menu is not ready yet, so remember to start the animation once it is
            refreshSpinning = true;
        }
    }

    private void setCurrentTimeText(String timeText) {
        // Looked up on first use; nothing happens if the layout has no time_current view.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        // Same lazy lookup for the total-time label.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertText) {
        // Applies the mode to the service and to the activity's playlist and repaints the icon. It
        // then stores the enum name under REPEAT_MODE in the preferences file that getRepeatMode
        // reads, using commit so the value is written before returning. Menu paths pass a null
        // alert and stay silent, while the repeat button passes a message that is toasted.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        //need to store it in the shared preferences so we retain the value between sessions
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (alertText != null && alertText.length() > 0) {
            showToast(alertText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String alertText) {
        // Switching to SHUFFLE reorders the activity's playlist at once; switching to SEQUENTIAL
        // only sets the mode field here. The service's playlist is reshuffled only when
        // hasSameOrder says it differs from the activity's playlist, or when the activity has
        // none, which avoids a second shuffle of a list already in the activity's order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        //need to store it in the shared preferences so we retain the value between sessions
        updateShuffleIcon(shuffleMode);
        // Stored under PLAYLIST_MODE in the same preferences file as the repeat mode, and read
        // back by getShuffleMode.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (alertText != null && alertText.length() > 0) {
            showToast(alertText);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing; the toast is created once with empty text and then
        // only has its text replaced.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Picks drawable and tint from the mode. OFF and any unexpected value show the plain
        // repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in the active
        // tint, and ALL_TRACKS shows the plain icon in the active tint.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE changes only the tint and keeps whatever drawable the button already has;
        // SEQUENTIAL and any other value reset the drawable and use the inactive tint.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands the playlist to the service and starts playing the given track
     *
     * @param index - index of the track to be played
     */
    private void playTrack(int index) {
        // The playlist's current index moves even when the service is missing, so a later press of
        // play starts from this track. Playback is requested only when the adapter yields an item
        // at the index and the service reference exists.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // A started intent with the play action and the TRACK_INDEX extra asks the service to
            // play. Because the service is started rather than only bound, it keeps running after
            // this activity unbinds in onStop.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes refreshSeekBar look it up again and write the
            // service's now-playing text.
            trackTitleText = null;
            // If the connection is not up, the same play intent is used to bind, and the seek bar
            // refresh then happens in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Brings the seek bar, the times and the track title up to date with the service
     */
    private void refreshSeekBar() {
        // The seek bar is looked up on every call because onStop nulls it. It is enabled only when
        // the service holds this playlist; its maximum becomes the service's duration, and
        // progress and labels follow the service's position, with -1 for either shown as 0:00.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Without a loaded track the bar drops to 0 but stays enabled.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String timeText = TimeFormatter.format(duration);
                        setTotalTimeText(timeText);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The progress chain is restarted only while playing; every call made during
                    // playback posts another update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh. Any user drag updates the label,
                // but the service is only asked to seek while it still holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                });
                // Play and pause visibility follows the service's playing flag here as well.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                //the service is not playing this playlist, so the seekbar is disabled
                seekBar.setEnabled(false);
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event": the lower-cased prefix plus a fixed suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Define the information about the page for analytics
     *
     * @return - the type of the page
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Define the information about the page for analytics
     *
     * @return - the title of the page
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301320_activity_title);
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes from the adapter are ignored; others go through playTrack.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            String eventName = Audio301320.getEventName();
            String eventTitle = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // Each entry carries its action in the group id (6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and the track index in the item id, which onContextItemSelected reads
        // back. An index the playlist rejects leaves the menu empty. A null item still gets the
        // permission-gated entries under a generic header, but no info entry.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, since setRingtoneFromTrack refuses that
            // type on devices without it.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", startPosition);
                    serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    String eventName = Audio301320.getEventName();
                    String eventTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds another list, previous and next only move this playlist's
                // cursor and redraw the list; the next press of play starts from the new index.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored preference,
                // not on the playlist's field, and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
                // step.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every recognised group returns true even when its guard blocks the action; only an
        // unknown group or an item id of -1 reaches the superclass.
        boolean eventHandled;
        boolean notifyDataSetChanged = false;
        // The item id is the track index set in onCreateTrackMenu; -1 means the item did
        // not come from that menu.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // The ringtone-type entries run a two-step permission chain. First comes write
                // access to system settings, granted below API 23 and otherwise requested through
                // the system screen in requestWriteSettingsPermission. Then
                // handleStoragePermission handles external-storage write and finally calls
                // setRingtoneFromTrack. The group number doubles as the ringtone type code.
                case 1://ringtone context menu item
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2://notification sound context menu item
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3://alarm sound context menu item
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4://share context menu item
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // An empty text, which comes from an item with neither title nor
                                // location, is replaced by listening_to filled with the fallback
                                // track name.
                                String listeningTo = buildNowPlayingText(audioItem);
                                if (listeningTo.length() == 0) {
                                    String trackName = FallbackNames.getName(this, fallbackTrackNameId);
                                    listeningTo = getString(R.string.listening_to, trackName);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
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
                case 6://track info context menu item
                    if (playlist != null) {
                        // Track info only records the item and opens the progress dialog;
                        // onPrepareDialog for id 3 picks the fetch method.
                        final AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            boolean describable = item1.type.isLiveStream();
                            pendingTrackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                case 11://streaming and caching context menu item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Stream-and-cache accepts only downloadable, non-live items. The third
                        // startDownload argument matches the AUTOPLAY extra used when the cache
                        // service is not bound: true here, false for the background download
                        // below.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                // Without a binding, a DOWNLOAD intent built on the application
                                // context lets AudioCacheService start and handle the download
                                // itself.
                                Intent cacheIntent = new
                                        Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            String eventName = Audio301320.getEventName();
                            String eventTitle = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12://download in background context menu item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                boolean queued = cacheService
                                        .startDownload(audioItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new
                                        Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13://cancel download context menu item
                    // Cancel needs the bound cache service; with no binding nothing is sent.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14://play and cache context menu item
                    // Both play entries go through playTrack; this code makes no choice between
                    // caching and streaming.
                    playTrack(trackIndex);
                    String eventName = Audio301320.getEventName();
                    String eventTitle = getActivityTitleForAnalytics();
                    break;
                case 15://play/stream context menu item
                    playTrack(trackIndex);
                    eventName = Audio301320.getEventName();
                    eventTitle = getActivityTitleForAnalytics();
                    break;
                case 16://resume playback context menu item
                    // Resume sends the service's pause action, and only for the track the service
                    // is on in this same list; startIndex and auto-play are reset first, as
                    // elsewhere when the activity touches the service.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(trackIndex);
                        if (samePlaylist && sameTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17://stop playback context menu item
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(trackIndex);
                        if (samePlaylist && sameTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18://reset playback position context menu item
                    // For the current track of the playing list, the service seeks to 0 and the
                    // cache rank drops to 0. For any other track only the rank is reset, and only
                    // with a bound cache service. The list is redrawn whenever something changed.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(trackIndex);
                        if (samePlaylist && sameTrack) {
                            notifyDataSetChanged = true;

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemRank(playlist.getUri(trackIndex), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                notifyDataSetChanged = true;
                                cacheService.setItemRank(playlist.getUri(trackIndex), 0);
                            }
                        }
                        if (notifyDataSetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19://delete downloaded track context menu item
                    // Delete uses the bound cache service, or else a DELETE intent so the service
                    // can remove the file on its own.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new
                                        Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default://let the system handle the menu
                    // Unknown groups return the superclass result directly and skip the
                    // eventHandled assignment.
                    return super.onContextItemSelected(item);
            }
            eventHandled = true;
        } else {
            eventHandled = super.onContextItemSelected(item);
        }
        return eventHandled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Controls are inflated and wired and the list is prepared first, then saved state is
        // read, and only after that is the playlist source chosen, because the load age and
        // refresh flags depend on the restored values.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio301320_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            View nowPlayingView = stub.inflate();
            if (nowPlayingView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are wired once here; updatePlayPauseVisibility reuses the cached play and pause
        // references.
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
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // this is data fixed in size => the RecyclerView will not change in height
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the track info dialog state, the title and the refresh flags;
        // onRestoreInstanceState handles the pending ringtone pair separately.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once, so the bar is not blank before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        expandPending = false;
        // When the playlist manager is idle the source is decided now. When it is already loading
        // or expanding, its result arrives later as a broadcast, and only the refresh flags and
        // the spinner are set here.
        if (!Audio301320_PlaylistManager.isLoadingOrExpanding(this)) {
            //if the manager is not already started, check to see if there is an expandable playlist
            //in the resources
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio301320_track_types, R.array.Audio301320_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Value passed as MAX_AGE_MILLISECS: 1000 × 60 × 60 × 24 = 86,400,000 ms, one day,
                // or 0 when a track info dialog or a pending fetch was restored.
                long maxAgeMillis = (showingTrackInfo || pendingTrackInfoItem != null) ? 0 : (1000 * 60 * 60 * 24);
                startPlaylistLoad(maxAgeMillis);
            } else {
                //create a playlist from the lists of resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio301320/playlist_784255_710560_301320";
                Playlist.PlaylistExpander resourceExpander = expander
                        .expand(this,
                                R.array.Audio301320_track_files,
                                R.array.Audio301320_track_titles,
                                R.array.Audio301320_track_descriptions,
                                R.array.Audio301320_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupTrackList();
            }
        } else {
            //otherwise, we need to set the refresh button to spin if it is refreshing
            if (savedInstanceState == null) {
                // On a fresh start during a running load the flags are recomputed from the
                // resources; after recreation they were already restored above.
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio301320_track_types,
                                R.array.Audio301320_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio301320_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        //set the volume control buttons so that they control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Places the ad view into contentAdLayout.
        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Style.DEFAULT);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The default display gives the rotation kept in lastRotation.
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 means no toolbar text colour yet, so the tints come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress
        // dialog shown while fetching. showDialog creates each once and then reuses it, so content
        // is filled in onPrepareDialog, and trackInfoView keeps the inflated layout for that
        // purpose.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch with interruption and
                        // clears the pending item, and removeDialog(3) discards the dialog so the
                        // next request builds a new one. When no task is recorded, cancel leaves
                        // the pending item and the cached dialog as they are.
                        if (trackInfoTask != null) {
                            //cancelling the dialog cancels the task as well
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        //only show the refresh button if we need it
        if (needRefreshAction) {
            //keep the reference to the refresh menu item so we can use it to stop the animation
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is applied now; startRefreshAnimation
            // then clears refreshSpinning.
            if (refreshSpinning) {
                //if the refresh process is already running, set the animation running
                startRefreshAnimation();
            }
        } else {
            // Without the item, later spinner requests wait in refreshSpinning.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops the blink timer and any track-info fetch once the activity is destroyed, and drops
        // the service reference.
        super.onDestroy();

        if (blinker != null) {
            blinker.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true, with two exceptions. The shuffle pair leaves
        // eventHandled false and is also passed to the superclass. The repeat items count as
        // handled only when a playlist exists.
        boolean eventHandled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            eventHandled = true;
        } else if (itemId == R.id.goto_current_track) {
            // This item only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            eventHandled = true;
        } else if (itemId == R.id.refresh) {
            // Refresh saves the scroll position first, so setupTrackList can scroll back once the
            // expanded playlist arrives.
            savePlaylistPosition();
            expandPlaylist();
            String eventName = Audio301320.getEventName();
            String eventTitle = getActivityTitleForAnalytics();
            eventHandled = true;
        } else if (itemId == R.id.share) {
            // The share text is chosen in order. First comes the service's now-playing text,
            // unless it is the no_track string, with the location appended for remote items. Next
            // comes the activity playlist's current item through buildNowPlayingText. Last comes
            // the fallback name. The service branch does not check which list the service holds.
            String listeningTo = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0
                        && !trackName.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackName);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo = listeningTo + " ";
                    }
                    listeningTo = listeningTo + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (listeningTo.length() == 0) {
                String trackName = FallbackNames.getName(this, fallbackTrackNameId);
                listeningTo = getString(R.string.listening_to, trackName);
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
            startActivity(shareIntent);
            eventHandled = true;
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                String rewindMessage = null;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, rewindMessage);
                eventHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                String rewindMessage = null;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, rewindMessage);
                eventHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                String rewindMessage = null;
                setRepeatMode(Playlist.RepeatMode.OFF, rewindMessage);
                eventHandled = true;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            String rewindMessage = null;
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, rewindMessage);
        } else if (itemId == R.id.shuffle_mode_off) {
            String rewindMessage = null;
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, rewindMessage);
        }
        if (!eventHandled) {
            eventHandled = super.onOptionsItemSelected(item);
        }
        return eventHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the stored modes each time the menu opens; an
        // unexpected repeat value checks OFF.
        MenuItem shuffle_mode = menu.findItem(R.id.shuffle_mode);
        if (shuffle_mode != null) {
            SubMenu shuffleMenu = shuffle_mode.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeat_mode = menu.findItem(R.id.repeat_mode);
        if (repeat_mode != null) {
            SubMenu repeatMenu = repeat_mode.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }
                MenuItem repeatItem = repeatMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types that handleStoragePermission passed as
        // codes, and a grant sets that type for pendingTrackIndex. An empty result array means the
        // request was cancelled. Both pending values are reset afterwards whatever the outcome,
        // unrelated codes included.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. A manager status of EXPANDED triggers a new expansion,
        // SAVED reloads the file with a one-day (86,400,000 ms) maximum age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio301320_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults of -1 mean no pending ringtone step when the keys are absent.
        pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        // Scroll position and playlist cursor are written each time the activity leaves the
        // foreground.
        super.onPause();
        // remember where the user was
        savePlaylistPosition();
        retainingInstance = false;
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row (0 when no row is fully visible) under listIndex
            // in this activity's own preferences, plus the playlist's player state name and
            // current index; setupTrackList scrolls back to listIndex.
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == RecyclerView.NO_POSITION) {
                firstVisiblePos = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor =
                        sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);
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
     * Fills in the track info dialog (2) and starts fetching the track info
     * behind the progress dialog (3).
     *
     * @param id     The ID of the dialog that is about to be shown.
     * @param dialog The dialog to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing. For id 2 it copies the stored fields into the track info view;
        // for id 3 it starts the fetch for pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the view exists. Each section
            // below (heading, separator and text) shows only for a non-empty value and is hidden
            // as a group otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A track without a title gets the track_has_no_title string rather than a
                        // blank heading.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        //restore the saved scroll position of the ScrollView
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the saved offset is applied on a later pass of the UI
                            // thread, after the new description text has been measured, rather
                            // than against the old content.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
        } else if (id == 3) {
            final AudioItem selectedItem = pendingTrackInfoItem;
            if (selectedItem != null) {
                boolean istreaming = selectedItem.type.isLiveStream();
                // Live streams get server metadata by location, unless that location is the
                // remembered bad one; then the dialog opens at once with empty metadata.
                if (istreaming) {
                    if (differsFromLastBad(selectedItem.uri)) {
                        //only fetch the metadata for a URL that did not fail last time
                        pendingTrackInfoItem = selectedItem;
                        TrackInfoTask.Listener callback = new Audio301320_MetadataListener(this, selectedItem);
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{selectedItem.uri});
                    } else {
                        TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfo(selectedItem, metadata);
                    }
                } else {
                    // Other tracks have their tags read: bundled assets through an
                    // AssetFileDescriptor, everything else by location through FileInfoTask.
                    pendingTrackInfoItem = selectedItem;
                    TrackInfoListener callback = new Audio301320_TrackInfoListener(this, selectedItem);
                    if (selectedItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetLocation = selectedItem.uri;
                            //the asset sits in the playlist folder
                            String folderName = playlist != null ? playlist.folder : null;
                            String assetPath = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + assetLocation : assetLocation;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            // On a missing asset the pending state is cleared and the track's title
                            // and description are shown alone.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio301320_ShowTrackRunnable(this, selectedItem));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{selectedItem.uri});
                    }
                }
            } else {
                if (uiHandler != null) {
                    // With no pending item, a toast runnable is posted instead of starting a
                    // fetch.
                    uiHandler.post(new Audio301320_ToastRunnable(this));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The pending ringtone pair is saved so a permission step can finish after recreation.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PendingRingtoneType", pendingRingtoneType);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);

        // The pending item is stored only when set, so a restore without it leaves
        // pendingTrackInfoItem null.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while dialog 2 is showing; otherwise the key
        // is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart() {
        // Binds with the START action and player type 0 unless a bind is already up or pending,
        // registers the three receivers, and then refreshes the bar. Before the connection
        // arrives, that refresh disables the seek bar, and onServiceConnected refreshes it again.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        //bind to the service if it has not yet been bound
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        // Steps in order: the playlist is saved unless the manager is already saving or expanding,
        // the cache sync is cancelled, the service is unbound, the receivers are removed, cached
        // views are dropped so they are looked up again after a restart, and the spinner is
        // cleared.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio301320_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        //drop the view references so they are looked up again after a restart
        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Hands the playlist to the playlist manager to be saved.
     */
    private void savePlaylist() {
        // The playlist travels through the manager's static current-playlist slot, which must be
        // filled before the service starts; the intent carries only the action and the file name.
        Intent playlistManagerIntent = new Intent("com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.action.SAVE", null, this, Audio301320_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301320_playlist.json");
        Audio301320_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void startPlaylistLoad(long maxAgeMillis)
    {
        // Asks the manager to read Audio301320_playlist.json with the given MAX_AGE_MILLISECS. The
        // outcome arrives as PLAYLIST_LOADED, where the result is taken from the static slot, or
        // as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
        Intent playlistManagerIntent =
                new Intent("com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.action.LOAD", null, this, Audio301320_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301320_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistManagerIntent);
    }

    private void setTrackTitle(String upcomingTrackTitle) {
        // statusText is updated before the view lookup, so the title is still saved when the view
        // is missing.
        statusText = upcomingTrackTitle;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(upcomingTrackTitle);
        }
    }

    private void expandPlaylist()
    {
        //expand the playlist
        Intent playlistManagerIntent =
                new Intent("com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301320_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio301320/playlist_784255_710560_301320";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio301320_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistManagerIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301320_track_files);
        playlistManagerIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301320_track_titles);
        playlistManagerIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301320_track_descriptions);
        playlistManagerIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301320_track_types);
        playlistManagerIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301320_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        startRefreshAnimation();
    }

    /**
     * Populate the list Adapter.
     */
    private void setupTrackList() {
        // The adapter is created on first use and afterwards only handed the new playlist, so the
        // RecyclerView keeps one adapter instance. The list then scrolls to the saved listIndex, 0
        // by default.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio301320));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int firstVisiblePos = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisiblePos);
                }
            }

            if (expandPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, a pending start plays track 0 when the service
                // is stopped, or when it is paused on a different list; a playing service is left
                // alone. The flag is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                expandPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences win, with OFF as the stored default, so the fallbacks to the playlist, the
        // service and OFF run only when no preferences object is returned. A stored name that
        // matches no constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same rule for shuffle, with SEQUENTIAL as the stored default and the same valueOf
        // exception for an unknown name.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Request codes: 1 ringtone, 2 notification sound, 3 alarm sound
     */
    private void handleStoragePermission(final int ringtoneType, final int trackIndex) {
        // The pending pair is recorded first, because the permission result and the rationale
        // dialog return asynchronously and need it. If storage write is already granted, the sound
        // is set at once and the pair is cleared. Otherwise the request code equals the ringtone
        // type, so onRequestPermissionsResult knows which type to set.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user first, then request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int selection) {
                                switch (selection) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The rationale path uses pendingRingtoneType as the
                                        // request code, which holds the type recorded above.
                                        ActivityCompat.requestPermissions(Audio301320.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    // showPermissionDialog routes its Cancel button through this
                                    // listener too, so the negative button and any other choice
                                    // drop the pending pair.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
    }

    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Refuses with a toast when external storage is not mounted, when there is no playlist or
        // item, and for live streams. Otherwise the item, the playlist folder and the type go to
        // SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String unableToSet = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
                    } else {

                        boolean hasPhoneService = hasPhoneService();
                        // Reduces to hasPhoneService or a type other than TYPE_RINGTONE: without
                        // phone service, only the ringtone type is refused, and notification and
                        // alarm still go ahead.
                        if (hasPhoneService ||
                                (!hasPhoneService
                                        && ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String unableToSet = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
        }

    }

    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        // Shows an explanation and, on OK, opens the system write-settings screen for this package
        // with request code 50. onActivityResult checks access again on return and continues with
        // the storage step; the negative button or a cancel clears the pending pair.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String permissionRequest = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRequest,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int selection) {
                        switch (selection) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String permissionRequest,
                                      DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // One click listener serves both OK and Cancel, so each caller's listener must tell
        // BUTTON_POSITIVE from BUTTON_NEGATIVE itself; back presses and outside touches go to the
        // cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Example: title "Song", album "Al", artist "Ar", year "Y" gives "Song (Al, Ar, Y)". Without
     * album it gives "Song (Ar, Y)", and with year only "Song (Y)". Stations get " " plus their
     * location. An item without a title uses its location alone. A non-empty result passes through
     * the listening_to format; an empty one is returned empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (audioItem.isRemote()) {
                    //append the location of the station
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                listeningTo = title;
            } else {
                String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    listeningTo = audioItem.uri;
                }
            }
        }
        String listeningToText = listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
        return listeningToText;
    }


    private boolean differsFromLastBad(String pendingUrl) {
        // A null location never differs, so it never triggers a fetch. Any other location differs
        // unless it equals lastBadHtml, and a null lastBadHtml matches nothing.
        boolean differs = pendingUrl != null && !pendingUrl.equals(lastBadHtml);
        return differs;
    }

    private boolean isCachedFileAvailable(String location) {
        // False without a bound cache service or for an empty location; otherwise it checks that
        // the file at the service's path for this location exists. CacheSyncTask calls it from its
        // background thread.
        return cacheService != null && location != null && location.length() > 0
                && new File(cacheService.getItemPath(location)).exists();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have names, and any other value throws
        // IllegalArgumentException; the callers pass only those constants.
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only a reported
        // PHONE_TYPE_NONE means there is none.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhoneService = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneService;
    }


    private boolean canWriteSettings() {
        boolean canWrite;
        // Settings.System.canWrite exists from API 23; on earlier versions the permission is
        // granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. On return with access granted, a complete pending
        // pair moves on to the storage step; without access the pair is cleared. Every result
        // still reaches the superclass.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control bar background unchanged, but the tints are still
        // reapplied with the given text colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // A textColor of -1 means the active tint comes from the toolbar theme; any other value is
        // used directly, and an unresolved theme (id 0) keeps the current tint. The inactive tint
        // starts equal to the active one and becomes the theme's secondary text colour when the
        // theme resolves. Every control and label is then tinted, with shuffle and repeat choosing
        // active or inactive from the stored modes.
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeId));
            }
        } else {
            this.activeTint = textColor;
        }
        this.inactiveTint = this.activeTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeId), this.activeTint);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeTint);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeTint);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE
                    ? this.activeTint : this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            // Repeat counts as active for ONE_TRACK and ALL_TRACKS, matching updateRepeatIcon.
            repeatIcon.setColorFilter(currentRepeatMode == Playlist.RepeatMode.ONE_TRACK
                    || currentRepeatMode == Playlist.RepeatMode.ALL_TRACKS
                    ? this.activeTint : this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeTint);
        }
    }

    void showTrackInfo(final AudioItem itemInfo,
                               final TrackMetadata trackMetadata) {
        // Clears the task and the pending item at once, then on the UI handler removes the
        // progress dialog, fills the dialog fields and opens dialog 2. Metadata that is not the
        // shared empty instance, compared by reference, adds the song title under the item title
        // and builds a status block from the listener counts and bitrate; otherwise only the item
        // title is used. Artist, album and year are always blanked, and the description comes from
        // the item.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title Station and song title Tune give Station, two line
                        // separators, then Tune; an empty song title leaves just Station.
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = itemInfo.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = itemInfo.title;
                        }
                        // Any non-zero online value reads as online.
                        String onlineStatus = trackMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = onlineStatus + lineSeparator;
                        String currentListeners = getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
                        trackInfoShoutcast += currentListeners + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = itemInfo.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemInfo.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(itemInfo.uri);
                }
            });
        }
    }

    /**
     * Gives the service the newly loaded playlist, keeping the track the service is on
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already set the playlist field to newPlaylist, so the first test asks
        // whether the service holds a different object. If that object is a different list, the
        // method returns and leaves the service untouched. If it is the same list, the position is
        // carried over. The service's own index is used when it still points at the playing item;
        // otherwise the item is found in the new list by item, then by location. An index the new
        // list rejects is not applied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        //find the item the service is playing in the new playlist
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            currentIndex = newPlaylist.indexOfItem(serviceAudioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Player state is copied from the service whenever the service has a playlist; the
                // new playlist then replaces the service's, and with no service playlist it is
                // handed over without any copied state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the same list as the previous one, and in that case the new
                // playlist is handed to it again below.
                boolean isPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio301320_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncServicePlaylist(playlist);

                    setupTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved again right away; the expanded branch below does
                    // not, because its request set SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the swap the bar follows the service again, and a paused service on
                    // this list restarts the blink.
                    refreshSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //can't load an existing playlist, do the expand here
                expandPlaylist();

            } else if ("com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio301320_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncServicePlaylist(playlist);

                    setupTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app784255.Audio301320.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name; an unknown name makes valueOf throw, and
                // only ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // playback of another list leaves this screen unchanged.
            if (isPlayingThisPlaylist()) {

                if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                    int playerTypeIndex = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState name; a missing or unknown name
                    // makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button and resets the bar.
                        // Stopped resets the bar, shows play and blanks a real title. Playing
                        // re-reads everything through refreshSeekBar. Paused shows play and starts
                        // the blink. The first three stop the blink and force the time visible,
                        // because the blink may have left it hidden.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);

                            if (blinker != null && currentTimeText != null) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop nulls the seek bar, so it is looked up again here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseVisibility(false);

                            if (blinker != null && currentTimeText != null) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeText != null) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The whole list is redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts update the bar only while a seek bar reference exists; a
                    // missing SEEK_POSITION extra reads as 0.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String formattedText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(formattedText);
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newNowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                    // Null or empty text becomes the no_track string. While the service is stopped
                    // and a real title is showing, the title is blanked instead.
                    if (newNowPlayingText == null || newNowPlayingText.length() == 0) {
                        newNowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newNowPlayingText = "";
                    }
                    setTrackTitle(newNowPlayingText);
                } else if ("com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
                    // A service error message takes the title's place; a broadcast without a
                    // message changes nothing.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files and the service
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground and onPostExecute dereference it
         * without a check.
         */
        Audio301320 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean validate = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // This local shadows the activity's serviceBound field and means only that the
                    // service holds this playlist; when it does not, AudioItem.empty() is compared
                    // against each item in place of the service's current item.
                    boolean serviceBound = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = serviceBound ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked for every item, so a cancel from onStop ends the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String location = playlistItem.uri;
                            boolean compareItems = playlistItem.matches(playingItem);

                            if (activity.cacheService.hasItem(location)) {
                                CacheItem currentItem = activity.cacheService.getItem(location);
                                if (currentItem.complete && !(validate && activity.isCachedFileAvailable(location))) {
                                    activity.cacheService.setItemComplete(location, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = currentItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are started as background downloads.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(playlistItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!serviceBound || !compareItems)) {
                                    //the cache says this item is playing, but the service is not playing it
                                    activity.cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is on in this list is then marked STREAMING or
                            // PLAYING while playing, or PAUSED while paused; a stopped service
                            // leaves its entry as set above.
                            if (serviceBound && compareItems) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the completeness check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String location = playlistItem.uri;
                            if (activity.cacheService.hasItem(location)
                                    && activity.cacheService.getItem(location).complete
                                    && !(validate && activity.isCachedFileAvailable(location))) {
                                activity.cacheService.setItemComplete(location, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return (changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when the task finished without
            // cancellation and reported a change.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
