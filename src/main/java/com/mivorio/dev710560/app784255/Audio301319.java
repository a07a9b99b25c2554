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

public class Audio301319 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Preference file holding only the repeat and shuffle modes. The scroll row, player state and
     * current track are written to the activity's own getPreferences file instead, so the two
     * groups are read from different places.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app784255.AudioActivity";
    private static final String PREFS_REPEAT = "REPEAT_MODE";
    private static final String PREFS_SHUFFLE = "PLAYLIST_MODE";
    /**
     * Keys in the activity-private preferences written by savePlaylistState; refreshList reads
     * PREFS_INDEX back to scroll the list to the same row.
     */
    private static final String PREFS_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    /**
     * File name sent with load, save and expand-then-save requests, so all three act on the same
     * stored copy of the playlist.
     */
    private static final String SAVED_PLAYLIST_NAME = "Audio301319_playlist.json";
    /**
     * Name handed to cacheService.loadCache as soon as the cache connection binds.
     */
    private static final String DEFAULT_CACHE = "Audio301319_cache.dat";
    /**
     * 86400000 ms is 24 h (24 × 60 × 60 × 1000). It is the usual maximum age passed to
     * loadPlaylist; onCreate passes 0 instead when a track info dialog was showing or being
     * fetched.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static boolean ready = true;

    /**
     * Static, so every instance shares it; isParentReachable asks it with the flavor "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Created in onCreate before any playlist exists, so refreshList can attach an adapter and
     * scroll to the saved row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * List shown on screen. It is null until built or loaded, and it is replaced wholesale when
     * the service connects holding the same playlist or when the playlist manager broadcasts a
     * loaded or expanded list, so callers read the field again rather than keeping a copy.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle, stored even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stop or an empty
     * now-playing text blanks the title.
     */
    private String statusText;

    /**
     * seekBar and trackTitleView are dropped in onStop; each setter looks its view up again with
     * findViewById whenever the field is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Single Toast reused by showToast, so successive mode messages change its text rather than
     * creating new toasts.
     */
    private Toast toast = null;

    /**
     * Assigned from the binder in serviceConnection and nulled in onDestroy; while null, play,
     * pause, stop and the service-side context actions do nothing, and prev/next fall back to
     * moving the list locally.
     */
    private AudioService audioService;
    /**
     * bindPending goes up as soon as bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true,
     * because a bind still in flight must also be released.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * shareEnabled decides whether the options menu keeps its share action; the four *Allowed
     * flags decide which context menu entries are added and are checked again in
     * onContextItemSelected before acting.
     */
    private boolean shareEnabled = true;
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * True when the resource arrays describe a playlist the manager must expand. It selects the
     * load, save and restart paths in onCreate, onRestart and onStop and is carried through the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears it;
     * onCreate sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainingInstance;

    /**
     * needRefreshAction keeps the refresh item in the options menu; progressPending records a
     * spinner request made before that item existed, which onCreateOptionsMenu honours once
     * refreshItem is found.
     */
    private boolean needRefreshAction;
    private boolean progressPending;
    /**
     * Refresh menu item that shows the progress action view; null when the menu is not built yet
     * or the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Root of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its fields
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, held in fields and written to the saved state so the
     * dialog can be rebuilt with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a lookup was requested. A restored value
     * makes onCreate use a maximum age of 0 when it asks the manager for the saved playlist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, cancelled by the progress dialog's cancel listener and in onDestroy;
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Resource id handed to FallbackNames.getName when no track text can be built for sharing.
     */
    int nowPlayingLabelRes = -1;

    /**
     * Sound request waiting on a permission: the request code (1 ringtone, 2 notification, 3
     * alarm) and the track index. -1 in either means nothing is pending; both survive recreation
     * through onSaveInstanceState and onRestoreInstanceState.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Stream URL compared by isNewHtml before each metadata fetch and saved under LastBad7Html.
     * Being volatile, a write made on another thread is seen by later reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * -1 is 0xFFFFFFFF and the XOR clears bit 29, giving 0xDFFFFFFF: white with alpha 0xDF (223 of
     * 255). It is the tint until applyToolbarTheme replaces it, and inactiveColor starts equal to
     * it.
     */
    private int tintColor = -1 ^ 0x20000000;
    private int inactiveColor = tintColor;

    /**
     * Each receiver is registered in onStart only when its field is null and is unregistered and
     * nulled in onStop, so it is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Visibility the blinker applies next to the elapsed-time label; each blinker run flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Set by cacheConnection. While cacheService is null, the download and delete actions fall
     * back to started intents for AudioCacheService, and cancelling does nothing.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop; its doInBackground reads this activity's fields.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoader cacheCallback;
    /**
     * Last toolbar swatch, applied as the music controls background.
     */
    private int swatchColor;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, so
     * runnables posted through it run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist by isSamePlaylist; service broadcasts, prev/next routing, seeking and the pause
     * button all depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Example: title "Song", artist "A", album "B", year "1999" give "Song (A, B, 1999)", while
     * title and year alone give "Song (1999)". Parentheses appear only when one extra field
     * exists. Shareable items get a space and the uri appended. Without a title only the uri is
     * used, and a null item gives an empty name. A non-empty result passes through listening_to.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackName = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. The result code is not consulted; the
        // permission is checked again instead. When granted, the sound request parked by
        // requestWriteSettingsPermission resumes with the storage permission check; when denied,
        // it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as started intents built
     * from its own action strings and class; prev and next reach the service only when it plays
     * this playlist.
     */
    public void onClick(final View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The activity's list is handed to the service before each play so the service
                // plays what is shown; TRACK_INDEX is that list's current index, or 0 when no list
                // exists.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                // Player type 0, the same value sent when binding in onStart.
                playIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.prev) {
            // Without the service playing this list, previous and next only move the list's own
            // current index and redraw the rows; no audio starts.
            if (isCurrentPlaylistPlaying()) {
                Intent playIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(playIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent playIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(playIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not the list's field, so it follows the value last
            // saved to preferences.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming each new state.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action, as laid out by
        // onCreateTrackMenu; the cases below handle groups 1 to 4, MENU_INFO and 11 to 19.
        boolean handled = false;
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            Intent playIntent;
            Intent sendIntent;
            switch (groupId) {
                // Groups 1 to 3 share one flow: with write-settings access the storage permission
                // check starts now, otherwise the request is parked and the user is sent to grant
                // access. The entry counts as handled even when the matching flag is off.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                // Share text comes from describeTrack; when that is empty, for example for an item
                // with neither title nor uri, a fallback station name is wrapped in the same
                // listening_to string.
                case 4:
                    if (shareAllowed) {
                        sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String trackDescription = describeTrack(audioItem);
                                if (trackDescription.length() == 0) {
                                    String stationName =
                                            FallbackNames.getName(this, nowPlayingLabelRes);
                                    trackDescription = getString(R.string.listening_to, stationName);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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
                // MENU_INFO is 6. Only the item is stored here; showing the progress dialog runs
                // onPrepareDialog, which starts the lookup for pendingTrackInfoItem.
                case MENU_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_MEDIA_INFO);
                        }
                    }
                    handled = true;
                    break;
                // Groups 11 and 12 download a downloadable track that is not a live stream, 11
                // with autoplay and 12 without. A bound cache service is called directly;
                // otherwise the DOWNLOAD intent carries the uri and the AUTOPLAY flag.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                playIntent = new Intent(
                                        "com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
                                playIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                                startService(playIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                playIntent = new Intent(
                                        "com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
                                playIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                                startService(playIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // chosen row is its current index, and they reset the start index and turn off
                // autoplay before sending the command.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playlistCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (playlistCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playlistCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (playlistCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                // Group 18 rewinds. For the current track of this playlist it seeks to 0 and
                // resets the cache rank; for any other track it only resets the rank, and only
                // with a bound cache service. The rows are redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        boolean playlistCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (playlistCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemRank(playlist.getUri(trackIndex), 0);
                            }
                            update = true;
                        } else if (cacheService != null) {
                            cacheService.setItemRank(playlist.getUri(trackIndex), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Group 19 deletes the cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev710560.app784255.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        // Unmatched groups and an item id of -1 go to the superclass.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio301319_activity_title);
        // The music controls arrive through a ViewStub; an inflated id of -1 leaves the inflated
        // root's own id in place, and onToolbarSwatchReady later looks the controls up by
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseVisibility swaps their
        // visibility; the other buttons only need the shared click listener.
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
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The list and its layout manager are set up before any playlist exists so refreshList can
        // attach an adapter and restore the scroll row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingInfoNow = false;
        // Restores the dialog and status state; a restored pendingTrackInfoItem means a lookup was
        // under way, noted in gettingInfoNow for the load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) gettingInfoNow = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }
        pendingRefresh = false;
        // When the manager is neither loading nor expanding, this instance decides how to get a
        // list; otherwise it waits for the manager's broadcast.
        if (!Audio301319_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio301319_track_types,
                    R.array.Audio301319_track_files);
            // A list that needs no expansion is built synchronously from the four resource arrays
            // with the stored modes and shown at once.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.id =
                        "Audio301319/playlist_784255_710560_301319";
                playlistExpander = playlistExpander.expand(this,
                        R.array.Audio301319_track_files,
                        R.array.Audio301319_track_titles,
                        R.array.Audio301319_track_descriptions,
                        R.array.Audio301319_track_types);
                Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.expandMode = expandMode;
                playlistExpander.shuffleMode = loadShuffleMode();
                playlistExpander.repeatMode = loadRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            } else {
                // An expandable list keeps the refresh action and asks the manager for the saved
                // copy, whose result PlaylistManagerReceiver handles. With a track info dialog
                // showing or being fetched the maximum age becomes 0 instead of 24 h.
                needRefreshAction = true;
                long maxAge = DEFAULT_MAX_AGE_MILLISECS;
                if (showingTrackInfo || gettingInfoNow) maxAge = 0;
                loadPlaylist(maxAge);
            }
        } else {
            // The manager is busy: on a fresh start only the expandable flag is worked out so the
            // refresh item shows, and a running expansion gets the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio301319_track_types,
                        R.array.Audio301319_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio301319_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showAd(this, adLayout, AdOptions.Style.DEFAULT);

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take its colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info dialog wraps a freshly inflated view kept in trackInfoView; both OK and
            // cancel clear showingTrackInfo so a later save does not restore the dialog.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                dialog = trackInfoBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            case DIALOG_MEDIA_INFO:
                // Indeterminate progress while the lookup runs. Cancelling stops the task and
                // removes the dialog so the next showDialog builds and prepares a new one; it does
                // nothing when no task is stored.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_MEDIA_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater showInflater = getMenuInflater();
        showInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is forced into the toolbar with its icon; otherwise
        // it is removed.
        if (shareEnabled) {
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
        // The refresh item stays only when needRefreshAction is set, and a spinner requested
        // before the menu existed starts now that refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(showInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled here; the service binding and receivers were already released in
        // onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        // Refresh first saves the scroll position, then rebuilds the playlist through the manager.
        if (itemId == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.share) {
            // Share text is the service's now-playing text unless it is empty or equals no_track,
            // with a space and the uri appended for remote items, so text "Song" on a remote item
            // gives listening_to("Song") followed by the uri. Without a service track the list's
            // current item goes through describeTrack, and an empty result falls back to the
            // station name.
            String shareName = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                    shareName = getString(R.string.listening_to, trackName);
                }
                AudioItem nowPlaying = audioService.getCurrentItem();
                if (nowPlaying != null) {
                    if (nowPlaying.isRemote()) {
                        if (shareName.length() > 0) {
                            shareName += " ";
                        }
                        shareName += nowPlaying.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareName = describeTrack(playlist.getCurrentItem());
            }
            if (shareName.length() == 0) {
                String stationName = FallbackNames.getName(this, nowPlayingLabelRes);
                shareName = getString(R.string.listening_to, stationName);
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareName);
            startActivity(sendIntent);
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            // The shuffle choices leave handled false, so the superclass also receives the item
            // after the mode is set.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_single) {
            // Repeat choices count as handled only when a playlist exists; otherwise the mode is
            // not changed and the item goes to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first visible row, the player state and the current index so refreshList can
        // scroll back later.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of the info dialog (artist, album, year, trackInfoShoutcast, description)
        // shows its heading, divider line and text only when its value is non-empty and hides all
        // three otherwise; a missing title shows track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View line;
                View heading;
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle.setText(trackInfoTitle);
                    } else {
                        trackTitle.setText(getString(R.string.track_has_no_title));
                    }
                }
                boolean hasValue;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                hasValue = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (hasValue) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                hasValue = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (hasValue) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                hasValue = trackInfoYear != null && trackInfoYear.length() > 0;
                if (hasValue) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                hasValue = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (hasValue) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                hasValue = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (hasValue) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is posted so it is applied after this method
                        // returns, once the new description has been set.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_MEDIA_INFO) {
            // Preparing the progress dialog starts the lookup for the stored item; without one, an
            // Audio301319_ToastRunnable is posted instead.
            if (pendingTrackInfoItem != null) {
                final AudioItem itemToCheck = pendingTrackInfoItem;
                // Live streams fetch metadata from the stream URL unless it equals lastBadHtml, in
                // which case showTrackInfo is called directly with empty metadata.
                boolean isHttpItem = itemToCheck.type.isLiveStream();
                if (isHttpItem) {
                    if (isNewHtml(itemToCheck.uri)) {
                        pendingTrackInfoItem = itemToCheck;
                        TrackInfoTask.Listener listener =
                                new Audio301319_MetadataListener(this, itemToCheck);
                        MetadataTask fetchTask = new MetadataTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(itemToCheck.uri);
                    } else {
                        showTrackInfo(itemToCheck, TrackMetadata.empty());
                    }
                } else {
                    // Other tracks read their own file info: assets through an AssetInfoTask given
                    // an opened descriptor, anything else through a FileInfoTask given the uri.
                    pendingTrackInfoItem = itemToCheck;
                    final TrackInfoListener listener =
                            new Audio301319_TrackInfoListener(this, itemToCheck);
                    // Asset tracks are opened relative to playlist.assetFolder when one is set.
                    // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". Without a
                    // playlist the uri is opened as is.
                    if (itemToCheck.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        AssetFileDescriptor assetFD;
                        try {
                            String trackUri = itemToCheck.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String fileName = trackUri;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fileName = assetFolder + "/" + trackUri;
                            }
                            assetFD = getAssets().openFd(fileName);
                            assetTask.execute(assetFD);
                        } catch (IOException e) {
                            // If the asset cannot be opened the lookup state is cleared and a
                            // posted Audio301319_ShowTrackRunnable takes over for the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio301319_ShowTrackRunnable(this, itemToCheck));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(itemToCheck.uri);
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Audio301319_ToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entry matching the stored shuffle mode is checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int shuffleModeToCheck;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeToCheck = R.id.shuffle_mode_off;
                } else {
                    shuffleModeToCheck = R.id.shuffle_mode_on;
                }
                MenuItem shuffleChoice =
                        shuffleSubmenu.findItem(shuffleModeToCheck);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        // The repeat submenu works the same way; any unlisted mode checks repeat_mode_off.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                int repeatModeToCheck;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        repeatModeToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeToCheck = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatChoice = repeatSubmenu.findItem(repeatModeToCheck);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The permission request codes equal the sound request codes (1 ringtone, 2 notification,
        // 3 alarm), so the code given to requestPermissions in setSoundWithPermission picks the
        // sound type here and pendingRequestValue supplies the track index. A denial does nothing.
        switch (requestCode) {
            case REQUEST_READ_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestValue,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_READ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestValue,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_READ_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestValue,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }
        // The pending request is cleared after every result, including those passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to this screen an expandable list is brought in line with the manager's last
        // state: EXPANDED runs the expansion again, SAVED reloads the saved copy with the 24 h
        // limit, and other states do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio301319_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Pending request codes come back here with -1 as the default, pairing with
        // onSaveInstanceState.
        pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
        pendingRequestValue = savedInstanceState.getInt("PendingRequestValue", -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for recreation; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys written here match those read in onCreate and onRestoreInstanceState.
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingRequestValue", pendingRequestValue);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it shows; otherwise no value
        // is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start: bindPending goes up before bindService so a second onStart before
        // the connection arrives does not bind again.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent playIntent = new Intent("com.mivorio.dev710560.app784255.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers cover playback state, ringtone results and playlist manager results.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Refreshes the seek bar; before the service connects it is disabled, and
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written back through the manager unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Audio301319_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending, since bindService was already called for it.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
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

        // Dropping these references makes setTrackTitle and updateSeekBar look the views up again
        // on the next start.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int myToolbarColor) {
        // A swatch of -1 leaves the controls background unchanged; the toolbar colours are applied
        // again either way.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(myToolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so access counts as
        // granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE reports the
        // device as unable to take calls.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // True when the URL differs from the last stream whose status page could not be used.
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String uri) {
        // True only with a bound cache service, a non-empty uri and an existing file at the path
        // the service gives for that uri.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    private void requestWriteSettingsPermission(final int requestCode, final int value) {
        // The request is parked before asking so onActivityResult can resume it. The positive
        // button opens this app's write-settings page with REQUEST_WRITE_SETTINGS; any other
        // button or a cancel drops the request.
        pendingRequestCode = requestCode;
        pendingRequestValue = value;
        String requestMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(
                                Uri.parse("package:com.mivorio.dev710560.app784255"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    private void setSoundWithPermission(int requestCode, int value) {
        // Parks the request, then checks storage permission. When granted, the sound is set at
        // once and the request cleared; otherwise a rationale dialog or the system prompt follows
        // and onRequestPermissionsResult finishes the work.
        pendingRequestCode = requestCode;
        pendingRequestValue = value;

        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(requestMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time, which still holds the
                                // code parked above unless something cleared it meanwhile.
                                ActivityCompat.requestPermissions(Audio301319.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtoneFromItem(value, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    private void showToast(final String message) {
        // Null or empty messages show nothing.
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

    private void applyToolbarTheme(int myToolbarColor) {
        // -1 takes the text colour of the toolbar theme; any other value is used as the tint
        // directly. inactiveColor is the theme's secondary text colour derived from that tint, or
        // the tint itself when the theme attribute does not resolve.
        if (myToolbarColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeId));
            }
        } else {
            tintColor = myToolbarColor;
        }
        inactiveColor = tintColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeId),
                    tintColor);
        }

        // Playback controls and time labels take the full tint; the shuffle and repeat indicators
        // start with the inactive colour until their update methods mark an active mode.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(tintColor);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(tintColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(tintColor);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless this playlist is the one in the service, so another
            // list's playback does not move this screen's controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name; valueOf throws for any
                // other string, including null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Stopped resets the bar and time, shows play, ends blinking and blanks the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button and
                    // resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing reloads the bar, which also schedules the periodic progress updates.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                }
                // Every state change redraws the rows so their playback markers follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the time label only once the bar has been
                // looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text arriving while the service is stopped
                // and the title is not no_track blanks the title instead.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString((R.string.no_track));
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    playingText = "";
                }
                setTrackTitle(playingText);
            } else if ("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
                // Errors show their message in the title line.
                String message = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean updateService;
            if ("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to pass the new list to the service is decided before the field changes:
                // true when the service has no list or holds the same playlist as the one being
                // replaced.
                updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Stored modes override whatever the loaded copy carried; then the list is synced
                // to the service, shown, saved again, and the seek bar and pause blink follow the
                // service.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedList = Audio301319_PlaylistManager.currentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy: the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded list follows the same path as a loaded one without a save here,
                // since expandPlaylist asked the manager to save after expanding; the spinner
                // stops whether or not a list arrived.
                updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedList = Audio301319_PlaylistManager.currentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the spinner; the status string must
                // be an exact PlaylistStatus name.
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    // Hands a newly loaded playlist to the player, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Index repair runs only when the service's list is not equal to the activity's; a
                // different playlist in the service leaves the service untouched.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service list's current index is -1 or no longer points at the item
                    // playing, the playing item is looked up in the new list, first as an item and
                    // then by uri. Example: the playing item now sits at row 2 of the new list, so
                    // row 2 becomes current; an index of -1 is not applied.
                    int currentTrack = serviceList.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(serviceList.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrack = newPlaylist.indexOfItem(currentTrackItem);
                            if (currentTrack == -1) {
                                String mediaPath = currentTrackItem.uri;
                                currentTrack = newPlaylist.indexOfUri(mediaPath);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's playback state when the service had a list; the
                // service then receives the new list with start index 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    private void expandPlaylist() {
        // Builds a list with the fixed id and stored modes, hands it to the manager through its
        // static setter, then sends the four resource array ids. SAVE_AFTER_EXPANDING asks for the
        // result to be stored under SAVED_PLAYLIST_NAME, and PlaylistManagerReceiver handles the
        // expanded broadcast.
        Intent inflateIntent = new Intent("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio301319_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio301319/playlist_784255_710560_301319";
        Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.expandMode = expandMode;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist newPlaylist = playlistExpander.build();
        Audio301319_PlaylistManager.setCurrentPlaylist(newPlaylist);
        inflateIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio301319_track_files);
        inflateIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio301319_track_titles);
        inflateIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio301319_track_descriptions);
        inflateIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio301319_track_types);
        inflateIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_NAME);
        inflateIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(inflateIntent);
        startRefreshSpinner();
    }

    private void loadPlaylist(long maxAge) {
        // Results of this request are handled by PlaylistManagerReceiver; maxAge travels as
        // MAX_AGE_MILLISECS.
        Intent loadIntent = new Intent("com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.action.LOAD",
                null, this, Audio301319_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_NAME);
        loadIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void refreshList() {
        // The first call creates the adapter with this activity as context and both listeners;
        // later calls swap the list into the existing adapter.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio301319);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved by savePlaylistState, or 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int index = 0;
        if (prefs != null) {
            index = prefs.getInt(PREFS_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // A pending refresh starts track 0 when the service is stopped, or when it is paused and
        // holds a different playlist (&& binds tighter than ||); the flag is cleared either way
        // once list and service exist.
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || audioService.isPaused() && !playlistChanged) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // The stored name wins, with OFF as its default; since valueOf never returns null, the
        // fallbacks below apply only when no preferences object comes back.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName =
                    prefs.getString(PREFS_REPEAT, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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

    private Playlist.ShuffleMode loadShuffleMode() {
        // Same lookup for shuffle, with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName =
                    prefs.getString(PREFS_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String toast) {
        // The shown list is reshuffled on each switch to SHUFFLE. The service's list is reshuffled
        // only when hasSameOrder reports a different order from the shown list, or when there is
        // no shown list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The icon updates and the mode is committed synchronously to the preferences file that
        // loadShuffleMode reads.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_SHUFFLE, shuffleMode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toast) {
        // Repeat goes to the service directly and to the shown list; the icon and preferences then
        // follow as for shuffle.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_REPEAT, repeatMode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION (-1), when no row is fully visible, is stored as 0.
        int firstVisibleIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleIndex == RecyclerView.NO_POSITION) {
            firstVisibleIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt(PREFS_INDEX, firstVisibleIndex);
                if (playlist != null) {
                    // Player state and current index are written only when a list exists.
                    ed.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                    ed.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SEQUENTIAL, and any other mode, restores the plain shuffle drawable in the inactive
            // colour; SHUFFLE keeps the drawable and applies the full tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF shows the plain repeat icon in the inactive colour; ONE_TRACK swaps in the
            // repeat-one icon with the full tint; ALL_TRACKS shows the plain icon, and its last
            // colour filter is the full tint.
            switch (repeatMode) {
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color =
                            ThemeUtils.resolveColor(this,
                                    R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // Every entry uses the track index as item id and the action as group, which
        // onContextItemSelected reads back. Invalid rows get no entries; the info entry needs an
        // item, and the ringtone entry also needs phone service.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasPhoneService()) {
                    menu.add(1, trackIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // Fills in the track info fields and replaces the progress dialog with the info dialog.
    void showTrackInfo(AudioItem item, TrackMetadata result) {
        // Lookup state is cleared at once so a save from here on does not restart the fetch.
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (uiHandler == null) {
            return;
        }
        final TrackMetadata metadata = result;
        final AudioItem itemToCheck = item;
        uiHandler.post(new Runnable() {
            public void run() {
                removeDialog(DIALOG_MEDIA_INFO);
                // Metadata counts only when it is not null and not the object
                // TrackMetadata.empty() returns, compared by reference. A found song title goes
                // below the item title after a blank line: item "Radio" with song "Tune" gives
                // Radio, an empty line, then Tune.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String newline = System.getProperty("line.separator");
                    String title = metadata.getSongTitle();
                    if (title.length() > 0) {
                        trackInfoTitle = itemToCheck.title + newline + newline + title;
                    } else {
                        trackInfoTitle = itemToCheck.title;
                    }
                    String shoutcast = "";
                    // Any non-zero online value reads as online; current and unique listeners,
                    // peak, maximum and bitrate follow, one per line.
                    if (metadata.online != 0) {
                        shoutcast += getString(R.string.metadata_status_online);
                    } else {
                        shoutcast += getString(R.string.metadata_status_offline);
                    }
                    shoutcast += newline;
                    shoutcast += getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);
                    shoutcast += newline;
                    shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                    shoutcast += newline;
                    shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                    shoutcast += newline;
                    shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    trackInfoShoutcast = shoutcast;
                } else {
                    trackInfoTitle = itemToCheck.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are blank on this path, the description comes from the
                // item, and the scroll offset is reset to 0.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = itemToCheck.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(itemToCheck.uri);
            }
        });
    }

    // Brings the cache states of the playlist's items in line with the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields and updates cache
         * state off the UI thread.
         */
        Audio301319 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean itemsChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per run: whether caching is on and whether queued items may download.
                boolean storageAvailable = CacheSettings.isCachingEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the item compared against is
                    // AudioItem.empty().
                    AudioItem item = (isPlaylistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String fromUri = listItem.uri;
                            boolean isItemPlaying = listItem.matches(item);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // An item marked complete loses that mark when caching is off or
                                // its file is gone.
                                if (cacheItem.complete
                                        && !(storageAvailable && activity.isCachedFileAvailable(fromUri))) {
                                    activity.cacheService.setItemComplete(fromUri, false);
                                    itemsChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued downloadable items that are not
                                // live streams start downloading without autoplay.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(listItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistPlaying || !isItemPlaying) {
                                        activity.cacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                            // The service's current item takes STREAMING or PLAYING while playing,
                            // PAUSED while paused, and keeps its state otherwise.
                            if (isPlaylistPlaying && isItemPlaying) {
                                boolean isPlaying = activity.audioService.isPlaying();
                                if (isPlaying) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                        itemsChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                        itemsChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri)
                                    && activity.cacheService.getItem(fromUri).complete
                                    && !(storageAvailable && activity.isCachedFileAvailable(fromUri))) {
                                activity.cacheService.setItemComplete(fromUri, false);
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean itemsChanged = (Boolean) object;
            if (!isCancelled() && itemsChanged
                    && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the binder's serviceRef; a paused state starts the
            // blinking time at once.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service holds a non-empty list of the same playlist, the activity adopts the
            // service's object so both share one list; a null or empty service list receives the
            // activity's list without autoplay; a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh pending from before the connection starts track 0 now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Icons follow the stored modes once the service is known.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Stores the cache service and loads the cache file named by DEFAULT_CACHE.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.loadCache(DEFAULT_CACHE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the cache callback; cacheService itself is kept.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    private static String getEventName() {
        // Returns "audio_event": "Audio" lowercased plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301319_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked with the fixed flavor "material".
        String flavor = "material";
        return activityHelper.isReachable(this, flavor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when no title view exists, so the saved state still carries
        // the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(final String time) {
        // The time views are found on first use and kept in their fields.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // Toggles the elapsed-time label so that it blinks while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the time view has been found; after that each run alternates
            // VISIBLE and INVISIBLE.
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


    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops without rescheduling when the service or bar is missing.
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getPosition();
            // A position of -1 shows 0:00; the bar clamps the -1 progress to its minimum.
            if (position == -1) {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            } else {
                seekBar.setProgress(position);
                String time = TimeFormatter.format(position);
                setCurrentTime(time);
            }
            // Reschedules itself every 1000 ms only while the service reports playing, so pausing
            // or stopping ends the loop.
            final boolean playing = audioService.isPlaying();
            if (playing) {
                seekBar.postDelayed(Audio301319.this.progressRunnable, 1000);
            }
        }
    };

    private void updateSeekBar() {
        // The bar is looked up on every call since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service plays this playlist; otherwise it is
            // disabled and left as it is.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max is set to the service's duration so positions map straight onto the bar.
                    // The title is fetched from the service only when the title view reference was
                    // dropped, as playTrack and onStop do.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int position = audioService.getPosition();
                    if (position == -1) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    } else {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                    // A duration of -1 shows 0:00 as the total.
                    int totalCount = audioService.getDuration();
                    if (totalCount != -1) {
                        String time = TimeFormatter.format(totalCount);
                        setTotalTime(time);
                    } else {
                        setTotalTime("0:00");
                    }
                    final boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener seeks only on user drags and only while the service plays this
                // playlist, but the time label follows any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (!fromUser) return;
                        if (audioService == null) return;
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(position);
                        }
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                });
                // Play and pause visibility follow the service's playing flag.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    private void startRefreshSpinner() {
        // Before the menu exists the request is remembered in progressPending and honoured by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            // Clears the action view when the item exists and drops any remembered request.
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    private void savePlaylist() {
        // The list is handed to the manager through its static setter before the SAVE intent
        // starts, naming the same file that loads read.
        Intent saveIntent = new Intent(
                "com.mivorio.dev710560.app784255.Audio301319.PlaylistManager.action.SAVE",
                null, this, Audio301319_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_NAME);
        Audio301319_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void playTrack(int index) {
        // Sets the current index, then reads the item from the adapter; playing needs both that
        // item and a service. The list goes to the service without autoplay, and TRACK_INDEX picks
        // the row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (listAdapter != null) {
            item = (AudioItem) listAdapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio301319.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view reference makes updateSeekBar pull the new title from the
            // service.
            trackTitleView = null;
            // Without a live binding the play intent is also used to bind; with one the seek bar
            // is refreshed at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updatePlayPauseVisibility(boolean playingOrPreparing) {
        // Pause shows only when playing or preparing and the service holds this playlist; play
        // shows otherwise.
        boolean isPlaying = playingOrPreparing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        // Setting a sound requires mounted external storage, a playlist, and a valid index with an
        // item; each failure shows its own toast.
        final String externalStorageState = Environment.getExternalStorageState();
        boolean hasExternal = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        if (hasExternal) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams are refused for every sound type, and a ringtone is refused on
                    // a device without phone service; notification and alarm sounds are still
                    // allowed there.
                    if (audioItem.type.isLiveStream()) {
                        String streamTypeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream,
                                streamTypeName);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager
                            .TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type; its result broadcasts go to SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String streamTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage,
                    streamTypeName);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        // Maps the three RingtoneManager types to display names and throws
        // IllegalArgumentException for any other value.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Dialog ids for showDialog; onCreateDialog passes any other id to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_MEDIA_INFO = 3;

    /**
     * Sound request codes double as permission request codes: REQUEST_SET_RINGTONE and
     * REQUEST_READ_WRITE_EXTERNAL_STORAGE are both 1, notification both 2, alarm both 3, which is
     * how onRequestPermissionsResult knows the type. 50 keeps the write-settings result apart from
     * them.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_READ_WRITE_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_READ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_READ_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    /**
     * Group id of the info entry in the track context menu.
     */
    private static final int MENU_INFO = 6;
}
