/*
 * Drives an audio playlist screen with a track list, play, pause and seek controls, shuffle and
 * repeat indicators, and per-row context menus. Play, pause, stop, previous and next go to
 * AudioService as action intents through startService, while seeks and mode changes call the bound
 * instance directly. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio301301_PlaylistManager, whose broadcasts hand the
 * result back through its static current playlist. onStart binds the service and registers three
 * receivers, and onStop unbinds and unregisters them. Track-info lookups pass through
 * pendingTrackInfoItem, a progress dialog whose preparation starts the task, and listeners that
 * fill the trackInfo fields and show the info dialog; those fields survive recreation through the
 * saved-state bundle.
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

public class Audio301301
        extends MivorioActivity
        implements 
                   View.OnClickListener,
                   PlaylistAdapter.TrackClickListener,
                   PlaylistAdapter.TrackMenuListener
{

    /**
     * Static, so every instance shares it; isParentReachable passes it this activity and the
     * string "material".
     */
    private static MivorioActivity.ParentChecker
                                parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Row played after a pending expansion, both when the service connects and when
     * refreshPlaylistView runs.
     */
    private static final int EXPAND_TRACK_0                     = 0;

    protected  RecyclerView         recyclerView;
    protected  LinearLayoutManager  layoutManager;
    private    Playlist             playlist;
    /**
     * True when Playlist.isExpandable says the resource arrays need PlaylistManager loading and
     * expansion instead of an in-place build. It decides whether onRestart reloads, whether onStop
     * saves, and it is kept in the saved bundle.
     */
    private    boolean              playlistExpandable;
    /**
     * When true, the next service connection or list refresh plays row 0 and clears the flag;
     * onCreate resets it to false.
     */
    private    boolean              expandPending;
    private    SeekBar              seekBar;
    private    ImageButton          playButton;
    private    ImageButton          pauseButton;
    private    TextView             currentTimeText;
    private    TextView             totalTimeText;
    private    TextView             trackTitleText;

    /**
     * Whether the options menu keeps its refresh item; set together with playlistExpandable and
     * saved across recreation.
     */
    private    boolean              needRefreshAction;

    private int  toolbarColor;
    /**
     * Resource handed to FallbackNames.getName for share text when a row gives no text of its own;
     * it starts as -1.
     */
    int fallbackNameRes = -1;

    /**
     * Action type (1 ringtone, 2 notification sound, 3 alarm sound) and row index that wait on a
     * permission; -1 in both means nothing waits. Both are written by onSaveInstanceState and read
     * back in onRestoreInstanceState, so a permission result that arrives after recreation still
     * finds them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionArg = -1;

    /**
     * These flags gate both the context menu entries and their handlers; with these starting
     * values only sharing is offered.
     */
    private boolean                 ringtoneEnabled = false;
    private boolean                 notificationSoundEnabled = false;
    private boolean                 alarmSoundEnabled = false;
    private boolean                 shareEnabled = true;
    /**
     * True while the info dialog should show its content. The OK button and cancelling clear it,
     * onPrepareDialog fills views only while it is set, and it is saved so onCreate can choose a
     * short playlist age when restoring.
     */
    boolean                         showingTrackInfo;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType          streamType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing behind it.
     */
    private Toast                   toast = null;

    /**
     * Last text given to setTrackTitle. It is saved in the bundle, restored into the title line in
     * onCreate, and compared against no_track by the service receiver.
     */
    private String statusText;

    private static boolean  firstRun    = true;

    /**
     * Tints for active and inactive controls; applyThemeColors replaces these starting values in
     * onCreate and again when the toolbar swatch is ready.
     */
    private int selectedColor = 0xDFFFFFFF;
    private int unselectedColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only if neither is set, and onStop unbinds if either is set, then
     * clears both.
     */
    private boolean                 serviceBound          = false;
    private boolean                 serviceBinding        = false;
    private AudioService           audioService;

    private AudioCacheService       audioCacheService;
    private boolean                 cacheServiceBound;
    private CacheLoader    cacheServiceListener;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean                 retainingInstance;

    private boolean                 shareMenuVisible = true;

    private MenuItem                refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it finds this set. It is saved across recreation.
     */
    private boolean                 startProgressWhenReady;

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity, the
     * main thread; track-info results and failures are delivered through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Kept from onCreateDialog so onPrepareDialog can fill its views and onSaveInstanceState can
     * read the scroll offset.
     */
    View trackInfoView;
    /**
     * Content of the info dialog. Listeners and showTrackInfo write these fields before
     * showDialog(2), onPrepareDialog copies them into trackInfoView, and the bundle keeps them, so
     * a recreated dialog shows the same values and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched; set by the track-info menu choice and cleared when a
     * result, failure or cancel arrives. It is saved as a Parcelable, and a non-null value on
     * restore counts as restoring track info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled and when the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write from another thread is seen by the next read. hasNewHtml
     * compares a stream uri against it, and a match makes the lookup skip the metadata fetch and
     * show empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * State for the next blink tick: true makes it show the time text, false hides it.
     */
    private boolean blinkVisible = false;

    /**
     * Cancelled and cleared in onStop.
     */
    CacheRefreshTask cacheSyncTask;

    /**
     * On connect it takes the service instance, refreshes the seek bar, starts blinking if paused,
     * and reconciles playlists: a service with no list or an empty one gets ours, and a service
     * already holding ours lends its instance to us. Disconnect clears only serviceBound;
     * audioService keeps its last value.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {            
            // The binder is cast to ServiceBinder and its reference read; audioService is used at
            // once below, so that reference must still hold the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused when we connect starts the current-time text
            // blinking, the same as a Paused broadcast does.
            if (audioService.getState() ==
                    AudioService.PlaybackState.Paused)
            {
                if (blinkHandler != null)
                {
                    blinkHandler.start();
                }
            }
            
            Playlist servicePlaylist;

            if (playlist != null)
            {
                if (audioService != null)
                {
                    servicePlaylist = audioService.getPlaylist();

                    // Handing over our list sets start index 0 and turns autoplay off, so it is
                    // only attached, not started here.
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        // If the service is playing our list, use the service's instance.
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            // From here on both sides share one Playlist object, so an index
                            // change made by either is seen by the other; the adapter is repointed
                            // at the same instance.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    
                    // A pending expansion plays row 0 once the service is available, then clears
                    // the flag so it runs once.
                    if (expandPending)
                    {
                        playTrack(EXPAND_TRACK_0);

                        expandPending = false;
                    }
                }
            }
            // Indicators are drawn from the stored preferences, so they match what loadShuffleMode
            // and loadRepeatMode report elsewhere.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Tells the cache service which file holds this screen's cache records.
            audioCacheService.setCacheFile("Audio301301_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The listener is dropped with the connection.
            cacheServiceBound = false;
            cacheServiceListener = null;
        }
    };

    /**
     * Each tick flips currentTimeText between visible and invisible, using blinkVisible to
     * remember which comes next. It is started for the paused state and stopped for stopped,
     * playing, preparing and onDestroy, which also make the text visible again.
     */
    private Blinker blinkHandler = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                if (blinkVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms while the service is playing, so the loop ends by itself once playback stops.
     * updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //region Constants
    private static final String     PREFERENCES_NAME            = "com.mivorio.dev710560.app784255.AudioActivity";
    /**
     * Row index, player state and current track are stored with getPreferences, while the repeat
     * and shuffle modes use the PREFERENCES_NAME file, so the two groups live in different
     * preference files.
     */
    private static final String     PREF_LIST_INDEX             = "listIndex";
    private static final String     PREF_PLAYER_STATE           = "playerState";
    private static final String     PREF_CURRENT_TRACK          = "currentTrack";
    private static final String     PREF_REPEAT_MODE            = "REPEAT_MODE";
    private static final String     PREF_PLAYLIST_MODE          = "PLAYLIST_MODE";
    /**
     * File name PlaylistManager uses when loading, saving and expanding this screen's playlist.
     */
    private static final String     PLAYLIST_FILENAME           = "Audio301301_playlist.json";
    /**
     * Also used as the expander id, both for the in-place build in onCreate and in expandPlaylist.
     */
    public static final String      PLAYLIST_IMAGES_FOLDER      = "Audio301301/playlist_784255_710560_301301";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String     BUNDLE_SHOWING_TRACK_INFO               = "ShowingTrackInfo";
    private static final String     BUNDLE_LAST_BAD_7HTML         = "LastBad7Html";
    private static final String     BUNDLE_GETTING_TRACK_INFO               = "GettingTrackInfo";
    private static final String     BUNDLE_TRACK_INFO_TITLE                 = "TrackInfoTitle";
    private static final String     BUNDLE_TRACK_INFO_ALBUM                 = "TrackInfoAlbum";
    private static final String     BUNDLE_TRACK_INFO_ARTIST                = "TrackInfoArtist";
    private static final String     BUNDLE_TRACK_INFO_YEAR                  = "TrackInfoYear";
    private static final String     BUNDLE_TRACK_INFO_SHOUTCAST             = "TrackInfoShoutcast";
    private static final String     BUNDLE_TRACK_INFO_DESCRIPTION           = "TrackInfoDescription";
    private static final String     BUNDLE_TRACK_INFO_SCROLL_Y              = "TrackInfoScrollY";
    private static final String     BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * The key strings need not match the field names; only the pairing of put and get calls
     * matters.
     */
    private static final String     BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String     BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String     BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Managed dialog ids: 2 shows the fetched info, and 3 is the progress dialog whose
     * onPrepareDialog starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    //endregion

//region Overrides

    @Override
    protected String getActivityTitleForAnalytics() {
        return getResources().getString(R.string.Audio301301_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // isParentReachable delegates to the static parentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores the track-info state and playlist flags from the bundle, then
     * gets a playlist by one of three routes: wait for a PlaylistManager load that is already
     * busy, ask PlaylistManager to load or expand, or build the list in place from resource
     * arrays. Theme colours are applied last so they reach the controls inflated at the start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio301301_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // Passing -1, the View.NO_ID value, keeps whatever id the inflated layout already has
            // instead of replacing it.
            controlsStub.setInflatedId(-1);

            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // later; the other buttons only need the click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView its own size does not depend on adapter contents, so content
        // changes do not force it to measure itself again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            boolean wasShowingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);

            // Track info is being restored when a fetch was waiting or the dialog was showing;
            // either case passes a playlist age of 0 below instead of one day.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);

            // Putting the saved status text back at once fills the title line before any service
            // broadcast arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These three flags are read only on recreation; a fresh start sets the last two from
            // Playlist.isExpandable below.
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        expandPending = false;

        // While PlaylistManager reports it is busy loading, no new load or build starts here; the
        // PLAYLIST_LOADED broadcast handled by PlaylistManagerReceiver supplies the list.
        if (!Audio301301_PlaylistManager.isBusyLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio301301_track_types,
                    R.array.Audio301301_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A stored playlist is reused for one day unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with no PlaylistManager round trip.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.id = PLAYLIST_IMAGES_FOLDER;

                Playlist.PlaylistExpander resourceExpander =
                        expander.expand(this,
                                R.array.Audio301301_track_files,
                                R.array.Audio301301_track_titles,
                                R.array.Audio301301_track_descriptions,
                                R.array.Audio301301_track_types);

                // The built list carries the stored shuffle and repeat modes and this class name
                // as its owner.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start computes expandability here; a recreated instance already read
            // both flags from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio301301_track_types,
                        R.array.Audio301301_track_files);
            }

            // If an expansion is still running, the refresh spinner is shown now or, before the
            // menu exists, deferred through startProgressWhenReady.
            if (Audio301301_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Style.DEFAULT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // displayRotation keeps -1 when no display is returned.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermissionFor. If
     * that permission is now granted and an action is waiting, it goes on to the storage check; if
     * not, the waiting action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionArg != -1)
                {
                    requestStoragePermissionFor(pendingPermissionType, pendingPermissionArg);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
    }

    /**
     * Context menu items carry the row position as item id and the action as group id (see
     * onCreateTrackMenu). Items with id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        boolean result;

        int id = item.getItemId();
        int menuType = item.getGroupId();

        // An item id of -1 carries no row, so the base class handles it without entering the
        // switch.
        if (id != -1)
        {
            result = true;

            switch (menuType)
            {
                // Cases 1 to 3 differ only in their gate flag and the type number passed on; each
                // first needs WRITE_SETTINGS and only then asks for storage, and the action type
                // becomes the permission request code.
                case 1: //ringtone
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionFor(1, id);
                        }
                        else
                        {
                            requestWriteSettingsPermissionFor(1, id);
                        }
                    }
                    break;
                case 2: //notification sound
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionFor(2, id);
                        }
                        else
                        {
                            requestWriteSettingsPermissionFor(2, id);
                        }
                    }
                    break;
                case 3: //alarm sound
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionFor(3, id);
                        }
                        else
                        {
                            requestWriteSettingsPermissionFor(3, id);
                        }
                    }
                    break;
                case 4: //share
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        AudioItem trackItem;
                        String    trackTitle;

                        if (playlist != null)
                        {
                            trackItem = playlist.getItem(id);

                            if (trackItem != null)
                            {
                                // buildNowPlayingText returns an empty string for an untitled row
                                // with no uri, and the fallback name is shared then.
                                trackTitle = buildNowPlayingText(trackItem);

                                if (trackTitle.length() == 0)
                                {
                                    trackTitle =
                                            getString(R.string.listening_to,
                                                    FallbackNames.getName(this, fallbackNameRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                // This only records the row and opens the progress dialog; onPrepareDialog for
                // that dialog starts the actual lookup.
                case 6: //track info
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);

                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();

                            pendingTrackInfoItem = trackItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download and play differs from plain download in case 12 only in that the third
                // startDownload argument and the AUTOPLAY extra are true here.
                case 11://download and play
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);

                        if (trackItem != null)
                        {
                            // If it is not a local file, queue for download.

                            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                            {
                                // A bound cache service takes the request directly; without one
                                // the same request goes out as a DOWNLOAD intent started on
                                // AudioCacheService. Live streams and rows that are not
                                // downloadable fall through without any message.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(
                                            trackItem.uri, false, true);
                                }
                                else
                                {
                                    // Start the download using an Intent.
                                    Intent intent =
                                            new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);

                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;
                case 12://download
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);

                        if (trackItem != null)
                        {
                            // If it is not a local file, queue for download.

                            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(
                                            trackItem.uri, false, false);
                                }
                                else
                                {
                                    // Start the download using an Intent.
                                    Intent intent =
                                            new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                case 13: //cancel download
                    // Cancelling needs a bound cache service; with none, nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                // Cases 14 and 15 take the same path through playTrack.
                case 14: //play track
                    playTrack(id);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: //play after
                    playTrack(id);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: //pause track
                    // Pause and stop act only when the row is the current track of the list the
                    // service holds; for any other row the choice does nothing.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case 17: //stop track
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                // Restart sets the rank of the row's uri to 0 in the cache and, when the row is
                // the service's current track, also seeks to 0. With neither a current track nor a
                // cache service nothing changes and the list is not redrawn.
                case 18: //restart track
                    if (audioService != null && playlist != null)
                    {
                        boolean refreshPlaylist;

                        // Is it the current track in the current list?
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id))
                        {
                            // Yes, set position 0 and restart it now.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemRank(playlist.getUri(id), 0);
                            }

                            refreshPlaylist = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemRank(playlist.getUri(id), 0);

                            refreshPlaylist = true;
                        }
                        else
                        {
                            refreshPlaylist = false;
                        }

                        if (refreshPlaylist)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // As with downloads, deletion falls back to a DELETE intent on AudioCacheService
                // when no cache service is bound.
                case 19: //delete download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                // Start the delete using an Intent.
                                Intent intent =
                                        new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Routes the control buttons. Play gives our playlist to the service and starts it at the
     * playlist's current index. Previous and next move the service when it holds our list;
     * otherwise they only move our own index and redraw the rows. Shuffle toggles between two
     * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int resourceId = v.getId();
            if (resourceId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands over our playlist, replacing whatever list the service
                    // held before.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    playIntent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(
                            "com.mivorio.dev710560.app784255.extra.PLAYER_TYPE",
                            0);

                    startService(playIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (resourceId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (resourceId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));

                }
            }
            else if (resourceId == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (resourceId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (resourceId == R.id.indicator_shuffle)
            {
                // A shuffle tap reads the stored mode, not the playlist's, so the toggle follows
                // what the preferences hold.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (resourceId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = loadRepeatMode();

                // Example: with ONE_TRACK stored, a tap stores ALL_TRACKS, updates the service and
                // playlist, and toasts repeating_all_songs.
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog only inflates its layout here and is filled
     * in onPrepareDialog each time it shows. Both its OK button and cancelling clear
     * showingTrackInfo, so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a task runs stops the task, drops the waiting row, and removes
                // the dialog, so the next showDialog(3) builds a fresh one through onCreateDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * Runs before each showing of a managed dialog. For the info dialog it copies the trackInfo
     * fields into the views; for the progress dialog it starts the lookup for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title falls back to the track_has_no_title string instead
                    // of hiding the title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional block follows one rule: a non-empty value shows its heading, line
                // and text; a null or empty one hides all three with GONE, which removes them from
                // the layout so no blank gap remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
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
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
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
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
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
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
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
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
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
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Restore the saved scroll position once laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // trackInfoScrollY is read when the posted runnable runs after
                                    // layout: 0 for newly fetched info, or the offset saved before
                                    // recreation.
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Starts the fetch for the waiting row. Streams go through MetadataTask unless their
            // uri equals lastBadHtml; then empty metadata is shown at once. Asset rows are opened
            // through the asset manager, and other rows by uri. Every path ends in showTrackInfo,
            // which removes this dialog.
            final AudioItem trackItem = pendingTrackInfoItem;

            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    // hasNewHtml is false for a null uri too, so such a stream also shows empty
                    // metadata at once.
                    if (hasNewHtml(trackItem.uri))
                    {
                        // Set again so the saved state names this row while the task runs.
                        pendingTrackInfoItem = trackItem;

                        TrackInfoTask.Listener listener = new Audio301301_MetadataListener(this, trackItem);

                        MetadataTask streamTask = new MetadataTask(listener);
                        trackInfoTask = streamTask;
                        // AsyncTask.execute must be called on the main thread and runs
                        // doInBackground on a background thread; a task instance runs once, so
                        // each lookup creates a new one.
                        streamTask.execute(new String[]{trackItem.uri});
                    }
                    else
                    {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = trackItem;

                    TrackInfoListener listener = new Audio301301_TrackInfoListener(this, trackItem);

                    // Assets and other files both report through the same TrackInfoListener, so
                    // their results reach the dialog the same way.
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String uri = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the uri; for folder
                            // "music" and uri "a.mp3" the asset opened is "music/a.mp3". A null or
                            // empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            // AssetManager.openFd throws for a missing asset and for one stored
                            // compressed in the package, which lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                // On failure the task and waiting row are cleared first, then an
                                // Audio301301_ShowTrackRunnable is posted instead of a task
                                // result.
                                handler.post(new Audio301301_ShowTrackRunnable(this, trackItem));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // With no waiting row, an Audio301301_ToastRunnable is posted instead of starting
                // a lookup.
                handler.post(new Audio301301_ToastRunnable(this));
            }
        }
    }

    /**
     * Stops blinking, cancels any lookup and forgets the service reference; bindings and receivers
     * were already released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (blinkHandler != null)
        {
            blinkHandler.stop();
        }

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The waiting row is cleared even when no task was running.
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Writes the permission wait, the track-info state, the playlist flags and the status text
     * that onCreate and onRestoreInstanceState read back. The scroll offset is taken live from the
     * dialog only while it shows; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PendingPermissionArg", pendingPermissionArg);
        savedInstanceState.putInt("PendingPermissionType", pendingPermissionType);

        // Left out when no fetch waits, so getParcelable returns null on restore.
        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable(BUNDLE_GETTING_TRACK_INFO,
                    pendingTrackInfoItem);

        }

        savedInstanceState.putString(BUNDLE_LAST_BAD_7HTML, lastBadHtml);

        savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO,
                showingTrackInfo);

        // Reading getScrollY here also updates the field, so the stored value matches what the
        // user last saw.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);

            }
        }

        savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);

        savedInstanceState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY,
                startProgressWhenReady);
        savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH_ACTION,
                needRefreshAction);
        savedInstanceState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);

        savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Inflates the options menu, pins share to the action bar or removes it, and keeps a handle to
     * the refresh item so the spinner can be attached later; a spinner requested before this point
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item's action and icon are set only while shareMenuVisible is true; otherwise
        // the item is removed from the menu.
        if (shareMenuVisible)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Without the refresh action refreshMenuItem is null, so startRefreshAnimation only
        // records the request.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options items; any item that leaves result false is also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch(item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    result = true;
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    result = true;
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    result = true;
                }
                else
                {
                    result = false;
                }
                break;

            // Both shuffle items leave result false, so after acting they are also passed to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, then starts a new expansion, which also
                // shows the spinner.
                savePlaylistPosition();

                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));

                }
                result = true;
                break;

            case R.id.goto_current_track:
                result = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String trackTitle = "";

                // Share prefers the service's now-playing text and adds the uri for remote items;
                // for text "Song" on a remote item at uri U it shares listening_to("Song")
                // followed by a space and U.
                if (audioService != null && audioService.hasTrack())
                {
                    String s= audioService.getNowPlayingText();
                    // The no_track placeholder counts as no text.
                    if (s != null &&
                            s.length() > 0 &&
                            !s.equals(getString(R.string.no_track)))
                    {
                        trackTitle = getString(R.string.listening_to, s);
                    }

                    AudioItem audioItem =
                            audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (trackTitle.length() > 0)
                        {
                            trackTitle += " ";
                        }

                        trackTitle += audioItem.uri;
                    }
                }
                else
                {
                    // Without a track in the service, the playlist's current row goes through
                    // buildNowPlayingText, and an empty result falls back to the name from
                    // FallbackNames.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.listening_to,
                            FallbackNames.getName(this, fallbackNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);

                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (!result)
        {
            // Activity implementation will handle it.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the scroll row, player state and current index each time the screen leaves the
     * foreground, before the list or service can change.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes; a repeat mode
     * outside the three known ones ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int checkedItem;

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleModeSubmenu = shuffleMenuItem.getSubMenu();

            if (shuffleModeSubmenu != null)
            {
                shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    checkedItem = R.id.shuffle_mode_off;
                }
                else
                {
                    checkedItem = R.id.shuffle_mode_on;
                }

                MenuItem shuffleModeItem =
                        shuffleModeSubmenu.findItem(checkedItem);

                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatModeSubmenu = repeatMenuItem.getSubMenu();

            if (repeatModeSubmenu != null)
            {
                repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        checkedItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItem = R.id.repeat_mode_off;
                }

                MenuItem repeatModeItem = repeatModeSubmenu.findItem(checkedItem);

                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the action types passed to requestPermissions, so the code chooses
     * which sound to set for the waiting row. A denied result does nothing, and the waiting action
     * is cleared in every case, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // An empty grant array, which Android delivers when the request is interrupted,
                // counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionArg = -1;
    }

    /**
     * When an expandable list returns from the background it is refreshed by PlaylistManager
     * status: EXPANDED expands again, SAVED reloads with a one-day age limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            // Re-expand or reload the playlist depending on its status
            PlaylistStatus status = Audio301301_PlaylistManager.readStatus(this);

            // Only the EXPANDED and SAVED statuses start work here.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Sets retainingInstance when the framework keeps an object across a configuration change;
     * onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Restores the permission wait written in onSaveInstanceState; the -1 defaults mean nothing
     * waits. This runs after onStart, later than the track-info restore in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        pendingPermissionArg = savedInstanceState.getInt("PendingPermissionArg", -1);
        pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
    }

    /**
     * Binds AudioService and registers the receivers for service, ringtone and playlist
     * broadcasts; onStop undoes each step. bindService with BIND_AUTO_CREATE creates the service
     * if it is not running and keeps it alive while bound.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            serviceBinding = true;

            // Start the service, but don't start playing.
            Intent startServiceIntent = new Intent(
                    "com.mivorio.dev710560.app784255.audio.action.START",
                    null, this, AudioService.class);

            startServiceIntent.putExtra(
                    "com.mivorio.dev710560.app784255.extra.PLAYER_TYPE",
                    0);

            // The START action and player type travel in the bind intent rather than through
            // startService.
            bindService(startServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the seek bar in case the service connection already exists.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
     * unbinds from the service and unregisters the receivers, so no broadcast reaches this screen
     * while stopped. Cached title and seek bar views are dropped and looked up again later.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Skipping while PlaylistManager is busy saving avoids starting a second save of the same
        // file.
        if (playlistExpandable &&
                !Audio301301_PlaylistManager.isBusySaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service. This will trigger the service to stop if the
        // user is not playing.
        if (serviceBound || serviceBinding) {
            unbindService(mConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // A null trackTitleText also makes the next updateSeekBar take the title from the service.
        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Uses the vibrant colour as the controls' background and the muted colour as the active tint;
     * a vibrant value of -1 keeps the current background, and a muted value of -1 lets
     * applyThemeColors derive the tint from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor)
    {
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(mutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Plays the tapped row; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Each item uses its action as group id and the row position as
     * item id, the pair onContextItemSelected decodes; sharing row 7, for example, adds an item
     * with group 4 and id 7. Track info is offered only for a non-null row.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem trackItem = playlist.getItem(position);

            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with phone service, as checked by
            // hasPhoneService.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
//endregion

    //region Utilities

    private static String eventName()
    {
        // Lowercases "Audio", so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one row. A titled row becomes "Title (podcast, feed, radio)" with
     * empty parts left out, plus a space and the uri when shareable. Title "Song" with podcast
     * "Show" and radio "FM" gives "Song (Show, FM)". An untitled row uses only its uri. A non-empty
     * result is wrapped in the listening_to string; an empty one, as for a null row, stays empty.
     */
    private String buildNowPlayingText(AudioItem trackItem)
    {
        String trackTitle;

        if (trackItem != null)
        {
            trackTitle = trackItem.title;

            if (trackTitle == null || trackTitle.length() == 0)
            {
                trackTitle = "";

                if (trackItem.uri != null && trackItem.uri.length() > 0)
                {
                    trackTitle = trackItem.uri;
                }
            }
            else
            {
                // These read the row's artist, feedTitle and year fields into the three local
                // names.
                String podcastTitle =   trackItem.artist;
                String feedTitle =      trackItem.feedTitle;
                String radioTitle =     trackItem.year;

                boolean havePodcastTitle = false;
                boolean haveFeedTitle = false;
                boolean haveRadioTitle = false;


                if (podcastTitle != null && podcastTitle.length() > 0) {
                    havePodcastTitle = true;
                }
                if (feedTitle != null && feedTitle.length() > 0) {
                    haveFeedTitle = true;
                }
                if (radioTitle != null && radioTitle.length() > 0) {
                    haveRadioTitle = true;
                }

                // With only feed "F" and radio "R" the suffix is " (F, R)"; with none of the
                // three, no parentheses are added.
                if (havePodcastTitle || haveFeedTitle || haveRadioTitle) {
                    trackTitle += " (";
                    if (havePodcastTitle) {
                        trackTitle += podcastTitle;
                        if (haveFeedTitle) {
                            trackTitle += ", " + feedTitle;
                        }
                        if (haveRadioTitle) {
                            trackTitle += ", " + radioTitle;
                        }
                    } else if (haveFeedTitle) {
                        trackTitle += feedTitle;
                        if (haveRadioTitle) {
                            trackTitle += ", " + radioTitle;
                        }
                    } else if (haveRadioTitle) {
                        trackTitle += radioTitle;
                    }

                    trackTitle += ")";
                }

                // An untitled row skips this branch, so its uri is used once, as the whole text.
                if (trackItem.isRemote())
                {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += trackItem.uri;
                }
            }
        }
        else
        {
            trackTitle = "";
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Records the waiting action, then either runs it at once when storage write is already
     * granted, shows an explanation before asking, or asks directly. The permission request code
     * is the action type 1 to 3, which onRequestPermissionsResult maps back to a ringtone type.
     */
    private void requestStoragePermissionFor(int permissionRequest, int arg)
    {
        pendingPermissionType = permissionRequest;
        pendingPermissionArg = arg;

        // Declining or cancelling the explanation clears the waiting action, so no later result
        // runs it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is read when the button is
                                        // pressed, not when the dialog was built.
                                        ActivityCompat.requestPermissions(Audio301301.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        }
        else
        {
            // Permission has already been granted
            switch (permissionRequest)
            {
                case 1:
                    setRingtoneOrSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(arg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after running, so a later onActivityResult does not repeat the action.
            pendingPermissionType = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Asks Audio301301_PlaylistManager to load the stored playlist file, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra; 86400000 ms is one day. The answer arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the second one starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Load the playlist using an Intent.
        Intent intent =
                new Intent("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.action.LOAD", null,
                        this,
                        Audio301301_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // onCreate passes 0 here when restoring track info and one day otherwise.
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Final step of a stream lookup: it clears the task and waiting row at once, then on the main
     * thread removes the progress dialog, fills the trackInfo fields and shows the info dialog.
     * Real metadata puts the song title under the item title and builds a five-line stream status
     * text; null or TrackMetadata.empty() keeps only the item's title and description.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final TrackMetadata trackMetadata)
    {
        // Clearing these before the post means a save that happens in between does not store a
        // finished row as still waiting.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // On Android the line.separator property is "\n".
                    final String separator = System.getProperty("line.separator");

                    // The test uses reference equality with TrackMetadata.empty(), so only that
                    // exact instance takes the plain branch.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
                    {
                        if (trackMetadata.getSongTitle().length() > 0)
                        {
                            // For item title "Station" and song "Song" the title becomes
                            // "Station", two line breaks, then "Song", so a blank line separates
                            // them.
                            trackInfoTitle = audioItem.title
                                    + separator
                                    + separator
                                    + trackMetadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // The five lines are online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each formatted
                        // by its string resource.
                        trackInfoShoutcast =
                                ((trackMetadata.online != 0)
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + separator

                                        + getString(R.string.metadata_current_listeners,
                                        trackMetadata.currentListeners, trackMetadata.uniqueListeners)
                                        + separator

                                        + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
                                        + separator

                                        + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
                                        + separator

                                        + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to our playlist and the service's, redraws the indicator, stores the
     * mode as PREF_PLAYLIST_MODE and toasts s when it is non-empty. Switching to SHUFFLE
     * reshuffles our list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service's list unless it already matches ours.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when its order differs from ours or we
                // have no list, so a list whose order matches ours is left as it is.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously and returns whether the write succeeded.
                editor.commit();
            }
        }

        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    /**
     * Only SEQUENTIAL and the default branch reset the icon; SHUFFLE changes the tint alone.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorView = (ImageButton)
                findViewById(R.id.indicator_shuffle);

        if (indicatorView != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps whatever icon is already set and only switches to the active
                    // tint.
                    indicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorView = (ImageView)
                findViewById(R.id.indicator_repeat);

        if (indicatorView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This second setColorFilter replaces the first, so ALL_TRACKS ends up tinted
                    // with selectedColor.
                    indicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and our playlist, redraws the indicator, stores it as
     * PREF_REPEAT_MODE and toasts s when it is non-empty; menu items pass null so no toast
     * appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    /**
     * Both buttons share onConfirmListener, which tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; back presses and outside taps go to onCancelListener
     * instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onConfirmListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirmListener)
                .setNegativeButton(android.R.string.cancel, onConfirmListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when it is asked for and the service holds
     * our playlist. If the service plays another list and this is called with true, play stays
     * visible.
     */
    private void updatePlayPauseButtons(boolean forceShowPauseButton)
    {
        boolean showPauseButton = (forceShowPauseButton && isPlayingCurrentPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null value counts as new.
     */
    private boolean hasNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the
     * service's path for it exists on disk.
     */
    private boolean hasCachedFile(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Null and empty messages are ignored; a non-empty one replaces the text of the shared toast
     * and shows it.
     */
    private void showToast(final String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Stores the waiting action and offers to open the system write-settings screen for this
     * package; its result returns to onActivityResult with request code 50. Declining or
     * cancelling clears the waiting action.
     */
    private void requestWriteSettingsPermissionFor(
            final int permissionRequest, final int arg)
    {
        pendingPermissionType = permissionRequest;
        pendingPermissionArg = arg;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(
                                        Uri.parse("package:com.mivorio.dev710560.app784255"));

                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionArg = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * Gives the loaded playlist the service's current track when both hold the
     * same list, then hands the loaded playlist to the service.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // When the service's list equals our current playlist, its index is not copied;
                // only the player state is copied below.
                if (!servicePlaylist.equals(playlist))
                {
                    // A service list that is not the same playlist returns at once, leaving the
                    // service's own list in place.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    int position = servicePlaylist.getCurrentIndex();

                    // If the service index is unset or no longer points at its current item, that
                    // item is looked up in the loaded list, first as an item and then by uri; a
                    // service item at uri U found only by uri at row 3 makes row 3 current.
                    if (position == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(position),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            position = loadedPlaylist.indexOfItem(serviceItem);

                            if (position == -1)
                            {
                                position = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }

                    // An invalid index, such as -1 when nothing matched, leaves the loaded list's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(position))
                    {
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }

                // The loaded list takes over the service's playback state so saved state and row
                // drawing match what is playing.
                loadedPlaylist.playerState = audioService.getState();
            }

            // Now apply the "new" loaded playlist to the service
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void setTotalTime(String time) {

        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(time);
        }
    }

    /**
     * Chooses the active and inactive tints and applies them to the controls. Shuffle and repeat
     * start with the inactive tint; their indicator methods recolour them once a mode is known.
     */
    private void applyThemeColors(int selectedColor)
    {
        // The parameter shadows the field; this.selectedColor is the value kept. With -1 and no
        // toolbar theme, the active tint keeps its previous value.
        if (selectedColor == -1)
        {
            int toolbarTheme =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                selectedColor =
                        ThemeUtils.getThemeColor(this,
                                toolbarTheme);

                // With -1, the active tint is ThemeUtils.getTextColor of the toolbar theme colour.
                this.selectedColor = ThemeUtils.getTextColor(selectedColor);
            }
        }
        else
        {
            this.selectedColor = selectedColor;
        }
        // The inactive tint starts equal to the active one and is replaced by a secondary text
        // colour when a toolbar theme resolves.
        unselectedColor = this.selectedColor;

        int toolbarTheme =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            int barColor =
                    ThemeUtils.getThemeColor(this,
                            toolbarTheme);

            unselectedColor =
                    ThemeUtils.getSecondaryTextColor(barColor, this.selectedColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null)
        {
            trackTitleTextView.setTextColor(this.selectedColor);
        }


        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null)
        {
            timeCurrentTextView.setTextColor(this.selectedColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(this.selectedColor);
        }

    }

    /**
     * Checks external storage, the playlist, the row, live streams and, for ringtones, phone
     * support in that order, showing a long toast at the first failure; otherwise
     * SetRingtoneService receives the item, playlist folder and type.
     */
    private void setRingtoneOrSound(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Ringtones are refused on devices without telephony, while notification
                        // and alarm sounds are still allowed.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Set the ringtone using an Intent.
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);

                        // The playlist folder is passed so the service can locate the item's file
                        // the same way asset lookups join folder and uri.
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their display names.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            // Any other type throws IllegalArgumentException, so callers must pass one of the
            // three.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void setCurrentTime(String time) {

        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(time);
        }
    }

    /**
     * Makes index current in our playlist, hands that playlist to the service and sends a play
     * intent with TRACK_INDEX. Playback starts only when the adapter has an item at index and the
     * service is bound.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The index is set even when the checks below fail, so the list still moves its
            // current row.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;

        if (adapter != null)
        {
            audioItem = adapter.getItem(index);
        }

        // Handing over our list also turns autoplay off and sets start index 0; TRACK_INDEX
        // chooses the track.
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start the service and play using an Intent.
            Intent intent =
                    new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

            intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar take the title from the
            // service.
            trackTitleText = null;

            // If the connection is not up yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the UI; otherwise the seek bar is refreshed directly.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks up the seek bar again and, when the service holds our playlist, sets its range,
     * position, time labels and title from the service, starts the one-second updater while
     * playing, and installs the drag listener; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleText == null)
                    {
                        // Only a freshly looked-up title view is filled from the service, so text
                        // set since the last refresh is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // progressUpdater reposts itself only while the service is playing, so this
                    // starts the loop and playback stopping ends it.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        // Only user drags seek; setProgress calls made by the updater and
                        // receivers arrive with fromUser false.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            // The time label follows a drag even when the service holds another
                            // list, but the service only seeks for our list.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });


                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    //Expansion
    ///////////////////////////////////////////////////////////////////////////

    private void savePlaylist() {
        // Save the playlist using an Intent
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.action.SAVE",
                null, this, Audio301301_PlaylistManager.class);

        // The list to save is handed over through PlaylistManager's static current playlist before
        // the service starts, because the intent carries only the file name.
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio301301_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * statusText is updated even when the view is missing, so it is still saved and restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleText == null)
        {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null)
        {
            trackTitleText.setText(text);
        }
    }

    /**
     * Asks PlaylistManager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {

        // Expand the playlist using an Intent.
        Intent intent =
                new Intent("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio301301_PlaylistManager.class);

        // An expander carrying the stored modes and this class name is published as
        // PlaylistManager's current playlist before the service starts.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.id = PLAYLIST_IMAGES_FOLDER;

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio301301_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio301301_track_files);

        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio301301_track_titles);

        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio301301_track_descriptions);

        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio301301_track_types);

        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // SAVE_AFTER_EXPANDING asks PlaylistManager to write the expanded list to
        // PLAYLIST_FILENAME.
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter for the current playlist, scrolls to the row saved by
     * savePlaylistPosition, and handles a pending expansion.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio301301));
            }
            else
            {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                // The saved row defaults to 0 when nothing has been stored.
                int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Row 0 plays if the service is stopped, or paused on another list; paused on this
            // list starts nothing, yet expandPending is still cleared. The flag stays set while
            // the playlist or service is missing.
            if (expandPending)
            {
                // Start the new list if the service is stopped, or paused
                // on a different list.

                if (playlist != null && audioService != null)
                {
                    boolean samePlaylistAsService =
                            playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean shouldPlay =
                            audioService.isStopped() ||
                                    (audioService.isPaused() &&
                                            !samePlaylistAsService);

                    if (shouldPlay)
                    {
                        playTrack(EXPAND_TRACK_0);
                    }
                    expandPending = false;
                }
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. The playlist, service and OFF
     * fallbacks run only when getSharedPreferences returns null. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            result = Playlist.RepeatMode.valueOf(preferences.getString(
                    PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the default and as
     * the last fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            result = Playlist.ShuffleMode.valueOf(preferences.getString(
                    PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's player
     * state name and current index in this activity's getPreferences store; refreshPlaylistView
     * reads the row back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            SharedPreferences preferences =
                    getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, position);

                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE,
                                playlist.playerState.name());

                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds a list that isSamePlaylist matches to ours, whether
     * or not it is actually playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result;

        result = (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));

        return result;
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so no runtime check
     * is needed.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only a device reporting
     * PHONE_TYPE_NONE is treated as phone-less.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager myTelephonyManager =
                (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);

        return (myTelephonyManager == null ||
                    myTelephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the spinner in the refresh item, or, before the menu exists, sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and also drops any deferred start request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }
//endregion

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that follow a
     * SetRingtoneService request.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED make the delivered list ours, apply the
     * stored modes, sync the service and redraw; NOT_LOADED starts an expansion; an ERROR carrying
     * ERROR_EXPANDING stops the spinner; SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // useService is evaluated against the old playlist before it is replaced: true when
            // the service is bound and either has no list or holds one matching ours. A service
            // playing another list gives false, so it is not handed our list below.
            if ("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If the audio service is playing the same list we currently have,
                // use it to be sure they stay in sync.
                boolean useService = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The list arrives through PlaylistManager's static current playlist, not in the
                // intent.
                Playlist loadedPlaylist = Audio301301_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // The stored modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    // Syncing first copies the service's current track and state into the loaded
                    // list before the view shows it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Saving again after loading writes the list with the modes and index just
                    // applied.
                    savePlaylist();

                    if (useService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused service still holding our list starts the time text blinking, as on
                    // connect.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused)
                    {
                        if (blinkHandler != null)
                        {
                            blinkHandler.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No playlist was found, expand one.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If the audio service is playing the same list we currently have,
                // use it to be sure they stay in sync.
                boolean useService = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio301301_PlaylistManager.getCurrentPlaylist();

                // Expansion follows the load steps except the save, seek bar refresh and blink,
                // and stops the spinner even when no list was delivered.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (useService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app784255.Audio301301.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // anything.
                String statusName =
                        intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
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
     * Mirrors service broadcasts into the controls, but only while the service holds our playlist;
     * broadcasts for any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Receivers exist only between onStart and onStop, so broadcasts sent while stopped
            // are missed and updateSeekBar in onStart catches up.
            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName =
                            intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    // valueOf throws NullPointerException when the STATE extra is missing.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                        // Stopped resets the time to 0:00, stops blinking with the time left
                        // visible, and blanks the title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");


                            updatePlayPauseButtons(false);

                            if (currentTimeText != null && blinkHandler != null)
                            {
                                blinkHandler.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;

                        // Paused shows the play button and starts the time text blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null)
                            {
                                blinkHandler.start();
                            }
                            break;

                        // Playing refreshes the seek bar, which restarts the updater, shows pause
                        // and ends any blinking.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (currentTimeText != null && blinkHandler != null)
                            {
                                blinkHandler.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Preparing takes the title from the service, shows pause before playback
                        // begins and resets the bar and time to zero.
                        case Preparing:

                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (currentTimeText != null && blinkHandler != null)
                            {
                                blinkHandler.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so the current track's marker follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action))
                {
                    // A POSITION_CHANGED is ignored until the seek bar has been looked up.
                    if (seekBar != null)
                    {
                        int seekPosition =
                                intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String trackTitle =
                            intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track, and a text arriving while the service is
                    // stopped is blanked unless the title already reads no_track; with status
                    // "Song" and a stopped service, a new "Song" becomes "".
                    if (trackTitle == null || trackTitle.length() == 0)
                    {
                        trackTitle = getString(R.string.no_track);
                    }
                    else
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }

                    setTrackTitle(trackTitle);
                }
                else if (!"com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title line; a broadcast without one changes
                    // nothing.
                    String errorMessage =
                            intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with disk and playback. Complete entries whose
     * file is gone, or all complete entries when caching is off, become incomplete; QUEUED entries
     * download when auto-download is on; stale PLAYING or STREAMING marks become STOPPED; and the
     * service's current row becomes STREAMING, PLAYING or PAUSED. It returns true when anything
     * changed, so onPostExecute redraws the list.
     */
    final class CacheRefreshTask
            extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Dereferenced throughout doInBackground, so it must be set before execute is called.
         */
        Audio301301              activity;

        @Override
        protected Boolean doInBackground(Void... nothing) {
            boolean result;

            // Without a playlist or a bound cache service the pass returns false and changes
            // nothing.
            if (activity.playlist != null &&

                    activity.audioCacheService != null) {
                boolean allowOffline = CacheSettings.isCachingEnabled();

                boolean allowAutoDownload = CacheSettings.isAutoDownloadEnabled();

                AudioItem item;

                String uri;

                if (activity.audioService != null) {
                    AudioItem playingItem;

                    // When the service holds another list, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean isPlayingPlaylist =
                            activity.playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist());

                    if (isPlayingPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    boolean isPlaying;

                    int len = activity.playlist.size();

                    result = false;

                    for (int i = 0; i < len && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            isPlaying = item.matches(playingItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                // With caching allowed and the file present, a complete entry
                                // stays complete; once the file is removed or caching is turned
                                // off, it is reset to incomplete.
                                if (cacheItem.complete &&

                                        !(allowOffline && activity.hasCachedFile(uri))) {
                                    activity.audioCacheService.setItemComplete(uri, false);

                                    // Force refresh on return to UI thread
                                    result = true;
                                }

                                // A PLAYING or STREAMING mark on a row that is not the service's
                                // current row of our list is reset to STOPPED.
                                CacheItem.CacheState status = cacheItem.state;

                                if (allowAutoDownload && status == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(
                                                item.uri, false, false);
                                    }

                                } else if (
                                        (status == CacheItem.CacheState.PLAYING ||
                                                status == CacheItem.CacheState.STREAMING) &&
                                                !(isPlayingPlaylist && isPlaying)) {
                                    activity.audioCacheService.setItemStatus(
                                            uri,
                                            CacheItem.CacheState.STOPPED);

                                    // Force refresh on return to UI thread
                                    result = true;
                                }
                            }

                            // The current row's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isPlayingPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.STREAMING);

                                        // Force refresh on return to UI thread
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.PLAYING);

                                        // Force refresh on return to UI thread
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            uri,
                                            CacheItem.CacheState.PAUSED);

                                    // Force refresh on return to UI thread
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the completeness check runs.
                    int len = activity.playlist.size();

                    result = false;

                    for (int i = 0; i < len && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri) &&
                                    activity.audioCacheService.getItem(uri).complete &&
                                    !(allowOffline && activity.hasCachedFile(uri))) {
                                activity.audioCacheService.setItemComplete(uri, false);

                                // Force refresh on return to UI thread
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService localCacheService = activity.audioCacheService;
                }
                result = false;
            }
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rows are redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
