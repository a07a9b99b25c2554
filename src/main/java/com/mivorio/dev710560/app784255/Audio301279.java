/*
 * Shows a playlist built from track resource arrays and controls a bound audio playback service
 * from it. The playlist is either built directly, or loaded, expanded and saved as a JSON file by
 * a playlist manager service whose results arrive as broadcasts. Button and row clicks become
 * intents started on the audio service. Its state comes back through broadcasts, registered in
 * onStart and unregistered in onStop, and is mirrored in the seek bar, time labels, play/pause
 * buttons and repeat/shuffle indicators. Row context menus set ringtones through a separate
 * service after write-settings and storage permission steps, open a track-info dialog filled by
 * background tasks, and send share intents. Repeat and shuffle modes live in a shared preferences
 * file and are reread whenever needed.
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

import com.mivorio.dev710560.app784255.AudioService.PlaybackState;
import com.mivorio.dev710560.app784255.Playlist.RepeatMode;
import com.mivorio.dev710560.app784255.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and, through the two PlaylistAdapter
 * interfaces, for row taps and row context menus; setupAdapter hands this activity to the adapter
 * for those roles. Most paths tolerate audioService, playlist and the cached views being null,
 * because the service binding and playlist loading finish asynchronously after onCreate and
 * onStart.
 */
