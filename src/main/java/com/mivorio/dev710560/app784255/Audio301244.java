/*
 * Shows a list of audio tracks with a playback control bar and drives playback through a bound
 * AudioService, keeping the list, seek bar and buttons in step with it. The track list comes
 * either straight from resource arrays or from Audio301244_PlaylistManager. That manager is sent
 * LOAD, EXPAND or SAVE intents, exchanges Playlist objects through its static current-playlist
 * slot and replies by broadcast. onStart binds the service and registers the receivers, and onStop
 * releases both. Shuffle and repeat modes persist in a named preferences file, and the track
 * context menu offers info dialogs, sharing, cache actions and setting a track as a system sound
 * after permission checks.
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
import android.content.res.AssetManager;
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

import com.mivorio.dev710560.app784255.Playlist.AdvanceReason;
import com.mivorio.dev710560.app784255.Playlist.ExpandMode;
import com.mivorio.dev710560.app784255.Playlist.RepeatMode;
import com.mivorio.dev710560.app784255.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar and as the row-click and row-menu listener for
 * PlaylistAdapter. Taps on rows start playback through playTrackAt, and long-press menus are built
 * by onCreateTrackMenu and answered by onContextItemSelected.
 */
public class Audio301244 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Group ids for track context-menu entries. onContextItemSelected switches on the group and
     * reads the track position from the item id. The ringtone, notification and alarm values also
     * serve as permission request codes, which lets onRequestPermissionsResult map a storage grant
     * back to the right sound type.
     */
    public static final int ITEM_GROUP_RINGTONE          = 1;
    public static final int ITEM_GROUP_NOTIFICATION      = 2;
    public static final int ITEM_GROUP_ALARM             = 3;
    public static final int ITEM_GROUP_SHARE             = 4;
    public static final int ITEM_GROUP_TRACKINFO         = 6;
    public static final int ITEM_GROUP_DOWNLOAD_PLAY     = 11;
    public static final int ITEM_GROUP_DOWNLOAD_QUEUE    = 12;
    public static final int ITEM_GROUP_CANCEL_DOWNLOADS  = 13;
    public static final int ITEM_GROUP_PLAY              = 14;
    public static final int ITEM_GROUP_PLAYLIST          = 15;
    public static final int ITEM_GROUP_RESUME            = 16;
    public static final int ITEM_GROUP_STOP              = 17;
    public static final int ITEM_GROUP_PRIORITIZE        = 18;
    public static final int ITEM_GROUP_DELETE_CACHE_FILE = 19;

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. The list position, player
     * state and current track go instead to getPreferences(), the activity's own file, so the two
     * sets of keys never mix.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev710560.app784255.AudioActivity";
    /**
     * File name handed to the playlist manager with every LOAD, EXPAND and SAVE request, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio301244_playlist.json";
    /**
     * Cache file name that is set on the cache service as soon as cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "Audio301244_cache.dat";
    private static boolean sDebug = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int toolbarColor;
    /**
     * Color for active control icons and texts. applyToolbarColors replaces this start value, and
     * onCreate calls it with -1 so that the toolbar theme decides.
     */
    private int toolbarIconColor = -536870913;
    /**
     * Color for the shuffle and repeat indicators while their mode is off. applyToolbarColors
     * derives it from the toolbar theme.
     */
    private int inactiveIconColor = -536870913;
    /**
     * Last text put in the track title view by setTrackTitleText. It is saved in instance state
     * and compared against the no_track string when playback stops or the now-playing text
     * changes.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy. Every use checks for
     * null because broadcasts, clicks and menu actions can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * Reached only through cacheConnection. While it is null, the cache actions in the context
     * menu fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop so the playlist walk ends once the activity is hidden.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog (id 2). It is kept so that onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Values shown by the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the view, and they survive recreation through the saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable, so a recreated activity knows a request was in progress and loads its playlist
     * with a zero maximum age.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream address compared by isNewMetadata; for a stream whose address equals it, no new fetch
     * starts and empty metadata is shown instead.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need expansion by the playlist manager. It gates loading in
     * onCreate and onRestart, saving in onStop, and whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection starts playback at track 0. onCreate
     * clears it before any playlist work.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance; // Set to true when onRetainCustomNonConfigurationInstance() is called.
    /**
     * serviceBound is set once the binding connects. bindRequested is set as soon as bindService
     * is called, so onStart doesn't bind twice and onStop unbinds even if the connection never
     * arrived.
     */
    private boolean serviceBound;
    private boolean bindRequested;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301244_activity_title);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is null until the menu is built, or when the menu drops it;
     * showRefreshAction swaps its action view for a spinner.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed. onCreateOptionsMenu honours it,
     * and the flag is saved across recreation.
     */
    private boolean showProgress;
    /**
     * Whether the menu keeps the refresh item; set in onCreate when the playlist is expandable and
     * saved with the instance state.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    private CacheLoader cacheHelper;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Passed to FallbackNames when sharing has no track text to offer.
     */
    int defaultSourceId = -1;

    /**
     * Permission flow state: the context-menu group and the track position waiting on a storage or
     * write-settings grant, with -1 meaning nothing is pending. Both are saved in
     * onSaveInstanceState and restored in onRestoreInstanceState, and every end of the flow resets
     * them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Visibility to apply on the blinker's next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    // Toggles the visibility of the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipped after the visibility is applied, so successive ticks alternate between
                // shown and hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True while the track info dialog is meant to be open. showTrackInfo sets it, the dialog's OK
     * button or cancel clears it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setToolbarTitle(R.string.Audio301244_activity_title);

        // The control bar is a stub and must be inflated before the button lookups below, which
        // would otherwise find nothing. NO_ID lets the inflated root keep the id from its own
        // layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Each listener is attached only when its view exists, so a layout without some of these
        // controls still creates without a crash.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) indicatorRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The rows never change the RecyclerView's own size, which lets it skip a full relayout
        // when the adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // needAudioService marks that a track info request was running before recreation; together
        // with showingTrackInfo it later forces a zero maximum age on the playlist load.
        boolean needAudioService = false;
        // Restores dialog and track info state. PendingRequestCode and PendingTrackIndex are read
        // later, in onRestoreInstanceState.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");

            pendingItem = savedState.getParcelable("GettingTrackInfo");
            needAudioService = pendingItem != null;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            // Puts the last title text back right away, before the service reconnects and sends
            // fresh text.
            if (statusText != null) setTrackTitleText(statusText);

            showProgress = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // Three cases follow. If the manager is already busy with this playlist, only the spinner
        // is restored and its broadcast will deliver the list. If the arrays need expansion, a
        // load is requested and the answer arrives as a broadcast. Otherwise the playlist is built
        // here from the resource arrays and listed at once.
        if (Audio301244_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedState == null) {
                // Only a fresh start recomputes expandability; after recreation the saved flag
                // stands.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio301244_track_types, R.array.Audio301244_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio301244_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio301244_track_types, R.array.Audio301244_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved playlist file in milliseconds, 24 hours. An open info
                // dialog or a pending info request uses 0 instead.
                long expireInterval = 86400000L;
                if (showingTrackInfo || needAudioService)
                    expireInterval = 0;
                requestPlaylistLoad(expireInterval);
            }
            else {
                // Builds the playlist synchronously from the files, titles, descriptions and types
                // arrays, applying the stored shuffle and repeat modes. The id matches the one
                // used by expandPlaylist, so both paths describe the same playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio301244/playlist_784255_710560_301244";
                Playlist.PlaylistExpander expander = builder.expand(this, R.array.Audio301244_track_files,
                        R.array.Audio301244_track_titles, R.array.Audio301244_track_descriptions,
                        R.array.Audio301244_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Style.DEFAULT);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // -1 tells applyToolbarColors to take the icon color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only once per start. BIND_AUTO_CREATE creates the service if needed, and
        // onServiceConnected finishes the setup.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start and released in onStop. The null checks keep a
        // repeated onStart from registering a second copy.
        if (serviceReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track changes and errors,
            // all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                registerReceiver(serviceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        // Playlist manager replies: loaded, not loaded, saved, expanded and error, all handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        // Brings the seek bar in line with the service; it stays disabled until the connection is
        // up and the service is on this playlist.
        updateSeekBar();
    }

    /**
     * Builds the share text for a track: the title, then the non-empty parts among album, artist
     * and year in brackets, then the address for remote tracks, all wrapped in the listening_to
     * string. For title Song, an empty album, artist Ann and year 1999, the inner text is Song
     * (Ann, 1999). A track without a title uses its address. A null track, or one with neither
     * title nor address, yields an empty string rather than a wrapped one.
     */
    private String buildNowPlayingText(AudioItem trackInfo) {
        String text = "";
        if (trackInfo != null) {
            text = trackInfo.title;
            if (text != null && text.length() > 0) {
                String album = trackInfo.album;
                String artist = trackInfo.artist;
                String year = trackInfo.year;
                boolean needAlbum = album != null && album.length() > 0;
                boolean needArtist = artist != null && artist.length() > 0;
                boolean needYear = year != null && year.length() > 0;
                if (needAlbum || needArtist ||  needYear) {
                    text += " (";
                    if (needAlbum) {
                        text += album;
                        if (needArtist)
                            text += ", " + artist;
                        if (needYear)
                            text += ", " + year;
                    }
                    else if (needArtist) {
                        text += artist;
                        if (needYear)
                            text += ", " + year;
                    }
                    else if (needYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The address is appended only when a title exists; without a title the address
                // already is the text.
                if (trackInfo.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += trackInfo.uri;
                }
            }
            else {
                text = trackInfo.uri;
                if (text == null || text.length() <= 0)
                    text = "";
            }
        }
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only an expandable playlist, and skips the save while the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio301244_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was only requested too, since bindService was called either way.
        // Both flags reset so that the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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
        // Forces fresh lookups: setTrackTitleText and updateSeekBar find these views again, and a
        // null trackTitleView also lets updateSeekBar refill the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Clears any spinner on the refresh item and resets showProgress.
        hideRefreshAction();
    }


    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putInt("PendingRequestCode", pendingRequestCode);
        savedState.putInt("PendingTrackIndex", pendingTrackIndex);
        if (pendingItem != null)
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        // The key spelling must match the one read in onCreate, or the value is lost on
        // recreation.
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the view only while the info dialog is showing;
        // otherwise no scroll value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", showProgress);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Restores the pending permission step, so a result that arrives after recreation still
        // finds its track. Both default to -1 when absent.
        pendingRequestCode = savedState.getInt("PendingRequestCode", -1);
        pendingTrackIndex = savedState.getInt("PendingTrackIndex", -1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the blinker callbacks, cancels any info fetch and drops the service reference; the
        // binding itself was already released in onStop.
        if (blinker != null) {
            blinker.stop();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position and player state each time the activity leaves the foreground;
        // refreshList reads listIndex back.
        savePlaylistState();
        retainingInstance = false;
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


    /**
     * Writes the first fully visible row, or 0 when none is, plus the playlist's player state name
     * and current index, to the activity's private preferences. commit writes synchronously, so
     * the values are stored before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION)
                first = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * preferences, then shows the optional message.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from the local
            // playlist's, so a list the service shares with the activity isn't shuffled a second
            // time.
            if (mode == ShuffleMode.SHUFFLE) {
                boolean change = true;
                if (playlist != null)
                    change = !servicePlaylist.hasSameOrder(playlist);
                if (change)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException if
     * the stored text names no constant. The fallbacks to the playlist, the service and then
     * SEQUENTIAL apply only when the preferences object is null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            String savedMode = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    
    /**
     * Second step of setting a sound: records the pending group and track, then makes sure
     * external storage can be written. Without the permission it shows a rationale when the system
     * asks for one, or requests the permission directly, and onRequestPermissionsResult finishes
     * the job. With the permission, setAsSound runs at once and the pending state is cleared.
     */
    private void saveWithPermission(int requestCode, int menuItemId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = menuItemId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field at click time; it still holds the code
                                        // set when this method started.
                                        ActivityCompat.requestPermissions(Audio301244.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
		else {
			// The sound groups map to RingtoneManager types; any other code only clears the
			// pending state.
			switch(requestCode) {
				case ITEM_GROUP_RINGTONE:
					this.setAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case ITEM_GROUP_NOTIFICATION:
					this.setAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ITEM_GROUP_ALARM:
					this.setAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
    }

    /**
     * From API 23, changing system sounds needs the write-settings grant that
     * Settings.System.canWrite reports. On earlier versions that access comes with the install, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager counts as having
     * telephony. setAsSound and the context menu use it to keep ringtones off devices without
     * voice calls.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step when the write-settings grant is missing. After confirmation it opens the system
     * screen for this package with request code 50, and onActivityResult re-checks and moves on to
     * the storage step. Declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int menuItemId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = menuItemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Only a non-empty result whose first entry is granted calls setAsSound with the pending
     * track; other request codes go to the superclass. The pending state is cleared in every case,
     * including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ITEM_GROUP_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ITEM_GROUP_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ITEM_GROUP_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back presses
     * and outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. The result code is not consulted and
        // canWriteSettings decides. If the grant is there and a request is still pending, the flow
        // continues with the storage permission; otherwise the pending state is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True for a non-null address that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether a stream is fetched again.
     */
    private boolean isNewMetadata(String url) {
        boolean result = url != null && !url.equals(lastBadHtml);
        return result;
    }

    /**
     * True only with a bound service whose playlist counts as the same as the activity's. The
     * controls, receivers and seek bar act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its icon when shareInMenu is set; otherwise it is
        // removed.
        if (shareInMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set. A spinner requested before
        // the menu existed is applied here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Stores the scroll position first so refreshList can return to it when the
                // expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            // Share text is the service's now-playing text, unless it is empty or the no_track
            // text, followed by the address of a remote track. Without a service track it comes
            // from the local playlist's current item, and failing both it uses a fallback name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, FallbackNames.getName(this, defaultSourceId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends the service its own stop action; with no service the item still counts as
            // handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the material style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void applyToolbarColors(int customIconColor) {
        // Music Controls: icon and text colors; -1 picks the color from the toolbar theme.
        if (customIconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        }
        else {
            toolbarIconColor = customIconColor;
        }

        // The inactive color starts equal to the icon color and, when a toolbar theme exists,
        // becomes its secondary text color. The shuffle and repeat indicators keep it until
        // updateShuffleIcon or updateRepeatIcon marks their mode active.
        inactiveIconColor = toolbarIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarTheme), toolbarIconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarIconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarIconColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(toolbarIconColor);
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int textColor) {
        // Music Controls: background color
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // textColor may be -1, which makes applyToolbarColors fall back to the toolbar theme.
        applyToolbarColors(textColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu opens, so they reflect changes made with the indicator buttons.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModes = shuffleModeMenu.getSubMenu();
            if (shuffleModes != null) {
                ShuffleMode mode = getShuffleMode();
                int itemId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModes.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModes = repeatModeMenu.getSubMenu();
            if (repeatModes != null) {
                RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatModes.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, refreshes the ad and reacts to the manager's last status.
        // EXPANDED starts a new expansion, SAVED reloads the file with a 24-hour maximum age, and
        // other states do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio301244_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist if it is no older than expireTime milliseconds.
     * It replies PLAYLIST_LOADED with the list in its static slot, or PLAYLIST_NOT_LOADED, which
     * makes the receiver expand instead.
     */
    private void requestPlaylistLoad(long expireTime) {
        Intent expandIntent = new Intent("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.action.LOAD", null, this, Audio301244_PlaylistManager.class);
        expandIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTime);
        startService(expandIntent);
    }

    /**
     * Places a template playlist, with the shared id and the stored modes, in the manager's static
     * slot, then sends the resource ids of the four arrays and asks for the result to be saved to
     * PLAYLIST_FILENAME. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio301244_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio301244/playlist_784255_710560_301244";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio301244_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301244_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301244_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301244_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301244_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent, so it is
     * placed there before the service is started; SAVE then writes it to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.action.SAVE", null, this, Audio301244_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio301244_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * stored listIndex.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio301244));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist. A service that is playing, or
                // paused on this playlist, is left alone. Once checked, pendingRefresh is cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
                pendingRefresh = false;
            }
        }
    }

    // Makes the service use the given playlist, keeping the current track if it is still in it.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers pass the playlist field itself. When the service already holds that
                // object, no index needs mapping. When the service holds an unrelated playlist,
                // the method returns and the service keeps its own list.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Keeps the service's index if that slot still holds the playing item;
                    // otherwise it searches the new list by item and then by address. Example:
                    // service index 4 holds the playing item, so 4 is applied; if slot 4 held
                    // something else and the item sits at index 2 of the new list, 2 is applied.
                    // Not found gives -1, which isValidIndex rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state into the new list before it is handed over;
                // startIndex is then reset to 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows the spinner in the refresh item. When there is no item yet, it sets showProgress so
     * that onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            showProgress = false;
        }
        else {
            showProgress = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        showProgress = false;
    }

    /**
     * Makes position current locally, then asks the service to play it. This happens only when the
     * adapter has a row there and the service is bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // Without an adapter row or a bound service nothing is sent, and only the local index has
        // moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackInfo = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (trackInfo != null && audioService != null) {
            // Sets the service's playlist and start playing.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // The service gets this playlist without autoplay, and the play intent carries the
            // chosen index in TRACK_INDEX.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing trackTitleView makes the next updateSeekBar refill the title from the
            // service.
            trackTitleView = null;
            // If the connection is not up yet, binding with the same intent lets
            // onServiceConnected finish the update.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        // Looks the seek bar up each time because onStop clears the field. It is enabled only
        // while the service plays this activity's playlist. Then max is the duration, progress and
        // times are set with -1 shown as 0:00, and progressUpdater is scheduled one second ahead
        // while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitleText(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1)
                        setTotalTimeText(TimeFormatter.format(total));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while it plays this playlist.
                // Programmatic progress updates pass fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTimeText(String time) {
        // Caches the view after the first lookup; nothing happens if the layout lacks it.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setTrackTitleText(String title) {
        // Also records the text in statusText, which survives recreation and decides whether a
        // stop clears the title.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows exactly one of play and pause: pause only when isPlaying is true and the service
        // is on this playlist.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so the loop ends on pause or stop. updateSeekBar restarts it, including through the
     * Playing broadcast.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread; showTrackInfo and the asset fallback post
     * their dialog work through it.
     */
    private final Handler handler = new Handler();

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                if (blinker != null) blinker.start();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service and points it at CACHE_FILENAME; on disconnect the bound flag
        // and cacheHelper are cleared.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCacheFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * SEQUENTIAL restores the plain shuffle icon in the inactive color, while SHUFFLE only
     * recolors the current drawable in the active color.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and stores
     * REPEAT_MODE, then shows the optional message.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same lookup as getShuffleMode: the stored REPEAT_MODE with default OFF, valueOf throwing on
     * an unknown name, and the other fallbacks used only without a preferences object.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            String savedMode = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ALL_TRACKS shows the same icon in the
     * active color, and ONE_TRACK shows the repeat-one icon in the active color.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Last step of setting a sound. It needs mounted external storage, a playlist and a valid
     * index. Live streams are refused, and so are ringtones on devices without telephony.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type, and it answers by broadcast. Each refusal shows its own toast.
     */
    private void setAsSound(int menuItemId, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem trackInfo = null;
            if (playlist != null) {
                if (playlist.isValidIndex(menuItemId))
                    trackInfo = playlist.getItem(menuItemId);
                if (trackInfo != null) {
                    if (trackInfo.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // If we got here, then we have access to set the sound.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", trackInfo);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundTypeName = this.getSoundTypeName(soundType);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name of a RingtoneManager type, used in toasts; other values throw
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * Decide which context-menu entries exist and act. The three sound entries start disabled,
     * share starts enabled, and shareInMenu puts share in the toolbar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Builds a row's long-press menu. Every entry carries the row position as its item id and
        // its action as its group id, which onContextItemSelected reads back. An invalid position
        // adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackInfo = playlist.getItem(position);
            if (trackInfo != null)
                menu.setHeaderTitle(trackInfo.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (trackInfo != null)
               menu.add(ITEM_GROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
            if (ringtoneEnabled && hasTelephony())
               menu.add(ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
               menu.add(ITEM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
               menu.add(ITEM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
               menu.add(ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result;
        AudioItem trackInfo;
        // Dispatches on the group id, with the item id as the playlist position. Item id -1 and
        // unknown groups go to the superclass, and every known group reports handled even when its
        // guard fails.
        if (menuItem.getItemId() != -1) {
            switch (menuItem.getGroupId()) {
                case ITEM_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Sound entries first need the write-settings grant; saveWithPermission
                        // then checks storage before setAsSound runs.
                        if (canWriteSettings()) {
                            saveWithPermission(ITEM_GROUP_RINGTONE, menuItem.getItemId());
                        }
                        else {
                            requestWriteSettingsPermission(ITEM_GROUP_RINGTONE, menuItem.getItemId());
                        }
                    }
                    result = true;
                    break;
                case ITEM_GROUP_NOTIFICATION:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(ITEM_GROUP_NOTIFICATION, menuItem.getItemId());
                        }
                        else {
                            requestWriteSettingsPermission(ITEM_GROUP_NOTIFICATION, menuItem.getItemId());
                        }
                    }
                    result = true;
                    break;
                case ITEM_GROUP_ALARM:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(ITEM_GROUP_ALARM, menuItem.getItemId());
                        }
                        else {
                            requestWriteSettingsPermission(ITEM_GROUP_ALARM, menuItem.getItemId());
                        }
                    }
                    result = true;
                    break;
                case ITEM_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            trackInfo = playlist.getItem(menuItem.getItemId());
                            if (trackInfo != null) {
                                String text = "";
                                String trackText = buildNowPlayingText(trackInfo);
                                if (trackText.length() > 0)
                                    text += trackText;
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, FallbackNames.getName(Audio301244.this, defaultSourceId));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    result = true;
                    break;
                case ITEM_GROUP_TRACKINFO:
                    if (playlist != null) {
                        trackInfo = playlist.getItem(menuItem.getItemId());
                        if (trackInfo != null) {
                            trackInfo.type.isLiveStream();
                            // The progress dialog's onPrepareDialog starts the actual fetch for
                            // pendingItem.
                            pendingItem = trackInfo;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case ITEM_GROUP_DOWNLOAD_QUEUE:
                    if (playlist != null && (trackInfo = playlist.getItem(menuItem.getItemId())) != null &&
							trackInfo.isDownloadable() &&
							!trackInfo.type.isLiveStream()) {
                        // Goes through the bound cache service when available, otherwise starts
                        // AudioCacheService with a DOWNLOAD intent. The queue variant never
                        // autoplays, while the play variant does.
                        if (cacheService != null) {
                            cacheService.startDownload(trackInfo.uri, false, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", trackInfo.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    result = true;
                    break;
                case ITEM_GROUP_DOWNLOAD_PLAY:
                    if (playlist != null && (trackInfo = playlist.getItem(menuItem.getItemId())) != null &&
							trackInfo.isDownloadable() &&
							!trackInfo.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(trackInfo.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", trackInfo.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    result = true;
                    break;
                case ITEM_GROUP_PRIORITIZE:
                    if (audioService != null && playlist != null) {
                        boolean cacheChanged;
                        // Prioritizing the track the service is on also rewinds it to 0 without
                        // autoplay. With a cache service both paths give the track rank 0, and the
                        // rows are redrawn whenever the track was rewound or the rank was set.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItem.getItemId())) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemRank(playlist.getUri(menuItem.getItemId()), 0);
                            cacheChanged = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemRank(playlist.getUri(menuItem.getItemId()), 0);
                            cacheChanged = true;
                        }
                        else {
                            cacheChanged = false;
                        }
                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;
                case ITEM_GROUP_DELETE_CACHE_FILE:
                    if (playlist != null && (trackInfo = playlist.getItem(menuItem.getItemId())) != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackInfo.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", trackInfo.uri);
                            startService(cacheIntent);
                        }
                    }
                    result = true;
                    break;
                case ITEM_GROUP_PLAY:
                    playTrackAt(menuItem.getItemId());
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case ITEM_GROUP_PLAYLIST:
                    playTrackAt(menuItem.getItemId());
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case ITEM_GROUP_RESUME:
                    if (audioService != null && playlist != null) {
                        // Pause and stop reach the service only for the row that is its current
                        // track on this same playlist.
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItem.getItemId()))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    result = true;
                    break;
                case ITEM_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItem.getItemId())) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    result = true;
                    break;
                case ITEM_GROUP_CANCEL_DOWNLOADS:
                    if (playlist != null && cacheService != null) {
                        trackInfo = playlist.getItem(menuItem.getItemId());
                        if (trackInfo != null)
                            cacheService.cancelDownload(trackInfo.uri);
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }


    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            // Play hands the service this playlist and the current index, or 0 without a playlist.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (vid == R.id.pause){
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (vid == R.id.prev) {
                // Prev and next go to the service when it plays this playlist. Otherwise they only
                // move the local current index and redraw the rows.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, each with a toast.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (vid == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;
        // Dialog 2 shows the track info and dialog 3 is the progress shown while fetching it. The
        // info view is kept in trackInfoView, so it can be filled and its scroll position read
        // later.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(Audio301244.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(Audio301244.this).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface idlg) {
                        // Cancelling the progress aborts the fetch and removes dialog 3, so the
                        // next showDialog(3) builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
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
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        String title;
        AudioItem item;
        // Runs on every show. For dialog 2 it copies the stored fields into the view, and for
        // dialog 3 it starts the fetch for pendingItem.
        switch (id) {
            case 2:
                // Fills the view only while the dialog is meant to be showing; an empty title
                // falls back to track_has_no_title.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    title = trackInfoTitle;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (title == null || title.length() <= 0)
                            title = getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    String artist;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    artist = trackInfoArtist;
                    // Each optional field hides its heading, divider and text together when empty,
                    // so no blank section remains.
                    if (artist == null || artist.length() <= 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(artist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    title = trackInfoAlbum;
                    if (title == null || title.length() <= 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(title);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    String year = trackInfoYear;
                    if (year == null || year.length() <= 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(year);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    title = trackInfoShoutcast;
                    if (title == null || title.length() <= 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(title);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    title = trackInfoDescription;
                    if (title == null || title.length() <= 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(title);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Scrolling is posted so it runs after layout, when the text's
                                // height is known. trackInfoScrollY is 0 for freshly shown info
                                // and the saved value after recreation.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                item = pendingItem;
                if (item != null) {
                    // Live streams get server metadata from MetadataTask unless the address
                    // matches the last bad one; in that case empty metadata is shown at once.
                    if (item.type.isLiveStream()) {
						if (isNewMetadata(item.uri)) {
                            pendingItem = item;
                            final AudioItem trackItem = item;
                            TrackInfoTask.Listener callback = new Audio301244_MetadataListener(this, trackItem);
                            MetadataTask task = new MetadataTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            // It's the same as the last bad page, so just report to user that it's not valid.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        final AudioItem trackItem = item;
                        TrackInfoListener callback = new Audio301244_TrackInfoListener(this, trackItem);
                        // Assets are opened inside the playlist folder when one is set; for
                        // example, folder music and address a.mp3 open music/a.mp3. On IOException
                        // the fetch is dropped and the track is shown through
                        // Audio301244_ShowTrackRunnable posted on the handler.
                        if (item.isAsset()) {
                            // Asset.
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            AssetFileDescriptor afd = null;
                            try {
                                String assetName = trackItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetManager assman = getAssets();
                                afd = assman.openFd(assetName);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio301244_ShowTrackRunnable(this, trackItem));
                                }
                            }
                            if (afd != null) {
                                AssetFileDescriptor assets[] = {afd};
                                task.execute(assets);
                            }
                        }
                        else {
                            // Other local tracks are read by FileInfoTask from their address.
                            FileInfoTask task = new FileInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
					}
                }
                else if (handler != null){
                    // With no pending item, a toast runnable is posted instead of starting a
                    // fetch.
                    handler.post(new Audio301244_ToastRunnable(this));
                }
                break;
        }
    }

    /**
     * Result callback of the fetch. It clears the fetch state at once, then, on the main thread,
     * removes the progress dialog and opens dialog 2. Null metadata, or metadata that is the same
     * reference as TrackMetadata.empty(), gives just the track title. Otherwise a non-empty song
     * title is added after a blank line, and the server status, listener counts and bitrate fill
     * the shoutcast field. Artist, album and year are cleared, and the scroll position is reset.
     */
    void showTrackInfo(final AudioItem trackInfo, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = trackInfo.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = trackInfo.title + newline + newline + metadata.getSongTitle();
                        else
                            trackInfoTitle = trackInfo.title;
                        // A non-zero online value counts as online, and each figure sits on its
                        // own line.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfo.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadata(trackInfo.uri);
                }
            });
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuses one Toast, so a new message replaces the text of the previous one; null or
            // empty messages are ignored.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private static String getEventName() {
        String result = "Audio".toLowerCase() + "_event";
        return result;
    }

    /**
     * Receives the SetRingtoneService outcome broadcasts registered in onStart.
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

    /**
     * Handles manager replies. A loaded or expanded playlist replaces the local one from the
     * static slot, gets the stored repeat and shuffle modes, and updates the rows and indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new list only when it exists and either has no playlist or
                // has the same one, so playback of an unrelated playlist is not taken over.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio301244_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves the list back to the file with the modes applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio301244_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the spinner whether or not a playlist came back.
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app784255.Audio301244.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here. The status extra names a PlaylistStatus, and valueOf
                // throws on an unknown name. ERROR_EXPANDING stops the spinner, and other statuses
                // are ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Applies player broadcasts only while the service plays this activity's playlist; for
            // another playlist every broadcast is ignored.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the extra names no state.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Paused shows play and starts blinking the time. Stopped resets progress
                        // and time and clears the title unless it shows no_track. Preparing and
                        // Playing show pause and keep the time visible, and Playing also restarts
                        // the progress poll through updateSeekBar.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitleText("");
                            break;
                        case Preparing:
                            if (audioService != null)
                                setTrackTitleText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }
                    // Redraws the rows after any state broadcast so the current track's row
                    // reflects the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                }
                else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While the service is stopped, a title that
                    // is not already no_track is cleared instead.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                    setTrackTitleText(text);
                }
                else if ("com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitleText(text);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread. activity must
     * be set before execute, since doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio301244 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean result = false;
            // Needs both a playlist and a cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean enableCaching = CacheSettings.isCachingEnabled();
                boolean autoCaching = CacheSettings.isAutoDownloadEnabled();
                int i, count;
                String cacheUri;
                if (activity.audioService != null) {
                    boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // While another playlist is playing, no track here counts as the playing one.
                    AudioItem playingTrack = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackInfo = activity.playlist.getItem(i);
                        if (trackInfo != null) {
                            cacheUri = trackInfo.uri;
                            boolean same = trackInfo.matches(playingTrack);
                            if (activity.cacheService.hasItem(cacheUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheUri);
                                if (cacheItem.complete) {
                                    // A complete entry whose file is missing is marked incomplete.
                                    // With caching disabled, fileExists is false, so every
                                    // complete entry is marked incomplete.
                                    boolean fileExists = enableCaching && activity.cacheService != null && cacheUri != null && cacheUri.length() > 0 && new File(activity.cacheService.getItemPath(cacheUri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemComplete(cacheUri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto download starts queued tracks that can be downloaded and
                                // are not live streams. A PLAYING or STREAMING entry that isn't
                                // the track being played is set to STOPPED.
                                if (autoCaching && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start downloading any queued tracks if auto caching is enabled.
                                    if (trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                                        activity.cacheService.startDownload(trackInfo.uri, false, false);
                                    }
                                }
                                else {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!playlistsMatch || !same) {
                                            // Cache item status is Playing or Streaming but the track is not the one being played.
                                            activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                            // The playing track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playlistsMatch && same) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service, only missing files are checked.
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackInfo = activity.playlist.getItem(i);
                        if (trackInfo != null) {
                            cacheUri = trackInfo.uri;
                            if (activity.cacheService.hasItem(cacheUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheUri);
                                if (cacheItem.complete) {
                                    boolean fileExists = enableCaching && activity.cacheService != null && cacheUri != null && cacheUri.length() > 0 && new File(activity.cacheService.getItemPath(cacheUri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemComplete(cacheUri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Tells onPostExecute whether any entry changed.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Redraws the list only if something changed and the task wasn't cancelled.
            boolean changes = ((Boolean)o).booleanValue();
            if (!isCancelled() && changes && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
