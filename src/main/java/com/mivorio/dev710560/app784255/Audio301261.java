/*
 * Runs a music-player screen that lists a playlist in a RecyclerView, sends start intents to a
 * bound AudioService, and mirrors the service's broadcasts into play/pause buttons, a seek bar, a
 * blinking time label and a title line. The playlist is built in onCreate from resource arrays,
 * or, when it is expandable, from Audio301261_PlaylistManager: the activity asks that service to
 * load, expand or save the playlist, and PlaylistManagerReceiver handles its replies. Shuffle and
 * repeat modes are kept in shared preferences and pushed to both the activity's playlist and the
 * service's. Per-track context actions set ringtone, notification or alarm sounds after permission
 * steps, share a track, fill a track-info dialog from background metadata tasks, or drive
 * downloads through AudioCacheService. Binding and receivers are set up in onStart and torn down
 * in onStop, and audioService stays null until the connection callback runs and again after
 * onDestroy.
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
 * Screen for one playlist. It listens to its own control buttons through onClick, and to row taps
 * and row context menus through the two PlaylistAdapter callbacks.
 */
public class Audio301261
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * Base for the analytics event key; getEventKey lower-cases it and appends a suffix.
     */
    private static final String TAG = "Audio";

    /**
     * Context-menu group ids. onCreateTrackMenu puts the action in the group id and the playlist
     * position in the item id, and onContextItemSelected switches on the group to choose the
     * action.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_QUEUE_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_REWIND_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOADED_TRACK = 19;

    /**
     * Ids for the Activity managed-dialog calls. The progress dialog comes first, and its
     * onPrepareDialog starts the metadata task. That task ends in showTrackInfo, which removes the
     * progress dialog and opens the info dialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_PROGRESS_ID = 3;

    /**
     * Request codes shared by the storage-permission request and pendingRequestCode.
     * handleStoragePermission and onRequestPermissionsResult each map one of these to a
     * RingtoneManager type.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. Its value is
     * kept apart from the storage request codes 1 to 3 so the two flows cannot be confused.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * The mode keys are stored in the shared preferences file named after AudioActivity. The list
     * index, player state and current track keys go into this activity's own getPreferences file.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_LISTINDEX_ID = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";

    private static boolean firstLaunch = true;

    /**
     * The playlist shown in the list. It may be replaced by the service's own playlist object in
     * onServiceConnected, or by the manager's result in PlaylistManagerReceiver, so other code
     * must not hold on to an old reference.
     */
    private Playlist playlist;
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * A value of -1 means no permission flow is pending. Otherwise it holds the request code that
     * onActivityResult or a dialog callback will resume with.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist position passed from onContextItemSelected. It is
     * -1 when nothing is pending, and it becomes the first argument to setAsRingtone once
     * permission is granted.
     */
    private int pendingRingtoneType = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One toast is reused, so a new status message replaces the text of the old one instead of
     * queueing another toast.
     */
    private Toast statusToast = null;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * decides whether onRestart reloads and whether onStop saves, and it is kept in instance
     * state.
     */
    private boolean playlistExpandable;

    /**
     * These starting values are overwritten by applyToolbarColors. The mode indicators tint with
     * activeColor when a mode is on and with inactiveColor when it is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Last toolbar background colour from onToolbarSwatchReady, applied to the control bar.
     */
    private int toolbarColor;

    /**
     * Set only when the playback service connection arrives, and cleared on disconnect or in
     * onStop. playTrackAt and onStart check it before binding again.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called. onStop unbinds only when it is set, because
     * unbindService throws IllegalArgumentException for a connection that was never bound.
     */
    private boolean bindRequested = false;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0, then clears
     * the flag. onCreate always resets it to false.
     */
    private boolean needsRefresh;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh action item while it is in the menu, or null once removed. startRefreshSpinner
     * falls back to progressWhenReady when this is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
     * it, and it is kept in instance state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and kept in instance state.
     */
    private boolean needRefreshAction;

    /**
     * Track whose info is being fetched. It is saved in instance state, so a recreated activity
     * counts it as an urgent update, and it is cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onSaveInstanceState uses it to decide whether to record the scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * These fields keep the info dialog's content so onPrepareDialog can redraw it and instance
     * state can carry it across recreation. The scroll offset is restored through a posted
     * scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * These flags gate both the entries that onCreateTrackMenu adds and the matching actions in
     * onContextItemSelected. With the values shown, only the share entry appears.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    /**
     * Decides whether onCreateOptionsMenu shows share as a toolbar action or removes it.
     */
    private boolean showShareAction = true;

    // For saving state
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * onSaveInstanceState writes these keys and onCreate reads them back. Each pair must use the
     * same key, or the value comes back as null, false or 0 after a rotation.
     */
    private static final String EXTRA_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String EXTRA_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Resource id passed to FallbackNames.getName for the share text used when a track yields no
     * description; -1 is passed on as is.
     */
    int listeningSourceRes = -1;

    /**
     * Blink phase: each Blinker tick shows the time label when this is true, hides it when false,
     * and then flips it.
     */
    private boolean blinkOn = false;

    // Toggles the current time text while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // The tick flips blinkOn after applying it, so ticks alternate: visible, hidden, visible,
        // and so on. It does nothing while the time view has not been looked up yet.
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheConnectionState;

    /**
     * Created on the main thread with the activity, so posting to it brings metadata results back
     * onto the main thread for dialog work.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null when showTrackInfo runs or the asset cannot be
     * opened.
     */
    TrackInfoTask metadataTask;
    /**
     * Declared volatile so a write made on one thread is seen by reads on another. isNewBadHtml
     * compares stream URIs against it, and instance state carries it.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds the share text for one item: the title, then the non-empty parts of artist, album and
     * year joined by ", " in parentheses. For example, title "Song", artist "A", empty album and
     * year "1999" give "Song (A, 1999)". Remote items add a space and their URI, and items without
     * a title fall back to the URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                trackText = item.title;
                String artist = item.artist;
                String album = item.album;
                // The third part in parentheses is read from item.year, even though the local name
                // is length.
                String length = item.year;
                boolean has_artist = (artist != null) && (artist.length() > 0);
                boolean has_album = (album != null) && (album.length() > 0);
                boolean has_length = (length != null) && (length.length() > 0);
                // The nested branches only decide where the ", " separators go, so no empty part
                // leaves a dangling comma.
                if (has_artist || has_album || has_length) {
                    trackText += " (";
                    if (has_artist) {
                        trackText += artist;
                        if (has_album) {
                            trackText += ", " + album;
                        }
                        if (has_length) {
                            trackText += ", " + length;
                        }
                    } else if (has_album) {
                        trackText += album;
                        if (has_length) {
                            trackText += ", " + length;
                        }
                    } else if (has_length) {
                        trackText += length;
                    }
                    trackText += ")";
                }
                // Appending the URI of a remote item lets the recipient of the share open the
                // stream.
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                // With no title, the URI is the only text used, and remote-ness does not matter
                // here.
                String trackName = item.uri;
                if ((trackName != null) && (trackName.length() > 0)) {
                    trackText = item.uri;
                }
            }
        }
        // An empty result, rather than a bare "listening to", lets callers detect that nothing was
        // found and use the FallbackNames text instead.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Second step of the ringtone flow, reached once write-settings is allowed. It stores the
     * request so asynchronous callbacks can resume it. Without the storage permission it either
     * explains and then asks, or asks straight away. With the permission it calls setAsRingtone at
     * once, passing the position stored in ringTypeType.
     */
    private void handleStoragePermission(int requestCode, int ringTypeType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringTypeType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises explaining first, a confirm dialog runs. Only its OK
            // button continues to the system permission prompt.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives this listener to both OK and Cancel. The
                                // which value tells them apart, and every button other than
                                // positive abandons the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code because the dialog outlives this
                                        // call. The grant result arrives in
                                        // onRequestPermissionsResult, which reads
                                        // pendingRingtoneType for the track.
                                        ActivityCompat.requestPermissions(Audio301261.this,
                                        new String[]
                                        { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };
                // Back or an outside touch must clear the pending state as well, or a later
                // onActivityResult could resume a request the user dropped.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            } else {
                // No explanation is needed, so the prompt is shown directly, and the pending
                // fields stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]
                                { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission is already held. The request code chooses the RingtoneManager type, and
            // ringTypeType, which is a playlist position, chooses the track.
            switch (requestCode) {
                case SET_RINGTONE_REQUEST:
                    setAsRingtone(ringTypeType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST:
                    setAsRingtone(ringTypeType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST:
                    setAsRingtone(ringTypeType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The flow is finished, so the markers go back to -1 so that later callbacks do not
            // repeat it.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, no older than maxAge
     * milliseconds. Its reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * second one starts an expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301261.PlaylistManager.action.LOAD", null,
                this, Audio301261_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301261_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of the track-info fetch. It clears the task state at once, then posts the dialog
     * work to uiHandler, so the dialogs are touched on the main thread whichever thread calls
     * this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS_ID);
                    // TrackMetadata.empty() is compared by reference. A null result and that
                    // sentinel both show only the item title and no stream section.
                    if ((result == null) || (result == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is added below the item title after a blank line,
                        // giving "item title", an empty line, then "song title".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section has five lines: online or offline status, current and
                        // unique listeners, peak, maximum, and bitrate, joined with the platform
                        // line separator.
                        trackInfoShoutcast =
                                ((result.online != 0) ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + newline + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                        + newline
                                        + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                        + newline
                                        + getString(R.string.metadata_max_listeners, result.maxListeners)
                                        + newline + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Album, artist and year are always blanked here, so onPrepareDialog hides
                    // those three sections for any track shown this way.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields above into the
                    // dialog views, so the fields must be set first.
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
     * indicator, saves the mode, and toasts the message when there is one. Passing a null or empty
     * message skips the toast, as the menu handlers do.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioList = null;
        if (audioService != null) {
            audioList = audioService.getPlaylist();
        }
        // The service's playlist may be the same object as the activity's. In that case
        // hasSameOrder is true after the shuffle above, and a second shuffle is skipped. A
        // separate list is shuffled on its own.
        if (audioList != null) {
            audioList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null) {
                    needShuffle = !audioList.hasSameOrder(playlist);
                }
                if (needShuffle) {
                    audioList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so the getShuffleMode call that follows, in
        // onPrepareOptionsMenu or a repeat tap, reads the new value.
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only retints the current drawable, while the other modes also reset the image to the
     * shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. ONE_TRACK and
     * ALL_TRACKS end with the active tint, and OFF ends with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                                    R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service before the local playlist, then updates the indicator, saves
     * the mode under PREF_KEY_REPEAT_MODE and toasts any message. The repeat menu handlers call it
     * only when a playlist exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves OK and Cancel, and callers branch on which. Dismissing by back or an
     * outside touch goes only to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause only when playing is true and the service is playing this screen's playlist. If
     * the service is playing another playlist, the play button stays visible even during playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean targetPlayerType = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (targetPlayerType) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (targetPlayerType) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the URI is non-null and differs from lastBadHtml. While lastBadHtml is
     * null, any non-null URI counts as new.
     */
    private boolean isNewBadHtml(String badHtml) {
        return (badHtml != null) && !badHtml.equals(lastBadHtml);
    }

    /**
     * Returns true only when the cache service is bound, the URI is non-empty, and a file exists
     * at the path the service gives for it.
     */
    private boolean isCachedFile(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * First step of the ringtone flow on systems that gate writing settings. OK opens the system
     * screen for this package, and its result comes back in onActivityResult, which continues with
     * handleStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                cancelListener);
    }

    // Adopts the given playlist, keeping the service's current track and state if it plays the same list.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and the new playlist exist, so a load that arrives
        // before binding leaves the service untouched.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds the activity's current playlist object, the index
                // search is skipped and only the state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A different playlist in the service makes this return without replacing it,
                    // so a track from another screen keeps playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is used only when it still points at the item the
                    // service reports as current. Otherwise the item is looked up in the new list,
                    // first as an item, then by URI.
                    if ((trackIndex == -1) || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOfItem(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new playlist's own
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the player state so the list shows the real playing or paused mark.
                newPlaylist.playerState = audioService.getState();
            }
            // Hands over the merged playlist and resets startIndex, as every place that gives the
            // service a playlist does.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores empty messages, creates the shared toast on first use, and replaces its text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Passing -1 takes the text colour from the toolbar theme. Otherwise it uses the given colour.
     * The inactive colour is derived from the theme as a secondary text colour against the active
     * one, and the control views are then tinted.
     */
    private void applyToolbarColors(int activeColor) {
        if (activeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeId));
            }
        } else {
            this.activeColor = activeColor;
        }
        // The inactive colour starts as the active one, so it still has a value when no toolbar
        // theme attribute resolves, that is, when themeId is 0.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils
                    .getSecondaryTextColor(ThemeUtils.getThemeColor(this, themeId), this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // The indicators get the inactive tint here, and updateModeIndicators later applies
            // the active tint to any mode that is on.
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView durationView = (TextView) findViewById(R.id.time_total);
        if (durationView != null) {
            durationView.setTextColor(this.activeColor);
        }
    }

    /**
     * position is a playlist index and type is a RingtoneManager type. Each check in order,
     * mounted storage, a playlist, a valid item, not a live stream, and telephony for a ringtone,
     * ends with a toast when it fails. Only a track that passes all of them goes to
     * SetRingtoneService.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem source = null;
                if (playlist.isValidIndex(position)) {
                    source = playlist.getItem(position);
                }
                if (source != null) {
                    if (source.type.isLiveStream()) {
                        // getRingtoneTypeName throws for types other than the three
                        // RingtoneManager ones. Every caller in this class passes one of those
                        // three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The folder travels with the item because item URIs are relative to it,
                        // as the asset path in onPrepareDialog also shows.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", source);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects the index, gives the service this playlist, and sends a play intent carrying the
     * index. recyclerView must already be set, as it is from onCreate, and an index the adapter
     * cannot resolve does nothing beyond the selection change.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (playlistAdapter != null) {
            track = (AudioItem) playlistAdapter.getItem(index);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Auto-play is turned off before every explicit play request, here and in the
                // pause, stop and rewind actions.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar re-set the title
                // from the service's now-playing text.
                trackTitleView = null;
                // The play intent also serves for binding when no connection exists yet. Once
                // bound, onServiceConnected refreshes the seek bar, and otherwise it is refreshed
                // right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent,
                            playlistServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks the view up on first use. The blinker and stopBlinking use the same cached view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event", the lower-cased TAG followed by "_event".
     */
    private static String getEventKey() {
        return TAG.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Keeps the text in statusText even when the view is missing. Instance state saves it, and the
     * Stopped handling compares against it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the manager's current playlist to a new expander result carrying this screen's id,
     * modes and owner class, then asks the manager to expand it from the four resource arrays and
     * save it to the JSON file. The reply comes as a PLAYLIST_EXPANDED or ERROR broadcast, and
     * both end the spinner started here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301261.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio301261_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio301261/playlist_784255_710560_301261";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio301261_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio301261_track_files);
        intent.putExtra(
                "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio301261_track_titles);
        intent.putExtra(
                "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio301261_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio301261_track_types);
        intent.putExtra(
                "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",
                "Audio301261_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();

    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls
     * to the saved position, 0 by default. When needsRefresh is set and the service is bound, it
     * starts track 0 if the service is stopped, or paused while isSamePlaylist reports false.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio301261));
            } else {
                PlaylistAdapter adapter0 = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter0 != null) {
                    adapter0.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int pos0 = prefs.getInt(PREF_KEY_LISTINDEX_ID,
                        0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos0);
                }
            }
            if (needsRefresh && (playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean newPlaylist = playlist.isSamePlaylist(audioPlaylist);
                boolean autoPlay = audioService.isStopped();
                if (autoPlay || (audioService.isPaused() && !newPlaylist)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Prefers the saved mode, with OFF as the default. valueOf never returns null; it throws
     * IllegalArgumentException for an unknown saved name. So the playlist and service fallbacks
     * are reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode != null) {
            return mode;
        } else if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null) {
            return audioService.getRepeatMode();
        } else {
            return Playlist.RepeatMode.OFF;
        }
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle key with SEQUENTIAL as the default. The later
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_KEY_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode != null) {
            return mode;
        } else if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * Background pass that brings cache entries in line with the playlist and the player. It marks
     * entries incomplete when their file is gone, starts queued downloads, and sets the playing,
     * streaming, paused or stopped status of each entry. The activity field must be assigned
     * before execute. The result is a Boolean that onPostExecute uses to redraw the list.
     */
    final class CacheStateTask extends AsyncTask {

        Audio301261 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            // The work needs both the playlist and the cache service, and a missing one leaves
            // cacheChanged false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean allowCaching = CacheSettings.isCachingEnabled();
                boolean autoLoadCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchingPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, tracks are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = matchingPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The cancel check on each pass lets onStop's cancel(true) end a long playlist
                    // loop early.
                    for (int tr = 0; (tr < trackCount) && !isCancelled(); ++tr) {
                        AudioItem item = activity.playlist.getItem(tr);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem activityItem =
                                        activity.cacheService.getItem(uri);
                                // A complete entry counts as cached only while caching is enabled
                                // and its file exists. Otherwise it is marked incomplete.
                                if (activityItem.complete) {
                                    boolean fileOk = allowCaching && activity.isCachedFile(uri);
                                    if (!fileOk) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = activityItem.state;
                                // With auto-download on, a QUEUED entry starts downloading if the
                                // item is downloadable and not a live stream.
                                if (autoLoadCache && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService
                                                .startDownload(item.uri, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!matchingPlaylist || !currentTrack)) {
                                    activity.cacheService
                                            .setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves it unchanged.
                            if (matchingPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService
                                                .setItemStatus(uri,
                                                        CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService
                                                .setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService
                                            .setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the completeness check runs.
                    int trackCount = activity.playlist.size();
                    for (int tr = 0; (tr < trackCount) && !isCancelled(); ++tr) {
                        AudioItem item = activity.playlist.getItem(tr);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem activityItem =
                                        activity.cacheService.getItem(uri);
                                if (activityItem.complete) {
                                    boolean fileOk = allowCaching && activity.isCachedFile(uri);
                                    if (!fileOk) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        /**
         * Runs on the main thread. A cancelled task never redraws, and the adapter is redrawn only
         * when an entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled()) {
                if (cacheChanged && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's player state and current index. refreshPlaylistView reads the row back to restore
     * the scroll.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LISTINDEX_ID, pos);
                    if (playlist != null) {
                        editor.putString(PREF_KEY_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE. When the
     * manager is missing, this returns true.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 (M) no runtime write-settings grant exists, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, so a blink cannot leave the time hidden. It does
     * nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up lazily, zeroes it, and shows "0:00".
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

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Item ids carry the row position and group ids carry the action, which is how
     * onContextItemSelected recovers both. Invalid positions get no header and no entries. A null
     * item gets the generic header and no info entry.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO,
                            position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the refusal in setAsRingtone.
                if (showRingtoneMenu && hasTelephony()) {
                    menu.add(CONTEXT_MENU_SET_RINGTONE,
                            position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu) {
                    menu.add(CONTEXT_MENU_SET_NOTIFICATION,
                            position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(CONTEXT_MENU_SET_ALARM,
                            position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(CONTEXT_MENU_SHARE_TRACK,
                            position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301261_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes the ringtone flow when the write-settings screen returns. If writing is now allowed
     * and a request is pending, the storage step follows. Otherwise the pending request is
     * dropped. Every result is then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    handleStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control-bar clicks. Play, pause and stop send intents to the bound service and do nothing
     * while it is unbound. Previous and next go through the service only when it plays this
     * playlist, and otherwise move the local selection. The indicators toggle shuffle and cycle
     * repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always gives the service this screen's playlist and its current index,
                    // or 0 without a playlist, so tapping play takes playback over from another
                    // screen.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without active playback, previous and next only move the selection and
                    // redraw the rows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves repeat one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF, with a toast for each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id carries the playlist position and the group id the action, as set in
        // onCreateTrackMenu.
        int index = item.getItemId();
        // A position of -1 is passed to the superclass untouched. Every handled group then returns
        // true even when its guards stop the action, and unknown groups return the superclass
        // result.
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_SET_RINGTONE:
                    if (showRingtoneMenu) {
                        // The write-settings grant is checked first, and the storage permission
                        // follows in handleStoragePermission. The position rides along as the
                        // ringtone-type argument.
                        if (canWriteSettings()) {
                            handleStoragePermission(SET_RINGTONE_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_REQUEST, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            handleStoragePermission(SET_NOTIFICATION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            handleStoragePermission(SET_ALARM_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_REQUEST, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE_TRACK: {
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String shareText = buildNowPlayingText(item1);
                                // An empty description from buildNowPlayingText is replaced by the
                                // listening_to text with a FallbackNames name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            FallbackNames.getName(this, listeningSourceRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only stores the item and opens the progress dialog. onPrepareDialog
                            // reads pendingTrackItem and starts the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        // Only downloadable items that are not live streams are fetched. A bound
                        // cache service is called directly. Otherwise AudioCacheService gets a
                        // download intent with the URI and the autoplay flag.
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI",
                                        item1.uri);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
                case CONTEXT_MENU_DOWNLOAD_TRACK: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI",
                                        item1.uri);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_PLAY_TRACK:
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Queueing currently goes through the same path as playing.
                case CONTEXT_MENU_QUEUE_TRACK:
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and rewind act only when the position is the current track of the
                // playlist the service is playing.
                case CONTEXT_MENU_PAUSE_TRACK:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP_TRACK:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinding the current track seeks it to 0. For any track, the cache rank is
                // reset to 0 when the cache service is bound, and the rows are redrawn whenever
                // something changed.
                case CONTEXT_MENU_REWIND_TRACK: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean playlistChanged = false;
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService
                                        .setItemRank(playlist.getUri(index), 0);
                            }
                            playlistChanged = true;
                        } else if (cacheService != null) {
                            cacheService
                                    .setItemRank(playlist.getUri(index), 0);
                            playlistChanged = true;
                        }
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached copy through the bound service, or by a delete intent to
                // AudioCacheService when unbound.
                case CONTEXT_MENU_DELETE_DOWNLOADED_TRACK: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev710560.app784255.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI",
                                        item1.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Order matters here. The control stub is inflated before the buttons are looked up, the
     * recycler and layout manager exist before any playlist refresh, and instance state is
     * restored before the load decision, which depends on urgentUpdate and showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio301261_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps whatever id its own layout gives it.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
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
        // A restored pending track means an info fetch was cut off, so the load below asks for a
        // maximum age of 0.
        boolean urgentUpdate = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = bundle.getString(EXTRA_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) bundle.getParcelable(EXTRA_TRACK_INFO_ITEM);
            if (pendingTrackItem != null) {
                urgentUpdate = true;
            }
            trackInfoTitle = bundle.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(EXTRA_TRACK_INFO_SCROLLY,
                    0);
            statusText = bundle.getString(EXTRA_STATUS_TEXT);
            // Restoring the title through setTrackTitle updates the view as well as statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean(EXTRA_PROGRESS_WHEN_READY);
            needRefreshAction = bundle.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }
        needsRefresh = false;
        // Load or build the playlist unless the playlist manager is already loading or expanding it.
        if (!Audio301261_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio301261_track_types,
                            R.array.Audio301261_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A restored info fetch or an open info dialog asks for 0
                // instead.
                long maxAge =
                        (urgentUpdate || showingTrackInfo) ? 0L : 86400000L;
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio301261/playlist_784255_710560_301261";
                Playlist.PlaylistExpander loaded = expander.expand(this,
                        R.array.Audio301261_track_files,
                        R.array.Audio301261_track_titles,
                        R.array.Audio301261_track_descriptions,
                        R.array.Audio301261_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are recomputed so the refresh
            // action still shows. After recreation, the restored values are kept.
            if (bundle == null) {
                boolean expanding = Playlist.isExpandable(this,
                                R.array.Audio301261_track_types,
                                R.array.Audio301261_track_files);
                playlistExpandable = expanding;
                needRefreshAction = expanding;
            }
            // The spinner starts now if the menu exists, or is replayed by onCreateOptionsMenu
            // through progressWhenReady.
            if (Audio301261_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showAd(this, contentLayout, AdOptions.Style.DEFAULT);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colours are used until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Cancelling the progress dialog cancels any running fetch and clears the pending
            // item. The dialog is removed so the next request builds a new one.
            case DIALOG_PROGRESS_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                break;
            }
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset. OK and cancel both clear
            // showingTrackInfo.
            case DIALOG_TRACK_INFO_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * When enabled, share shows as an always-visible action. The refresh item is kept only when
     * needRefreshAction is set, and its reference is stored for the spinner. A spinner requested
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem1 = menu.findItem(R.id.share);
            if (menuItem1 != null) {
                menuItem1.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem1 != null) {
                    menuItem1.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem1.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the blinker and cancels any running metadata fetch, so it will not open dialogs later,
     * then drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (blinker != null) {
            blinker.stop();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Options-menu actions. Shuffle items return false so the superclass still sees them. The
     * repeat items act only when a playlist exists, and the other handled items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share: {
                // Share text comes from the service's now-playing text, unless that is empty or
                // equals no_track, plus the URI of a remote item. Without a service track, it
                // comes from the playlist's current item. When all of these are empty, the
                // FallbackNames text is used.
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if ((audioTitle != null)
                            && (audioTitle.length() > 0)
                            && !audioTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item1 = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(item1);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            FallbackNames.getName(this, listeningSourceRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
            }
            break;
            case R.id.refresh:
                // The list position is saved before the expansion, so the refreshed list can
                // scroll back to it.
                saveListPosition();
                startPlaylistExpand();
                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent1);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshPlaylistView can restore it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills or starts a managed dialog just before it shows. For the info dialog, each section is
     * shown only when its text is non-empty. For the progress dialog, the pending item picks the
     * fetch task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (infoTextView != null) {
                        // A missing title shows the track_has_no_title text instead of an empty
                        // line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            infoTextView.setText(trackInfoTitle);
                        } else {
                            infoTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Header, divider and text are shown or hidden together, so an empty field
                    // leaves no stray heading.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog's views are laid out,
                                // restoring the offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_ID) {
            final AudioItem async = pendingTrackItem;
            if (async != null) {
                // Live streams go to MetadataTask with the stream URI, unless the URI matches
                // lastBadHtml, in which case the dialog opens at once with empty metadata.
                if (async.type.isLiveStream()) {
                    if (isNewBadHtml(async.uri)) {
                        pendingTrackItem = async;
                        TrackInfoTask.Listener completionCallback =
                                new TrackInfoMetadataCallback(this, async);
                        MetadataTask task = new MetadataTask(completionCallback);
                        metadataTask = task;
                        task.execute(new String[]{async.uri});
                    } else {
                        showTrackInfo(async, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = async;
                    TrackInfoListener completionCallback =
                            new Audio301261_TrackInfoReadyListener(this, async);
                    // Asset tracks are opened as file descriptors from the playlist folder plus
                    // the file name. For example, folder "music" and name "a.mp3" give
                    // "music/a.mp3", and an empty or null folder leaves just "a.mp3". Other tracks
                    // go to FileInfoTask with their URI.
                    if (async.isAsset()) {
                        AssetInfoTask audioAsync = new AssetInfoTask(
                                completionCallback);
                        metadataTask = audioAsync;
                        try {
                            String filename = async.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String uri;
                            if (folder == null || "".equals(folder)) {
                                uri = filename;
                            } else {
                                uri = folder + "/" + filename;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(uri);
                            audioAsync.execute(new AssetFileDescriptor[]{assetDescriptor});
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ShowBlankTrackInfoTask(this, async));
                            }
                        }
                    } else {
                        FileInfoTask fileAsync = new FileInfoTask(completionCallback);
                        metadataTask = fileAsync;
                        fileAsync.execute(new String[]{async.uri});
                    }
                }
            } else {
                // Without a pending item, for example after cancelling, a failure task is posted
                // instead of fetching.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoFailedTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu
     * reflects changes made through the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int itemId;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                shuffleItem = shuffleMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = repeatMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads only the first grant result, since each request asks for one permission. The stored
     * position picks the track. The pending markers are cleared for every code, including those
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        boolean permissionGranted = false;
        switch (requestCode) {
            case SET_RINGTONE_REQUEST: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionGranted = true;
                }
                if (permissionGranted) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case SET_NOTIFICATION_REQUEST: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionGranted = true;
                }
                if (permissionGranted) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case SET_ALARM_REQUEST: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionGranted = true;
                }
                if (permissionGranted) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's
     * saved status: EXPANDED starts a new expansion, SAVED reloads with a one-day maximum age, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio301261_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Restores the pending permission request, so a result that arrives after recreation still
     * knows the track position.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
        pendingRingtoneType = bundle.getInt("PendingRingtoneType", -1);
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
     * Saves the pending request, the pending info item, the dialog texts and the menu flags. The
     * scroll offset is read from the live dialog only while it is showing. Otherwise the last
     * stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
        if (pendingTrackItem != null) {
            outState.putParcelable(EXTRA_TRACK_INFO_ITEM, pendingTrackItem);
        }
        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(EXTRA_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * ************************************************************************
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        // Re-reads the player type, binds to the playback service at most once per start,
        // registers the three receivers if they are not registered, and redraws the seek bar with
        // whatever service state is known.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the service
        Intent intent = null;
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                intent = new Intent("com.mivorio.dev710560.app784255.audio.action.START",
                        null, this, AudioService.class);
                // The start intent asks for player type 0, the same value the play button sends.
                intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Register to receive service status broadcasts
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }
        // Results from SetRingtoneService arrive through this receiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // The playlist manager's five broadcasts drive the loading, expansion and error handling
        // in PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app784255.Audio301261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev710560.app784255.Audio301261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev710560.app784255.Audio301261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev710560.app784255.Audio301261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev710560.app784255.Audio301261.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding it, so the two do
        // not overlap.
        if (playlistExpandable && !Audio301261_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels any cache pass so it cannot redraw a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Disconnect from the service
        if (bindRequested) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregister to receive service status broadcasts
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
        // Dropping the cached views makes the next onStart look them up again and re-set the title
        // from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * When the refresh item is not in the menu yet, the request is kept in progressWhenReady for
     * onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady, so a cancelled spinner request is not replayed when the
     * menu is next built.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist is the
     * same one according to isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (isCurrentPlaylist) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Always looks the seek bar up again. It is enabled only while the service plays this
     * playlist, with the bar's maximum set to the track duration and its progress to the current
     * position. While playing, it schedules progressUpdater one second ahead and attaches a
     * listener that seeks when the user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null)
                    && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the cached title view was dropped, by
                    // playTrackAt or onStop, and not on every call.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    // A position or duration of -1 is shown as "0:00", and a -1 position also puts
                    // the bar at 0.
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Only user drags seek, and only while this playlist is the one
                                // playing. The time label follows the drag either way.
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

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
     * Ticks the seek bar and time label from the service position, rescheduling itself every 1000
     * ms only while the service is playing. After a pause or stop, the chain ends until
     * updateSeekBar runs again on a Playing broadcast.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {

        /**
         *
         * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName,
         *      android.os.IBinder)
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service. The seek bar and blinking are synced
            // first, so the UI reflects playback already under way.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                // If the service holds a non-empty playlist that is the same as this screen's, the
                // activity adopts the service's object so both share one instance.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) &&
                        (audioServicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Show the service's playlist in the list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Set the service playlist to the activity (i.e. UI) playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service was bound starts track 0 now.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }
            // Indicators are redrawn last, after any playlist swap, so they reflect the final
            // mode.
            updateModeIndicators();
        }

        /**
         *
         * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        /**
         *
         * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName,
         *      android.os.IBinder)
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Sets this screen's cache file name on the cache service as soon as the service
            // connects.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCacheFile("Audio301261_cache.dat");
        }

        /**
         *
         * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

    /**
     * A receiver field is null exactly while it is unregistered. onStart and onStop use that to
     * register each receiver once and unregister it once.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant, because Enum.valueOf
                    // throws for an unknown name or null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing already shows the pause button, stops blinking, and zeroes the
                        // bar and time for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop, the title is blanked unless it already shows the no_track
                            // text.
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing re-syncs the seek bar, which also restarts the one-second
                            // progress updates.
                            updateSeekBar();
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
                    // Every state change redraws the rows so their play marks stay current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track. When the service is stopped, a
                    // title other than no_track is blanked instead of showing stale text.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode savedRepeatMode;
            boolean matchingPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301261.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is computed before the playlist is replaced. It is true when the service is
                // bound and either has no playlist or has the old one, and only then does the
                // service get the new one.
                matchingPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio301261_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A freshly loaded playlist is saved back at once, with the modes just
                    // applied.
                    savePlaylist();
                    if (matchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Blinking resumes if the service is paused on this playlist.
                    if ((audioService != null)
                            && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev710560.app784255.Audio301261.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                matchingPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio301261_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (matchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expansion even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev710560.app784255.Audio301261.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev710560.app784255.Audio301261.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName =
                        intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant, because Enum.valueOf
                    // throws otherwise.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Sets the manager's current playlist first, so it is in place before the save request is
     * sent. The manager then writes it to the same JSON file that startPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301261.PlaylistManager.action.SAVE", null,
                this, Audio301261_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301261_playlist.json");
        Audio301261_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The cache pass in progress, cancelled and dropped in onStop.
     */
    private CacheStateTask cacheTask;

    /**
     * A background of -1 leaves the control bar colour unchanged. The text colour goes to
     * applyToolbarColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /**
     * Makes audio_main the layout for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
