/*
 * Drives an audio playlist screen: it builds a playlist from resource arrays, or has
 * Audio301216_PlaylistManager load and expand it and report back by broadcast, and shows it in a
 * RecyclerView through PlaylistAdapter. Playback requests go to a bound AudioService as action
 * intents sent with startService. State changes come back through AudioServiceReceiver broadcasts
 * and the ServiceConnection callbacks, which update the seek bar, the time labels, the title and
 * the play/pause buttons. Shuffle and repeat modes are stored in named SharedPreferences and
 * pushed to both the local and the service playlist. The binding and the three receivers are set
 * up in onStart and released in onStop, so callbacks check for a null service or view.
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

public class Audio301216 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * Group ids for the per-track context menu. The three sound types also serve as the permission
     * request codes, because requestStoragePermission passes its type as the requestCode that
     * onRequestPermissionsResult switches on.
     */
    private static final int CONTEXT_MENU_RINGTONE_TYPE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_TYPE = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_TYPE = 3;
    private static final int CONTEXT_MENU_SHARE_TYPE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_FOR_PLAYBACK = 11;
    private static final int CONTEXT_MENU_CACHE_FOR_OFFLINE_PLAYBACK = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_PLAY_TYPE = 14;
    private static final int CONTEXT_MENU_RESUME_TYPE = 15;
    private static final int CONTEXT_MENU_PAUSE_TYPE = 16;
    private static final int CONTEXT_MENU_STOP_TYPE = 17;
    private static final int CONTEXT_MENU_RESET_TYPE = 18;
    private static final int CONTEXT_MENU_CLEAR_CACHE = 19;

    /**
     * Ids of the managed dialogs shown with showDialog and built in onCreateDialog and
     * onPrepareDialog; DIALOG_GETTING_TRACK_INFO is the progress dialog that also starts the
     * metadata loader.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * File name for getSharedPreferences, which holds only the shuffle and repeat modes
     * (PLAYLIST_MODE, REPEAT_MODE). The scroll position, player state and current track keys below
     * go to the activity's own getPreferences store instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app784255.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String TRACK_SCROLL_POSITION = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the title text, the
     * refresh spinner request and the track info dialog survive recreation.
     */
    private static final String STATUS_TEXT= "StatusText";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Assigned in onCreate without a null check; its adapter is created lazily by
     * refreshPlaylistList, so callers that reach the adapter check for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Root of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its fields
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The playlist shown in the list. It can be replaced by the manager's playlist on a broadcast,
     * or by the service's own instance when both have the same contents.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title is blanked when playback stops.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Non-null only while the options menu keeps the refresh item; startRefreshProgress needs it
     * to swap in the progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is asked for before the menu exists; onCreateOptionsMenu reads it and
     * starts the spinner once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the menu. It is set true only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Result of Playlist.isExpandable. It chooses between manager-based loading, saving and
     * expansion, and building the playlist in place from resources.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog should be visible. The dialog's OK and cancel handlers
     * reset it, and it is restored after recreation so the dialog content can be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable so that a fetch interrupted by
     * recreation is known to onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Texts rendered by onPrepareDialog for DIALOG_TRACK_INFO. An empty or null value hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running loader for track info. It is cancelled from the progress dialog's cancel listener
     * and from onDestroy, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by
     * a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Uri that hasNewHtml compares against; a live stream with this uri skips the metadata fetch.
     * Declared volatile, so a write on any thread is seen by the next read on another.
     */
    volatile String lastFailedHtml;

    // Request permission for ringtone, notification sound, & alarm sound
    private boolean allowRingtone = false;
    /**
     * Flags that gate the matching entries in onCreateTrackMenu and are checked again in
     * onContextItemSelected; both places must agree for an entry to work.
     */
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;

    /**
     * When true, the next refreshPlaylistList or service connection starts track 0 and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept or removed.
     */
    private boolean showShareAction = true;

    /**
     * Service instance taken from the binder in onServiceConnected. onDestroy drops it, but onStop
     * does not, so it can outlive the binding.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true on connection. serviceStarting is set when bindService is called,
     * so onStart does not bind twice and onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Cleared when the cache service disconnects. cacheStatusTask is cancelled and dropped in
     * onStop.
     */
    private CacheLoader statusHelper;
    private CacheStatusTask cacheStatusTask;

    /**
     * Registered in onStart when null and unregistered and nulled in onStop, so null means "not
     * registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created when the activity is constructed, on the main thread, so runnables posted from
     * loader callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Each tick shows or hides currentTimeView and then flips blinkVisible, so the time label
     * alternates while paused. The code that stops the blinker also forces the label visible,
     * because the blinker can stop on an invisible tick.
     */
    private boolean blinkVisible = false;
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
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
     * One reused Toast, so quick repeated taps replace the message instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Which sound action and which track wait for a permission answer; -1 means nothing is
     * pending. Both are saved in onSaveInstanceState and reset after every outcome.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    // Support for dynamic theme
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Tint for the main controls and the active shuffle/repeat state. applyThemeColors replaces it
     * from the toolbar theme when the theme attribute resolves.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    /**
     * Tint for the inactive shuffle and repeat indicators, derived in applyThemeColors from the
     * theme and toolbarThemeColor.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Resource id given to FallbackNames.getName when a share text comes out empty; it starts at
     * -1.
     */
    int fallbackNameRes = -1;

    /**
     * Swaps the refresh item's action view for the progress layout. If the menu is not built yet,
     * it only records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view so the plain refresh icon returns, and drops any deferred request.
     */
    void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Writes the first fully visible row (0 when there is none, such as an empty list), the player
     * state name and the current index to the activity's private preferences. commit writes at
     * once, before the activity may be stopped; refreshPlaylistList reads the scroll value back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(TRACK_SCROLL_POSITION, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds "audio_event" by lowercasing the literal and adding the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301216_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles AudioService broadcasts, but only while the service plays the same playlist as this
     * screen, so playback started from another list does not move this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold a PlaybackState constant name: Enum.valueOf throws
                    // on null or on an unknown name.
                    String stateStr = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // A new track is loading: show its text, switch to the pause button, stop
                        // any paused blinking and rewind the position display to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            // Paused could have hidden the time by blinking the text,
                            // so we need make sure it's possible to see the time text again
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again before the reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Paused could have hidden the time by blinking the text,
                            // so we need make sure it's possible to see the time text again
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clears the title after a stop unless it is null or still the
                            // no_track placeholder, which stays visible.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                // Do nothing when we don't have a track title
                            } else {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updatePlaybackControls reloads the duration and position and
                            // schedules progressUpdater.
                            updatePlaybackControls();
                            updatePlayPauseButtons(true);
                            // Paused could have hidden the time by blinking the text,
                            // so we need make sure it's possible to see the time text again
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts blinking the current time
                            // until another state stops it.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Make sure the current view updates to show the correct icon
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)){
                    // The position extra uses the same units as the seek bar maximum (getDuration)
                    // and TimeFormatter, so it goes to both without conversion.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                    // If there's no text, show the "no track" text instead
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Do nothing when we don't have a track title
                        } else {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
                    // Service errors are shown in the title area; a broadcast without a message
                    // changes nothing.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Receiver with no behaviour; onStart registers only the three others.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Receives the results of SetRingtoneService; both the success and the error action are
     * accepted and do nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Reacts to Audio301216_PlaylistManager results. Unlike AudioServiceReceiver it does not
     * require this playlist to be the one playing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the list
                // this screen showed before. It is also true when the service has no playlist yet.
                boolean matchesExistingList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap, so the user's stored choices override those
                // carried by the loaded playlist.
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getShuffleMode();

                // Get the new playlist we loaded
                Playlist loadedPlaylist = Audio301216_PlaylistManager.getCurrentPlaylist();
                // Assuming we really got one...
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Default playlist has repeat & shuffle always off
                    // so we need to set these to the user's preference
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localShuffleMode;
                    // syncModes runs before the list is redrawn, so the adapter shows the
                    // service's current track and state on the new playlist object.
                    syncModes(playlist);
                    // Display the new playlist
                    refreshPlaylistList();
                    // Update the UI to reflect repeat & shuffle modes
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the playlist
                    savePlaylist();
                    // If our local playlist is the one from before,
                    // we should make sure it's the one assigned to the service too
                    if (matchesExistingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the controls for the new list; if the service is paused on this
                    // list, blinking restarts because the Paused broadcast has already been
                    // handled.
                    updatePlaybackControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so a full expansion starts, which also shows
                // the spinner.
                refreshPlaylist();
            } else if ("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except that no save is requested here, because
                // expandPlaylist asked the manager to save after expanding. The spinner stops even
                // when no playlist came back.
                boolean matchesExistingList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Default playlist has repeat & shuffle always off
                // so we need to refetch these to set them properly
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio301216_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // Default playlist has repeat & shuffle always off
                    // so we need to set these to the user's preference
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localShuffleMode;
                    syncModes(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (matchesExistingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't actually need to do anything here
            } else if ("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING stops the
                // spinner, and other statuses leave the UI unchanged.
                String badStatusStr = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (badStatusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(badStatusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Something went wrong during expansion
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Binding callbacks for AudioService. On connection the service's playlist and this screen's
     * playlist are reconciled, and the controls and indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceRef and is used right after
            // without a null check.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackControls();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases. The service has no tracks: it gets our list with autoplay off. Same
            // contents: we adopt the service's instance so both share one object with its current
            // index and state. Otherwise the service keeps its own list and this screen stays
            // passive.
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // It's possible we don't actually have one yet,
                // or that there's one but it's empty
                if (playlistFromService == null || playlistFromService.size() == 0) {
                    // Set our playlist on the service (this may be the default)
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // If it's the same playlist contents, use the one from the service instead
                else if (playlist.isSamePlaylist(playlistFromService)) {
                    playlist = playlistFromService;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.setPlaylist(playlistFromService);
                    }
                }
                // If we were waiting to actually load the playlist to start playing,
                // make it so and tell it to start on the first track
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Indicators reflect the stored preferences, not the service, because getShuffleMode
            // and getRepeatMode read SharedPreferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Not called when binder unbinds
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the service's process dies, so onStop resets the flags
            // itself; audioService keeps its old reference here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection the cache service is pointed at this screen's cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCacheFile("Audio301216_cache.dat");
        }

        /**
         * Not called when binder unbinds
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // statusHelper is dropped together with the cache binding.
            cacheBound = false;
            statusHelper = null;
        }
    };

    /**
     * Starts a track: selects it in the local playlist, returns silently if the adapter has no
     * item at that index, hands the playlist to the service and sends the play action with
     * TRACK_INDEX. startService keeps the service running apart from the binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = recyclerViewAdapter == null ? null : (AudioItem)recyclerViewAdapter.getItem(index);
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes updatePlaybackControls set the title again from
            // the service's now-playing text.
            trackTitleView = null;

            // Reached only with a non-null service that is not marked bound, such as after
            // onServiceDisconnected. The play intent is reused for binding, and onServiceConnected
            // will refresh the UI.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // The service may already have been bound from a previous run,
                // so we wouldn't get to onServiceConnected to give the UI a kick start
                updatePlaybackControls();
            }
        }
    }

    /**
     * True only with a connected cache service, a non-empty uri and an existing file at the path
     * the service maps that uri to.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Reconciles cache records with the files and the playback state off the UI thread, and
     * returns whether the list needs a redraw. The activity field must be set before execute,
     * because doInBackground dereferences it.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio301216 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {

            boolean needListRefresh;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Settings are read once per run, so a change during the loop takes effect on the
                // next run.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // When the service plays another list, items are compared against an empty
                    // AudioItem instead of the service's current item.
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    needListRefresh = false;

                    // The loop checks isCancelled each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked complete is reset when caching is disabled or
                                // its file is missing. For example, with caching off every
                                // complete record is cleared and the list is redrawn.
                                if (cacheItem.complete && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    needListRefresh = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a QUEUED record gets a download started,
                                // but only for downloadable items that are not live streams.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    // If something is queued, make sure we really are going to cache it
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !matchesCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needListRefresh = true;
                                }
                            }
                            // The track the service is on gets STREAMING, PLAYING or PAUSED from
                            // the service state. The redraw flag is set even when the mark was
                            // already correct.
                            if (playingCurrentPlaylist && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        needListRefresh = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        needListRefresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needListRefresh = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a service only the completeness check runs, since no item can be
                    // playing.
                    int numItems = activity.playlist.size();
                    needListRefresh = false;
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).complete
                                    && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setItemComplete(uri, false);
                                needListRefresh = true;
                            }
                        }
                    }
                }

            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                needListRefresh = false;
            }

            return new Boolean(needListRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled run or a missing list skips the redraw even if the background pass
            // changed records.
            Boolean needListRefresh = (Boolean) result;
            if (!isCancelled() && needListRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns true when there is no TelephonyManager or the phone type is anything other than
     * PHONE_TYPE_NONE. onCreateTrackMenu uses it to offer the ringtone entry, and setAsSound uses
     * it to allow a ringtone.
     */
    private boolean isPhoneUnavailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws, so callers must pass
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, adds the uri for remote
     * items, uses the uri alone when there is no title, and wraps the result in listening_to. A
     * null item or no title and no uri gives "". Example: title "Song", artist "A", year "1999"
     * gives "Song (A, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String metadataStr = "";
        if (item != null) {
            metadataStr = item.title;
            if (metadataStr != null && metadataStr.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    metadataStr += " (";
                    if (hasArtist) {
                        metadataStr += artist;
                        if (hasAlbum) {
                            metadataStr += ", " + album;
                        }
                        if (hasYear) {
                            metadataStr += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        metadataStr += album;
                        if (hasYear) {
                            metadataStr += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        metadataStr += year;
                    }
                    metadataStr += ")";
                }

                // Append the url for streams
                if (item.isRemote())  {
                    if (metadataStr.length() > 0) {
                        metadataStr += " ";
                    }
                    metadataStr += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                metadataStr = item.uri;
            } else {
                metadataStr = "";
            }
        }
        return metadataStr.length() > 0 ? getString(R.string.listening_to, metadataStr) : "";
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * systems need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    private static final String PERMISSION_NAME = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Second step of the set-as-sound flow. It records the pending request; without storage
     * permission it shows a rationale dialog or asks directly, using the menu type as request
     * code. With permission already granted it calls setAsSound at once and clears the pending
     * state. Types other than the three sound types do nothing.
     */
    private void requestStoragePermission(int typeRequest, int index) {
        pendingRequestType = typeRequest;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                PERMISSION_NAME) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio301216.this,
                    PERMISSION_NAME)) {
                // Show an explanation to the user, then try again to request the permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showPermissionDialog gives this listener to both buttons, so which tells
                        // them apart; anything but positive abandons the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio301216.this,
                                        new String[]{PERMISSION_NAME},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{PERMISSION_NAME},
                        typeRequest);
            }
        } else {
            // Permission has already been granted
            switch (typeRequest) {
                case CONTEXT_MENU_RINGTONE_TYPE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND_TYPE:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND_TYPE:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step when system settings cannot be written. The user is sent to this package's
     * write-settings screen with request code 50, and onActivityResult checks canWriteSettings
     * again before moving to the storage step.
     */
    private void requestWriteSettingsPermission(int typeRequest, int itemIndex) {
        // Remember what we're doing, so we can return to it later
        pendingRequestType = typeRequest;
        pendingItemIndex = itemIndex;
        // Permission to edit the system settings is granted from a settings screen
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });

    }

    /**
     * The same click listener serves the OK and Cancel buttons, and dismissing by back or outside
     * tap goes to the separate cancel listener.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Fills the info texts and shows DIALOG_TRACK_INFO on the UI thread through uiHandler, since
     * loader callbacks may come from elsewhere. The loader and pending item are cleared first, so
     * onSaveInstanceState no longer records a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the framework no
                    // longer keeps or restores it.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    final String NEWLINE = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by identity and treated the same as null.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            // With a song title in the metadata, the title becomes the item title,
                            // a blank line and the song title; otherwise it is the item title
                            // alone.
                            trackInfoTitle = item.title + NEWLINE + NEWLINE + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the system line separator: online or offline status
                        // chosen by online != 0, current and unique listeners, peak, max and
                        // bitrate.
                        trackInfoShoutcast = (metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + NEWLINE +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners)
                                + NEWLINE +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                + NEWLINE +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                + NEWLINE +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never fills artist, album or year, so those sections of the dialog
                    // stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Add short description item
                    trackInfoDescription = item.description;
                    // A new result starts the dialog scrolled to the top; only a restored state
                    // supplies another offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies these fields into
                    // trackInfoView.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context and both listeners, or gives
     * the existing adapter the current playlist. It then scrolls to the row saved by
     * savePlaybackState and handles a pending play request.
     */
    private void refreshPlaylistList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio301216));
            } else {
                PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleItem = prefs.getInt(TRACK_SCROLL_POSITION, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }
            if (pendingRefresh) {
                if (playlist != null && audioService != null) {
                    Playlist playlistFromService = audioService.getPlaylist();
                    boolean matchesExistingList = playlist.isSamePlaylist(playlistFromService);
                    // With a pending request, play starts when the service is stopped, or paused
                    // on a different list. The flag clears only once both the playlist and the
                    // service exist, so a later call can try again.
                    if (audioService.isStopped() || (audioService.isPaused() && !matchesExistingList)) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
        }
    }

    /**
     * True for any non-null uri other than the last failed one; a null uri counts as not new.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(lastFailedHtml);
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * shown later. The view lookup is cached until onStop or playTrack clears it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the total-time label once and reuses it; the text is dropped when the layout has no
     * such label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The current-time label cached here is also the view the blinker hides and shows.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the service's selection and state onto a newly loaded list and makes it the service's
     * list. When the service's list is another object, the contents must match or nothing changes.
     * The service's index is kept if it still points at its current item; otherwise the item is
     * searched for, then its uri. Example: index 3 holds another item, the current item is found
     * at 5, so 5 is selected.
     */
    private void syncModes(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                    // A failed search leaves -1, which isValidIndex rejects, so the new list keeps
                    // its own selection.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, so the new list is handed over either
            // way.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the indicator,
     * stores the mode and shows the toast. Choosing SEQUENTIAL only changes the mode field and
     * reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder reports a different order
                // from the local list, or when there is no local list.
                boolean needShuffle = false;
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        needShuffle = true;
                    }
                } else {
                    needShuffle = true;
                }
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save what we set so we don't lose it after pausing
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SharedPreferences decide the mode, defaulting to SEQUENTIAL; a stored name that is not a
     * ShuffleMode constant makes valueOf throw. The playlist and service fallbacks run only when
     * no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Check preferences for existing shuffle mode
        Playlist.ShuffleMode localShuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            localShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (localShuffleMode == null) {
            if (playlist != null) {
                localShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                localShuffleMode = audioService.getShuffleMode();
            } else {
                localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return localShuffleMode;
    }

    /**
     * SHUFFLE only retints whatever icon is set; the other modes restore the shuffle icon with the
     * secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, then on the local playlist, updates the indicator,
     * stores the mode name and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save what we set so we don't lose it after pausing
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode localRepeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            localRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (localRepeatMode == null) {
            if (playlist != null) {
                localRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                localRepeatMode = audioService.getRepeatMode();
            } else {
                localRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return localRepeatMode;
    }

    /**
     * ONE_TRACK uses the repeat-one icon and the active tint, ALL_TRACKS the plain repeat icon
     * with the active tint, and OFF or any other value the plain icon with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorAccent = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(colorAccent);
                    repeatButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single Toast is reused with new text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * True only when both the service and the local playlist exist and the service's playlist has
     * the same contents. Receivers and controls use it to decide whether service state belongs to
     * this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets up the controls and the list, restores saved state, then gets a playlist in one of
     * three ways: build it from resources, start a manager load, or wait for a manager already at
     * work. Finally sets the volume stream, the ad, the rotation and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio301216_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep its own layout id instead of taking one from the
            // stub.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needTrackInfo = false;
        // needTrackInfo is true when the info dialog was open or a fetch was running; both force a
        // fresh playlist load below.
        if (savedInstanceState != null) {
            needTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastFailedHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            // Could have been starting to get item info when the screen rotated
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        pendingRefresh = false;
        // If the playlist loading service is running, we wait for its broadcast instead
        if (!Audio301216_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio301216_track_types, R.array.Audio301216_track_files);
            // If this playlist can be expanded, we should do so after loading our config file
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load playlist w/o refresh unless we need to see track info
                long maxAgeMs = !showingTrackInfo && !needTrackInfo ?
                        86400000L : 0L;
                startPlaylistLoad(maxAgeMs);
            } else {
                // Build the playlist immediately from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio301216/playlist_784255_710560_301216";
                expander = expander.expand(
                                this,
                                R.array.Audio301216_track_files,
                                R.array.Audio301216_track_titles,
                                R.array.Audio301216_track_descriptions,
                                R.array.Audio301216_track_types
                        );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistList();
            }
        } else {
            // The playlist manager is running, so we'll just wait for it to send us a broadcast
            // letting us know when we can get the playlist & start playing
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio301216_track_types, R.array.Audio301216_track_files);
            }
            if (Audio301216_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        int streamType = AudioManager.STREAM_MUSIC;
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(streamType);

        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Style.DEFAULT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Resolves the active and secondary tints, then applies them: active tint to play, pause,
     * previous, next and both time and title texts, secondary tint to shuffle and repeat.
     * themeColor -1 means "use the toolbar theme's text color"; if that attribute does not
     * resolve, the previous color stays.
     */
    private void applyThemeColors(int themeColor) {

        if (themeColor == -1) {
            // No color given, so we'll use the toolbar theme's color instead
            int app_theme_attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (app_theme_attr != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, app_theme_attr));
            }
        } else {
            toolbarThemeColor = themeColor;
        }
        secondaryColor = toolbarThemeColor;
        int app_theme_attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (app_theme_attr != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, app_theme_attr),
                    toolbarThemeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarThemeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarThemeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarThemeColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the tints are reapplied either way,
     * with themeColor possibly -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Order of teardown: save an expandable playlist unless a save is already running, cancel the
     * cache task, unbind (also when a bind is still pending), unregister the receivers, drop
     * cached views so they are looked up again, and clear the spinner because the menu will be
     * rebuilt.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio301216_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * The pending permission state uses literal keys that onRestoreInstanceState reads back. The
     * scroll offset is taken live from the dialog only while it is showing; otherwise
     * TRACK_INFO_SCROLLY is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingItemIndex", pendingItemIndex);
        outState.putInt("PendingRequestType", pendingRequestType);

        // Could be getting track info
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastFailedHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The text is already set, so we just need to extract the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Restores the pending request, so a recreated activity still knows which sound and track
        // wait for a permission answer.
        super.onRestoreInstanceState(state);
        pendingItemIndex = state.getInt("PendingItemIndex", -1);
        pendingRequestType = state.getInt("PendingRequestType", -1);
    }

    @Override
    protected void onPause() {
        // The list position and current track are saved on every pause, so the next
        // refreshPlaylistList can restore them.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained for a configuration change; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Called when the activity is starting. */
    @Override
    protected void onStart() {
        // Binds to AudioService unless a binding exists or is pending, registers the three
        // receivers that onStop removed, and refreshes the controls. The controls stay disabled
        // until onServiceConnected supplies the service.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind so that we can send the play action to the service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app784255.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keeps the share item as a toolbar action with its icon, or removes it. The refresh item is
     * kept and remembered only when needRefreshAction is set, and a deferred spinner request
     * starts once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so changes made with the indicator buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make sure the menus show the current shuffle/repeat mode
        int itemId = 0;
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleMenu = shuffleModeMenu.getSubMenu();
            if (shuffleMenu != null) {
                itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOption = shuffleMenu.findItem(itemId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatMenu = repeatModeMenu.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                itemId = R.id.repeat_mode_off;
                switch (localRepeatMode) {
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
                MenuItem repeatOption = repeatMenu.findItem(itemId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Stops the blinker so its runnable no longer touches the views, cancels any info loader
        // and drops the service reference; unbinding already happened in onStop.
        super.onDestroy();

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Handles the toolbar menu. Refresh saves the list position before expanding again, share
     * builds a text, stop sends the stop action, and the submenu entries set the shuffle and
     * repeat modes. Unhandled ids fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Sharing prefers the service's now-playing text plus the uri of a remote current
                // item; without a service track it describes the local current item, and failing
                // both it names the fallback resource.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareText = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }
                if (shareText.length() == 0 ) {
                    String feedNameStr = FallbackNames.getName(this, fallbackNameRes);
                    shareText = getString(R.string.listening_to, feedNameStr);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds a track's context menu only for a valid index. Each entry carries the track index as
     * its item id and the action as its group id, and onContextItemSelected decodes both. The
     * ringtone entry also needs isPhoneUnavailable to be true.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && isPhoneUnavailable()) {
                menu.add(CONTEXT_MENU_RINGTONE_TYPE, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_TYPE, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(CONTEXT_MENU_ALARM_SOUND_TYPE, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(CONTEXT_MENU_SHARE_TYPE, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the item id as track index; an index of -1 is left to super.
     * Each recognised group counts as handled even when its guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE_TYPE:
                    if (allowRingtone) {
                        // Setting a sound needs both permissions: with settings writable it goes
                        // straight to the storage step, otherwise the settings screen comes first
                        // and returns through onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_RINGTONE_TYPE, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_TYPE, index);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND_TYPE:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_NOTIFICATION_SOUND_TYPE, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND_TYPE, index);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_ALARM_SOUND_TYPE:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_ALARM_SOUND_TYPE, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND_TYPE, index);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_SHARE_TYPE:
                    if (allowShare) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(index);
                            if (selected != null) {
                                // An empty description falls back to the feed name, so the share
                                // sheet always gets some text.
                                String shareText = describeTrack(selected);
                                if (shareText.length() == 0) {
                                    String feedNameStr = FallbackNames.getName(this, fallbackNameRes);
                                    shareText = getString(R.string.listening_to, feedNameStr);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            // Only records the item; showing the progress dialog runs
                            // onPrepareDialog, which starts the loader for that item.
                            pendingTrackInfoItem = selected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_CACHE_FOR_PLAYBACK:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        // Live streams and items that are not downloadable cannot be cached. With
                        // the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true starts the service. The offline
                        // option below differs only in passing false.
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_CACHE_FOR_OFFLINE_PLAYBACK:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_CANCEL_CACHE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_PLAY_TYPE:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case CONTEXT_MENU_RESUME_TYPE:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case CONTEXT_MENU_PAUSE_TYPE:
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingSelected = samePlaylist && playlist.isCurrentIndex(index);
                        if (playingSelected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_STOP_TYPE:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingSelected = samePlaylist && playlist.isCurrentIndex(index);
                        if (playingSelected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_RESET_TYPE:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingSelected = samePlaylist && playlist.isCurrentIndex(index);
                        boolean needRefresh = false;
                        // For the playing track the position goes back to 0 as well; for any track
                        // the cache rank becomes 0 when the cache service is bound. The list is
                        // redrawn only if something changed.
                        if (playingSelected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemRank(playlist.getUri(index), 0);
                            }
                            needRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemRank(playlist.getUri(index), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_CLEAR_CACHE:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // Deletes through the bound cache service when possible, otherwise by
                            // starting it with a DELETE intent for the item's uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selected.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", selected.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // requestCode is the menu type passed to requestPermissions. An empty result array, from
        // an interrupted request, counts as a denial. The pending state is cleared after every
        // code, including those handed to super.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_TYPE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND_TYPE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex,RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND_TYPE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code used when opening the write-settings screen. The result code is
        // ignored and the permission checked directly; the flow continues to the storage step only
        // if both pending values are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                // Can't change settings, don't do the thing
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
     * then the ringtone rule. It then passes the item, the playlist folder and the type to
     * SetRingtoneService, whose outcome comes back as the broadcasts SetRingtoneReceiver handles.
     * Each failure shows a long toast; getSoundTypeName requires one of the three types.
     */
    private void setAsSound(int index, final int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem selected = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selected != null) {
                    boolean isStream = selected.type.isLiveStream();
                    if (isStream) {
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                duration).show();
                    } else {
                        boolean deviceUnavailable = isPhoneUnavailable();
                        // A ringtone is refused when isPhoneUnavailable returns false, that is,
                        // when the phone type is PHONE_TYPE_NONE; notification and alarm sounds
                        // are not affected.
                        if (!deviceUnavailable && type == RingtoneManager.TYPE_RINGTONE) {
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    duration).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            duration).show();
                }
            } else {
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_no_playlist,
                        duration).show();
            }
        } else {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    duration).show();
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as a position no longer in the adapter, are ignored.
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Routes the control buttons. Play hands the local list to the service and sends the play
     * action with the list's current index. Previous and next go to the service only when it plays
     * this list; otherwise they only move the local selection and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    // With no playlist the index sent is 0; otherwise the playlist's current index
                    // is passed unchanged.
                    int startIndex = playlist == null ? 0 : playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_no_playlist,
                            duration).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_no_playlist,
                            duration).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode localShuffleMode = getShuffleMode();
                if (localShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // for the new mode. Shuffle simply toggles between SEQUENTIAL and SHUFFLE.
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                switch (localRepeatMode) {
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
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are reconsidered here. After an expansion the list is expanded
        // again; after a save it is reloaded with the one-day limit; for any other status a
        // broadcast from the running manager is awaited.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            // If we're still loading, we'll get the playlist through a broadcast;
            // otherwise, we might need to refresh directly from here
            PlaylistStatus loadingStatus = Audio301216_PlaylistManager.getStatus(this);
            if (loadingStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadingStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Gives the manager a playlist carrying the id, modes and owner class but not expanded with
     * the resource arrays, then starts EXPAND with those array ids, the file name and
     * save-after-expanding. The spinner started here stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio301216_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio301216/playlist_784255_710560_301216";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio301216_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301216_track_files);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301216_track_titles);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301216_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301216_track_types);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301216_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Refreshing always means a full expansion.
     */
    private void refreshPlaylist() {
        expandPlaylist();
    }

    /**
     * The playlist reaches the manager through its static current playlist, and the intent carries
     * only the file name, so the playlist must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.action.SAVE",
                null,
                this,
                Audio301216_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301216_playlist.json");
        Audio301216_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the stored playlist, if it is no older than maxAgeMillis; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.action.LOAD",
                null,
                this,
                Audio301216_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301216_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Runs on each showDialog. For the progress dialog it starts the loader that fits the pending
     * item; for the info dialog it copies the stored texts into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = pendingTrackInfoItem;
                // Show the progress dialog, then start doing the work
                if (item != null) {
                    // Live streams fetch metadata with MetadataTask unless their uri is
                    // lastFailedHtml; in that case showTrackInfo runs at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            // Remember which item info we're trying to get
                            pendingTrackInfoItem = item;

                            TrackInfoTask.Listener callback = new Audio301216_MetadataListener(this, item);
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoLoader = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Remember which item info we're trying to get
                        pendingTrackInfoItem = item;

                        TrackInfoListener infoCallback = new Audio301216_TrackInfoListener(this, item);
                        // Assets are read through a file descriptor. The path is prefixed with the
                        // playlist folder when one is set, for example folder "audio" and uri
                        // "a.mp3" give "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoCallback);
                            trackInfoLoader = task;
                            try {
                                String assetFile = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ?
                                        folder + "/" + assetFile :
                                        assetFile;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                // Report the failure through the handler queue
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio301216_ShowTrackRunnable(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets use FileInfoTask with the
                            // same callback.
                            FileInfoTask imageFetchTask = new FileInfoTask(infoCallback);
                            trackInfoLoader = imageFetchTask;
                            imageFetchTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, such as a restored dialog with no fetch, a runnable
                    // posting a toast is queued instead.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio301216_ToastRunnable(this));
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider and text are shown only when its string is
                // non-empty and hidden with GONE otherwise. The title falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description's height allows scrolling to the restored offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Cancelling the progress dialog stops the loader and forgets the item, but only when
            // a loader exists.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState; OK and cancel clear showingTrackInfo so the dialog is not
                // rebuilt after recreation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio301216.this)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Pause shows only when isPlaying is true and the service plays this list; exactly one of play
     * and pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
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

    /**
     * Looks up the seek bar again and enables it only while the service plays this list. It sets
     * the maximum to the duration and shows the position, using 0:00 for -1, schedules
     * progressUpdater while playing, and connects drags to the service. Otherwise the bar is
     * disabled.
     */
    private void updatePlaybackControls() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when the cached view was dropped,
                    // as after playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                        // Only user drags seek; programmatic setProgress calls from the updater
                        // and the receivers have fromUser false and pass through.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms while playing. The loop ends once the service stops playing, or seekBar is null after
     * onStop, or audioService is null after onDestroy.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