public class Audio301279 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Passed unchanged to FallbackNames.getName when a share message would otherwise be empty.
     */
    int defaultSourceId = -1;
    private static boolean sEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable consults
     * it.
     */
    private static MivorioActivity.ParentChecker sNavHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * A non-null receiver is a registered one. onStart creates and registers each of these three
     * only when its field is null, and onStop unregisters it and sets the field back to null, so
     * repeated starts without a stop do not register twice.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a pass over the playlist does not go on after the
     * activity stops.
     */
    private CacheUpdateTask cacheTask;
    /**
     * When set, track 0 is played once a playlist and the service are both available. setupAdapter
     * and onServiceConnected each check it and clear it after acting, so the request is consumed
     * by whichever runs first.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was requested while refreshMenuItem did not exist yet.
     * onCreateOptionsMenu starts the spinner when it finds this set, and the flag survives
     * recreation under the key StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it follows
     * playlistExpandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Track whose information the progress dialog (id 3) is fetching. onPrepareDialog reads it to
     * choose the fetch, and it is saved as a parcelable so a recreated activity still knows a
     * fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * Compared with a live stream's uri in isDifferentFromLastHtml to decide whether metadata must
     * be fetched; volatile makes a write from one thread visible to reads on another. Persisted
     * under the key LastBad7Html.
     */
    volatile String lastHtml;
    /**
     * Local code of a sound action waiting on a permission step: 1 ringtone, 2 notification, 3
     * alarm, -1 none. The code also serves as the runtime permission request code, and together
     * with pendingTrackIndex it is saved and restored so a result arriving after recreation still
     * acts on the right row.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index the pending sound action applies to, or -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop.
     * serviceBinding is set when bindService is called and cleared in onStop. onStart binds only
     * when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries built in onCreateTrackMenu and the matching
     * actions in onContextItemSelected. As initialized, only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Playlist shown in the list. It is replaced by loaded or expanded playlists. In
     * onServiceConnected it is also replaced by the service's own instance when both describe the
     * same playlist, so the list then follows the service's order and current index.
     */
    private Playlist playlist;
    /**
     * Both set only by cacheConnection; a disconnect clears the bound flag and the pending task.
     */
    private boolean cacheBound;
    private CacheLoader pendingTask;
    /**
     * True when the track resource arrays are expanded through the playlist manager service; the
     * playlist is then loaded from and saved to Audio301279_playlist.json instead of being built
     * in onCreate. Restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * Null until playlistConnection connects and again after onDestroy, so most uses test it
     * first.
     */
    private AudioService audioService;
    /**
     * Null unless cacheConnection has connected; the cache actions in onContextItemSelected then
     * start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private String statusText;
    /**
     * applyColors in onCreate replaces both values, and onToolbarSwatchReady replaces them again
     * from the toolbar palette. activeColor tints the buttons, labels and indicators that are on;
     * inactiveColor tints the shuffle and repeat indicators when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Null when the menu has not been built yet or the refresh item was removed; both spinner
     * methods check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. It is captured in onSaveInstanceState, restored in
     * onCreate, reset to 0 by showTrackInfo for each new dialog and applied in onPrepareDialog
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog. fillTrackInfo fills them, onPrepareDialog displays them (a
     * null or empty text hides its section), and instance state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Background fetch feeding the track-info dialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 should be visible. Its OK button and cancel clear it, onPrepareDialog
     * checks it, and it is saved so the scroll offset is captured only while the dialog is up.
     */
    boolean showingTrackInfo;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility to apply on the next blinker tick. Each tick applies it and flips it, so
     * successive ticks alternate between shown and hidden.
     */
    private boolean blinkOn = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Created while the activity is constructed on the main thread, so posted work runs there.
     * Track-info results post through it so dialogs are shown and removed on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the current-time label. It is started while playback is paused and stopped
     * otherwise, and each stop site in this class sets the label back to visible so it is not left
     * hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The label may not have been looked up yet when a tick arrives.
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
     * Polls the service once a second while it plays. Each run copies the position into the seek
     * bar and label, then reposts itself only if isPlaying is still true, so polling ends by
     * itself on pause or stop. updatePlayerControls posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 is treated as unknown, and the label shows 0:00 instead of
                    // a formatted -1.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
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
     * Display rotation recorded in onCreate; it stays -1 if the default display is unavailable.
     */
    private int lastRotation = -1;

    /**
     * Turns a RingtoneManager type into its display name for toasts. Callers must pass
     * RingtoneManager constants, not the local codes 1 to 3. Alarm is 4 in RingtoneManager, so a
     * local code 3 passed here would reach the default branch and throw.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Storage-permission step for the sound actions, reached from the context menu or after the
     * write-settings screen. It stores the pending action, then either asks for storage permission
     * or runs the action at once. The request uses the local code as request code, so
     * onRequestPermissionsResult can map it back. Example: code 2 with permission already granted
     * calls setRingtoneFromTrack with TYPE_NOTIFICATION, then clears the pending state.
     */
    private void ensureStoragePermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has declined before, a dialog explains the need first, and only its
            // positive button issues the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        // The negative button and any other button discard the pending action, so
                        // a later result has nothing to act on.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionType, which equals
                                // ringtoneType here because it was stored on entry.
                                ActivityCompat.requestPermissions(Audio301279.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation is needed, so the request goes out directly. The answer arrives
                // in onRequestPermissionsResult, which reads pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Local codes map to RingtoneManager types; any other code does nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks one playlist item and hands it to SetRingtoneService, which answers by broadcast. The
     * checks run in order: storage mounted, playlist present, index valid, item not a live stream,
     * and a phone radio present for the ringtone type. Each failure shows a long toast instead.
     * The item, the playlist folder and the RingtoneManager type travel as extras.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or absent external
        // storage fails this check.
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem selected = null;
                if (playlist.isValidIndex(index)) {
                    selected = playlist.getItem(index);
                }

                if (selected != null) {
                    // Live streams are refused for every sound type; the toast names the requested
                    // type.
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Tells whether the bound service holds this activity's playlist, judged by isSamePlaylist. It
     * says nothing about whether audio is actually playing, and it is false while the service
     * reference or the playlist is null.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Looks the label up on first use and caches it; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView) this.findViewById(R.id.time_total));
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) this.findViewById(R.id.time_current));
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * statusText is stored before the view lookup. The text therefore survives for saved state and
     * for the no_track comparisons in AudioServiceReceiver even when the view is absent.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = ((TextView) this.findViewById(R.id.track_title));
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Exactly one of the two buttons ends up visible: pause only when playing is true and the
     * service holds this playlist, play otherwise. Example: playing true while the service holds
     * another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = ((ImageButton) this.findViewById(R.id.play));
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Rebuilds the playback controls from the service. The seek bar is looked up again each time
     * and is enabled only while the service holds this playlist. With a loaded track it gets the
     * duration as maximum, the current position, both time labels, a new change listener and,
     * while playing, a queued progressUpdater run.
     */
    private void updatePlayerControls() {
        this.seekBar = ((SeekBar) this.findViewById(R.id.seekbar));
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only while the cached title view is null: on first
                    // use, and after playTrackAt or onStop has cleared it.
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentPosition = this.audioService.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it still holds this playlist, but the
                // current-time label follows the thumb either way. Progress set by code is ignored
                // through fromUser.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without the service, or with another playlist in it, the bar is disabled so it
                // cannot be dragged.
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Makes index current in the playlist. When the adapter has an item there and the service
     * exists, it hands the playlist to the service and starts the play action with the index in
     * TRACK_INDEX. Clearing titleView lets the next updatePlayerControls reread the now-playing
     * text. An unbound service is bound with the same intent and onServiceConnected refreshes the
     * controls; a bound one gets them refreshed at once.
     */
    private void playTrackAt(int index) {
        PlaylistAdapter adapter;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex 0 and autoplay off go with every playlist hand-over in this class before
            // a play request.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", index);
            startService(service);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(service, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * "Audio".toLowerCase() plus "_event" gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track. Any of artist, album and year are appended to the title
     * in parentheses, separated by commas, and a remote track adds a space and its uri. Example:
     * title Song, artist Band, no album, year Y gives Song (Band, Y), which is then wrapped in the
     * listening_to string. A null track, or one with neither title nor uri, gives an empty string
     * so callers can substitute a fallback.
     */
    private String describeTrack(AudioItem track) {
        String title;
        String nowListening;
        if (track != null) {
            title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + track.uri;
                }
            } else {
                // With no title the location is used, or an empty string. A non-empty result is
                // wrapped in the listening_to string; an empty one stays empty.
                String location = track.uri;
                if (location != null && location.length() > 0) {
                    title = track.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }

        // Only non-empty text is wrapped, so callers can test the result for length 0.
        nowListening = title.length() > 0 ? getString(R.string.listening_to, title) : "";
        return nowListening;
    }

    /**
     * Fills the dialog fields for a track. The metadata is compared by reference with
     * TrackMetadata.empty(), so only that exact object counts as empty. With metadata, a non-empty
     * song title goes under the track title after a blank line. The stream block then lists online
     * state, current and unique listeners, peak and maximum listeners and bitrate, one per line.
     * Artist, album and year are blanked, so onPrepareDialog hides those sections after this runs.
     */
    private void fillTrackInfo(AudioItem track, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = track.title + newline + newline + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = track.title;
            }

            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = track.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = track.description;
    }

    /**
     * Receives fetch results and clears the fetch bookkeeping at once. The UI work is posted to
     * handler, so it runs on the main thread whichever thread calls this. There the progress
     * dialog is removed rather than dismissed, so it is built afresh next time. The fields are
     * then filled, the scroll offset reset and dialog 2 shown, and onPrepareDialog copies the
     * fields into its views.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(track.uri);
                }
            });
        }
    }

    /**
     * Connects the playlist to the list. The first call creates the adapter with this activity as
     * context and both listeners; later calls swap the playlist into the existing adapter. The
     * list scrolls back to listIndex from savePlaybackPrefs (0 if absent). A pending autoplay
     * starts track 0 only when the service is stopped, or is paused on another playlist. Because
     * && binds tighter than ||, a service paused on this playlist is left alone.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio301279));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences(0) opens this activity's private preferences, the same file
            // savePlaybackPrefs writes.
            SharedPreferences savedState = this.getPreferences(0);
            int savedIndex;
            if (savedState != null) {
                savedIndex = savedState.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(savedIndex);
                }
            }

            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrackAt(0);
                }

                this.autoPlayPending = false;
            }
        }

    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * to save the result to Audio301279_playlist.json. A playlist carrying the id, the persisted
     * modes and the owner class is stored with the manager before the service is started. The
     * refresh spinner runs until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with status
     * ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio301279_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio301279/playlist_784255_710560_301279";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio301279_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301279_track_files);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301279_track_titles);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301279_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301279_track_types);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301279_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist file. maxAge is in milliseconds, and the
     * 86400000 used by callers is one day (24 × 60 × 60 × 1000). The answer is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.action.LOAD", null, this, Audio301279_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301279_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The current playlist is stored with the manager before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.action.SAVE", null, this, Audio301279_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301279_playlist.json");
        Audio301279_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected
     * when the service is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist equals this activity's playlist, the index remapping
                // below is skipped.
                if (!servicePlaylist.equals(this.playlist)) {
                    // A different playlist in the service is left untouched: the method returns
                    // before handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept while it still points at the item being played.
                    // Otherwise the playing item is found in the new list by item, then by uri,
                    // and -1 is used when nothing plays. Example: an item at 4 in the old order
                    // and at 1 in the new one makes 1 the new current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem nowPlaying = this.audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOfItem(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state, which savePlaybackPrefs
                // later writes as playerState.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Also reached when the service has no playlist; the new one is then handed over
            // without any state copy.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Stores the list scroll position and, when there is a playlist, its player state and current
     * index in activity preferences. It runs in onPause and before a refresh. When no row is fully
     * visible, 0 is stored. commit writes synchronously.
     */
    private void savePlaybackPrefs() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Reads the mode stored by setRepeatMode under REPEAT_MODE, defaulting to OFF. Enum.valueOf
     * throws for an unknown name and never returns null. The fallback to the playlist, the service
     * and finally OFF is therefore reached only when no preferences object is returned.
     */
    private RepeatMode loadRepeatMode() {
        Object repeatMode = null;
        SharedPreferences appState = this.getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
        if (appState != null) {
            repeatMode = RepeatMode.valueOf(appState.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return (RepeatMode) repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private ShuffleMode loadShuffleMode() {
        Object shuffleMode = null;
        SharedPreferences appState = this.getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
        if (appState != null) {
            shuffleMode = ShuffleMode.valueOf(appState.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return (ShuffleMode) shuffleMode;
    }

    /**
     * Both buttons share one click listener, which tells them apart by which; the cancel listener
     * handles back presses and taps outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Write-settings step for sound actions when the app may not modify system settings. After the
     * user agrees, the system write-settings screen for this package opens with request code 50,
     * and onActivityResult resumes the action if access was granted. Declining or cancelling
     * clears the pending action.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface d, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 the write-settings permission is granted at install and is assumed here; from
     * API 23 Settings.System.canWrite is asked.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio301279_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return sNavHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A device reports PHONE_TYPE_NONE when it has no voice radio, and such devices are refused as
     * ringtone targets. A missing TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item's view for a progress layout. When the item does not exist yet, the
     * request is kept in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Restores the plain refresh item and forgets any remembered request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.progressPending = false;
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only by tint, inactive versus active; any other mode looks like OFF.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatView = ((ImageView) this.findViewById(R.id.indicator_repeat));
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the playlist, the indicator and
     * the shared preferences that loadRepeatMode reads. A null or empty message skips the toast,
     * which the options-menu path relies on.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Switching to SHUFFLE keeps the current drawable and only retints it.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleView = ((ImageButton) this.findViewById(R.id.indicator_shuffle));
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Switching to SHUFFLE reorders the activity playlist. The service playlist is reordered only
     * when there is no activity playlist or hasSameOrder says the two orders differ, so a service
     * already sharing the new order is not shuffled again. The mode is also persisted for
     * loadShuffleMode and the icon updated.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        SharedPreferences settings;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);
        settings = this.getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio service with START and PLAYER_TYPE 0 (BIND_AUTO_CREATE creates it if needed)
     * unless a binding exists or is in progress. It then registers the three receivers. Until
     * onServiceConnected runs, audioService is null or still holds the reference from an earlier
     * connection, so the final updatePlayerControls may disable the seek bar. onServiceConnected
     * refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent startIntent;
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            startIntent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.stateReceiver = new AudioServiceReceiver();
            if (this.stateReceiver != null) {
                this.registerReceiver(this.stateReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlayerControls();
    }

    /**
     * Restores the pending sound action, so a permission or settings result delivered to a
     * recreated activity still knows what to do; -1 when nothing was saved.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        pendingPermissionType = state.getInt("PendingPermissionType", -1);
        pendingTrackIndex = state.getInt("PendingTrackIndex", -1);
    }

    /**
     * True only for a non-null value that differs from lastHtml, which includes the case where
     * lastHtml is null. onPrepareDialog uses it to decide whether a live stream's metadata must be
     * fetched.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean isDifferent = false;
        if (html != null && !html.equals(this.lastHtml)) {
            isDifferent = true;
        }

        return isDifferent;
    }

    /**
     * Colors the player controls. A swatch of -1 means no palette color, so the active color comes
     * from the toolbar theme's text color; otherwise the swatch itself is used. The inactive color
     * is the theme's secondary text color derived from the active one, or the active color when
     * the theme attribute resolves to 0. Shuffle and repeat start with the inactive tint until
     * updateShuffleIcon and updateRepeatIcon retint them.
     */
    private void applyColors(int swatchRgb) {
        ImageView playView;
        ImageView pauseView;
        TextView titleView;
        TextView currentTimeView;
        ImageView prevView;
        ImageView nextView;
        ImageView shuffleView;
        ImageView repeatView;
        TextView totalTimeView;
        if (swatchRgb == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeId));
            }
        } else {
            this.activeColor = swatchRgb;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarThemeId), this.activeColor);
        }

        playView = ((ImageView) this.findViewById(R.id.play));
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        pauseView = ((ImageView) this.findViewById(R.id.pause));
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }

        prevView = ((ImageView) this.findViewById(R.id.prev));
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        nextView = ((ImageView) this.findViewById(R.id.next));
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        shuffleView = ((ImageView) this.findViewById(R.id.indicator_shuffle));
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        repeatView = ((ImageView) this.findViewById(R.id.indicator_repeat));
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return from stopped with an expandable playlist, the manager status picks the refresh.
     * EXPANDED triggers a full expansion again, SAVED a load that accepts a file up to a day old,
     * and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio301279_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Builds the screen, wires the listeners, restores track-info and spinner state, and starts
     * getting the playlist. With the manager idle, an expandable playlist is requested from file
     * and arrives later as a broadcast, while a plain one is built from the resource arrays and
     * shown at once. With the manager busy from an earlier instance, the activity only waits for
     * its broadcast and starts the spinner if an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio301279_activity_title);
        ViewStub musicStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            musicStub.setInflatedId(-1);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = ((ImageButton) this.findViewById(R.id.play));
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = ((RecyclerView) this.findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean showingTrack = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts like an open dialog for the load age chosen below.
            showingTrack = this.pendingTrack != null ? true : this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.autoPlayPending = false;
        if (!Audio301279_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio301279_track_types, R.array.Audio301279_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // While a track-info dialog is open or being fetched, a max age of 0 is passed
                // instead of one day.
                if (!this.showingTrackInfo && !showingTrack) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio301279/playlist_784255_710560_301279";
                builder = builder.expand(this, R.array.Audio301279_track_files, R.array.Audio301279_track_titles, R.array.Audio301279_track_descriptions, R.array.Audio301279_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.loadShuffleMode();
                builder.repeatMode = this.loadRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.setupAdapter();
            }
        } else {
            // Without saved state the flags are derived from the resource arrays; with saved state
            // they were restored above.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio301279_track_types, R.array.Audio301279_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio301279_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust media volume while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.showAd(this, contentAdLayout, AdOptions.Style.DEFAULT);
        // "window" is the value of Context.WINDOW_SERVICE.
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Starts with theme colors; onToolbarSwatchReady recolors once a palette color is known.
        this.applyColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 shows track information, 3 is the indeterminate progress
     * shown while a fetch runs. Each is built once and reused until removeDialog discards it, and
     * onPrepareDialog fills it before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so saved state no longer
                        // reports the dialog as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request gets a new dialog and a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }

    }

    /**
     * For dialog 2, copies the stored fields into the inflated view. Artist, album, year, stream
     * status and description each have a heading, a divider and a text view, shown together when
     * the text is non-empty and hidden together otherwise. For dialog 3 it starts the fetch for
     * pendingTrack, so showing the progress dialog is what launches the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        // A missing title shows the track_has_no_title string instead of an empty
                        // line.
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // Live streams go through MetadataTask only when their uri differs from lastHtml.
                // Otherwise the dialog is shown at once with empty metadata, which fillTrackInfo
                // renders as the title only.
                boolean isLiveStream = track.type.isLiveStream();
                if (isLiveStream) {
                    if (this.isDifferentFromLastHtml(track.uri)) {
                        this.pendingTrack = track;

                        TrackInfoTask.Listener fetchCallback = new Audio301279_MetadataListener(this, track);
                        MetadataTask task = new MetadataTask(fetchCallback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        this.showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrack = track;

                    TrackInfoListener fetchCallback = new Audio301279_TrackInfoListener(this, track);

                    AssetFileDescriptor afd;
                    // Assets are opened as file descriptors relative to the playlist folder.
                    // Example: folder audio and uri a.mp3 give audio/a.mp3, and an empty or null
                    // folder leaves the uri as it is. An open failure clears the fetch state and
                    // posts a runnable built with the track instead of starting a task.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(fetchCallback);
                        trackInfoTask = task;

                        try {
                            String path = track.uri;
                            String folderPrefix = this.playlist.folder;
                            if (folderPrefix != null && !"".equals(folderPrefix)) {
                                path = folderPrefix + "/" + path;
                            }

                            afd = this.getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                Runnable errorRunnable = new Audio301279_ShowTrackRunnable(this, track);
                                handler.post(errorRunnable);
                            }
                        }
                    } else {
                        // Tracks that are neither live streams nor assets pass their uri to
                        // FileInfoTask.
                        FileInfoTask task = new FileInfoTask(fetchCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else {
                // With no track to describe, a runnable is posted instead of a fetch.
                if (this.handler != null) {
                    Runnable errorRunnable = new Audio301279_ToastRunnable(this);
                    this.handler.post(errorRunnable);
                }
            }
        }

    }

    /**
     * Inflates the options menu. When shareMenuShown is set, share is forced into the action bar
     * with its icon. The refresh item stays only when needRefreshAction is set, and a spinner
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuShown) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean coreResult = false;
        coreResult = super.onCreateOptionsMenu(inflater, menu, false);
        return coreResult;
    }

    /**
     * Cancels a running track-info fetch and drops the service reference; the unbinding itself
     * happens in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
    }

    /**
     * Handles the options menu. Repeat entries need a playlist. Shuffle entries apply the mode but
     * leave itemHandled false, so the superclass also receives them. Refresh saves list state and
     * expands the playlist again, share sends a text/plain intent, and stop sends the service its
     * stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                this.savePlaybackPrefs();
                this.expandPlaylist();
                Audio301279.getEventName();
                this.getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.share:
                String trackName;
                AudioItem item2;
                String message = "";
                // When the service holds a track, the share text is its now-playing text, unless
                // that is empty or equals no_track, plus the uri of a remote item. Otherwise the
                // playlist's current item is described.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        message = this.describeTrack(this.playlist.getCurrentItem());
                    }
                } else {
                    trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, trackName);
                    }

                    item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + item2.uri;
                    }
                }

                if (message.length() == 0) {
                    // Every empty result falls back to a name from FallbackNames, so the share
                    // text is never empty.
                    message = this.getString(R.string.listening_to, FallbackNames.getName(this, this.defaultSourceId));
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(sendIntent);

                itemHandled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                itemHandled = true;
                break;
            default:
        }

        if (!itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }

        return itemHandled;
    }

    /**
     * Saves list state each time the activity leaves the foreground and clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPrefs();
        this.retainingInstance = false;
    }

    /**
     * Checks the submenu entries for the persisted shuffle and repeat modes before each display,
     * so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleModeItem = subMenu.findItem(this.loadShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu2 = repeatModeMenuItem.getSubMenu();
            if (subMenu2 != null) {
                RepeatMode repeatMode = this.loadRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeItem = subMenu2.findItem(menuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        boolean coreResult = false;
        coreResult = super.onPrepareOptionsMenu(menu);
        return coreResult;
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as an adapter's no-position value, are ignored.
        if (index >= 0) {
            this.playTrackAt(index);
            Audio301279.getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Dispatches the control buttons. Play hands this playlist to the service and starts its play
     * action at the playlist's current index, or 0 without a playlist. Previous and next go to the
     * service when it holds this playlist; otherwise they only move the playlist's selection and
     * redraw the list, with an error toast when there is no playlist. Shuffle toggles; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        Intent stopIntent;
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    int currentTrack = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    Audio301279.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    stopIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    stopIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = this.loadShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    String shuffleOnMessage = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(ShuffleMode.SHUFFLE, shuffleOnMessage);
                } else {
                    String shuffleOffMessage = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, shuffleOffMessage);
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode repeatMode = this.loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String singleMessage = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(RepeatMode.ONE_TRACK, singleMessage);
                        break;
                    case ONE_TRACK:
                        String allMessage = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, allMessage);
                        break;
                    case ALL_TRACKS:
                        String offMessage = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(RepeatMode.OFF, offMessage);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The request code is the local sound code stored by ensureStoragePermission, and
     * pendingTrackIndex names the row. A granted result runs the action and a denial runs nothing.
     * The pending state is cleared afterwards for every request code, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves the pending permission state, the fetch and dialog state, the spinner and refresh
     * flags and the status text. The description scroll offset is read from the live view and
     * written only while the dialog is showing; onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Marks that the activity is handing over retained state before delegating; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Object coreResult = null;
        this.retainingInstance = true;
        coreResult = super.onRetainCustomNonConfigurationInstance();
        return coreResult;
    }

    /**
     * Releases what onStart set up. An expandable playlist is saved unless the manager is already
     * saving or expanding, and the cache task is cancelled. The service is unbound whether it is
     * connected or still binding, and both flags are cleared so onStart binds again. The cached
     * title and seek bar views are dropped so they are looked up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio301279_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.stateReceiver != null) {
            this.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
        // The blinker restarts from onServiceConnected when the service is bound again.
        if (this.blinker != null) {
            this.blinker.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * An rgb of -1 means no palette color, so the controls background is left as it is. The text
     * color is applied either way, and applyColors treats -1 as a request for theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
        if (rgb != -1) {
            this.toolbarColor = rgb;
            LinearLayout bottomComponents = (LinearLayout) this.findViewById(R.id.music_controls);
            if (bottomComponents != null) {
                bottomComponents.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColors(bodyTextColor);
    }

    /**
     * Builds a row's context menu. Each item's id is the row index and its group id selects the
     * action: Menu.FIRST (1) ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
     * Sound entries appear only when their allow flag is set, and the ringtone entry also needs
     * telephony. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem track = this.playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * The item id holds the playlist index that onCreateTrackMenu passed to menu.add, and the
     * group id selects the action. An id of -1 means the item was not built from a playlist row,
     * so it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case Menu.FIRST:
                    // Sound actions check write-settings access first, then storage permission;
                    // the local codes 1 to 3 carry the action through both steps to the permission
                    // results.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(1, id);
                        } else {
                            this.requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case Menu.FIRST + 1:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(2, id);
                        } else {
                            this.requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case Menu.FIRST + 2:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(3, id);
                        } else {
                            this.requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case Menu.FIRST + 3:
                    if (this.shareAllowed) {
                        Intent sendIntent = null;
                        String txt;
                        if (this.playlist != null) {
                            // The share text comes from describeTrack, with the FallbackNames name
                            // when that is empty.
                            AudioItem selected = this.playlist.getItem(id);
                            if (selected != null) {
                                txt = this.describeTrack(selected);
                                if (txt.length() == 0) {
                                    txt = this.getString(R.string.listening_to, FallbackNames.getName(this, this.defaultSourceId));
                                }

                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", txt);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;
                case Menu.FIRST + 5:
                    if (this.playlist != null) {
                        AudioItem item3 = this.playlist.getItem(id);
                        if (item3 != null) {
                            item3.type.isLiveStream();
                            // The fetch starts in onPrepareDialog, which reads pendingTrack when
                            // dialog 3 is shown.
                            this.pendingTrack = item3;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 queue a download with autoplay true and false respectively.
                // Without a connected cache service the request goes to AudioCacheService as an
                // intent. Live streams and items that are not downloadable are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(id);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item2.uri, false, true);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item2.uri);
                                startIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                                this.startService(startIntent);
                            }

                            Audio301279.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(id);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item1.uri, false, false);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item1.uri);
                                startIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                                this.startService(startIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the connected cache service; without it nothing
                // happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item1 = this.playlist.getItem(id);
                        if (item1 != null) {
                            this.cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    this.playTrackAt(id);
                    Audio301279.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(id);
                    Audio301279.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause, and stop in the next group, apply only when the row is the current track
                // of the playlist the service holds.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                            if (this.playlist.isCurrentIndex(id)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                        this.audioService.getClass());
                                this.startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                            if (this.playlist.isCurrentIndex(id)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                                        this.audioService.getClass());
                                this.startService(stopIntent);
                            }
                        }
                    }
                    break;
                // Resets the row. When it is the service's current track it is also rewound to 0.
                // The cache rank is zeroed when the cache service is connected, and the list is
                // redrawn only when one of these happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean cleared;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemRank(this.playlist.getUri(id), 0);
                            }
                            cleared = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemRank(this.playlist.getUri(id), 0);
                            cleared = true;
                        } else {
                            cleared = false;
                        }

                        if (cleared) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, directly or through an intent to
                // AudioCacheService.
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(id);
                        if (track != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", track.uri);
                                this.startService(startIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass; every handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
     * result code is not used: access is rechecked directly, and when granted the pending action
     * continues to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Applies playlist manager results. LOADED and EXPANDED both take the manager's playlist,
     * reapply the persisted modes, merge it with the service playlist and refresh the list and
     * icons. LOADED also saves the playlist back and refreshes the controls, and EXPANDED stops
     * the spinner. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playing = true;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is decided before the swap. It is false without a service or when the
                // service holds another playlist, and it stays true when the service has no
                // playlist. Only in the true case is the new playlist handed to the service again
                // below.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = false;
                }

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio301279_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();
                    // A service paused on this playlist restarts the blinking time label.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio301279_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app784255.Audio301279.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise; only ERROR_EXPANDING ends the spinner.
                String statusS = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (statusS != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusS);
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


    /**
     * Mirrors audio service broadcasts into the controls, but only while the service holds this
     * playlist; broadcasts are ignored entirely otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio301279.this.isPlaylistPlaying()) {
                if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
                    String stateS = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, otherwise valueOf
                    // throws.
                    PlaybackState state = PlaybackState.valueOf(stateS);
                    switch (state) {
                        // Preparing shows the new title and the pause button and resets the time
                        // to 0:00 without blinking.
                        case Preparing:
                            if (Audio301279.this.audioService != null) {
                                Audio301279.this.setTrackTitle(Audio301279.this.audioService.getNowPlayingText());
                            }

                            Audio301279.this.updatePlayPauseButtons(true);
                            if (Audio301279.this.blinker != null && Audio301279.this.currentTimeView != null) {
                                Audio301279.this.blinker.stop();
                                Audio301279.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio301279.this.seekBar != null) {
                                Audio301279.this.seekBar.setProgress(0);
                            }

                            Audio301279.this.setCurrentTimeText("0:00");
                            break;
                        // Playing rebuilds the controls, which also restarts progress polling.
                        case Playing:
                            Audio301279.this.updatePlayerControls();
                            Audio301279.this.updatePlayPauseButtons(true);
                            if (Audio301279.this.blinker != null && Audio301279.this.currentTimeView != null) {
                                Audio301279.this.blinker.stop();
                                Audio301279.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and blinks the time label.
                        case Paused:
                            Audio301279.this.updatePlayPauseButtons(false);
                            if (Audio301279.this.blinker != null) {
                                Audio301279.this.blinker.start();
                            }
                            break;
                        // Stopped resets the position and buttons, and clears the title unless it
                        // already reads no_track.
                        case Stopped:
                            if (Audio301279.this.seekBar == null) {
                                Audio301279.this.seekBar = ((SeekBar) Audio301279.this.findViewById(R.id.seekbar));
                            }

                            if (Audio301279.this.seekBar != null) {
                                Audio301279.this.seekBar.setProgress(0);
                            }

                            Audio301279.this.setCurrentTimeText("0:00");
                            Audio301279.this.updatePlayPauseButtons(false);
                            if (Audio301279.this.blinker != null && Audio301279.this.currentTimeView != null) {
                                Audio301279.this.blinker.stop();
                                Audio301279.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so their play state follows.
                    RecyclerView.Adapter adapter = Audio301279.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio301279.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                        Audio301279.this.seekBar.setProgress(seekPosition);
                        Audio301279.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. Non-empty text that arrives while the service
                    // is stopped and the title is not no_track is blanked, so a stopped player
                    // keeps its cleared title.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio301279.this.audioService != null && Audio301279.this.audioService.getState() == PlaybackState.Stopped && Audio301279.this.statusText != null && !Audio301279.this.statusText.equals(Audio301279.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio301279.this.getString(R.string.no_track);
                    }

                    Audio301279.this.setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a null message is ignored.
                    String error = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                    if (error != null) {
                        Audio301279.this.setTrackTitle(error);
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Background pass that reconciles cache records with files on disk and with playback. The
     * activity field must be set before execute, since every step reads through it. A complete
     * record is marked incomplete when caching is off or its file is gone, and a QUEUED record
     * starts downloading when auto-download is on. A PLAYING or STREAMING record that is not the
     * current track becomes STOPPED. The current track is marked STREAMING, PLAYING or PAUSED.
     * onPostExecute redraws the list only when something changed.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio301279 activity;

        @Override
        protected final Object doInBackground(Object[] items) {
            boolean found = false;

            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean queuingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean matchingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem current = null;
                    // With another playlist in the service no track here counts as current,
                    // because each use of isCurrent is paired with matchingPlaylist.
                    if (matchingPlaylist) {
                        current = this.activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    int len = this.activity.playlist.size();
                    int i = 0;

                    // Cancellation is checked before each track, so cancel stops the pass between
                    // items.
                    while (i < len && !this.isCancelled()) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(current);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cache = this.activity.cacheService.getItem(uri);
                                if (cache.complete && (!cachingEnabled || this.activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(this.activity.cacheService.getItemPath(uri)).exists())) {
                                    this.activity.cacheService.setItemComplete(uri, false);
                                    found = true;
                                }

                                CacheItem.CacheState cacheState = cache.state;
                                if (queuingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(track.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!matchingPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    found = true;
                                }
                            }

                            if (matchingPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        found = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        found = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    found = true;
                                }
                            }
                        }

                        ++i;
                    }
                } else {
                    int i = 0;

                    for (int len = this.activity.playlist.size(); i < len && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cache = this.activity.cacheService.getItem(uri);
                                if (cache.complete && (!cachingEnabled || this.activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(this.activity.cacheService.getItemPath(uri)).exists())) {
                                    this.activity.cacheService.setItemComplete(uri, false);
                                    found = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
            }

            return found;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task makes no UI change.
            boolean found = ((Boolean) result).booleanValue();
            if (!this.isCancelled() && found && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Connection used by onStart and playTrackAt. On connect it stores the service, refreshes the
     * controls and starts blinking when paused. A service holding this playlist keeps its own
     * instance, which the activity adopts so list and service share order and current index. A
     * service with no playlist or an empty one receives the activity's. A pending autoplay then
     * starts track 0, and both indicators are reread from preferences.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service, and get returns the instance.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            Audio301279.this.updatePlayerControls();
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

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

                if (autoPlayPending) {
                    Audio301279.this.playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIcon(shuffleMode);
            RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at the file Audio301279_cache.dat; on disconnect the
     * bound flag and the pending task are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCacheFile("Audio301279_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

}
