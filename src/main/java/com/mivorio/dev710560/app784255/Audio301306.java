/*
 * Plays a bound AudioService's playlist from a RecyclerView screen with play, pause, previous,
 * next, shuffle and repeat controls, a seek bar with time labels, and a per-track context menu for
 * track info, sharing, setting a ringtone, notification or alarm sound, and cache actions. When
 * the track arrays are expandable, onCreate asks Audio301306_PlaylistManager to load, expand or
 * save the playlist as JSON, and PlaylistManagerReceiver adopts the result; otherwise the playlist
 * is built in memory from resource arrays. onStart binds the service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them. Most player UI updates
 * run only while the service plays this activity's playlist, checked through isPlayingPlaylist.
 * Shuffle and repeat modes persist in one shared preferences file and are pushed into both the
 * activity's and the service's playlist.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * The adapter calls back into this activity through the two PlaylistAdapter interfaces:
 * onTrackClick for taps and onCreateTrackMenu for long-press menus. The player buttons route
 * through onClick. Most state lives in fields that are shared between lifecycle callbacks, service
 * connections and broadcast receivers, all of which run on the main thread, with the exception of
 * CacheSyncTask.doInBackground.
 */
public class Audio301306 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog starts
     * the metadata fetch, and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. It stays apart from the permission
     * request codes 1 to 3, which requestStorageThenSet takes from the ringtone type.
     */
    private static final int REQ_ASK_WRITE_SETTINGS = 50;

    private static boolean enabledFlag = true;

    /**
     * Set by onToolbarSwatchReady and painted as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is kept across recreation, and the receivers
     * compare it with the no_track string to decide whether to blank the title when playback
     * stops.
     */
    private String statusText;

    /**
     * One Toast is reused by showToast, so a quick series of mode changes replaces the message on
     * screen instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These start at a fixed value until applyColors overwrites both, which happens once in
     * onCreate and again when the toolbar swatch is ready. updateRepeatIcon and updateShuffleIcon
     * tint with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Filled in only by playerConnection once binding completes, and cleared in onDestroy. Binding
     * is asynchronous, so every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop.
     * serviceBindRequested stops onStart and playTrack from binding twice while a bind is still
     * pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These gate both the context menu entries and their handling in onContextItemSelected. A
     * ringtone entry also needs hasPhoneService.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled controls the per-track share entry. showShareAction decides whether
     * onCreateOptionsMenu keeps the toolbar share item or removes it.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The display rotation at creation time, or -1 when no default display is available.
     */
    private int initialRotation = -1;
    /**
     * Resource id passed to FallbackNames.getName to build a share text when no track description
     * is available.
     */
    int fallbackLabelRes = -1;
    /**
     * A sound request that is waiting on a permission dialog, the write-settings screen or an
     * activity recreation. -1 means none. The type holds the menu codes 1 to 3, and setAsSound
     * receives these as sound types 1, 2 and 4. onSaveInstanceState saves both values and
     * onRestoreInstanceState brings them back.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * These views are looked up lazily and cached. Each use re-finds a view that is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Flipped by every Blinker tick to alternate the elapsed-time label between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Runnables posted to it therefore touch dialogs
     * and views on the UI thread, whichever thread posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState also reads its
     * scroll view position.
     */
    private View trackInfoView;
    /**
     * The track info texts and scroll offset shown by the info dialog. They round-trip through the
     * saved instance state, so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, non-null while the progress dialog is pending. It is
     * parcelled into the saved state, so a recreated activity can resume the fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch. It is cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so that a value written from another thread is visible on the main thread.
     * isNewHtml compares a live stream's uri against it and skips the metadata fetch when they are
     * equal.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must go through Audio301306_PlaylistManager. It decides whether
     * the activity loads, expands and saves JSON, or builds the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears it.
     * onCreate resets it to false.
     */
    private boolean expandPending;
    /**
     * Set while the activity is being retained across a configuration change, and reset in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is inflated with a refresh action. Until then
     * startRefreshSpinner only sets startProgressPending.
     */
    private MenuItem refreshItem;
    private boolean startProgressPending;
    /**
     * needRefreshAction keeps the refresh item in the menu. startProgressPending remembers a
     * spinner request that came before the menu existed. Both are saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Cached title view. playTrack and onStop reset it to null, which makes updateSeekBar reapply
     * the now-playing title.
     */
    private TextView titleView;
    /**
     * True from the moment the info dialog is shown until it is confirmed or cancelled. onCreate
     * uses it to pick a playlist max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After the connection or a manager broadcast it may be the very
     * instance the service also holds.
     */
    private Playlist playlist;
    /**
     * Cache service state. cacheConnection sets cacheService, which hasCachedFile, the download
     * menu actions and CacheSyncTask use when they find it non-null.
     */
    private CacheLoader cacheLoader;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * On connect, takes the service from the binder and syncs the seek bar and blink state. It
     * then reconciles playlists. If the service holds a non-empty playlist that is the same
     * logical playlist, the activity adopts the service's instance. If the service holds none or
     * an empty one, it receives the activity's playlist. A different non-empty playlist is left
     * alone on both sides.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. Its serviceRef is dereferenced here, and every
            // later call depends on this field.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes the list show the service's current
                    // index and state. The adapter gets the new object as well.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // startIndex 0 and autoplay off hand the playlist over without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A playlist expansion that finished before the service connected can start the
                // first track only now.
                if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is connected, it is told which data file holds this activity's cache
     * records. On disconnect, only the loader and the flag are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCacheFile("Audio301306_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * The runnable for each Blinker tick: it applies the current phase and then flips it, so the
     * label alternates between visible and invisible. It does nothing until currentTimeView has
     * been looked up.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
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
     * Moves the seek bar and elapsed label to the service position, then re-posts itself every
     * 1000 ms for as long as the service reports playing. The loop ends by itself once playback
     * stops. A position of -1 means none, and the label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio301306_activity_title);

        // The stub is swapped for the controls layout. NO_ID keeps the id that the inflated layout
        // declares, so onToolbarSwatchReady can still find the controls bar by
        // R.id.music_controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached, so each lookup runs only when the field is still
        // null. Every missing view is skipped rather than dereferenced.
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

        // The recycler view must exist in the layout, because it is used here without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when an info dialog was open or its fetch was in progress before recreation. The
        // playlist is then loaded with max age 0 instead of 86400000 ms, which is one day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored before the service is bound, so it shows immediately.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        expandPending = false;
        // If the manager is idle, the activity decides: expandable arrays are loaded from JSON and
        // show a refresh action, while fixed arrays are built in memory right away. If the manager
        // is busy, its broadcast will deliver the playlist. A fresh start then only recomputes
        // expandability, since restored state already holds it.
        if (!Audio301306_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio301306_track_types, R.array.Audio301306_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts saved JSON up to 86400000 ms old. A restore with a track
                // info dialog passes 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id as expandPlaylist uses, so both routes yield the same logical
                // playlist.
                builder.id = "Audio301306/playlist_784255_710560_301306";
                // expand reads four parallel resource arrays: files, titles, descriptions and
                // types. The builder it returns carries the mode settings below before build.
                Playlist.PlaylistExpander resourceBuilder = builder.expand(this,
                        R.array.Audio301306_track_files,
                        R.array.Audio301306_track_titles,
                        R.array.Audio301306_track_descriptions,
                        R.array.Audio301306_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio301306_track_types, R.array.Audio301306_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio301306_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume-adjust should go to our app's music streams not others
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner Ad
        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Style.DEFAULT);

        // Only recorded into initialRotation. When no default display exists, the value stays -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 tells applyColors to derive the colours from the toolbar theme.
        applyColors(-1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The second step of the sound chain. It records the request, then uses the storage permission
     * if it is already granted, or asks for it. The rationale branch shows a dialog first. Either
     * request path continues in onRequestPermissionsResult, with the ringtone type serving as the
     * request code.
     */
    private void requestStorageThenSet(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter. The dialog's
                                // listeners clear the same fields on a negative button or a
                                // cancel.
                                ActivityCompat.requestPermissions(Audio301306.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // The type doubles as the request code. For example, an alarm request (type 3)
                // returns in onRequestPermissionsResult as code 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission is already granted, so the sound is set at once, with type 3 mapped to
            // sound type 4, and the pending pair is cleared.
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The first step of the sound chain, used when Settings.System cannot be written. OK opens the
     * system write-settings page for this package, and onActivityResult continues from there.
     * Cancel, the negative button or dismissing the dialog abandons the request.
     */
    private void requestWriteSettingsThenSet(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app, so the settings page opens on its own
                        // entry.
                        i.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
                        startActivityForResult(i, REQ_ASK_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQ_ASK_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onTrackClick(final int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs telephony. hasPhoneService is also true when no TelephonyManager is
            // available.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track position, and NO_POSITION or an unknown group falls through to
     * super. Groups 1 to 3 run the sound chain: write settings, then storage permission, then
     * setAsSound. The other groups share a track, fetch info, control downloads, play, pause,
     * stop, restart or delete the cached file for the track at that position.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        boolean handled;
        if (position != RecyclerView.NO_POSITION) {
            handled = true;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, position);
                        } else {
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, position);
                        } else {
                            requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, position);
                        } else {
                            requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;
                case 4: {
                    if (shareEnabled) {
                        String text;
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                text = describeTrack(trackItem);
                                // describeTrack returns an empty string when the item has neither
                                // a title nor a uri, and the generic label is used then.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, FallbackNames.getName(this, fallbackLabelRes));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            gettingTrackInfo = item2;
                            // showDialog reuses a cached dialog, but onPrepareDialog runs on every
                            // call. That is where the fetch for gettingTrackInfo starts.
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // With the cache service bound, the download is started directly.
                            // Otherwise an intent starts the service with the uri and an autoplay
                            // flag, true here and false in group 12.
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri, false, true);
                            } else {
                                Intent i = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item2.uri);
                                i.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri, false, false);
                            } else {
                                Intent i = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item2.uri);
                                i.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when the position is the current index and the
                        // service is playing this same playlist. Any other track is ignored.
                        boolean isCurrent =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needChange;
                        boolean isCurrent =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position);
                        // For the current track, restarts playback from 0 and resets the cache
                        // rank. For any other track, only resets the rank, which needs the cache
                        // service. The list is redrawn only when one of these happened.
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemRank(playlist.getUri(position), 0);
                            }
                            needChange = true;
                        } else if (cacheService != null) {
                            cacheService.setItemRank(playlist.getUri(position), 0);
                            needChange = true;
                        } else {
                            needChange = false;
                        }
                        if (needChange) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item2.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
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

    /**
     * Attaches the playlist to the list adapter and restores the list position.
     */
    private void refreshList() {
        // Creates the adapter the first time, and afterwards swaps the playlist into the existing
        // adapter. The list then scrolls to the index that saveListPosition stored, defaulting to
        // 0.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio301306));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending expansion starts track 0 only when the service is stopped, or is paused on
            // a different playlist. A service that is playing, or paused on this playlist, is not
            // interrupted. Either way, the pending flag is consumed.
            if (expandPending && playlist != null && audioService != null) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                expandPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared mode file, defaulting to OFF. valueOf never returns null,
     * so the fallback chain (playlist, then service, then OFF) is reached only when no preferences
     * object is returned. An unrecognised stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, using 0 when no row is fully visible, in the activity's
     * private preferences. These are separate from the shared mode file. The playlist's player
     * state name and current index are stored as well, and commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Returns true if the cache service has a file on disk for the given uri.
     */
    private boolean hasCachedFile(String uri) {
        // A null or empty uri returns false without touching the disk. Otherwise the cache service
        // maps the uri to a path, and that file must exist.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Carries the current track and playback state of the service's playlist over to the given playlist.
     */
    private void preservePlaybackState(Playlist servedPlaylist) {
        // If the service holds an unrelated playlist, it is left untouched and the method returns.
        // If the service's playlist is a different object for the same logical playlist, the
        // playing track is located in servedPlaylist. The old index is kept if it still points at
        // the service's current item; otherwise the item is searched for, and then its uri.
        // Example: the old list's current item is no longer at index 3, and indexOfItem finds it
        // at 5, so servedPlaylist becomes current at 5. The state is copied, and the served
        // playlist is installed either way.
        if (audioService != null && servedPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                if (!activePlaylist.equals(playlist)) {
                    if (!activePlaylist.isSamePlaylist(servedPlaylist)) {
                        return;
                    }
                    int oldTrackIndex = activePlaylist.getCurrentIndex();
                    // A stale index, or none at all, triggers the search below.
                    if (oldTrackIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            oldTrackIndex = servedPlaylist.indexOfItem(trackItem);
                            if (oldTrackIndex == -1) {
                                // try matching by url
                                oldTrackIndex = servedPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    if (servedPlaylist.isValidIndex(oldTrackIndex)) {
                        servedPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                servedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(servedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void stopTimeBlink() {
        // The label is forced visible, so it is never left hidden mid-blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        // onStop resets seekBar to null, so it is looked up again here before being reset.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both icons follow the persisted modes, not the service.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static String getEventName() {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles cache records with the files on disk and with playback state in the background,
     * and returns a Boolean that tells onPostExecute whether the list needs redrawing. The
     * activity field must be assigned before execute, because doInBackground dereferences it. A
     * cancelled task stops early in its loops and skips the redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio301306 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate;
            // Without a playlist or a bound cache service, there is nothing to reconcile.
            if (activity.playlist != null && activity.cacheService != null) {
                // A record marked complete is downgraded unless caching is enabled and the file
                // exists. For example, with caching disabled, every complete record is marked
                // incomplete.
                boolean deleteUnused = CacheSettings.isCachingEnabled();
                boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Only the service's current item can match, and only when the service plays
                    // this playlist. Otherwise the comparison uses AudioItem.empty().
                    AudioItem item = isSamePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    needUpdate = false;
                    for (int index = 0;
                         index < count && !isCancelled();
                         ++index)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isTrackPlaying = playlistItem.matches(item);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete && !(deleteUnused && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setItemComplete(uri, false);
                                    needUpdate = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, queued records of downloadable, non-live
                                // items start downloading. Otherwise, a record still marked
                                // PLAYING or STREAMING for a track that is not actually playing is
                                // reset to STOPPED.
                                if (cacheQueued && itemState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(playlistItem.uri, false, false);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isTrackPlaying)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The track the service is playing gets STREAMING or PLAYING to match
                            // the service. A paused service gives PAUSED, and other states leave
                            // the record as it is.
                            if (isSamePlaylist && isTrackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the complete flags are reconciled.
                    int count = activity.playlist.size();
                    needUpdate = false;
                    for (int index = 0;
                         index < count && !isCancelled();
                         ++index)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).complete
                                    && !(deleteUnused && activity.hasCachedFile(uri))) {
                                activity.cacheService.setItemComplete(uri, false);
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else {
                needUpdate = false;
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never redraws, even if it found changes.
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
            audioIntentFilter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, audioIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, audioIntentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio301306_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio301306_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            // add an optional share action to the menu if we can share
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                    default:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(itemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItem = repeatSubMenu.findItem(itemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void startRefreshSpinner() {
        // Before the menu exists, the request is only remembered. onCreateOptionsMenu starts the
        // spinner, and the flag also survives recreation.
        if (refreshItem != null) { // is the menu already inflated?
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        // The pending flag is cleared even without a menu, so a later menu creation does not start
        // a spinner for work that has already finished.
        if (refreshItem != null) { // is the menu already inflated?
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                handled = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The service reports the no_track text when idle, and that text is not shared
                    // as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, FallbackNames.getName(this, fallbackLabelRes));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private void savePlaylist() {
        // The intent carries only the file name. The playlist itself is handed over through the
        // manager's static slot, which must be set before startService.
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.action.SAVE", null, this, Audio301306_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301306_playlist.json");
        Audio301306_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long refreshInterval) {
        // refreshInterval becomes MAX_AGE_MILLISECS. The result arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.action.LOAD", null, this, Audio301306_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301306_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);
        startService(intent);
    }

    private void expandPlaylist() {
        // Places an empty playlist, carrying the id and persisted modes, in the manager's static
        // slot, then passes the four resource array ids for the manager to fill it.
        // SAVE_AFTER_EXPANDING writes the JSON, so the EXPANDED handler does not save again. The
        // spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301306_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio301306/playlist_784255_710560_301306";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio301306_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301306_track_files);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301306_track_titles);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301306_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301306_track_types);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301306_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after the dialog has laid out its
                            // new text. Scrolling before layout would have no effect.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // A live stream whose uri equals lastBadHtml skips the network fetch and shows the
                // dialog with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        TrackInfoTask.Listener trackInfoListener = new Audio301306_MetadataListener(this, item);
                        MetadataTask task = new MetadataTask(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    TrackInfoListener trackInfoListener = new Audio301306_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        try {
                            String name = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder sounds and uri a.mp3 give sounds/a.mp3. A null or
                            // empty folder opens a.mp3 from the asset root.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and a runnable is posted for
                            // the item. Posting defers it until onPrepareDialog has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio301306_ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to describe, which can happen after the fetch state was cleared, a
                // toast runnable is posted instead.
                handler.post(new Audio301306_ToastRunnable(this));
            }
        }
    }

    private boolean isNewHtml(String html) {
        // Receives the item's uri. A null value, or one equal to lastBadHtml, returns false.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state, then does the rest on the handler's main thread: it closes the
     * progress dialog, fills the info fields and opens the info dialog. Example: item title T with
     * song title S gives T, two line separators, then S. Stream metadata builds five lines: online
     * status, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * blanked, so those sections are hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String separator = System.getProperty("line.separator");
                    if (trackInfo == null || trackInfo == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status = trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + separator +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + separator +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + separator +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + separator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void playTrack(int trackIndex) {
        // Moves the activity playlist's cursor, then reads the item through the adapter. Without
        // an adapter, item or service, nothing is sent. Otherwise the service receives the
        // playlist and a PLAY action for the index. titleView is reset to null, so the new title
        // is applied. An unbound service is bound with the same intent.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, Audio301306.this, audioService.getClass());
            i.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", trackIndex);
            startService(i);
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // The gate for most player UI: the service must exist and hold the same logical playlist
        // as the activity. With a null service or playlist, this is false.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Configures the seek bar and time display from the audio service state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the state of play and pause button depending on whether or not a track is playing.
     * @param isPlaying true if a track is playing; false otherwise
     */
    private void updateControls(final boolean isPlaying) {
        // Pause is shown only when the service is playing and holds this playlist. In every other
        // case play is shown.
        boolean playFlag = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playFlag) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playFlag) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, Audio301306.this, audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, Audio301306.this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Audio301306.this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, Audio301306.this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                        if (adapter1 != null) {
                            adapter1.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, Audio301306.this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface arg0, final int arg1) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface arg0) {
                        showingTrackInfo = false;
                    }
                };
                dialog =
                        new AlertDialog.Builder(this)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, okListener)
                                .setOnCancelListener(cancelListener)
                                .create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                };
                progressDlg.setOnCancelListener(cancelListener);
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Example: title Song, artist A, no album, year 1999 gives Song (A, 1999), and a remote item
     * adds a space and its uri. Without a title, the uri alone is used. The result is wrapped in
     * listening_to, or is empty when nothing is known.
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                trackTitle = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * The new mode goes to the service, the playlist, the icon and the shared mode file, which
     * getRepeatMode reads. commit writes synchronously. A toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        // store the repeat mode
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reshuffles the activity playlist, then the service's playlist too unless it already has the
     * same order as the activity's. The mode is persisted under PLAYLIST_MODE, which
     * getShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffle);
        // store the playlist mode
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffle.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        // ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share one drawable and differ
        // only by tint. In ALL_TRACKS, the later setColorFilter replaces the first, so activeColor
        // applies.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeat) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        // SHUFFLE only changes the tint and keeps the current drawable. Other modes reset the
        // drawable and tint it inactive.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // The toast is created lazily once, then only its text changes, so a new message replaces
        // the one on screen.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio301306.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 derives the active colour from the toolbar theme's text colour, and any other value is
     * used as given. The inactive colour is the theme's secondary text colour for that active
     * colour, and equals the active colour when the theme attribute cannot be resolved. Shuffle
     * and repeat are tinted inactive here, whatever their mode.
     */
    private void applyColors(final int color) {
        if (color == -1) {
            int styleRes = ThemeUtils.resolveResourceId(Audio301306.this, R.attr.toolbar_theme);
            if (styleRes != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(Audio301306.this, styleRes));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int styleRes = ThemeUtils.resolveResourceId(Audio301306.this, R.attr.toolbar_theme);
        if (styleRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(Audio301306.this, styleRes), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    private boolean canWriteSettings() {
        // Below Android M, no runtime grant exists, so writing settings is always allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio301306.this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasPhoneService() {
        // True when there is no TelephonyManager or the device has a phone type. A device without
        // telephony gives false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The final step of the sound chain. Storage must be mounted, the index valid, the item not a
     * live stream, and a ringtone needs telephony. The work is then handed to SetRingtoneService
     * with the item, its folder and the sound type, where 1 is ringtone, 2 notification and 4
     * alarm.
     */
    private void setAsSound(final int position, final int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // make sure a playlist is available
            if (playlist != null) {
                // get the selected track
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Streams cannot be set as sounds.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == 1) {
                        // Trying to set a ringtone without a phone service.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // set the sound in the background
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", soundType);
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
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are valid, and every caller in this class passes one of them. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        String name;
        switch (soundType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Each time setter looks up its view lazily, and is skipped if the layout lacks it.
     */
    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is recorded even when the view is missing, so it is still saved and compared
        // by the receivers.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301306_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays this activity's playlist.
         * STATE_CHANGED maps each playback state to controls, blink and progress, then redraws the
         * list. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED updates the title, and
         * ERROR shows its message as the title. TRACK_CHANGED takes no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                // valueOf needs a known state name in the STATE extra, and throws for an unknown
                // one.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button appears while the track is still preparing, before
                        // playback starts.
                        updateControls(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopTimeBlink();
                        // After a stop, a real title is blanked. A title already showing no_track
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updateControls(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updateControls(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                String title = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. A non-empty title that arrives after a stop is
                // blanked, as in the Stopped case above.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED adopt the manager's playlist while keeping the persisted modes and
         * the playing track. served is computed against the old playlist, before the replacement.
         * Only LOADED saves again, which writes the modes into the JSON, because expanding saves
         * by itself. NOT_LOADED falls back to expanding, and only an ERROR_EXPANDING status stops
         * the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            Playlist newPlaylist;
            boolean served;
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check if the service is playing this playlist (or none)
                served = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // storing these modes now because loading may have replaced them
                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                newPlaylist = Audio301306_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    preservePlaybackState(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    // Only a service that held this playlist or none receives the new instance. A
                    // service playing something else keeps it.
                    if (served) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service playing this playlist makes the elapsed time blink again,
                    // since the screen was just rebuilt.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check if the service is playing this playlist (or none)
                served = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // storing these modes now because expanding may have replaced them
                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                newPlaylist = Audio301306_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    preservePlaybackState(playlist);
                    refreshList();
                    updateModeIcons();
                    if (served) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager delivered no playlist.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app784255.Audio301306.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs a known PlaylistStatus name in the STATUS extra, and throws
                    // for an unknown one.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
